package emf.support;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;

/**
 * An XMI helper that knows how to look up the features of an {@link EClass}
 * using customized rules, in particular to account for the UML flavour of
 * derived features with the "redefines" annotation.
 */
public class FeatureAwareXMIHelper extends XMIHelperImpl {

    /**
     * Initializes me with default state.
     */
    public FeatureAwareXMIHelper() {
        super();
    }

    /**
     * Initializes me on a resource.
     */
    public FeatureAwareXMIHelper(XMLResource resource) {
        super(resource);
    }

    /**
     * Names resolve through EcoreFeatureUtils.findFeature, so a name maps to the redefining
     * feature that applies in ec. computeFeatureKind is still run on every hit.
     */
    @Override
    protected EStructuralFeature getFeatureWithoutMap(EClass ec, String name) {
        EStructuralFeature result = EcoreFeatureUtils.findFeature(ec, name);
        // compute the kind of the found feature
        if (result != null) {
            computeFeatureKind(result);
        }
        return result;
    }

}
