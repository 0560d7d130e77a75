package net.dalvavo.emf.common.ecore;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A copying map between objects and their EObject copies.
 */
public interface InverseCopier extends Map<Object, EObject>
{
    /**
     * Set by the composite this copier is added to, and reset to null when it is removed.
     */
    void setParent(CompositeInverseCopier copier);

    /**
     * Returns the copies of the {@code source} elements, leaving out those for which no copy is made.
     *
     * @param source the objects whose contents are to be copied.
     * @return the copies.
     */
    Collection<EObject> copyAll(Collection<?> source);

    /**
     * Returns the copy of the source object, creating it if it hasn't been copied yet.
     *
     * @param source the object whose content is to be copied.
     * @return the copy or {@code null} if no copy is made.
     */
    EObject getOrCreate(Object source);

    /**
     * Maps non-containment references of every copy made so far; call only after all objects have
     * been copied.
     */
    void copyReferences();
}
