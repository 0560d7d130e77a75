/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

/**
 * Command stack of a transactional editing domain: commands run, and are undone and redone, in
 * write transactions.
 */
public class TransactionalCommandStack extends BasicCommandStack {

	/**
	 * TransactionalCommandStack is a class extending BasicCommandStack in this stub, whereas EMF
	 * Transaction declares it an interface, implemented by TransactionalCommandStackImpl.
	 */
	static final String PLUGIN_ID = "org.eclipse.emf.transaction"; //$NON-NLS-1$

	private InternalTransactionalEditingDomain domain;

	/**
	 * Called by the domain that the stack serves.
	 */
	public void setEditingDomain(InternalTransactionalEditingDomain domain) {
		this.domain = domain;
	}

	/**
	 * Executes the command in a write transaction with the given options. A command that throws,
	 * or whose changes the validator rejects, is rolled back and does not stay on the stack.
	 *
	 * @throws InterruptedException
	 *             if interrupted while waiting for the domain's locks
	 * @throws RollbackException
	 *             if the transaction rolled back
	 */
	public void execute(Command command, Map<?, ?> options) throws InterruptedException, RollbackException {
		InternalTransaction transaction = domain.startTransaction(false, options);
		try {
			// A RuntimeException of the command comes to handleError, which aborts the transaction
			super.execute(command);
		} catch (Error e) {
			transaction.abort(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
		}
		try {
			transaction.commit();
		} catch (RollbackException e) {
			if (mostRecentCommand == command) {
				commandList.remove(top--);
				mostRecentCommand = null;
				notifyListeners();
			}
			throw e;
		}
	}

	@Override
	public void undo() {
		inTransaction(super::undo);
	}

	@Override
	public void redo() {
		inTransaction(super::redo);
	}

	private void inTransaction(Runnable replay) {
		try {
			InternalTransaction transaction = domain.startTransaction(false, null);
			try {
				replay.run();
			} finally {
				transaction.commit();
			}
		} catch (InterruptedException | RollbackException e) {
			super.handleError(e);
		}
	}

	@Override
	protected void handleError(Exception exception) {
		InternalTransaction transaction = domain.getActiveTransaction();
		if (transaction != null) {
			transaction.abort(new Status(IStatus.ERROR, PLUGIN_ID, exception.getMessage(), exception));
		} else {
			super.handleError(exception);
		}
	}
}
