/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.internal;

/**
 * A lock of an editing domain. The thread that holds it may take it again, and must release it
 * as many times.
 */
public interface ITransactionLock {

	/**
	 * Takes the lock, waiting while another thread holds it.
	 *
	 * @throws InterruptedException
	 *             if the thread is interrupted before or while waiting
	 */
	void acquire() throws InterruptedException;

	void release();
}
