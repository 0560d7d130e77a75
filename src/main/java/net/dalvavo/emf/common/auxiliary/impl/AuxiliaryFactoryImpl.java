/*
 * Creates FeaturePath and FeatureSegment instances and serves as the package's EFactory. The
 * static init prefers a factory already registered under the package namespace URI and otherwise
 * builds a new one. AuxiliaryFactory.INSTANCE is bound through init, and the package constructor
 * reads that instance, so loading either singleton can initialize the other.
 */
package net.dalvavo.emf.common.auxiliary.impl;

import net.dalvavo.emf.common.auxiliary.AuxiliaryFactory;
import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class AuxiliaryFactoryImpl extends EFactoryImpl implements AuxiliaryFactory {

    public static AuxiliaryFactory init() {
        try {
            // If a factory is already registered under the namespace URI, it is reused so that
            // only one factory serves the package.
            AuxiliaryFactory theAuxiliaryFactory = (AuxiliaryFactory) EPackage.Registry.INSTANCE.getEFactory(AuxiliaryPackage.NS_URI);
            if (theAuxiliaryFactory != null) {
                return theAuxiliaryFactory;
            }
        }
        catch (Exception exception) {
            EcorePlugin.INSTANCE.log(exception);
        }
        return new AuxiliaryFactoryImpl();
    }

    public AuxiliaryFactoryImpl() {
        super();
    }

    @Override
    public EObject create(EClass eClass) {
        // Dispatches on the classifier ID assigned in createPackageContents. For example, ID 0
        // yields a FeaturePathImpl and ID 1 yields a FeatureSegmentImpl.
        switch (eClass.getClassifierID()) {
        case AuxiliaryPackage.FEATURE_PATH_CLASS_ID:
            return createFeaturePath();
        case AuxiliaryPackage.FEATURE_SEGMENT_CLASS_ID:
            return createFeatureSegment();
        default:
            // Any classifier this package does not define, including one from another package that
            // shares an ID, is rejected here.
            throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public FeaturePath createFeaturePath() {
        FeaturePathImpl featurePath = new FeaturePathImpl();
        return featurePath;
    }

    @Override
    public FeatureSegment createFeatureSegment() {
        FeatureSegmentImpl featureSegment = new FeatureSegmentImpl();
        return featureSegment;
    }

    @Override
    public AuxiliaryPackage getAuxiliaryPackage() {
        // Returns the package this factory was bound to, which may differ from the static
        // eINSTANCE.
        return (AuxiliaryPackage) getEPackage();
    }

    @Deprecated
    public static AuxiliaryPackage getPackage() {
        // Ignores this factory and returns the static package singleton.
        return AuxiliaryPackage.eINSTANCE;
    }
}
