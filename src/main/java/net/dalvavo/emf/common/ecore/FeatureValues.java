/*
 * Reads EObject feature values into read-only EList, Iterator, Iterable or Stream forms. It also
 * finds the objects that point at a given object through a reference with no opposite, using that
 * object's ECrossReferenceAdapter. Hook methods set the behaviour: resolve chooses whether proxies
 * are resolved, isEmptyWhenUnset whether unset many-valued features skip eGet, and
 * matchesReference which inverse settings count. The base instance never resolves proxies;
 * RESOLVING resolves them and, for attached owners, drops inverse settings held by detached
 * objects.
 */
package net.dalvavo.emf.common.ecore;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.InternalEList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureValues {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureValues.class);

    public static final FeatureValues RESOLVING = new ResolvingFeatureValues();

    /**
     * A many-valued feature gives an unmodifiable EList that is never null; a single-valued
     * feature gives its value, which may be null.
     */
    public Object getFeatureValue(EObject owner, EStructuralFeature feature) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(feature, "feature");

        return feature.isMany() ? getListValue(owner, feature) : getSingleValue(owner, feature);
    }

    public Iterator<Object> iterateValues(EObject owner, EStructuralFeature feature) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(feature, "feature");
        // Checked only with assertions enabled: the feature must belong to the owner's class.
        assert feature.getEContainingClass().isInstance(owner);
        @SuppressWarnings("unchecked")
        Iterator<Object> retval = (Iterator<Object>) iterateFeature(owner, feature);
        return retval;
    }

    public <E> Iterator<E> iterateValuesOf(EObject owner, EStructuralFeature feature, Class<E> elementClass) {
        return Iterators.filter(iterateValues(owner, feature), elementClass);
    }

    /**
     * Each iterator() call reads the feature again, so the iterable reflects later model changes.
     */
    public Iterable<Object> iterableValues(EObject owner, EStructuralFeature feature) {
        return () -> iterateValues(owner, feature);
    }

    public <E> Iterable<E> iterableValuesOf(EObject owner, EStructuralFeature feature, Class<E> elementClass) {
        return Iterables.filter(iterableValues(owner, feature), elementClass);
    }

    public Stream<Object> streamValues(EObject owner, EStructuralFeature feature) {
        return toStream(iterateValues(owner, feature));
    }

    public <E> Stream<E> streamValuesOf(EObject owner, EStructuralFeature feature, Class<E> elementClass) {
        return toStream(iterateValuesOf(owner, feature, elementClass));
    }

    public Iterator<EObject> iterateInverse(EObject owner, EReference opposite) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(opposite, "opposite");
        // With assertions enabled, the reference must have no opposite, because iterateOpposites
        // reads such references directly.
        assert opposite.getEOpposite() == null;
        assert opposite.getEType().isInstance(owner);
        return iterateInverseReferences(owner, opposite);
    }

    @SuppressWarnings("unchecked")
    public Iterator<EObject> iterateOpposites(EObject owner, EReference feature) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(feature, "opposite");
        assert feature.getEType().isInstance(owner);
        // A declared opposite is read from the owner; without one, the objects referring to owner
        // through feature are found via the cross-reference adapter.
        EReference opposite = feature.getEOpposite();
        return opposite != null ? (Iterator<EObject>) iterateFeature(owner, opposite)
                : iterateInverseReferences(owner, feature);
    }

    public <E extends EObject> Iterator<E> iterateOppositesOf(EObject owner, EReference opposite,
            Class<E> elementClass) {
        return Iterators.filter(iterateOpposites(owner, opposite), elementClass);
    }

    public Iterable<EObject> iterableOpposites(EObject owner, EReference opposite) {
        return () -> iterateOpposites(owner, opposite);
    }

    public <E extends EObject> Iterable<E> iterableOppositesOf(EObject owner, EReference opposite,
            Class<E> elementClass) {
        return Iterables.filter(iterableOpposites(owner, opposite), elementClass);
    }

    public Stream<EObject> streamOpposites(EObject owner, EReference opposite) {
        return toStream(iterateOpposites(owner, opposite));
    }

    public <E extends EObject> Stream<E> streamOppositesOf(EObject owner, EReference opposite, Class<E> elementClass) {
        return toStream(iterateOppositesOf(owner, opposite, elementClass));
    }

    protected Object getSingleValue(EObject owner, EStructuralFeature feature) {
        // An unsettable feature with no default literal yields null while unset, without calling
        // eGet; proxies are resolved only when resolve() says so.
        return isUnsettableWithoutDefault(feature) && !owner.eIsSet(feature) ? null
                : owner.eGet(feature, resolve());
    }

    protected EList<?> getListValue(EObject owner, EStructuralFeature feature) {
        // With isEmptyWhenUnset false, eGet runs even for unset features.
        if (!isEmptyWhenUnset() || owner.eIsSet(feature)) {
            boolean resolve = resolve();
            Object value = owner.eGet(feature, resolve);
            // Without resolving, basicList gives the raw elements so proxies stay unresolved; this
            // relies on eGet returning an InternalEList.
            List<?> list = resolve ? (List<?>) value : ((InternalEList<?>) value).basicList();
            // Empty lists map to the shared empty EList; others become an unmodifiable view of the
            // live list, so later model changes show through it.
            return list.isEmpty() ? ECollections.emptyEList() : ECollections.unmodifiableEList(list);
        } else {
            // an unset feature yields an empty list without calling eGet
            return ECollections.emptyEList();
        }
    }

    protected Iterator<?> iterateFeature(EObject owner, EStructuralFeature feature) {
        if (feature.isMany()) {
            return getListValue(owner, feature).iterator();
        } else {
            Object value = getSingleValue(owner, feature);
            // A null single value yields no elements, so the NONNULL streams never receive null.
            return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
        }
    }

    protected Iterator<EObject> iterateInverseReferences(EObject owner, EReference opposite) {
        Iterator<Setting> settings = getNonNavigableReferences(owner).iterator();
        return new InverseReferenceIterator(settings, opposite);
    }

    /**
     * Lazily pulls settings and yields the owning object of each one whose feature matches the
     * requested reference.
     */
    private class InverseReferenceIterator extends AbstractIterator<EObject> {

        protected final Iterator<Setting> settings;

        protected final EReference reference;

        protected InverseReferenceIterator(Iterator<Setting> settings, EReference reference) {
            this.settings = settings;
            this.reference = reference;
        }

        protected EObject findNext() {
            Setting setting;
            while (true) {
                if (settings.hasNext()) {
                    setting = settings.next();
                    if (matchesReference(reference, setting)) {
                        break;
                    }
                } else {
                    // endOfData marks the end for AbstractIterator, which then ignores the
                    // returned null.
                    endOfData();
                    return null;
                }
            }

            return setting.getEObject();
        }

        @Override
        protected EObject computeNext() {
            return findNext();
        }
    }

    protected boolean resolve() {
        return false;
    }

    protected boolean isEmptyWhenUnset() {
        return false;
    }

    /**
     * With an adapter, returns its inverse settings; without one, a detached owner logs a warning
     * and gets none, while an attached owner causes IllegalStateException.
     */
    protected Iterable<Setting> getNonNavigableReferences(EObject owner) {
        ECrossReferenceAdapter adapter = ECrossReferenceAdapter.getCrossReferenceAdapter(owner);
        if (adapter != null) {
            boolean resolve = resolve();
            Collection<Setting> retval = adapter.getNonNavigableInverseReferences(owner, resolve);
            // With resolving on and an owner in a resource, settings held by objects outside any
            // resource are skipped.
            if (resolve && owner.eResource() != null) {
                // filter out settings whose owner is detached
                return Iterables.filter(retval, setting -> setting.getEObject().eResource() != null);
            }
            return retval;
        } else if (owner.eResource() == null) {
            LOG.warn("Tried to navigate non-navigable inverse references of a detached object: {}", owner);
            return Collections.emptySet();
        } else {
            throw new IllegalStateException("ECrossReferenceAdapter is not attached");
        }
    }

    protected boolean matchesReference(EReference reference, Setting setting) {
        // Compares the feature objects by identity; subclasses may override this to widen the
        // match.
        return reference == setting.getEStructuralFeature();
    }

    protected boolean isUnsettableWithoutDefault(EStructuralFeature feature) {
        Objects.requireNonNull(feature, "feature");
        // True only when the feature is unsettable and has no default literal; an unsettable
        // feature whose literal is "0" gives false.
        return feature.isUnsettable() && (feature.getDefaultValueLiteral() == null);
    }

    /**
     * Wraps the iterator as a sequential stream of unknown size marked NONNULL; the iterator is
     * consumed once.
     */
    private <E> Stream<E> toStream(Iterator<E> iterator) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator,
                Spliterator.NONNULL),
                false);
    }

    /**
     * Resolves proxies on every read, which also turns on the detached-owner filter in
     * getNonNavigableReferences.
     */
    public static class ResolvingFeatureValues extends FeatureValues {
        @Override
        protected boolean resolve() {
            return true;
        }
    }
}
