/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;

/**
 * A transaction of a {@link TransactionalEditingDomainImpl}. A nested transaction shares the
 * recording, validation and listeners of its root.
 */
class TransactionImpl implements InternalTransaction {

	private final TransactionalEditingDomainImpl domain;
	final TransactionImpl parent;
	final boolean write;
	private final Map<?, ?> options;

	/**
	 * The model changes of a root write transaction, for its validator.
	 */
	final List<Notification> notifications = new ArrayList<>();

	private IStatus abortStatus;
	private boolean committed;
	private ChangeDescription change;

	TransactionImpl(TransactionalEditingDomainImpl domain, TransactionImpl parent, boolean write, Map<?, ?> options) {
		this.domain = domain;
		this.parent = parent;
		this.write = write;
		this.options = (options == null) ? Collections.emptyMap() : options;
	}

	TransactionImpl root() {
		return (parent == null) ? this : parent.root();
	}

	@Override
	public boolean isReadOnly() {
		return !write || committed;
	}

	@Override
	public Map<?, ?> getOptions() {
		return options;
	}

	@Override
	public ChangeDescription getChangeDescription() {
		return change;
	}

	@Override
	public void abort(IStatus status) {
		abortStatus = status;
	}

	@Override
	public void commit() throws RollbackException {
		try {
			if (parent != null) {
				// Nested: its changes belong to the root, which rolls them back with its own
				if (abortStatus != null) {
					parent.abort(abortStatus);
					throw new RollbackException(abortStatus);
				}
			} else if (write) {
				ChangeDescription recorded = domain.recorder.endRecording();
				IStatus status;
				try {
					status = (abortStatus != null) ? abortStatus : domain.validatorFactory.createReadWriteValidator().validate(this);
				} catch (RuntimeException | Error e) {
					// A failing validator commits nothing either
					recorded.applyAndReverse();
					throw e;
				}
				if ((abortStatus != null) || status.matches(IStatus.ERROR | IStatus.CANCEL)) {
					recorded.applyAndReverse();
					throw new RollbackException(status);
				}
				change = recorded;
				committed = true;
				if (!notifications.isEmpty()) {
					ResourceSetChangeEvent event = new ResourceSetChangeEvent(domain);
					// Every listener gets every event here, whereas EMF Transaction first matches
					// the notifications against each listener's filter and calls only the
					// listeners left with some.
					for (ResourceSetListenerImpl listener : domain.listeners) {
						listener.resourceSetChanged(event);
					}
				}
			}
		} finally {
			domain.close(this);
		}
	}
}
