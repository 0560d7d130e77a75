/*
 * Hands out one shared Guava arbitrary ordering, typed for any element type, to serve as a last
 * tie-breaker when every other comparison answers 0.
 */
package emf.support;

import java.util.Comparator;

import com.google.common.collect.Ordering;

/**
 * Comparators that apply to any object.
 */
public final class ObjectComparators {

	private static final Comparator<Object> TIE_BREAK_ORDER = Ordering.arbitrary();

	private ObjectComparators() {
		super();
	}

	/**
	 * An arbitrary but consistent total order, for the lifetime of the VM, that answers 0 only for
	 * the same object.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Comparator<T> tieBreakOrder() {
		return (Comparator<T>) TIE_BREAK_ORDER;
	}

}
