/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.util;

import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.emf.transaction.internal.ITransactionLock;

/**
 * The default transaction lock: exclusive and reentrant.
 */
public class Lock implements ITransactionLock {

	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void acquire() throws InterruptedException {
		lock.lockInterruptibly();
	}

	@Override
	public void release() {
		lock.unlock();
	}
}
