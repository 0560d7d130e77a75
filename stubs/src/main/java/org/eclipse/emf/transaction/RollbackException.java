/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when a transaction was rolled back at commit.
 */
public class RollbackException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public RollbackException(IStatus status) {
		super(status.getMessage());
		this.status = status;
	}

	/**
	 * @return the status that caused the rollback: the abort status or the validation result
	 */
	public IStatus getStatus() {
		return status;
	}
}
