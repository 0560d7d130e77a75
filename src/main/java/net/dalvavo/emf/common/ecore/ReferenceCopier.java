/*
 * Extends the inherited copy so that an object that get already maps is returned without being
 * copied again. shouldCopy can refuse a copy, which yields null, and onCopied runs only after a
 * non-null copy.
 */
package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EObject;

public class ReferenceCopier extends emf.support.ReferenceCopier {
	private static final long serialVersionUID = 1L;

	public ReferenceCopier() {
		super();
	}

	public ReferenceCopier(boolean resolveProxies) {
		super(resolveProxies);
	}

	public ReferenceCopier(boolean resolveProxies, boolean equality) {
		super(resolveProxies, equality);
	}

	//
	// Overrides
	//

	@Override
	public EObject copy(EObject eObject) {
		EObject result = get(eObject);
		if (result != null) {
			return result;
		}

		if (!shouldCopy(eObject)) {
			return null;
		}

		result = super.copy(eObject);
		if (result != null) {
			onCopied(eObject, result);
		}

		return result;
	}

	//
	// Overridables
	//

	protected boolean shouldCopy(EObject eObject) {
		// Subclasses override this to exclude objects; by default every object is copied.
		return true;
	}

	protected void onCopied(EObject original, EObject copy) {
		// By default, do nothing
	}

}
