/*
 * Validates the auxiliary model's objects as an EMF validator. The base class's validate entry
 * point passes a classifier ID to the switch below. Feature paths then run the standard EObject
 * checks, followed by the path's own validity constraint. Feature segments run only the default
 * constraint set. Diagnostic messages are looked up through CommonPlugin.
 */
package emf.support;

import java.util.Map;

import net.dalvavo.emf.common.CommonPlugin;
import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EObjectValidator;

@SuppressWarnings("unused")
public class AuxiliaryValidator extends EObjectValidator {
	/**
	 * The shared validator instance.
	 */
	public static final AuxiliaryValidator INSTANCE = new AuxiliaryValidator();

	/**
	 * One diagnostic code is defined in this class, FEATURE_PATH_CODE, so the count is 1.
	 */
	private static final int GENERATED_DIAGNOSTIC_CODE_COUNT = 1;

	protected static final int DIAGNOSTIC_CODE_COUNT = GENERATED_DIAGNOSTIC_CODE_COUNT;

	public static final String PACKAGE_NAME = "net.dalvavo.emf.common.auxiliary";

	public static final int FEATURE_PATH_CODE = 1;

	@Override
	protected EPackage getEPackage() {
	  // Supplies the package whose classifier IDs the switch in validate compares against.
	  return AuxiliaryPackage.eINSTANCE;
	}

	@Override
	protected boolean validate(int classifierID, Object value, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// Any other classifier passes without checks.
		switch (classifierID) {
			// The casts assume that the value is an instance of the classifier with the given ID.
			case AuxiliaryPackage.FEATURE_PATH_CLASS_ID:
				return validateFeaturePath((FeaturePath)value, diagnostics, context);
			case AuxiliaryPackage.FEATURE_SEGMENT_CLASS_ID:
				return validateFeatureSegment((FeatureSegment)value, diagnostics, context);
			default:
				return true;
		}
	}

	public boolean validateFeaturePath(FeaturePath featurePath, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// A circular containment failure returns false at once, even when a diagnostics chain is
		// given, so none of the later checks run.
		if (!validate_NoCircularContainment(featurePath, diagnostics, context)) return false;
		boolean result = validate_EveryMultiplicityConforms(featurePath, diagnostics, context);
		// After a failure, later checks still run only if a chain exists to collect their
		// diagnostics. With a null chain, a failure here skips every remaining check.
		if (result || diagnostics != null) result &= validate_EveryDataValueConforms(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_EveryReferenceIsContained(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_EveryBidirectionalReferenceIsPaired(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_EveryProxyResolves(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_UniqueID(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_EveryKeyUnique(featurePath, diagnostics, context);
		if (result || diagnostics != null) result &= validate_EveryMapEntryUnique(featurePath, diagnostics, context);
		// The model-specific path constraint runs last and is skipped on an earlier failure
		// without a chain.
		if (result || diagnostics != null) result &= validateFeaturePathContents(featurePath, diagnostics, context);
		return result;
	}

	/**
	 * Checks the path's own validity constraint.
	 */
	public boolean validateFeaturePathContents(FeaturePath featurePath, DiagnosticChain diagnostics, Map<Object, Object> context) {
		// Delegates to the path object itself, which may add its own diagnostics to the chain.
		return featurePath.validateValidPath(diagnostics, context);
	}

	public boolean validateFeatureSegment(FeatureSegment featureSegment, DiagnosticChain diagnostics, Map<Object, Object> context) {
		return validate_EveryDefaultConstraint(featureSegment, diagnostics, context);
	}

	/**
	 * Returns the resource locator that will be used to fetch messages for this validator's diagnostics.
	 */
	@Override
	public ResourceLocator getResourceLocator() {
	  return CommonPlugin.INSTANCE;
	}

} //AuxiliaryValidator
