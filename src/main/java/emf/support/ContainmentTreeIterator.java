package emf.support;

import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import org.eclipse.emf.common.util.AbstractTreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A tree iterator that navigates only along a specified containment reference.
 * It may or may not include proxies in the list of all candidate elements that it returns.
 *
 * @see InternalEList
 *
 * @see EObject#eContents()
 * @see FeatureIterator
 */
public class ContainmentTreeIterator<E extends EObject> extends AbstractTreeIterator<E> {

	private static final long serialVersionUID = 1L;

	protected final EReference reference;
	protected final boolean includeProxies;

	/**
	 * Initializes me with the containing feature reference to navigate over, as well as the
	 * object to start the iteration with. Implicitly includes proxies.
	 */
	public ContainmentTreeIterator(E object, EReference reference) {
		this(object, reference, true);
	}

	/**
	 * Initializes me with the containing feature reference to navigate over, as well as the
	 * object to start the iteration with. Also specifies explicitly whether the starting object
	 * should be returned by the iterator. Implicitly includes proxies.
	 */
	public ContainmentTreeIterator(E object, EReference reference, boolean includeRoot) {
		this(object, reference, includeRoot, true);
	}

	/**
	 * Initializes me with the containing feature reference to navigate over, as well as the
	 * object to start the iteration with. Also specifies explicitly whether the starting object
	 * should be returned by the iterator and whether proxies are to be included in the
	 * list of candidate elements returned by the iterator.
	 */
	public ContainmentTreeIterator(E object, EReference reference, boolean includeRoot, boolean includeProxies) {
		// The root goes to the superclass before reference is checked. A null reference still
		// fails construction.
		super(object, includeRoot);

		Objects.requireNonNull(reference, "reference");

		this.reference = reference;
		this.includeProxies = includeProxies;
	}

	/**
	 * Get the elements in the containment reference from the parent.
	 *
	 * @param parent
	 *            the top object whose elements we need
	 *
	 * @return the iterator over the elements of the containment reference
	 */
	@Override
	protected Iterator<? extends E> getChildren(Object parent) {
		// Only objects of the reference's containing class have children here; every other object
		// is a leaf.
		if (reference.getEContainingClass().isInstance(parent)) {
			EObject eobject = (EObject) parent;

			if (reference.isMany()) {
				InternalEList<E> list = (InternalEList<E>) eobject.eGet(reference);

				// iterator() may resolve proxies. basicIterator() leaves them unresolved, so the
				// eIsProxy filter can drop them.
				return includeProxies
						? list.iterator()
						: Iterators.filter(list.basicIterator(), e -> !e.eIsProxy());
			}

			// A single-valued reference yields at most one child and never a proxy, whatever
			// includeProxies says.
			return new FeatureIterator<>(eobject, reference);
		}

		// An object that does not have the reference has no children.
		return Collections.emptyIterator();
	}

}
