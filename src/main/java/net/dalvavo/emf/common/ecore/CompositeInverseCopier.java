/*
 * Hands the building of EObjects to an ordered list of inverse copiers and returns the first
 * non-null result from getOrCreate. copyAll, which this class inherits, reaches the children
 * through the overridden getOrCreate. Each child keeps its own map while the composite's own map
 * stays empty. copyReferences is forwarded to each child in order. Children that implement
 * InverseCopier get this composite as parent, and getRoot follows parents to the top.
 */
package net.dalvavo.emf.common.ecore;

import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CompositeInverseCopier extends AbstractInverseCopier implements InverseCopier
{
    private static final long serialVersionUID = 1L;

    /**
     * FastCompare compares by identity, so one child instance is added at most once.
     */
    protected List<AbstractInverseCopier> children = new BasicEList.FastCompare<>();
    protected CompositeInverseCopier parent;

    public CompositeInverseCopier() {}

    public CompositeInverseCopier(AbstractInverseCopier child) {
        addChild(child);
    }

    public CompositeInverseCopier(AbstractInverseCopier... children) {
        for (AbstractInverseCopier child : children) {
            addChild(child);
        }
    }

    public void addChild(AbstractInverseCopier child)
    {
        if (!children.contains(child)) {
            children.add(child);

            if (child instanceof InverseCopier) {
                ((InverseCopier) child).setParent(this);
            }
        }
    }

    public void removeChild(AbstractInverseCopier child) {
        if (children.remove(child)) {
            if (child instanceof InverseCopier) {
                ((InverseCopier) child).setParent(null);
            }
        }
    }

    public CompositeInverseCopier getRoot() {
        return parent != null ? parent.getRoot() : this;
    }

    @Override
    public void setParent(CompositeInverseCopier copier) {
        parent = copier;
    }

    @Override
    public EObject getOrCreate(Object source) {
        // Children are tried in insertion order; the first non-null copy ends the search.
        for (AbstractInverseCopier child : children) {
            EObject copy = child.getOrCreate(source);

            if (copy != null) return copy;
        }

        return null;
    }

    @Override
    public void copyReferences() {
        for (AbstractInverseCopier child : children) {
            child.copyReferences();
        }
    }

    @Override
    protected EClass resolveTargetClass(Object element) {
        // The composite builds nothing itself; these return null and are not reached through
        // getOrCreate.
        return null;
    }

    @Override
    protected Object getValue(EStructuralFeature feature, Object element) {
        return null;
    }
}
