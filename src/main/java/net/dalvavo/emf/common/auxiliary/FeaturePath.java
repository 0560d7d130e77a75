/*
 * Model contract for an ordered list of feature segments that can check whether the path is valid.
 */
package net.dalvavo.emf.common.auxiliary;

import java.util.Map;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;

public interface FeaturePath extends EModelElement {

	EList<FeatureSegment> getSegments();

	/**
	 * Follows the EMF validation convention: results are reported to diagnostics, and the return
	 * value tells whether the path passed.
	 */
	boolean validateValidPath(DiagnosticChain diagnostics, Map<Object, Object> context);
}
