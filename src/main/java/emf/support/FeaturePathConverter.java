/*
 * Converts between FeaturePath, a list of FeatureSegments each holding a class, a feature and an
 * inverse flag, and FeatureChain, built through FeatureChain.builder(). toChainWithin feeds the
 * segments to the builder in order. toPath and copyInto go the other way, writing each chain
 * segment as a new FeatureSegment.
 */
package emf.support;

import emf.support.FeatureChain.FeatureChainBuilder;
import emf.support.FeatureChain.FeatureChainSegment;

import net.dalvavo.emf.common.auxiliary.AuxiliaryFactory;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;
import net.dalvavo.emf.common.ecore.EcoreHelpers;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Utility methods for converting between {@link FeaturePath}s and {@link FeatureChain}s.
 *
 */
public class FeaturePathConverter
{
    //
    // Class methods
    //

    public static FeatureChain toChain(FeaturePath path)
    {
        // With a null parent class, each segment's own EClass is the one passed to the builder.
        return toChainWithin(path, (EClass) null);
    }

    public static FeatureChain toChainWithin(FeaturePath path, EClass parentClass)
    {
        FeatureChainBuilder builder = FeatureChain.builder();

        EClass nextParent = parentClass;

        for (FeatureSegment segment : path.getSegments()) {
            EStructuralFeature feature = segment.getFeature();
            // Only the first segment sees parentClass, because nextParent is reset to null after
            // every segment; later segments fall back to their own EClass in pickClass.
            EClass parent = pickClass(nextParent, segment.getEClass());

            if (segment.isInverse()) {
                // An inverse segment must hold an EReference, or this cast throws
                // ClassCastException.
                builder.addInverse(parent, (EReference) feature);
                nextParent = null;
            } else {
                builder.addFeature(parent, feature);
                nextParent = null;
            }
        }

        return builder.build();
    }

    public static FeaturePath toPath(FeatureChain chain)
    {
        FeaturePath path = AuxiliaryFactory.INSTANCE.createFeaturePath();

        copyInto(path, chain);

        return path;
    }

    public static void copyInto(FeaturePath path, FeatureChain chain)
    {
        // New segments are appended after any the path already holds; none are removed.
        EList<FeatureSegment> segments = path.getSegments();
        for (FeatureChainSegment chainSegment : chain) {
            FeatureSegment segment = AuxiliaryFactory.INSTANCE.createFeatureSegment();

            segment.setEClass(chainSegment.getEClass());
            // A derived inverse is stored as its opposite reference with the inverse flag set, the
            // form toChainWithin turns back into addInverse.
            if (chainSegment.isDerivedInverse()) {
                segment.setFeature(chainSegment.getEOpposite());
                segment.setInverse(true);
            } else {
                segment.setFeature(chainSegment.getFeature());
                segment.setInverse(false);
            }

            segments.add(segment);
        }
    }

    static EClass pickClass(EClass c1, EClass c2)
    {
        // If c1 is null the result is c2, and if c2 is null it is c1. Otherwise c2 wins only when
        // EcoreHelpers.isSuperOrSame(c1, c2) holds. For example, pickClass(null, X) and
        // pickClass(X, null) both give X.
        return
            (c1 == null) || ((c2 != null) && EcoreHelpers.isSuperOrSame(c1, c2)) ?
            c2 : c1;
    }
}
