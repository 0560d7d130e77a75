package emf.support;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * An iterator over the values of a feature of an object in the model, supporting changes.
 * It never includes proxies in the list of candidate elements.
 */
public class FeatureIterator<E> implements Iterator<E> {

	protected final EObject owner;
	protected final EStructuralFeature feature;
	protected final boolean resolveProxies;

	private boolean fetched;
	private Object nextValue;

	/**
	 * Initializes me to iterator over the specified feature of an object.
	 *
	 * @param eObject
	 *            the object whose feature to iterator over
	 * @param feature
	 *            the feature to iterate
	 */
	public FeatureIterator(EObject eObject, EStructuralFeature feature) {
		this(eObject, feature, true);
	}

	/**
	 * Initializes me to iterator over the specified feature of an object.
	 *
	 * @param eObject
	 *            the object whose feature to iterator over
	 * @param feature
	 *            the feature to iterate
	 * @param resolveProxies
	 *            whether to resolve proxies
	 */
	public FeatureIterator(EObject eObject, EStructuralFeature feature, boolean resolveProxies) {
		Objects.requireNonNull(eObject, "owner"); //$NON-NLS-1$
		Objects.requireNonNull(feature, "feature"); //$NON-NLS-1$

		this.owner = eObject;
		this.feature = feature;
		this.resolveProxies = resolveProxies;
	}

	@Override
	public boolean hasNext() {
		// A non-null nextValue was fetched but not yet returned.
		if (nextValue != null) {
			return true;
		}

		// The feature is read at most once. After that, only the buffered value can still be
		// returned.
		if (!fetched) {
			fetched = true;

			if (owner.eIsSet(feature)) {
				nextValue = owner.eGet(feature, resolveProxies);

				// This check comes after eGet. With resolveProxies true, only proxies that could
				// not be resolved are dropped.
				if ((feature instanceof EReference) && (nextValue != null) && ((EObject) nextValue).eIsProxy()) {
					// Proxies are not returned
					nextValue = null;
				}
			}
		}

		return nextValue != null;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Object result = nextValue;
		// Clearing the buffer makes the iterator exhausted, because fetched stays true.
		nextValue = null;
		return (E) result;
	}

	@Override
	public void remove() {
		// remove needs a prior hasNext or next call. It unsets the whole feature, and does nothing
		// for a non-changeable feature.
		if (!fetched) {
			throw new IllegalStateException();
		}

		if (fetched && feature.isChangeable()) {
			owner.eUnset(feature);
		}
	}
}
