package emf.support;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import net.dalvavo.emf.common.ecore.EcoreHelpers;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMapUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Static helpers that read the "union", "subsets", "redefines" and "duplicates" annotations on
 * Ecore features, so UML subset and redefinition rules can be applied to plain Ecore models.
 */
public class EcoreFeatureUtils extends UMLUtil {

    /**
     * Test whether a feature is intended to represent the union of other
     * features.
     * 
     * @param feature
     *            the feature to test
     * @return whether the feature is a union
     */
    public static boolean isUnion(EStructuralFeature feature) {
        Objects.requireNonNull(feature, "feature");

        // Both conditions are required: a "union" annotation on a feature that is not derived does
        // not make it a union.
        return feature.isDerived() && feature.getEAnnotation("union") != null;
    }

    /**
     * Test whether a feature represents a subset of another feature.
     * 
     * @param subset
     *            the feature to test
     * @param superset
     *            the feature that should be the superset
     * @return whether the {@code subset} is a subset of the {@code superset}
     */
    public static boolean isSubsetOf(EStructuralFeature subset, EStructuralFeature superset) {
        Objects.requireNonNull(subset, "subset");
        // A feature always counts as a subset of itself, without consulting its annotations.
        if (subset == superset) {
            return true;
        }

        // subsets and supersets must be able to possess the same values, so
        // must share a compatible type
        if (!isTypeCompatible(subset.getEType(), superset.getEType())) {
            return false;
        }

        // A compatible type is not enough; the subset must also reach the superset through a chain
        // of "subsets" or "redefines" annotations.
        return reachesViaSubsets(subset, superset);
    }

    /**
     * Is there some other feature on {@code type} that is a subset of {@code feature}?
     * 
     * @param type
     *            a class in which to find a subset of {@code feature}
     * @param feature
     *            a feature to subset
     * @return whether there exists a subset of {@code feature}
     */
    public static boolean hasSubsetFeature(EClass type, EStructuralFeature feature) {
        // Only features of the same kind are compared: references with all references, attributes
        // with all attributes, inherited ones included.
        for (EStructuralFeature f : feature instanceof EReference
                ? type.getEAllReferences() : type.getEAllAttributes()) {

            // The feature itself is excluded, because isSubsetOf reports every feature as a subset
            // of itself.
            if ((feature != f) && isSubsetOf(f, feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is there some other feature on {@code type} that is a superset of {@code feature}?
     * 
     * @param type
     *            a class in which to find a superset of {@code feature}
     * @param feature
     *            a feature that subsets
     * @return whether there exists a superset of {@code feature}
     */
    public static boolean hasSupersetFeature(EClass type, EStructuralFeature feature) {
        for (EStructuralFeature f : feature instanceof EReference
                ? type.getEAllReferences() : type.getEAllAttributes()) {

            if ((feature != f) && isSubsetOf(feature, f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True if some other feature of the same kind on type is either a subset or a superset of
     * feature.
     */
    public static boolean hasRelatedFeature(EClass type, EStructuralFeature feature) {
        for (EStructuralFeature f : feature instanceof EReference
                ? type.getEAllReferences() : type.getEAllAttributes()) {

            if ((feature != f) && (isSubsetOf(feature, f) || isSubsetOf(f, feature))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compatible when the types are identical, or when both are EClasses and type is the same as
     * or a supertype of subsetType. Data types must match exactly.
     */
    static boolean isTypeCompatible(EClassifier subsetType, EClassifier type) {
        // exact match is necessarily compatible
        if (subsetType != type) {
            if (!(type instanceof EClass) || !(subsetType instanceof EClass)) {
                return false;
            }
            if (!EcoreHelpers.isSuperOrSame((EClass) type, (EClass) subsetType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Depth-first search in which a redefinition counts as a subset. Nothing records visited
     * features, so the annotation references must not form a cycle.
     */
    static boolean reachesViaSubsets(EStructuralFeature feature, EStructuralFeature target) {
        // recursively follow the subsetted and redefined features
        if (feature.eIsSet(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS)) {
            // Every annotation with a matching source is scanned, not only the first, unlike
            // getSubsetReferences and getRedefinesReferences.
            for (EAnnotation annotation : feature.getEAnnotations()) {
                String source = annotation.getSource();
                if ("subsets".equals(source) || "redefines".equals(source)) {
                    for (EObject ref : annotation.getReferences()) {
                        if (ref == target) {
                            return true;
                        }

                        if ((ref instanceof EStructuralFeature)
                                && reachesViaSubsets((EStructuralFeature) ref, target)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Test whether a feature represents a possible redefinition of a feature in
     * a super class.
     * 
     * @param feature
     *            the feature to test
     * @param target
     *            the feature that is purported to be redefined
     * @return whether the {@code feature} redefines the {@code target}
     */
    public static boolean redefinesFeature(EStructuralFeature feature, EStructuralFeature target) {
        Objects.requireNonNull(feature, "feature");

        return reachesViaRedefines(feature, target);
    }

    /**
     * Only "redefines" annotations are followed, so a plain subset is never taken as a
     * redefinition. The same no-cycle rule applies.
     */
    static boolean reachesViaRedefines(EStructuralFeature feature, EStructuralFeature target) {
        // recursively follow the redefined features
        for (EObject ref : getRedefinesReferences(feature)) {
            if (ref == target) {
                return true;
            }

            if ((ref instanceof EStructuralFeature)
                    && reachesViaRedefines((EStructuralFeature) ref, target)) {

                return true;
            }
        }

        return false;
    }

    public static boolean isContainment(EStructuralFeature feature) {
        Objects.requireNonNull(feature, "feature");

        return (feature instanceof EReference)
                && isContainmentViaSubsets((EReference) feature);
    }

    /**
     * A reference counts as containment if it, or any reference it transitively subsets, is
     * containment. Redefinitions are not followed.
     */
    static boolean isContainmentViaSubsets(EReference reference) {
        // this is a sound test of containment-ness
        if (reference.isContainment()) {
            return true;
        }

        // otherwise, look for a containment among the subsetted references
        for (EObject ref : getSubsetReferences(reference)) {
            if ((ref instanceof EReference)
                    && isContainmentViaSubsets((EReference) ref)) {

                return true;
            }
        }

        return false;
    }

    public static boolean hasOpposite(EStructuralFeature feature) {
        Objects.requireNonNull(feature, "feature");

        return (feature instanceof EReference)
                && hasOppositeViaSubsets((EReference) feature);
    }

    /**
     * A reference has an opposite if it, or any reference it transitively subsets, has one.
     * Redefinitions are not followed.
     */
    static boolean hasOppositeViaSubsets(EReference reference) {
        // this is a sound test of having an opposite
        if (reference.getEOpposite() != null) {
            return true;
        }

        // otherwise, look for an opposite among the subsetted references
        for (EObject ref : getSubsetReferences(reference)) {
            if ((ref instanceof EReference)
                    && hasOppositeViaSubsets((EReference) ref)) {

                return true;
            }
        }

        return false;
    }

    /**
     * The default comes from the feature that finally redefines feature in type. Null when that
     * feature has no default literal, so a default implied only by the feature's type is never
     * reported.
     */
    public static Object getFeatureDefault(EClass type,
            EStructuralFeature feature) {

        // find which feature redefines the feature, if any
        EStructuralFeature firstDefined = resolveRedefinedFeature(type, feature);
        return (firstDefined.getDefaultValueLiteral() == null) ? null
                : firstDefined.getDefaultValue();
    }

    /**
     * Looks up by name, then maps the hit to the feature that applies in type after redefinitions.
     * Null when type has no feature of that name.
     */
    public static EStructuralFeature findFeature(EClass type, String name) {
        EStructuralFeature structuralFeature = type.getEStructuralFeature(name);
        return structuralFeature != null
                ? resolveFeatureOverride(type, structuralFeature)
                : null;
    }

    /**
     * Resolves redefinitions down to the most specific feature, then walks back up its "redefines"
     * chain to a feature owned by type or a supertype. Falls back to the given feature when that
     * walk finds none.
     */
    public static EStructuralFeature resolveFeatureOverride(EClass type,
            EStructuralFeature feature) {

        EStructuralFeature result = findInheritedFeature(type, resolveRedefinedFeature(type, feature));
        return (result == null) ? feature : result;
    }

    public static EStructuralFeature resolveRedefinedFeature(EClass type,
            EStructuralFeature feature) {

        EStructuralFeature current = Objects.requireNonNull(feature, "feature");

        // find which feature redefines the feature, if any
        boolean matched = false;
        // getEAllSuperTypes lists each supertype after its own supertypes, so overrides are
        // applied from the most general class downward.
        for (EClass superType : type.getEAllSuperTypes()) {
            // once a supertype owning the feature is reached, follow the
            // overrides through the remaining supertypes
            if (!matched) {
                // Once set, matched stays true; supertypes listed before the owner cannot redefine
                // the feature.
                matched = isOwnedBySuperType(superType, current);
            }
            if (matched) {
                // current may change at each step, so a later supertype can redefine an earlier
                // redefinition.
                current = findOverridingFeature(superType, current);
            }
        }

        // type itself is checked last because getEAllSuperTypes does not include it.
        return findOverridingFeature(type, current);
    }

    /**
     * Returns the resolved feature's generic type as seen from type, with type arguments bound in
     * that context.
     */
    public static EGenericType getFeatureGenericType(EClass type,
            EStructuralFeature feature) {

        // find which feature redefines the feature, if any
        EStructuralFeature firstDefined = resolveRedefinedFeature(type, feature);

        // a feature without containing class is reified in the context of
        // its owning class
        return (firstDefined.getEContainingClass() != null)
                ? type.getFeatureType(firstDefined)
                : EcoreUtil.getReifiedType(getOwningClass(firstDefined),
                        firstDefined.getEGenericType());
    }

    /**
     * Only features declared directly in type are searched, then those held under its "duplicates"
     * annotation. A match needs a direct "redefines" reference to feature, and declared features
     * win over duplicates. With no match, feature is returned unchanged.
     */
    static EStructuralFeature findOverridingFeature(EClass type, EStructuralFeature feature) {
        boolean isReference = feature instanceof EReference;
        EList<? extends EStructuralFeature> features = isReference
                ? type.getEReferences()
                : type.getEAttributes();
        for (EStructuralFeature each : features) {
            if ((each != feature)
                    && getRedefinesReferences(each).contains(feature)) {

                // the first feature that redefines the given one
                return each;
            }
        }
        // Duplicates are features held as contents of an annotation, not in the class's own
        // feature lists, and are not filtered by reference or attribute kind.
        for (EObject each : EcoreFeatureUtils.getDuplicateContents(type)) {
            if ((each != feature) && (each instanceof EStructuralFeature)) {
                EStructuralFeature duplicate = (EStructuralFeature) each;
                if (getRedefinesReferences(duplicate).contains(feature)) {
                    // the first duplicate that redefines the given feature
                    return duplicate;
                }
            }
        }
        return feature;
    }

    /**
     * Follows the first "redefines" reference at each step until reaching a feature whose
     * containing class is type or one of its supertypes. Null if the chain ends first. A feature
     * held in an annotation has no containing class and is always passed over.
     */
    public static EStructuralFeature findInheritedFeature(EClass type, EStructuralFeature feature) {
        EStructuralFeature current = Objects.requireNonNull(feature, "feature");

        // walk up the redefined features until one is contained by a supertype
        EClass owningClass;

        while (((owningClass = current.getEContainingClass()) == null)
                || !owningClass.isSuperTypeOf(type)) {

            // find another feature that this one redefines
            EStructuralFeature redefined = null;
            // Only the first structural feature among the references is followed; any others are
            // ignored.
            for (EObject ref : getRedefinesReferences(current)) {
                if (ref instanceof EStructuralFeature) {
                    redefined = (EStructuralFeature) ref;
                    break;
                }
            }
            if (redefined == null) {
                // nothing further is redefined
                return null;
            }

            current = redefined;
        }

        return current;
    }

    /**
     * A feature in a class returns that class; a feature held in an annotation returns the class
     * the annotation belongs to; anything else returns null.
     */
    public static EClass getOwningClass(EStructuralFeature feature) {
        EObject eContainer = feature.eContainer();
        if (eContainer instanceof EClass) {
            return (EClass) eContainer;
        }

        if (eContainer instanceof EAnnotation) {
            EModelElement owner = ((EAnnotation) eContainer).getEModelElement();
            if (owner instanceof EClass) {
                return (EClass) owner;
            }
        }

        return null;
    }

    /**
     * isSuperTypeOf is also true for the same class, so this holds for features owned by type
     * itself.
     */
    static boolean isOwnedBySuperType(EClass type, EStructuralFeature feature) {
        EClass owningClass = getOwningClass(feature);
        return (owningClass != null)
                && owningClass.isSuperTypeOf(type);
    }

    /**
     * Only the first "subsets" annotation is consulted. The result is that annotation's live
     * references list, or an immutable empty list.
     */
    static EList<EObject> getSubsetReferences(EModelElement element) {
        if (element.eIsSet(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS)) {
            EAnnotation annotation = element.getEAnnotation("subsets");
            if (annotation != null) {
                return annotation.getReferences();
            }
        }

        return ECollections.emptyEList();
    }

    static EList<EObject> getRedefinesReferences(EModelElement element) {
        if (element.eIsSet(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS)) {
            EAnnotation annotation = element.getEAnnotation("redefines");
            if (annotation != null) {
                return annotation.getReferences();
            }
        }

        return ECollections.emptyEList();
    }

    /**
     * Returns the annotation's contents, not its references, because duplicated features are owned
     * by the annotation.
     */
    static EList<EObject> getDuplicateContents(EModelElement element) {
        if (element.eIsSet(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS)) {
            EAnnotation annotation = element.getEAnnotation("duplicates");
            if (annotation != null) {
                return annotation.getContents();
            }
        }

        return ECollections.emptyEList();
    }

    /**
     * Gracefully replaces a node, transferring the {@code oldElement}'s
     * incoming references to the {@code newElement}.
     * 
     * @param oldElement
     *            the element to replace
     * @param newElement
     *            the element to replace it with
     * @return the {@code newElement}, as a convenience for method chaining
     */
    public static <T extends EObject, R extends T> R replaceElement(T oldElement,
            R newElement) {

        // transfer the old element ID to the new element, if the old
        // element is in an XML resource
        if (oldElement.eResource() instanceof XMLResource) {
            XMLResource res = (XMLResource) oldElement.eResource();
            // Done before the swap, while oldElement is still in the resource and still has its
            // ID.
            res.setID(newElement, res.getID(oldElement));
        }

        // turn all of the incoming references to the old node into references
        // to the new node
        Deque<Object> todo = new ArrayDeque<>();
        // Used only as an identity marker meaning "unset"; its contents never matter.
        final EList<Object> unset = new BasicEList<>();
        for (EStructuralFeature.Setting setting : UML2Util.getInverseReferences(oldElement)) {
            EStructuralFeature f = setting.getEStructuralFeature();
            if (f.isChangeable() && !f.isDerived()) {
                // derived features are skipped
                todo.add(setting);
                if (FeatureMapUtil.isMany(setting.getEObject(), f)) {
                    // replace the old element in a copy of the list, or remove
                    // it if the new element doesn't fit the feature's type
                    final EList<Object> list = (EList<Object>) setting.get(false);
                    // FastCompare matches by identity, so indexOf finds this exact oldElement, not
                    // an equal object.
                    EList<Object> dup = new BasicEList.FastCompare<>(list);
                    int index = dup.indexOf(oldElement);
                    // When newElement does not fit the feature's type, its entry is dropped
                    // instead of keeping a reference to oldElement.
                    if (f.getEType().isInstance(newElement)) {
                        dup.set(index, newElement);
                    } else {
                        dup.remove(index);
                    }
                    todo.add(dup);
                } else if (f.getEType().isInstance(newElement)) {
                    todo.add(newElement);
                } else {
                    // we need to at least note that we need to
                    // "unset" the element in the inverse feature
                    todo.add(unset);
                }
            }
        }

        // Look for set values of the old element, so we can later unset them
        // and move them to the new element
        for (EStructuralFeature f : oldElement.eClass().getEAllStructuralFeatures()) {
            // Each set feature yields up to two pairs: first unset it on oldElement, then, if
            // newElement's class has the feature, give newElement the captured value.
            if (f.isChangeable() && !f.isDerived() && oldElement.eIsSet(f)) {
                todo.add(((InternalEObject) oldElement).eSetting(f));
                todo.add(unset);

                if (f.getEContainingClass().isInstance(newElement)) {
                    todo.add(((InternalEObject) newElement).eSetting(f));

                    if (FeatureMapUtil.isMany(oldElement, f)) {
                        // The value is copied now because the unset queued just before it would
                        // otherwise empty the live list.
                        todo.add(new BasicEList<>((EList<?>) oldElement.eGet(f)));
                    } else {
                        todo.add(oldElement.eGet(f));
                    }
                }
            }
        }

        // set all of the inverse references to point to newNode instead
        // of oldNode
        EcoreUtil.replace(oldElement, newElement);

        // apply the planned settings and values
        EStructuralFeature.Setting setting;
        // Pairs are applied in insertion order; poll ends the loop on an empty deque, and remove
        // takes the value that always follows each setting.
        while ((setting = (EStructuralFeature.Setting) todo.poll()) != null) {
            Object value = todo.remove();
            if (value == unset) {
                setting.unset();
            } else {
                if (FeatureMapUtil.isMany(oldElement, setting.getEStructuralFeature())) {
                    @SuppressWarnings("unchecked")
                    EList<Object> theReferences = (EList<Object>) setting.get(false);
                    // setEList changes the existing list in place to match the planned contents.
                    ECollections.setEList(theReferences, (EList<?>) value);
                } else {
                    setting.set(value);
                }
            }
        }

        return newElement;
    }

}
