/*
 * Checks a feature path by converting it with FeaturePathConverter.toChain; an
 * IllegalArgumentException from that conversion makes validate return false and, when a diagnostic
 * chain is given, add an error diagnostic holding the path and the exception.
 */
package emf.support;

import java.util.Map;

import net.dalvavo.emf.common.auxiliary.FeaturePath;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;

/**
 * Validation of {@linkplain FeaturePath feature-path}s.
 */
public class FeaturePathValidator {
	protected FeaturePathValidator() {
		super();
	}

	public static boolean validate(FeaturePath featurePath, DiagnosticChain diagnostics, Map<Object, Object> context) {
		Exception error = findError(featurePath);

		if (error != null) {
			if (diagnostics != null) {
				diagnostics.add(new BasicDiagnostic(Diagnostic.ERROR, AuxiliaryValidator.PACKAGE_NAME, AuxiliaryValidator.FEATURE_PATH_CODE, error.getMessage(), new Object[] {featurePath, error}));
			}

			return false;
		}

		return true;
	}

	static Exception findError(FeaturePath featurePath) {
		try {
			// The converted chain is discarded; only whether the conversion throws matters here.
			FeaturePathConverter.toChain(featurePath);
		} catch (IllegalArgumentException e) {
			return e;
		}

		return null;
	}
}
