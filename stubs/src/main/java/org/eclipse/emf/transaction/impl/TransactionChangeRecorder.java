/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The change recorder of an editing domain. It watches the resource set from the start: it
 * refuses changes in a read-only transaction, gives the changes of a write transaction to it for
 * validation, and records them while a root write transaction is open.
 */
public class TransactionChangeRecorder extends ChangeRecorder {

	private final InternalTransactionalEditingDomain domain;

	public TransactionChangeRecorder(InternalTransactionalEditingDomain domain, ResourceSet resourceSet) {
		this.domain = domain;
		resourceSet.eAdapters().add(this);
	}

	@Override
	public void notifyChanged(Notification notification) {
		InternalTransaction transaction = domain.getActiveTransaction();
		// A change made with no active transaction passes here, whereas EMF Transaction throws
		// IllegalStateException for any change made outside a write transaction.
		if ((transaction != null) && !notification.isTouch()) {
			if (transaction.isReadOnly()) {
				throw new IllegalStateException("Cannot change the model in a read-only transaction"); //$NON-NLS-1$
			}
			((TransactionImpl) transaction).root().notifications.add(notification);
		}
		super.notifyChanged(notification);
	}
}
