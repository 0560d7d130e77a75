/*
 * Provides a minimal EObject base whose behaviour turns on isCopy(). While isCopy() returns false,
 * as it does here, objects get the superclass adapter list, compare by equals and hashCode, and
 * may always change. A copy instead gets a shared empty adapter list and is checked before
 * attribute changes. Each time the direct resource or container is set, the object is passed to
 * DetachedIdResource.registerDetached, which records an ID only for copies. ContainedEObject
 * stores its container in a field of its own.
 */
package emf.support;

import java.util.Collection;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.dalvavo.emf.common.ecore.ExtendedEObject;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.AbstractSequentialInternalEList;

public class DataTypeEObjectBase
		extends MinimalEObjectImpl
		implements ExtendedEObject {

	/**
	 * Data type object that keeps its container in a field of its own.
	 */
	public static class ContainedEObject
			extends DataTypeEObjectBase {

		/**
		 * Written only by the one-argument eBasicSetContainer below and returned by
		 * eInternalContainer.
		 */
		protected InternalEObject container;

		@Override
		public InternalEObject eInternalContainer() {
			return container;
		}

		protected void eBasicSetContainer(InternalEObject newContainer) {
			this.container = newContainer;
		}

	}

	/**
	 * One instance is shared by every object, since the list never holds anything and ignores
	 * adds.
	 */
	private static final EList<Adapter> EMPTY_ADAPTERS = new EmptyEList<>();

	@Override
	public EList<Adapter> eAdapters() {
		// can't have adapters when I'm a copy
		return isCopy() ? EMPTY_ADAPTERS : super.eAdapters();
	}

	/**
	 * Whether I am a copy.
	 * @return whether I am a copy
	 */
	@Override
	public boolean isCopy() {
		// With false, eAdapters uses the superclass list, isChangeable is always true and
		// registerDetached records nothing.
		return false;
	}

	@Override
	public boolean equalsContent(Object other) {
		// If a copy reaches this base version, the assertion fails when assertions are enabled;
		// otherwise it falls back to equals.
		assert !isCopy() : "A DataType must implement eEquals()"; //$NON-NLS-1$
		return equals(other);
	}

	@Override
	public int contentHashCode() {
		assert !isCopy() : "A DataType must implement eHashCode()"; //$NON-NLS-1$
		return hashCode();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends EObject> T resolveAgainst(T other) {
		// Returns other unchanged, so a non-copy resolves to whatever it is given.
		assert !isCopy() : "A DataType must implement eEquivalentOf()"; //$NON-NLS-1$
		return other;
	}

	/**
	 * Whether I may be changed: I am not {@link #isCopy() a copy}, I do not deliver
	 * notifications, or I am neither contained nor directly in a resource.
	 * @return whether I may be changed
	 */
	public boolean isChangeable() {
		// && binds tighter than ||, so a copy that delivers notifications may change only when it
		// has neither a container nor a direct resource. For example, a delivering copy inside a
		// container gives false, and checkDetached throws.
		return !isCopy() || !eDeliver() || eInternalContainer() == null && eDirectResource() == null;
	}

	@Override
	protected void eSetDirectResource(Resource.Internal resource) {
		super.eSetDirectResource(resource);
		// Runs on every resource change, whether attaching or detaching; putIfAbsent keeps an ID
		// already recorded.
		DetachedIdResource.registerDetached(this);
	}

	@Override
	protected void eBasicSetContainer(InternalEObject newContainer, int newContainerFeatureID) {
		super.eBasicSetContainer(newContainer, newContainerFeatureID);
		DetachedIdResource.registerDetached(this);
	}

	// Guard against attribute changes while attached
	protected void guardBooleanChange(int index, boolean oldValue, boolean newValue) {
		// Index and values are ignored; every guard reduces to the same changeability check.
		checkDetached();
	}

	protected void guardCharChange(int index, char oldValue, char newValue) {
		checkDetached();
	}

	protected void guardByteChange(int index, byte oldValue, byte newValue) {
		checkDetached();
	}

	protected void guardShortChange(int index, short oldValue, short newValue) {
		checkDetached();
	}

	protected void guardIntChange(int index, int oldValue, int newValue) {
		checkDetached();
	}

	protected void guardLongChange(int index, long oldValue, long newValue) {
		checkDetached();
	}

	protected void guardFloatChange(int index, float oldValue, float newValue) {
		checkDetached();
	}

	protected void guardDoubleChange(int index, double oldValue, double newValue) {
		checkDetached();
	}

	protected void guardObjectChange(int index, Object oldValue, Object newValue) {
		checkDetached();
	}

	private void checkDetached() {
		if (!isChangeable()) {
			throw new IllegalStateException("Must be detached from the eContainer/Resource before you change the attribute."); //$NON-NLS-1$
		}
	}

	/**
	 * Empty non-containment list of E.
	 */
	@SuppressWarnings("serial")
	protected static final class EmptyEList<E>
			extends AbstractSequentialInternalEList<E> {

		/**
		 * A list iterator that assumes the list is empty.
		 */
		@SuppressWarnings("rawtypes")
		static final ListIterator<Object> EMPTY_ITERATOR = new ListIterator<>() {

			// Reports an empty list: no next or previous element, next index 0, previous index -1.
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public Object next() {
				throw new java.util.NoSuchElementException();
			}

			@Override
			public boolean hasPrevious() {
				return false;
			}

			@Override
			public Object previous() {
				throw new java.util.NoSuchElementException();
			}

			@Override
			public int nextIndex() {
				return 0;
			}

			@Override
			public int previousIndex() {
				return -1;
			}

			@Override
			public void remove() {
				throw new IllegalStateException();
			}

			@Override
			public void set(Object o) {
				throw new IllegalStateException();
			}

			@Override
			public void add(Object o) {
				throw new IllegalStateException();
			}

		};

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean add(E obj) {
			// Returns false instead of throwing, so adds to the shared adapter list are silently
			// dropped.
			return false;
		}

		@Override
		public void add(int index, E object) {
			// Only index 0 is valid on an empty list, and the element is then discarded.
			checkIndex(index);
		}

		@Override
		public boolean addAll(int index, Collection<? extends E> c) {
			checkIndex(index);
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public ListIterator<E> listIterator() {
			return (ListIterator<E>) EMPTY_ITERATOR;
		}

		@Override
		public ListIterator<E> listIterator(int index) {
			checkIndex(index);
			return listIterator();
		}

		protected void checkIndex(int index) {
			// For example, listIterator(1) throws IndexOutOfBoundsException with the message
			// Index: 1.
			if (index != 0) {
				throw new IndexOutOfBoundsException("Index: " + index);
			}
		}

	}

}
