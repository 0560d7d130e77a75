package net.dalvavo.emf.common.ecore;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A copying map between EObjects and their copies.
 *
 * When an object is copied, the copier also visits all the contained features of the object and copies them too.
 */
public interface Copier extends Map<EObject, Object>
{
    /**
     * Set by the composite this copier is added to, and reset to null when it is removed, so it
     * always names the current owner.
     */
    void setParent(CompositeCopier copier);

    /**
     * Returns the copies of the {@code source} elements, leaving out those for which no copy is made.
     *
     * @param source the objects whose contents are to be copied.
     * @return the copies.
     */
    Collection<Object> copyAll(Collection<?> source);

    /**
     * Returns the copy of the source object, creating it together with its attributes and contained objects
     * if it hasn't been copied yet.
     *
     * @param object the object whose content is to be copied
     * @return the copy, or {@code null} if none is made
     */
    Object copy(EObject object);

    /**
     * Copies the non-containment references of all copied objects.
     */
    void copyReferences();
}
