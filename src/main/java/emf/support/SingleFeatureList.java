/*
 * Presents a single-valued feature as a list of size 0 or 1, so code written for many-valued
 * features can read and edit it. The size follows isSet(): it is 1 when the owner reports the
 * feature as set, otherwise 0. Adding sets the feature, while removing or clearing unsets it.
 * Reads through get, indexOf and iterator resolve proxies, whereas basicGet, basicIndexOf,
 * basicIterator and the basicList view do not. Iteration goes through FeatureListIterator, whose
 * cursor is 0 before the value and 1 after it.
 */
package emf.support;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.AbstractSequentialInternalEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A list that wraps a single feature of an object that has ordered cardinality {@code [0..1]}.
 *
 */
public class SingleFeatureList<E> extends AbstractSequentialInternalEList<E> implements EList<E>, EStructuralFeature.Setting, InternalEList<E>, InternalEList.Unsettable<E> {

	protected final InternalEObject owner;
	protected final int featureIndex;
	protected final int featureID;

	/**
	 * All reads and writes use featureID; featureIndex is used only by getEStructuralFeature to
	 * report the feature.
	 */
	public SingleFeatureList(InternalEObject owner, int featureIndex, int featureID) {
		this.owner = owner;
		this.featureIndex = featureIndex;
		this.featureID = featureID;
	}

	//
	// EStructuralFeature.Setting protocol
	//

	@Override
	public EObject getEObject() {
		return owner;
	}

	@Override
	public EStructuralFeature getEStructuralFeature() {
		return featureAt(featureIndex);
	}

	public EStructuralFeature featureAt(int index) {
		return owner.eClass().getEStructuralFeature(index);
	}

	@Override
	public Object get(boolean resolve) {
		// The Setting value is this list itself, whatever resolve is, so Setting callers see the
		// list view rather than the raw single value.
		return this;
	}

	/**
	 * Replaces the feature's value by the single element of the given list,
	 * or clears it if the list is empty.
	 */
	@Override
	public void set(Object object) {
		// Only a List is accepted; any other argument fails with ClassCastException. For example,
		// [] unsets the feature, [x] sets it to x, and [x, y] throws before anything changes.
		List<?> newValue = (List<?>) object;

		if (newValue.isEmpty()) {
			clear();
		} else if (newValue.size() != 1) {
			throw new IllegalArgumentException("newValue must be single valued list"); //$NON-NLS-1$
		} else {
			owner.eSet(featureID, newValue.get(0));
		}
	}

	//
	// Unsettable protocol
	//

	@Override
	public boolean isSet() {
		// Subclasses may override usesEIsSet so that a null value counts as unset instead of
		// asking eIsSet. In that case the null check reads the value without resolving it.
		if (usesEIsSet()) {
			return owner.eIsSet(featureID);
		} else {
			return owner.eGet(featureID, false, true) != null;
		}
	}

	@Override
	public void unset() {
		clear();
	}

	//
	// EList protocol
	//

	@Override
	public Iterator<E> iterator() {
		return iteratorImpl();
	}

	protected Iterator<E> iteratorImpl() {
		return newIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		// Valid positions run from 0 to size(): 0 or 1 when the feature is set, only 0 when it is
		// empty. The iterator is then advanced that many steps, so index 1 calls next() once and
		// leaves cursor at 1.
		if ((index < 0) || (index > size())) {
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}

		ListIterator<E> result = newIterator();
		Iterators.advance(result, index);
		return result;
	}

	@Override
	public int size() {
		return isSet()
				? 1
				: 0;
	}

	@Override
	public List<E> basicList() {
		// The anonymous subclass turns off resolution, so get, indexOf and iterator on the
		// returned view read the raw value. The view uses the same owner and feature, so changes
		// made through it reach the same object.
		return new SingleFeatureList<E>(owner, featureIndex, featureID) {
			@Override
			protected boolean resolve() {
				return false;
			}
		};
	}

	@Override
	public Iterator<E> basicIterator() {
		return newRawIterator();
	}

	@Override
	public ListIterator<E> basicListIterator(int index) {
		if ((index < 0) || (index > size())) {
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}

		ListIterator<E> result = newRawIterator();
		Iterators.advance(result, index);
		return result;
	}

	@Override
	public E get(int index) {
		return resolveAt(index, resolve());
	}

	@Override
	public int indexOf(Object object) {
		return indexOfValue(object, resolve());
	}

	@Override
	public int lastIndexOf(Object object) {
		// With at most one element, the first and last index are always the same.
		return indexOfValue(object, resolve());
	}

	@Override
	public boolean add(E newValue) {
		// This delegates to add(0, ...), so adding to a list that already holds a value throws
		// IllegalStateException instead of replacing the value.
		add(0, newValue);
		return true;
	}

	@Override
	public void add(int index, E newValue) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}
		// Index 0 is the only insertion point. An index above 0, or a slot that is already
		// occupied, produces IllegalStateException here rather than IndexOutOfBoundsException.
		if ((index != 0) || isSet()) {
			throw new IllegalStateException();
		}

		owner.eSet(featureID, newValue);
	}

	@Override
	public boolean remove(Object object) {
		// The argument is matched with Objects.equals against the resolved value; on a match the
		// feature is unset and the method returns true.
		if (indexOf(object) < 0) {
			return false;
		}

		remove(0);
		return true;
	}

	@Override
	public E remove(int index) {
		if ((index != 0) || !isSet()) {
			// Index always out of bounds for empty list
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}

		// The old value is read raw, before the unset, so that it can be returned afterwards.
		@SuppressWarnings("unchecked")
		E oldValue = (E) owner.eGet(featureID, false, true);

		owner.eUnset(featureID);

		return oldValue;
	}

	@Override
	public E set(int index, E newValue) {
		if ((index != 0) || !isSet()) {
			// Index always out of bounds for empty list
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}

		@SuppressWarnings("unchecked")
		E oldValue = (E) owner.eGet(featureID, false, true);

		owner.eSet(featureID, newValue);

		return oldValue;
	}

	@Override
	public void clear() {
		// The guard ensures that clearing a feature that is already unset makes no eUnset call.
		if (isSet()) {
			owner.eUnset(featureID);
		}
	}

	//
	// InternalEList protocol and helpers
	//

	@Override
	public E basicGet(int index) {
		return resolveAt(index, false);
	}

	@Override
	public int basicIndexOf(Object object) {
		return indexOfValue(object, false);
	}

	@Override
	public int basicLastIndexOf(Object object) {
		return indexOfValue(object, false);
	}

	protected ListIterator<E> newIterator() {
		// resolve() picks the iterator kind, and because basicList's view overrides it, that
		// view's iterators are raw.
		return resolve()
				? newResolvingIterator()
				: newRawIterator();
	}

	protected ListIterator<E> newResolvingIterator() {
		return new ResolvingFeatureListIterator<>(owner, featureID);
	}

	protected ListIterator<E> newRawIterator() {
		return new FeatureListIterator<>(owner, featureID);
	}

	protected boolean usesEIsSet() {
		return true;
	}

	protected boolean resolve() {
		return true;
	}

	protected E resolveAt(int index, boolean resolve) {
		if ((index != 0) || !isSet()) {
			// Index always out of bounds for empty list
			throw new IndexOutOfBoundsException("Index: " + index); //$NON-NLS-1$
		}

		@SuppressWarnings("unchecked")
		E result = (E) owner.eGet(featureID, resolve, true);
		return result;
	}

	protected int indexOfValue(Object value, boolean resolve) {
		// Returns 0 only when the feature is set and its value equals the argument. For example,
		// if the feature is set to x, asking for x gives 0, while asking for y, or asking when the
		// feature is unset, gives -1.
		return isSet()
				? Objects.equals(owner.eGet(featureID, resolve, true), value)
						? 0
						: -1
						: -1;
	}

	//
	// Nested type
	//

	public static class FeatureListIterator<E> implements ListIterator<E> {

		protected final InternalEObject owner;
		protected final int featureID;

		/**
		 * cursor is 0 before the single element and 1 after it. lastReturned is 0 right after
		 * next() or previous(), and -1 after remove() or add().
		 */
		protected int cursor;
		protected int lastReturned = -1;

		public FeatureListIterator(InternalEObject owner, int featureID) {
			super();

			this.owner = owner;
			this.featureID = featureID;
		}

		@Override
		public boolean hasNext() {
			// The set state is read again on every call, so a value set or unset on the owner
			// after this iterator was made is seen.
			return (cursor == 0) && isSet();
		}

		@Override
		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			@SuppressWarnings("unchecked")
			E result = (E) owner.eGet(featureID, resolve(), true);
			lastReturned = cursor;
			cursor++;
			return result;
		}

		@Override
		public boolean hasPrevious() {
			return (cursor == 1) && isSet();
		}

		@Override
		public E previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}

			@SuppressWarnings("unchecked")
			E result = (E) owner.eGet(featureID, resolve(), true);
			// Stepping back puts cursor at 0 and records index 0 as the last element returned.
			lastReturned = --cursor;
			return result;
		}

		@Override
		public int nextIndex() {
			return cursor;
		}

		@Override
		public int previousIndex() {
			return cursor - 1;
		}

		@Override
		public void remove() {
			// remove needs a preceding next() or previous(). Because lastReturned is reset to -1
			// afterwards, a second remove in a row throws.
			if (lastReturned != 0) {
				throw new IllegalStateException();
			}

			owner.eUnset(featureID);

			// After next(), cursor is 1 and drops to 0. After previous(), cursor is already 0 and
			// stays there.
			if (lastReturned < cursor) {
				cursor--;
			}

			lastReturned = -1;
		}

		@Override
		public void set(E e) {
			if (lastReturned != 0) {
				throw new IllegalStateException();
			}

			owner.eSet(featureID, e);
		}

		@Override
		public void add(E e) {
			// An insert is allowed only into an empty slot. The cursor then moves past the new
			// element, so hasNext() reports false and hasPrevious() reports true.
			if (isSet()) {
				throw new IllegalStateException();
			}

			owner.eSet(featureID, e);
			lastReturned = -1;
			cursor++;
		}

		/**
		 * The base iterator reads raw values, and ResolvingFeatureListIterator overrides this to
		 * resolve proxies.
		 */
		protected boolean resolve() {
			return false;
		}

		protected boolean usesEIsSet() {
			return true;
		}

		protected boolean isSet() {
			if (usesEIsSet()) {
				return owner.eIsSet(featureID);
			} else {
				return owner.eGet(featureID, false, true) != null;
			}
		}
	}

	public static class ResolvingFeatureListIterator<E> extends FeatureListIterator<E> {

		public ResolvingFeatureListIterator(InternalEObject owner, int featureID) {
			super(owner, featureID);
		}

		@Override
		protected boolean resolve() {
			return true;
		}
	}
}
