/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.transaction.Transaction;

/**
 * Validator of a write transaction, made by the domain's validator factory at each commit of a
 * root write transaction. An ERROR or CANCEL result rolls the transaction back.
 */
public class ReadWriteValidatorImpl {

	public ReadWriteValidatorImpl() {
		super();
	}

	/**
	 * The EMF Validation framework is not here, so no constraints are registered and the changes
	 * pass. Subclasses add their own checks.
	 */
	public IStatus validate(Transaction transaction) {
		return Status.OK_STATUS;
	}

	/**
	 * @return the model changes of the transaction (no touches), in order
	 */
	public List<Notification> getNotificationsForValidation(Transaction transaction) {
		return Collections.unmodifiableList(((TransactionImpl) transaction).notifications);
	}
}
