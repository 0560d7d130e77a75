/*
 * Copies trees of EObjects into target objects of any kind and keeps a map from each source to its
 * copy. The copy is done in two passes. copy asks the subclass to create the target, records it,
 * copies the changeable, non-derived attributes and recurses into containment references.
 * copyReferences is run after that. It walks every recorded pair and points the remaining
 * non-containment references at the copies found in the same map. Subclasses decide how a target
 * is built (createCopy) and how a value is written into it (setFeature).
 */
package net.dalvavo.emf.common.ecore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.InternalEList;

public abstract class AbstractEObjectCopier extends LinkedHashMap<EObject, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Controls whether copyReferences reads non-containment references with proxy resolution. When
     * false, many-valued lists are read through basicList, so unresolved proxies are looked up in
     * the map as they are.
     */
    protected boolean resolveProxies = true;

    public AbstractEObjectCopier() {}

    public AbstractEObjectCopier(final boolean resolveProxies) {
        this.resolveProxies = resolveProxies;
    }

    /**
     * The cast is unchecked, so every element must be an EObject. Elements that yield no copy are
     * left out, so three sources where one gets a null copy give a two-element result.
     */
    public Collection<Object> copyAll(Collection<?> eObjects) {
        final Collection<Object> copies = new ArrayList<>(eObjects.size());

        for (EObject source : (Collection<EObject>) eObjects) {
            final Object copy = copy(source);

            if (copy != null) copies.add(copy);
        }

        return copies;
    }

    public Object copy(EObject source) {
        // The map is checked first, so a source that was already copied gets the same copy back
        // rather than a second one.
        final Object existingCopy = get(source);

        if (existingCopy != null) return existingCopy;

        if (source == null) return null;

        final Object copy = createCopy(source);

        if (copy != null) {
            // The copy is recorded before its features are visited, so any recursive call that
            // reaches this source again returns this copy.
            put(source, copy);

            final EClass eClass = source.eClass();
            final int featureCount = eClass.getFeatureCount();

            for (int i = 0; i < featureCount; i++) {
                final EStructuralFeature feature = eClass.getEStructuralFeature(i);

                if (!feature.isChangeable() || feature.isDerived()) continue;

                if (feature instanceof EAttribute) {
                    copyAttribute((EAttribute) feature, source, copy);
                } else {
                    final EReference reference = (EReference) feature;

                    // Only containment references are followed here. Other references may point at
                    // objects not copied yet, so they are left for copyReferences.
                    if (reference.isContainment()) copyReference(reference, source, copy);
                }
            }

            // Runs once the attributes and contained objects of the copy have been set.
            onCopied(source, copy);
        }

        return copy;
    }

    protected abstract Object createCopy(EObject eObject);

    protected void copyReference(EReference eReference, EObject source, Object copy) {
        // Unset features are not written, so the copy keeps whatever value it started with.
        if (source.eIsSet(eReference)) {
            final Object referenceValue = source.eGet(eReference);

            if (eReference.isMany()) {
                // copyAll drops elements that get no copy, so the copy's list can be shorter than
                // the source's.
                setFeature(eReference, copy, copyAll((List) referenceValue));
            } else {
                setFeature(eReference, copy, copy((EObject) referenceValue));
            }
        }
    }

    protected void copyAttribute(EAttribute eAttribute, EObject source, Object copy) {
        if (source.eIsSet(eAttribute)) {
            setFeature(eAttribute, copy, source.eGet(eAttribute));
        }
    }

    /**
     * Only pairs already in the map are processed, so this must follow the copy calls. References
     * to objects that were never copied are not carried over.
     */
    public void copyReferences() {
        for (Map.Entry<EObject, Object> entry : entrySet()) {
            final EObject source = entry.getKey();
            final Object copy = entry.getValue();
            final EClass eClass = source.eClass();
            final int featureCount = eClass.getFeatureCount();

            for (int i = 0; i < featureCount; i++) {
                final EStructuralFeature feature = eClass.getEStructuralFeature(i);

                if (!feature.isChangeable() || feature.isDerived()) continue;

                if (feature instanceof EReference) {
                    final EReference reference = (EReference) feature;

                    // Containment was handled during copy, and container references are the other
                    // end of a containment, so both are skipped.
                    if (reference.isContainment() || reference.isContainer()) continue;

                    updateReference(reference, source, copy);
                }
            }
        }
    }

    protected void updateReference(EReference feature, EObject source, Object copy) {
        if (source.eIsSet(feature)) {
            final Object referenceValue = source.eGet(feature, resolveProxies);

            if (feature.isMany()) {
                final InternalEList<EObject> referenceValues = (InternalEList<EObject>) referenceValue;
                final List<Object> copyList = new ArrayList<>();

                if (!referenceValues.isEmpty()) {
                    for (EObject referenceEntry : (resolveProxies ? referenceValues : referenceValues.basicList())) {
                        final Object copyEntry = get(referenceEntry);

                        // Entries without a copy are dropped. For example, source [a, b, c] with
                        // only a and c copied becomes [copy of a, copy of c].
                        if (copyEntry != null) copyList.add(copyEntry);
                    }
                }

                setFeature(feature, copy, copyList);
            } else if (referenceValue == null) {
                // A null source value is carried over as an explicit null.
                setFeature(feature, copy, null);
            } else {
                final Object copyValue = get(referenceValue);

                // If the referenced object was not copied, the copy's reference is left as it was
                // rather than cleared.
                if (copyValue != null) setFeature(feature, copy, copyValue);
            }
        }
    }

    protected void onCopied(EObject source, Object copy) {}

    /**
     * For many-valued features the value passed is a list of copies; for single-valued features it
     * is one copy or null.
     */
    protected abstract void setFeature(EStructuralFeature feature, Object copy, Object value);
}
