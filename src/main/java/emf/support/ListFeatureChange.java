package emf.support;

import java.util.Iterator;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.change.impl.FeatureChangeImpl;

/**
 * Feature change for many-valued features whose list changes are recomputed against the live list,
 * so they are not a full rebuild from an empty list.
 */
class ListFeatureChange extends FeatureChangeImpl {

	protected ListFeatureChange() {
		super();
	}

	protected ListFeatureChange(EStructuralFeature feature, Object value, boolean isSet) {
		super(feature, value, isSet);
	}

	/**
	 * Ensures that computed list changes are relative to the current
	 * state of the list, and not all changes from an empty (unset) list.
	 */
	@Override
	public void preApply(EObject eObject, boolean apply) {
		super.preApply(eObject, apply);

		EStructuralFeature.Internal feature = (EStructuralFeature.Internal) getFeature();

		if (apply) {
			// The list changes are replayed on a copy so the live list stays untouched. The copy
			// then becomes this change's value.
			BasicEList<Object> listCopy = new BasicEList<Object>((EList<?>) eObject.eGet(feature));

			for (Iterator<ListChange> iter = getListChanges().iterator(); iter.hasNext();) {
				ListChange listChange = iter.next();

				// ListChange.applyAndReverse applies the change to the copy and turns the
				// ListChange into its own reverse.
				listChange.applyAndReverse(listCopy);
			}

			setValue(listCopy);
		} else if (isSet()) {
			// Compute the current value
			getValue();
		}
	}

	/**
	 * Applies or reverses the recorded list changes on the object.
	 */
	@Override
	protected void process(EObject eObject, boolean apply, boolean reverse) {
		EStructuralFeature.Internal feature = (EStructuralFeature.Internal) getFeature();

		if ((feature != null) && feature.isChangeable()) {
			if (!isSet()) {
				// was not set
				if (apply && feature.isMany()) {
					// add the original values to the old list change
					createListChange(getListChanges(), ChangeKind.ADD_LITERAL, 0).getValues().addAll((EList<?>) getValue());
				}
				if (reverse) {
					// we should unset the feature.
					eObject.eUnset(feature);
				}
			} else if (listChanges != null) {
				EList<?> list = (EList<?>) eObject.eGet(feature);

				if (reverse) {
					// On reverse, the recorded contents are written into the existing list in
					// place, so the list instance stays the same.
					ECollections.setEList((EList<Object>) list, (EList<?>) getValue());
				} else {
					// Snapshot of the current contents, which becomes the value after the swap
					// below.
					newValue = new BasicEList<Object>(list);
				}

				if (apply) {
					// The order of the list changes is reversed as well, matching the reversed
					// direction of the next apply.
					ECollections.reverse(getListChanges());
				}
			}

			// Recorded and current state swap places, so the next process goes the other way. When
			// the result is unset, no list changes are kept.
			if (apply) {
				setSet(newIsSet);
				setValue(newValue);
				if (!isSet()) {
					getListChanges().clear();
				}
			}
		}
	}

}
