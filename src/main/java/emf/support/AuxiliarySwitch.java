package emf.support;

import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

/**
 * Switch over the classes of the auxiliary package.
 */
public class AuxiliarySwitch<T> extends Switch<T> {

	/** The auxiliary metamodel. */
	protected static AuxiliaryPackage auxiliaryPackage;

	public AuxiliarySwitch() {
		super();

		if (auxiliaryPackage == null) {
			auxiliaryPackage = AuxiliaryPackage.eINSTANCE;
		}
	}

	/**
	 * Checks whether this is a switch for the given package.
	 * This method indicates whether the package is the one for which this is
	 * a switch class, i.e., if the <code>doSwitch</code> methods defined here
	 * can accept elements from the package.
	 * @param ePackage the package in question.
	 * @return whether this is a switch for the given package.
	 */
	@Override
	protected boolean isSwitchFor(EPackage ePackage) {
		// Compares by identity against the package instance.
		return ePackage == auxiliaryPackage;
	}

	@Override
	protected T doSwitch(int classifierID, EObject theEObject) {
		// The casts tie ID 0 to FeaturePath and ID 1 to FeatureSegment. Any other ID goes straight
		// to defaultCase.
		switch (classifierID) {
		case AuxiliaryPackage.FEATURE_PATH_CLASS_ID: {
			FeaturePath featurePath = (FeaturePath) theEObject;
			T result = caseFeaturePath(featurePath);
			// A null result falls through from the specific case to caseElement and then to
			// defaultCase.
			if (result == null) {
				result = caseElement(featurePath);
			}
			if (result == null) {
				result = defaultCase(theEObject);
			}
			return result;
		}
		case AuxiliaryPackage.FEATURE_SEGMENT_CLASS_ID: {
			FeatureSegment featureSegment = (FeatureSegment) theEObject;
			T result = caseFeatureSegment(featureSegment);
			if (result == null) {
				result = caseElement(featureSegment);
			}
			if (result == null) {
				result = defaultCase(theEObject);
			}
			return result;
		}
		default:
			return defaultCase(theEObject);
		}
	}

	/**
	 * Null means not handled, which lets doSwitch continue to the more general cases.
	 */
	public T caseFeaturePath(FeaturePath object) {
		return null;
	}
	public T caseFeatureSegment(FeatureSegment object) {
		return null;
	}
	public T caseElement(EModelElement object) {
		return null;
	}
	public T defaultCase(EObject object) {
		return null;
	}
}
