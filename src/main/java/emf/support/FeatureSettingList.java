package emf.support;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.DelegatingEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A feature setting list is the unmodifiable list of values of a
 * many-valued feature. It combines the {@link EStructuralFeature.Setting}
 * and {@link InternalEList} protocols.
 *
 * @param <E> the element type of the list
 */
public class FeatureSettingList<E>
		extends DelegatingEList.UnmodifiableEList<E>
		implements EStructuralFeature.Setting, InternalEList.Unsettable<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * The EObject this feature setting applies to.
	 */
	protected final EObject owner;

	/**
	 * The structure feature ID of this setting.
	 */
	protected final int featureId;

	/**
	 * Initializes me with my {@code owner}, my structural feature ID, and the
	 * {@code delegate} list that I wrap.
	 * @param owner my owner
	 * @param featureId the structural feature ID of my settings
	 * @param delegate the list of features that I unmodifiably wrap
	 */
	public FeatureSettingList(InternalEObject owner, int featureId, List<E> delegate) {
		// The delegate becomes the backing list for every read. All inherited mutators are
		// unsupported.
		super(delegate);

		this.owner = owner;
		this.featureId = featureId;
	}

	/**
	 * Obtains the basic list of my delegate if it is an {@link InternalEList},
	 * otherwise the delegate itself.
	 * @return my internal delegate
	 * @see InternalEList#basicList()
	 */
	protected List<E> delegateBasicList() {
		// For an InternalEList delegate, use its basic list so that basic* reads avoid proxy
		// resolution. Any other list is read as is.
		List<E> result = delegateList();

		if (result instanceof InternalEList<?>) {
			return ((InternalEList<E>) result).basicList();
		}

		return result;
	}

	@Override
	public EObject getEObject() {
		return owner;
	}

	@Override
	public EStructuralFeature getEStructuralFeature() {
		// The ID is looked up in the owner's current EClass on each call. It is not cached.
		return getFeature(featureId);
	}

	public EStructuralFeature getFeature(int featureID) {
		return owner.eClass().getEStructuralFeature(featureID);
	}

	@Override
	public Object get(boolean resolve) {
		// The value of a many-valued setting is this list itself, so resolve makes no difference.
		return this;
	}

	@Override
	public void set(Object newValue) {
		throw new UnsupportedOperationException();
	}

	public boolean isSet() {
		// An empty list counts as unset. Nothing can change that here, because unset() throws.
		return !isEmpty();
	}

	@Override
	public void unset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public E basicGet(int index) {
		return delegateBasicList().get(index);
	}

	@Override
	public List<E> basicList() {
		// Wrapped so that iterators and views from the basic list cannot write through to the
		// delegate.
		return Collections.unmodifiableList(delegateBasicList());
	}

	@Override
	public Iterator<E> basicIterator() {
		return basicList().iterator();
	}

	@Override
	public ListIterator<E> basicListIterator() {
		return basicList().listIterator();
	}

	@Override
	public ListIterator<E> basicListIterator(int index) {
		return basicList().listIterator(index);
	}

	@Override
	public Object[] basicToArray() {
		return delegateBasicList().toArray();
	}

	@Override
	public <T> T[] basicToArray(T[] array) {
		return delegateBasicList().toArray(array);
	}

	@Override
	public int basicIndexOf(Object object) {
		return delegateBasicList().indexOf(object);
	}

	@Override
	public int basicLastIndexOf(Object object) {
		return delegateBasicList().lastIndexOf(object);
	}

	@Override
	public boolean basicContains(Object object) {
		return delegateBasicList().contains(object);
	}

	@Override
	public boolean basicContainsAll(Collection<?> collection) {
		return delegateBasicList().containsAll(collection);
	}

	@Override
	public NotificationChain basicRemove(Object object, NotificationChain notifications) {
		// Basic add and remove throw like every other mutator of this list.
		throw new UnsupportedOperationException();
	}

	@Override
	public NotificationChain basicAdd(E object, NotificationChain notifications) {
		throw new UnsupportedOperationException();
	}

}
