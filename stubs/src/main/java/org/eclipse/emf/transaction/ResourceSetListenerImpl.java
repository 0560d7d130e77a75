/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

/**
 * Base of the listeners to an editing domain's resource set. There are no pre-commit calls here:
 * every listener is called after each commit that changed the model.
 */
public class ResourceSetListenerImpl {

	protected ResourceSetListenerImpl() {
		super();
	}

	public boolean isPostcommitOnly() {
		return false;
	}

	/**
	 * Called when the listener is added to a domain.
	 */
	public void setTarget(TransactionalEditingDomain domain) {
		// Nothing to do by default
	}

	/**
	 * Called when the listener is removed from a domain.
	 */
	public void unsetTarget(TransactionalEditingDomain domain) {
		// Nothing to do by default
	}

	/**
	 * Called after a write transaction that changed the model has committed, in a read-only
	 * context.
	 */
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		// Nothing to do by default
	}
}
