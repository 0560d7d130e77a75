/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import java.util.EventObject;

/**
 * Tells the post-commit listeners of an editing domain that a transaction changed its resource set.
 */
public class ResourceSetChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries just the domain; EMF Transaction's event also carries the transaction's
	 * notifications.
	 */
	public ResourceSetChangeEvent(TransactionalEditingDomain source) {
		super(source);
	}

	public TransactionalEditingDomain getEditingDomain() {
		return (TransactionalEditingDomain) getSource();
	}
}
