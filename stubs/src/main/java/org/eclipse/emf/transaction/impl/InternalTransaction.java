/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.Transaction;

public interface InternalTransaction extends Transaction {

	/**
	 * Marks the transaction to be rolled back at commit, with this status.
	 */
	void abort(IStatus status);
}
