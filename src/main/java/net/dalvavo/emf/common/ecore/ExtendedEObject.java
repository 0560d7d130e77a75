package net.dalvavo.emf.common.ecore;

import org.eclipse.emf.ecore.EObject;

/**
 * An extension to {@link EObject} that allows custom equality and replacement to be implemented.
 */
public interface ExtendedEObject extends EObject {

    /**
     * Returns {@code true} if the object is a copy of another object.
     *
     * @return {@code true} if a copy, {@code false} otherwise.
     */
    boolean isCopy();

    /**
     * Compares this object to another based on their logical content that may be independent of their implementation
     * object identity.
     *
     * @param object the object to compare to.
     * @return {@code true} if the content is equivalent, {@code false} otherwise.
     * @see Object#equals(Object)
     */
    boolean equalsContent(Object object);

    /**
     * Returns a hash code for this object based on its logical content, which may differ from the
     * implementation object identity hash code.
     *
     * @return the hash code of the object's content.
     * @see Object#hashCode()
     */
    int contentHashCode();

    /**
     * Returns the object that takes this object's place when it is replaced by {@code replacement}.
     *
     * @param replacement the object replacing this one
     * @return the resolved object
     */
    <T extends EObject> T resolveAgainst(T replacement);
}
