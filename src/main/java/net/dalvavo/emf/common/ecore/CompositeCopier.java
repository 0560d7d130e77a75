/*
 * Hands copying to an ordered list of child copiers and returns the first non-null copy a child
 * gives. copyAll, which this class inherits, reaches the children through the overridden copy.
 * Each child keeps its own map, so the composite's own map stays empty. copyReferences is passed
 * to every child in order. Children that implement Copier are given this composite as parent, so
 * getRoot climbs to the topmost composite.
 */
package net.dalvavo.emf.common.ecore;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CompositeCopier extends AbstractEObjectCopier implements Copier
{
    private static final long serialVersionUID = 1L;

    /**
     * FastCompare compares by identity, so addChild refuses the same child instance twice but
     * accepts an equal-looking one.
     */
    protected List<AbstractEObjectCopier> children = new BasicEList.FastCompare<>();
    protected CompositeCopier parent;

    public CompositeCopier() {}

    public CompositeCopier(AbstractEObjectCopier child) {
        addChild(child);
    }

    public CompositeCopier(AbstractEObjectCopier... children) {
        for (AbstractEObjectCopier child : children) {
            addChild(child);
        }
    }

    public void addChild(AbstractEObjectCopier child) {
        if (!children.contains(child)) {
            children.add(child);

            if (child instanceof Copier) {
                ((Copier) child).setParent(this);
            }
        }
    }

    public void removeChild(AbstractEObjectCopier child) {
        if (children.remove(child)) {
            if (child instanceof Copier) {
                ((Copier) child).setParent(null);
            }
        }
    }

    public CompositeCopier getRoot()
    {
        // Recurses up the parent chain; a composite with no parent is its own root.
        return parent != null ? parent.getRoot() : this;
    }

    @Override
    public void setParent(CompositeCopier copier) {
        parent = copier;
    }

    @Override
    public Object copy(EObject object) {
        // Children are tried in insertion order, and later children are not consulted once one
        // returns a copy.
        for (AbstractEObjectCopier child : children) {
            Object result = child.copy(object);

            if (result != null) return result;
        }

        return null;
    }

    @Override
    public void copyReferences() {
        for (AbstractEObjectCopier child : children) {
            child.copyReferences();
        }
    }

    @Override
    protected Object createCopy(EObject object) {
        // Never reached through copy, which is overridden; the composite creates nothing itself.
        return null;
    }

    @Override
    protected void setFeature(EStructuralFeature feature, Object target, Object value) {
        throw new UnsupportedOperationException("setFeatureValue");
    }
}
