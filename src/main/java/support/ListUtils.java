/*
 * Rewrites a list to match a new list of elements, merging each new element with the old one at
 * the same index.
 */
package support;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

/**
 * Utilities for lists.
 */
public final class ListUtils {

	private ListUtils() {
		super();
	}

	/**
	 * Replaces the content of the list slot by slot: where an old element exists the slot gets
	 * {@code merge.apply(newElement, oldElement)}, beyond it the new element, and nothing is left
	 * past the new size. An EList is updated in place with moves, so unique and containment lists
	 * keep the elements that stay.
	 */
	public static <E> void replaceAll(List<E> list, List<? extends E> newElements,
			BiFunction<? super E, ? super E, ? extends E> merge) {
		// All merging is done before the list is touched, so merge always sees the old element.
		// For example, old [x, y, z] and new [a, b] give [merge(a, x), merge(b, y)], and z is
		// dropped.
		List<E> merged = new ArrayList<>(newElements.size());
		for (int i = 0; i < newElements.size(); i++) {
			E newElement = newElements.get(i);
			merged.add(i < list.size() ? merge.apply(newElement, list.get(i)) : newElement);
		}

		if (list instanceof EList) {
			ECollections.setEList((EList<E>) list, merged);
		} else {
			// A plain list is simply emptied and refilled with the merged elements.
			list.clear();
			list.addAll(merged);
		}
	}

}
