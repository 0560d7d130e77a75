/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/**
 * A runnable that computes a result; runExclusive returns it and sets the transaction's status.
 */
public interface RunnableWithResult<T> extends Runnable {

	T getResult();

	void setStatus(IStatus status);

	IStatus getStatus();
}
