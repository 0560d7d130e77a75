package emf.support;

import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.emf.common.util.TreeIterator;

/**
 * Static utilities for common operations on EMF model {@link TreeIterator}s.
 */
public class TreeIterators {

	/**
	 * The {@link Spliterator#ORDERED} characteristic flag, suitable to generate
	 * {@link java.util.stream.Stream}s from other iterables. We do not assume that
	 * EMF {@link TreeIterator}s are {@code DISTINCT}.
	 */
	public static final int ORDERED = Spliterator.ORDERED;

	/**
	 * Adapts a {@code treeIterator} to a simple {@link Iterator} that
	 * {@linkplain TreeIterator#prune() prunes} the iterator at each
	 * {@link Iterator#next() next()} call whose object
	 * {@linkplain Predicate#test(Object) passes} the {@code predicate}.
	 * 
	 * @param treeIterator an EMF tree iterator
	 * @param predicate a predicate to prune
	 * 
	 * @return the pruning iterator
	 * @param <E> the kind of objects over which to iterate
	 */
	public static <E> Iterator<E> filteredIterator(TreeIterator<E> treeIterator, Predicate<? super E> predicate) {
		// The object that passes the predicate is still returned; only its descendants are
		// skipped.
		return new PruningIterator<>(treeIterator, predicate);
	}

	/**
	 * Generates a {@link Stream} of the objects in a {@code treeIterator}.
	 * 
	 * @param treeIterator an EMF tree iterator
	 * @param <E> the kind of objects over which to iterate
	 * 
	 * @return a stream of the iterator's objects
	 */
	public static <E> Stream<E> toStream(TreeIterator<E> treeIterator) {
		// Always sequential; the stream pulls from the iterator lazily.
		return StreamSupport.stream(toSpliterator(treeIterator), false);
	}

	/**
	 * Generates a {@link Stream} of the <em>pruned</em> objects in a {@code treeIterator}.
	 * 
	 * @param treeIterator an EMF tree iterator
	 * @param filter the contents of objects that pass this filter are pruned from the stream
	 * @param <E> the kind of objects over which to iterate
	 * 
	 * @return a stream of the iterator's objects
	 */
	public static <E> Stream<E> toFilteredStream(TreeIterator<E> treeIterator, Predicate<? super E> filter) {
		return StreamSupport.stream(toFilteredSpliterator(treeIterator, filter), false);
	}

	/**
	 * Generates a {@link Spliterator} over the objects in a {@code treeIterator}.
	 * 
	 * @param treeIterator an EMF tree iterator
	 * @param <E> the kind of objects over which to iterate
	 * 
	 * @return a spliterator over the iterator's objects
	 */
	public static <E> Spliterator<E> toSpliterator(TreeIterator<E> treeIterator) {
		// Size is unknown because a tree iterator cannot count its objects in advance.
		return Spliterators.spliteratorUnknownSize(treeIterator, ORDERED);
	}

	/**
	 * Generates a {@link Spliterator} over the <em>pruned</em> objects in a {@code treeIterator}.
	 * 
	 * @param treeIterator an EMF tree iterator
	 * @param filter the contents of objects that pass this filter are pruned from the spliterator
	 * @param <E> the kind of objects over which to iterate
	 * 
	 * @return a spliterator over the iterator's objects
	 */
	public static <E> Spliterator<E> toFilteredSpliterator(TreeIterator<E> treeIterator, Predicate<? super E> filter) {
		return Spliterators.spliteratorUnknownSize(filteredIterator(treeIterator, filter), ORDERED);
	}

	//
	// Nested types
	//

	static class PruningIterator<E> implements Iterator<E> {
		final TreeIterator<E> treeIterator;
		final Predicate<? super E> predicate;

		PruningIterator(TreeIterator<E> treeIterator, Predicate<? super E> predicate) {
			super();

			this.treeIterator = Objects.requireNonNull(treeIterator, "treeIterator");
			this.predicate = Objects.requireNonNull(predicate, "predicate");
		}

		@Override
		public boolean hasNext() {
			return treeIterator.hasNext();
		}

		@Override
		public E next() {
			E result = treeIterator.next();
			// prune applies to the object most recently returned by next, so it must come right
			// after next. If root A, with children B and C, passes the predicate, iteration yields
			// only A.
			if (predicate.test(result)) {
				treeIterator.prune();
			}

			return result;
		}

		@Override
		public void remove() {
			// Removal semantics are those of the wrapped tree iterator.
			treeIterator.remove();
		}
	}
}
