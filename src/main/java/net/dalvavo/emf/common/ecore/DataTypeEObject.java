package net.dalvavo.emf.common.ecore;

/**
 * An {@link ExtendedEObject} that stands for a data type value.
 */
public interface DataTypeEObject extends ExtendedEObject {

    /**
     * Returns whether this object is treated as a data type value.
     *
     * @return {@code true} if this object is a data type value
     */
    boolean isDataType();
}
