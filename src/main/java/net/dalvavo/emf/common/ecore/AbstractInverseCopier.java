/*
 * Builds EObjects from source objects of any kind, the reverse direction of the EObject copier,
 * and keeps a map from each source to its EObject. getOrCreate takes its feature list from the
 * target EClass chosen by resolveTargetClass, because the source need not be an EObject. It reads
 * each value through getValue and writes it through the Setting returned by getSetting.
 * copyReferences is a later pass over every recorded pair. It fills the non-containment references
 * from the map, reordering lists in place instead of replacing them.
 */
package net.dalvavo.emf.common.ecore;

import emf.support.EcoreFeatureUtils;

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
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

public abstract class AbstractInverseCopier extends LinkedHashMap<Object, EObject>
{
    private static final long serialVersionUID = 1L;

    public Collection<EObject> copyAll(Collection<?> elements) {
        final Collection<EObject> copies = new ArrayList<>(elements.size());

        for (Object element : elements) {
            // Elements are not cast here. Any object can be passed on, and those that yield null
            // are left out.
            EObject copy = getOrCreate(element);

            if (copy != null) copies.add(copy);
        }

        return copies;
    }

    public EObject getOrCreate(Object element) {
        // An existing copy is returned first, so each source maps to one EObject even when it is
        // reached twice.
        final EObject existingCopy = get(element);

        if (existingCopy != null) return existingCopy;

        if (element == null) return null;

        final EObject copy = createTarget(element);

        if (copy != null) {
            // The copy is recorded before its features are visited, so a recursive call that
            // reaches this source again returns this copy.
            put(element, copy);

            // The features come from the target class, so getValue must be able to answer for each
            // of them given the source object.
            final EClass eClass = copy.eClass();
            final int featureCount = eClass.getFeatureCount();

            for (int i = 0; i < featureCount; i++) {
                final EStructuralFeature feature = eClass.getEStructuralFeature(i);

                if (!feature.isChangeable() || feature.isDerived()) continue;

                if (feature instanceof EAttribute) {
                    copyAttribute((EAttribute) feature, element, copy);
                } else {
                    final EReference reference = (EReference) feature;

                    if (reference.isContainment()) copyReference(reference, element, copy);
                }
            }

            onCopied(element, copy);
        }

        return copy;
    }

    protected EObject createTarget(Object element) {
        final EClass targetClass = resolveTargetClass(element);

        // A null class means no copy is made for this element. Otherwise the EClass's package
        // factory instantiates it.
        return targetClass == null ? null : EcoreUtil.create(targetClass);
    }

    protected abstract EClass resolveTargetClass(Object element);

    protected EStructuralFeature.Setting getSetting(EStructuralFeature feature, Object element, EObject copy) {
        // Subclasses can override this. A null Setting makes copyReference, copyAttribute and
        // updateReference skip the feature.
        return ((InternalEObject) copy).eSetting(feature);
    }

    protected void copyReference(EReference reference, Object element, EObject copy) {
        final Object referenceValue = getValue(reference, element);

        // There is no eIsSet check on the source side. A null from getValue is what leaves the
        // target feature untouched.
        if (referenceValue == null) return;

        final EStructuralFeature.Setting targetSetting = getSetting(reference, element, copy);

        if (targetSetting != null) {
            // A many-valued source value must be a Collection. Elements that get no copy are
            // dropped before the list is set.
            if (reference.isMany()) targetSetting.set(copyAll((Collection) referenceValue));
            else targetSetting.set(getOrCreate(referenceValue));
        }
    }

    protected void copyAttribute(EAttribute eAttribute, Object element, EObject copy) {
        final Object featureValue = getValue(eAttribute, element);

        if (featureValue == null) return;

        final EStructuralFeature.Setting targetSetting = getSetting(eAttribute, element, copy);

        if (targetSetting != null) setAttribute(eAttribute, element, featureValue, targetSetting);
    }

    /**
     * Subclasses can override this to convert the source value before it is written.
     */
    protected void setAttribute(EAttribute eAttribute, Object element, Object featureValue, EStructuralFeature.Setting targetSetting) {
        targetSetting.set(featureValue);
    }

    public void copyReferences() {
        for (Map.Entry<Object, EObject> entry : entrySet()) {
            final Object source = entry.getKey();
            final EObject copy = entry.getValue();
            final EClass eClass = copy.eClass();
            final int featureCount = eClass.getFeatureCount();

            for (int i = 0; i < featureCount; i++) {
                final EStructuralFeature feature = eClass.getEStructuralFeature(i);

                if (!feature.isChangeable() || feature.isDerived()) continue;

                if (feature instanceof EReference) {
                    final EReference reference = (EReference) feature;

                    // Containment was handled during getOrCreate, and container references are the
                    // other end of a containment, so both are skipped.
                    if (reference.isContainment() || reference.isContainer()) continue;

                    updateReference(reference, source, copy);
                }
            }
        }
    }

    protected void updateReference(EReference feature, Object element, EObject copy) {
        final Object oldFeatureValue = getValue(feature, element);

        if (oldFeatureValue == null) return;

        final EStructuralFeature.Setting targetSetting = getSetting(feature, element, copy);

        if (targetSetting != null) {
            if (feature.isMany()) {
                final List<Object> oldValues = (List<Object>) oldFeatureValue;
                // The cast relies on the Setting of a many-valued feature being the target list
                // itself.
                final InternalEList<Object> newValues = (InternalEList<Object>) targetSetting;

                if (oldValues.isEmpty()) {
                    // An empty source list clears the target list.
                    newValues.clear();
                } else {
                    // newListIndex counts the values placed so far. Each value found in the map is
                    // put at that position, so the front of the target list follows the source
                    // order.
                    int newListIndex = 0;
                    final boolean isUnique = feature.isUnique();
                    final boolean isBidirectional = EcoreFeatureUtils.hasOpposite(feature);

                    for (Object oldValue : oldValues) {
                        final EObject newValue = get(oldValue);

                        if (newValue != null) {
                            // Setting the opposite end of a reference can already have put the
                            // value in this list. For example, with source [a, b] and target [B],
                            // A is missing and goes to 0, giving [A, B]. B is then found at 1,
                            // which equals newListIndex, so it is not moved.
                            if (isBidirectional) {
                                // The value may already be in the list, so it is moved into place instead of added again.
                                final int oldListIndex = newValues.indexOf(newValue);
                                if (oldListIndex == -1) newValues.addUnique(newListIndex, newValue);
                                else if (newListIndex != oldListIndex) newValues.move(newListIndex, newValue);
                            } else if (isUnique && newValues.contains(newValue)) {
                                newValues.move(newListIndex, newValue);
                            } else {
                                newValues.addUnique(newListIndex, newValue);
                            }
                            newListIndex++;
                        }
                    }
                }
            } else {
                final EObject newValue = get(oldFeatureValue);

                // A source value with no copy leaves the target reference unchanged.
                if (newValue != null) targetSetting.set(newValue);
            }
        }
    }

    protected void onCopied(Object source, EObject copy) {}

    /**
     * Returns the source's value for a feature of the target class; null means the feature is
     * skipped.
     */
    protected abstract Object getValue(EStructuralFeature feature, Object element);
}
