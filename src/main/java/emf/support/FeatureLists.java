/*
 * Builds EList views over one or more source features of an owner object, choosing the list type
 * from the number and kind of sources. With no source feature IDs it returns an immutable empty
 * FeatureSettingList. With one single-valued source it wraps that source in a SingleFeatureList.
 * With one many-valued source it reuses the owner's own list, but only when that list is both a
 * Setting and Unsettable. Every other case falls back to a DerivedUnionEObjectEList over all the
 * IDs, and featureIndex is passed to each list as the feature it stands for.
 */
package emf.support;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.util.AbstractEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.uml2.common.util.DerivedUnionEObjectEList;

public class FeatureLists {

	public static <E> EList<E> wrapList(InternalEObject owner, int featureIndex, List<E> list) {
		return new FeatureSettingList<>(owner, featureIndex, list);
	}

	public static <E> EList<E> createFeatureList(InternalEObject owner, Class<?> type, int featureIndex, int... featureIDs) {
		// A null or zero-length varargs array means there are no sources, so the result is always
		// empty.
		if ((featureIDs == null) || (featureIDs.length == 0)) {
			return new EmptyFeatureList<>(owner, featureIndex);
		}

		if (featureIDs.length == 1) {
			int featureID = featureIDs[0];
			EStructuralFeature feature = featureAt(owner, featureID);

			if (!feature.isMany()) {
				// A single-valued source feature is wrapped directly
				return new SingleFeatureList<>(owner, featureIndex, featureID);
			}

			// The source list itself may be usable as is
			@SuppressWarnings("unchecked")
			EList<E> result = (EList<E>) owner.eGet(featureID, true, true);

			// The owner's list is reused only if it supports both the Setting and Unsettable
			// protocols. Otherwise control falls through to the derived-union case, even though
			// there is a single source.
			if (isSettingUnsettable(result)) {
				return result;
			}
		}

		// This unchecked cast relies on the caller passing a type that matches the element class
		// of the source features.
		return new DerivedUnionEObjectEList<>((Class<E>) type, owner, featureIndex, featureIDs);
	}

	static EStructuralFeature featureAt(InternalEObject owner, int featureID) {
		return owner.eClass().getEStructuralFeature(featureID);
	}

	static boolean isSettingUnsettable(EList<?> list) {
		return (list instanceof EStructuralFeature.Setting) && (list instanceof InternalEList.Unsettable<?>);
	}

	//
	// Nested types
	//

	static class EmptyFeatureList<E> extends FeatureSettingList<E> {

		private static final long serialVersionUID = 1L;

		EmptyFeatureList(InternalEObject owner, int featureIndex) {
			super(owner, featureIndex, Collections.emptyList());
		}

		@Override
		public Iterator<E> iterator() {
			return Collections.emptyIterator();
		}

		@Override
		public ListIterator<E> listIterator() {
			return Collections.emptyListIterator();
		}

		@Override
		public ListIterator<E> listIterator(int index) {
			checkIndex(index);
			return Collections.emptyListIterator();
		}

		@Override
		public Iterator<E> basicIterator() {
			return Collections.emptyIterator();
		}

		@Override
		public ListIterator<E> basicListIterator() {
			return Collections.emptyListIterator();
		}

		@Override
		public ListIterator<E> basicListIterator(int index) {
			checkIndex(index);
			return Collections.emptyListIterator();
		}

		@Override
		protected Object clone() {
			// I'm immutable
			return this;
		}

		/**
		 * For an empty list, 0 is the only valid iterator position. Any other value, including a
		 * negative one, is reported as out of bounds against size 0.
		 */
		void checkIndex(int index) {
			if (index != 0) {
				throw new AbstractEList.BasicIndexOutOfBoundsException(index, 0);
			}
		}
	}
}
