/*
 * Builds, freezes and registers the auxiliary metamodel at run time. The static init creates the
 * package, builds the class, feature and operation objects in createPackageContents, then types,
 * names and links them in initializePackageContents. It then registers a validator, freezes the
 * package, and publishes it in the global package registry. The two build steps must run in that
 * order, because initialization looks up features by their position in the lists that creation
 * fills. Each step is guarded by its own flag, so repeated calls do nothing.
 */
package net.dalvavo.emf.common.auxiliary.impl;

import emf.support.AuxiliaryValidator;

import net.dalvavo.emf.common.auxiliary.AuxiliaryFactory;
import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class AuxiliaryPackageImpl extends EPackageImpl implements AuxiliaryPackage {

    /**
     * Assigned by createPackageContents; stays null until then, so the getters below fail if
     * called earlier.
     */
    private EClass featurePathClass;

    private EClass featureSegmentClass;

    private AuxiliaryPackageImpl() {
        // Reading AuxiliaryFactory.INSTANCE here can trigger factory initialization, which
        // consults the package registry.
        super(AuxiliaryPackage.NS_URI, AuxiliaryFactory.INSTANCE);
        this.featurePathClass = null;
        this.featureSegmentClass = null;
    }

    /**
     * Static and process-wide: once set, every later init call only reads the registry.
     */
    private static boolean isInited;
    public static AuxiliaryPackage init() {
        if (isInited) {
            // Casts whatever the registry holds for the namespace URI, which is the package put
            // there at the end of the first call.
            return (AuxiliaryPackage) EPackage.Registry.INSTANCE.getEPackage(AuxiliaryPackage.NS_URI);
        } else {
            // Obtain or create package.
            Object registeredAuxiliaryPackage = EPackage.Registry.INSTANCE.get(AuxiliaryPackage.NS_URI);
            // Reuses an instance that is already registered, rather than building a second copy of
            // the metamodel.
            AuxiliaryPackageImpl theAuxiliaryPackage = (registeredAuxiliaryPackage instanceof AuxiliaryPackageImpl
                ? (AuxiliaryPackageImpl) registeredAuxiliaryPackage : new AuxiliaryPackageImpl());

            // Set before the contents are built, so a call back into init during construction
            // takes the registry branch instead of building again.
            isInited = true;

            // Initialize simple dependencies.
            EcorePackage.eINSTANCE.eClass();

            // Create package meta-data objects.
            theAuxiliaryPackage.createPackageContents();

            // Initialize created meta-data.
            theAuxiliaryPackage.initializePackageContents();

            // Register package validator.
            EValidator.Registry.INSTANCE.put(theAuxiliaryPackage, new EValidator.Descriptor() {

                @Override
                public EValidator getEValidator() {
                    return AuxiliaryValidator.INSTANCE;
                }
            });

            // Mark meta-data to indicate it can't be changed.
            theAuxiliaryPackage.freeze();

            // Update the registry and return the package.
            EPackage.Registry.INSTANCE.put(AuxiliaryPackage.NS_URI, theAuxiliaryPackage);
            return theAuxiliaryPackage;
        }
    }

    public EClass getFeaturePathClass() {
        return this.featurePathClass;
    }

    public EReference getFeaturePathSegment() {
        // Indexes only the class's own features, not inherited ones, so position 0 is the first
        // createEReference call for the class rather than feature ID 0.
        return (EReference) this.featurePathClass.getEStructuralFeatures().get(0);
    }

    public EOperation getFeaturePathValidateValidPath() {
        return (EOperation) this.featurePathClass.getEOperations().get(0);
    }

    public EClass getFeatureSegmentClass() {
        return this.featureSegmentClass;
    }

    public EReference getFeatureSegmentFeature() {
        // Positions 0 to 3 follow the order of the create calls in createPackageContents: feature,
        // eClass, inverse, path. Reordering those calls silently breaks these casts.
        return (EReference) this.featureSegmentClass.getEStructuralFeatures().get(0);
    }

    public EReference getFeatureSegmentEClass() {
        return (EReference) this.featureSegmentClass.getEStructuralFeatures().get(1);
    }

    public EAttribute getFeatureSegmentInverse() {
        return (EAttribute) this.featureSegmentClass.getEStructuralFeatures().get(2);
    }

    public EReference getFeatureSegmentPath() {
        return (EReference) this.featureSegmentClass.getEStructuralFeatures().get(3);
    }

    public AuxiliaryFactory getAuxiliaryFactory() {
        return (AuxiliaryFactory) this.getEFactoryInstance();
    }

    private boolean isCreated;

    /**
     * Creates the bare metaobjects, each keyed by its ID constant; names, types and bounds are
     * filled in later by initializePackageContents.
     */
    public void createPackageContents() {
        if (this.isCreated) {
            return;
        }

        this.isCreated = true;

        // The classifier ID passed here is the one the factory's create switch dispatches on.
        this.featurePathClass = createEClass(FEATURE_PATH_CLASS_ID);
        createEReference(this.featurePathClass, FEATURE_PATH_SEGMENTS_ID);
        createEOperation(this.featurePathClass, FEATURE_PATH_VALIDATE_ID);

        this.featureSegmentClass = createEClass(FEATURE_SEGMENT_CLASS_ID);
        createEReference(this.featureSegmentClass, FEATURE_SEGMENT_FEATURE_ID);
        createEReference(this.featureSegmentClass, FEATURE_SEGMENT_ECLASS_ID);
        createEAttribute(this.featureSegmentClass, FEATURE_SEGMENT_INVERSE_ID);
        createEReference(this.featureSegmentClass, FEATURE_SEGMENT_PATH_ID);
    }

    private boolean isInitialized;

    public void initializePackageContents() {
        if (this.isInitialized) {
            return;
        }

        this.isInitialized = true;

        setName(NAME);
        setNsPrefix(NS_PREFIX);
        setNsURI(NS_URI);

        EcorePackage ecorePackage = (EcorePackage) EPackage.Registry.INSTANCE.getEPackage(EcorePackage.eNS_URI);
        // Adding EModelElement as supertype is what makes eAnnotations take feature ID 0 and
        // shifts the own features to IDs 1 and up.
        this.featurePathClass.getESuperTypes().add(ecorePackage.getEModelElement());
        this.featureSegmentClass.getESuperTypes().add(ecorePackage.getEModelElement());

        initEClass(this.featurePathClass, FeaturePath.class, "FeaturePath", false, false, true);
        // Segment is a containment reference, opposite to path, with lower bound 1 and an
        // unbounded upper bound (-1), and it does not resolve proxies.
        initEReference(getFeaturePathSegment(), getFeatureSegmentClass(), getFeatureSegmentPath(), "segment", null, 1, -1,
                FeaturePath.class, false, false, true, true, false, false, true, false, false);

        // Declares the reflective signature that eInvoke maps to validateValidPath: a boolean
        // result with diagnostics and context parameters in that order.
        EOperation operation = initEOperation(getFeaturePathValidateValidPath(), this.ecorePackage.getEBoolean(),
                "validateValidPath", 0, 1, true, true);
        addEParameter(operation, this.ecorePackage.getEDiagnosticChain(), "diagnostics", 0, 1, true, true);
        // Builds the generic type for the context parameter, a map with EJavaObject type arguments
        // for both key and value, matching the Map of Object to Object in the Java signature.
        EGenericType mapEntry = createEGenericType(this.ecorePackage.getEMap());
        EGenericType key = createEGenericType(this.ecorePackage.getEJavaObject());
        mapEntry.getETypeArguments().add(key);
        EGenericType value = createEGenericType(this.ecorePackage.getEJavaObject());
        mapEntry.getETypeArguments().add(value);
        addEParameter(operation, mapEntry, "context", 0, 1, true, true);

        initEClass(this.featureSegmentClass, FeatureSegment.class, "FeatureSegment", false, false, true);
        // Feature is a required, non-containment reference that resolves proxies, which is why
        // FeatureSegmentImpl.getFeature resolves proxies on read.
        initEReference(getFeatureSegmentFeature(), ecorePackage.getEStructuralFeature(), null, "feature", null, 1, 1,
                FeatureSegment.class, false, false, true, false, true, false, true, false, false);
        // Same as feature, except the lower bound is 0, so a segment may leave its EClass unset.
        initEReference(getFeatureSegmentEClass(), ecorePackage.getEClass(), null, "eClass", null, 0, 1,
                FeatureSegment.class, false, false, true, false, true, false, true, false, false);
        initEAttribute(getFeatureSegmentInverse(), this.ecorePackage.getEBoolean(), "inverse", null, 1, 1,
                FeatureSegment.class, false, false, true, false, false, true, false, false);
        // Path is the container end of the segment containment, with lower bound 1 and without
        // proxy resolution.
        initEReference(getFeatureSegmentPath(), getFeaturePathClass(), getFeaturePathSegment(), "path", null, 1, 1,
                FeatureSegment.class, false, false, true, false, false, false, true, false, false);

        // Places the package in a resource named by its namespace URI, so references to its
        // classifiers can be written as URIs.
        createResource(NS_URI);
        addAnnotations();
    }

    protected void addAnnotations() {
        String source = "http://www.eclipse.org/uml2/2.0.0/UML";
        // The key/value pairs are stored as details of an annotation on the package itself.
        addAnnotation(this, source, new String[] { "originalName", "Auxiliary" });
    }
}
