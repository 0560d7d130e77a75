/*
 * Static helpers for putting EObjects in place of others and for comparing or hashing them by
 * content. Every replacement goes through replaceWith. There, an ExtendedEObject being replaced
 * chooses which object takes its place, and a plain EObject is simply swapped for the new one.
 * Equality and hashing use the ExtendedEObject content methods when they can and fall back to
 * identity and zero otherwise.
 */
package net.dalvavo.emf.common.ecore;

import support.ListUtils;

import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

public class EcoreUtils
{
    public static boolean isExtended(EObject eObject) {
        // True only for an ExtendedEObject that reports itself as a copy.
        return eObject instanceof ExtendedEObject && ((ExtendedEObject) eObject).isCopy();
    }

    public static boolean isDatatype(EClass eClass) {
        // Only the presence of a "datatype" annotation on the class is checked.
        return eClass.getEAnnotation("datatype") != null;
    }

    /**
     * The resolved replacement goes where oldObject sits: in its container's feature, or else in
     * its resource's contents. With neither, a throw happens unless the resolved object is
     * oldObject itself.
     */
    public static <T extends EObject> T replaceObject(T oldObject, T newObject) {
        Objects.requireNonNull(oldObject, "oldValue");
        final T resolvedObject = replaceWith(newObject, oldObject);
        final EReference containingFeature = oldObject.eContainmentFeature();

        if (containingFeature != null) {
            final EObject container = oldObject.eContainer();

            if (containingFeature.isMany()) {
                final List<T> list = (List<T>) container.eGet(containingFeature);
                // Replaces at the old object's position, so order in the containing list is kept.
                list.set(list.indexOf(oldObject), resolvedObject);
            } else {
                container.eSet(containingFeature, resolvedObject);
            }
        } else {
            final Resource directResource = ((InternalEObject) oldObject).eDirectResource();

            if (directResource != null) {
                final EList<EObject> targetResourceContents = directResource.getContents();

                targetResourceContents.set(targetResourceContents.indexOf(oldObject), resolvedObject);
            } else if (resolvedObject != oldObject) {
                // An object with no container and no resource has no slot to swap, so only a
                // resolution back to itself is accepted.
                throw new IllegalArgumentException("oldValue must be changeable");
            }
        }
        return resolvedObject;
    }

    static <T extends EObject> T replaceWith(T newValue, T oldValue) {
        return oldValue instanceof ExtendedEObject ? ((ExtendedEObject) oldValue).resolveAgainst(newValue) : newValue;
    }

    public static <T extends EObject> T setOrAdd(List<T> list, T newValue, int index)
    {
        // An index inside the list replaces through replaceWith; otherwise the value is inserted.
        // With size 2, index 2 appends and index 3 throws IndexOutOfBoundsException.
        if (index < list.size()) {
            final T resolvedValue = replaceWith(newValue, list.get(index));
            list.set(index, resolvedValue);
            return resolvedValue;
        } else {
            list.add(index, newValue);
            return newValue;
        }
    }

    public static <T extends EObject> T setContained(EObject context, EReference reference, T newValue) {
        // Index 0 means a many-valued reference gets its first element replaced, or gets its first
        // element if it is empty.
        return setContained(context, reference, newValue, 0);
    }

    public static <T extends EObject> T setContained(EObject context, EReference reference, T newValue, int index) {
        // The assertion is only checked when assertions are enabled.
        assert reference.isContainment();

        if (reference.isMany()) {
            return setOrAdd((List<T>) context.eGet(reference), newValue, index);
        } else {
            // The current value may be null; null is not an ExtendedEObject, so newValue is used
            // unchanged.
            final T resolvedValue = replaceWith(newValue, (T) context.eGet(reference));

            context.eSet(reference, resolvedValue);

            return resolvedValue;
        }
    }

    public static <E extends EObject, L extends List<E>> L mergeList(L contents, List<? extends E> newContents) {
        // The contents list is changed in place and the same instance is returned.
        ListUtils.replaceAll(contents, newContents, EcoreUtils::replaceWith);
        return contents;
    }

    public static <E extends EObject> List<E> replaceContents(EObject context, EReference reference, List<? extends E> newContents) {
        assert reference.isMany() && reference.isContainment();

        return mergeList((List<E>) context.eGet(reference), newContents);
    }

    public static boolean equalsObject(EObject object, EObject otherObject) {
        // Not symmetric: only the first argument's equalsContent is used, and a plain EObject
        // compares by identity.
        return object instanceof ExtendedEObject ? ((ExtendedEObject) object).equalsContent(otherObject) : object == otherObject;
    }

    public static boolean equalsList(List<? extends EObject> list, List<? extends EObject> otherList)
    {
        if (list == null && otherList == null) return true;
        if (list == null && otherList != null) return false;
        if (list != null && otherList == null) return false;

        if (list.size() != otherList.size()) return false;

        for (int i = 0; i < list.size(); i++) {
            if (!equalsObject(list.get(i), otherList.get(i))) return false;
        }

        return true;
    }

    public static int hashOf(EObject object) {
        // Plain EObjects all hash to 0, which still agrees with identity equality.
        return object instanceof ExtendedEObject ? ((ExtendedEObject) object).contentHashCode() : 0 ;
    }

    public static int hashList(List<? extends EObject> list)
    {
        if (list == null) return 0;

        // Same scheme as List.hashCode. For two plain items: 31 * (31 * 1 + 0) + 0 = 961.
        int hash = 1;

        for (EObject item : list) {
            hash = 31 * hash + hashOf(item);
        }

        return hash;
    }
}
