package emf.support;

import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A factory of {@link Diagnostic Diagnostics}.
 */
public class DiagnosticFactory {

    /**
     * Creates a basic diagnostic.
     *
     * @param severity
     *            the diagnostic severity
     * @param source
     *            a constant identifying the source
     * @param code
     *            a code categorizing the specific diagnostic message
     * @param message
     *            the diagnostic message
     * @param data
     *            the diagnostic data
     * @param options
     *            options, currently not used
     *
     * @see Diagnostic#ERROR
     * @see Diagnostic#WARNING
     * @see Diagnostic#INFO
     */
    public static BasicDiagnostic createDiagnostic(int severity, String source, int code, String message,
            Object[] data, @SuppressWarnings("unused") Map<Object, Object> options) {

        // The options are ignored; data is passed to BasicDiagnostic as it is.
        return new BasicDiagnostic(severity, source, code, message, data);
    }

    public static BasicDiagnostic copyDiagnostic(Diagnostic diagnostic, int severity) {
        // Only the severity changes. The children are not copied, and the data list is copied into
        // a new array.
        return new BasicDiagnostic(severity, diagnostic.getSource(), diagnostic.getCode(), diagnostic.getMessage(),
                diagnostic.getData().toArray());
    }

    public static EStructuralFeature findFeature(Object[] data) {
        EStructuralFeature result = null;

        // Matches only a two-element array of an object followed by its feature, for example
        // [element, attribute]. Any other length or type order, and null, yield null.
        if ((data != null) && (data.length == 2)) {
            if ((data[0] instanceof EObject) && (data[1] instanceof EStructuralFeature)) {
                result = (EStructuralFeature) data[1];
            }
        }

        return result;
    }
}
