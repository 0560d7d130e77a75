/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

/**
 * A command whose changes, made by doExecute in a write transaction, are recorded by that
 * transaction; undo and redo replay them.
 */
public abstract class RecordingCommand extends AbstractCommand {

	private final TransactionalEditingDomain domain;

	/**
	 * The transaction doExecute ran in. Its changes are known once it has committed.
	 */
	private Transaction transaction;

	public RecordingCommand(TransactionalEditingDomain domain) {
		this(domain, null);
	}

	public RecordingCommand(TransactionalEditingDomain domain, String label) {
		super(label);
		this.domain = domain;
	}

	@Override
	protected boolean prepare() {
		return true;
	}

	@Override
	public void execute() {
		transaction = ((InternalTransactionalEditingDomain) domain).getActiveTransaction();
		doExecute();
	}

	protected abstract void doExecute();

	/**
	 * Only the changes of a committed root write transaction can be replayed.
	 */
	@Override
	public boolean canUndo() {
		return (transaction != null) && (transaction.getChangeDescription() != null);
	}

	@Override
	public void undo() {
		// Applying reverses the description, so the next apply redoes
		transaction.getChangeDescription().applyAndReverse();
	}

	@Override
	public void redo() {
		transaction.getChangeDescription().applyAndReverse();
	}
}
