/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import java.util.Map;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface InternalTransactionalEditingDomain extends TransactionalEditingDomain {

	/**
	 * @return the innermost open transaction, or null
	 */
	InternalTransaction getActiveTransaction();

	/**
	 * Starts a transaction, nested in the active one if this thread has one. It holds the
	 * domain's locks until its commit.
	 *
	 * @param options
	 *            transaction options, or null
	 * @throws InterruptedException
	 *             if interrupted while waiting for the locks
	 */
	InternalTransaction startTransaction(boolean readOnly, Map<?, ?> options) throws InterruptedException;
}
