/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * An editing domain whose resource set is changed only in write transactions.
 */
public interface TransactionalEditingDomain extends EditingDomain {

	/**
	 * Runs the runnable in a read-only transaction, in which model changes are refused.
	 *
	 * @return the result of a {@link RunnableWithResult}, else null
	 * @throws InterruptedException
	 *             if interrupted while waiting for the domain's lock
	 */
	Object runExclusive(Runnable read) throws InterruptedException;

	/**
	 * Adds a listener and calls its setTarget.
	 */
	void addResourceSetListener(ResourceSetListenerImpl listener);

	/**
	 * Removes a listener and calls its unsetTarget.
	 */
	void removeResourceSetListener(ResourceSetListenerImpl listener);
}
