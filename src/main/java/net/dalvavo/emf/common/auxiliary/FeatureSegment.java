/*
 * Model contract for a single path step: a structural feature, an optional EClass, an inverse
 * flag, and the containing path.
 */
package net.dalvavo.emf.common.auxiliary;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EStructuralFeature;

public interface FeatureSegment extends EModelElement {

	EStructuralFeature getFeature();

	void setFeature(EStructuralFeature feature);

	EClass getEClass();

	void setEClass(EClass eClass);

	boolean isInverse();

	void setInverse(boolean inverse);

	/**
	 * This is the container end of the containment pair with FeaturePath.getSegments.
	 */
	FeaturePath getPath();

	void setPath(FeaturePath path);
}
