/*
 * Provides one shared, unmodifiable, zero-length EList that also implements InternalEList, so code
 * that needs the internal list protocol can get an empty list from empty() without allocating one.
 * The basic* query methods delegate to the ordinary queries, because with no elements there are no
 * proxies to leave unresolved. The two basic mutators throw, and readResolve keeps the instance a
 * singleton across serialization.
 */
package emf.support;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An {@code EList} that is empty.
 */
public class EmptyList<E> extends BasicEList.UnmodifiableEList<E> implements InternalEList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * A raw construction is needed because a static field cannot use the type parameter. The
	 * unchecked cast in empty() is sound only because the list never holds an element of any type.
	 */
	@SuppressWarnings("rawtypes")
	public static final EmptyList<?> EMPTY = new EmptyList();

	/**
	 * Retrieves the one and only empty list instance.
	 *
	 * @return the empty list
	 */
	@SuppressWarnings("unchecked")
	public static <E> EList<E> empty() {
		return (EList<E>) EMPTY;
	}

	protected EmptyList() {
		// The list has size zero over an empty backing array, and UnmodifiableEList rejects
		// changes made through the standard list methods.
		super(0, new Object[0]);
	}

	@Override
	public Iterator<E> basicIterator() {
		return super.basicIterator();
	}

	@Override public ListIterator<E> basicListIterator() {
		return super.basicListIterator();
	}

	@Override public ListIterator<E> basicListIterator(int index) {
		return super.basicListIterator(index);
	}

	@Override
	public List<E> basicList() {
		return super.basicList();
	}

	@Override
	public Object[] basicToArray() {
		return this.toArray();
	}

	@Override
	public <T> T[] basicToArray(T[] array) {
		return this.toArray(array);
	}

	@Override
	public int basicIndexOf(Object object) {
		return this.indexOf(object);
	}

	@Override
	public int basicLastIndexOf(Object object) {
		return this.lastIndexOf(object);
	}

	@Override
	public boolean basicContains(Object object) {
		return this.contains(object);
	}

	@Override
	public boolean basicContainsAll(Collection<?> collection) {
		return this.containsAll(collection);
	}

	@Override
	public NotificationChain basicRemove(Object object, NotificationChain notifications) {
		// An empty list can't contain anything; move along
		throw new UnsupportedOperationException();
	}

	@Override
	public NotificationChain basicAdd(E object, NotificationChain notifications) {
		// Even if we could add something, we're unmodifiable
		throw new UnsupportedOperationException();
	}

	/**
	 * Deserialization hands back the shared EMPTY rather than a new copy, so a deserialized empty
	 * list is the same object as EMPTY.
	 */
	private Object readResolve() {
		return EMPTY;
	}
}
