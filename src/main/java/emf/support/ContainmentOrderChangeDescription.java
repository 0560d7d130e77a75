package emf.support;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ListChange;
import org.eclipse.emf.ecore.change.impl.ChangeDescriptionImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Change description that, before it is applied, reorders its object changes so that
 * cross-direction containment moves replay in a workable order.
 */
class ContainmentOrderChangeDescription extends ChangeDescriptionImpl {

	/**
	 * Snapshot of objectChanges taken before the first reordering. It stays null until a move
	 * actually happens.
	 */
	private EList<Map.Entry<EObject, EList<FeatureChange>>> originalChanges;

	@Override
	protected void preApply(boolean applyAndReverse) {
		// objectChanges is null when nothing was recorded, and then there is nothing to reorder.
		if (objectChanges != null) {
			reorderContainment();
		}

		// The reordering is done before the superclass prepares the changes, so that step sees the
		// adjusted order.
		super.preApply(applyAndReverse);
	}

	/**
	 * Change object changes to ensure that containment change descriptions are
	 * in the correct order relative to any objects that they introduce. For example,
	 * in the event of a cross containment-direction move, such as {@code A{B} -> B{A}}
	 * then the change description to introduce {@code A} into {@code B} must be sorted
	 * before the change description that updates the containment feature of {@code B} in the
	 * now destroyed parent, {@code A}.
	 *
	 * @see #moveAncestorAhead(int, EObject)
	 */
	private void reorderContainment() {
		// Each apply starts again from the recorded order, because reordering is worked out from
		// the model's current containment. Without this, moves from an earlier apply or reverse
		// would pile up.
		if (originalChanges != null) {
			// Restore the original order
			ECollections.setEList(objectChanges, originalChanges);
		}

		for (int i = 0; i < objectChanges.size(); i++) {
			Map.Entry<EObject, EList<FeatureChange>> next = objectChanges.get(i);

			for (Iterator<FeatureChange> iter = next.getValue().iterator(); iter.hasNext();) {
				FeatureChange change = iter.next();
				EStructuralFeature feature = change.getFeature();

				if (((EStructuralFeature.Internal) feature).isContainment()) {
					if (feature.isMany()) {
						for (Iterator<ListChange> iter2 = change.getListChanges().iterator(); iter2.hasNext();) {
							ListChange listChange = iter2.next();

							if (listChange.getKind() == ChangeKind.ADD_LITERAL) {
								for (Iterator<? extends EObject> iter3 = listChange.getReferenceValues().iterator(); iter3.hasNext();) {
									EObject added = iter3.next();

									// A return of 1 means an entry was moved in front of the
									// current one, so i is bumped to keep pointing at next.
									i += moveAncestorAhead(i, added);
								}
							}
						}
					} else {
						EObject added = change.getReferenceValue();

						if (added != null) {
							i += moveAncestorAhead(i, added);
						}
					}
				}
			}
		}
	}

	private int moveAncestorAhead(int index, EObject ancestor) {
		// This only acts when the added object currently contains the owner of this change, which
		// is a cross-direction move.
		if (EcoreUtil.isAncestor(ancestor, objectChanges.get(index).getKey())) {
			int laterChange = findBlockingChange(index, ancestor);

			if (laterChange >= 0) {
				// Record the original order for later restoration
				// of dependencies
				if (originalChanges == null) {
					// The snapshot is taken once, before the first move, and is kept for every
					// later move.
					originalChanges = new BasicEList<>(objectChanges);
				}

				// Ensure that the containment change-description of the
				// ancestor comes earlier in the list than the change that
				// introduces it
				objectChanges.move(index, laterChange);
				return 1;
			}
		}

		return 0;
	}

	private int findBlockingChange(int index, EObject object) {
		// Find the first change that comes after this point, and
		// sets its containment
		EObject root = objectChanges.get(index).getKey();

		for (int i = index + 1; i < objectChanges.size(); i++) {
			Map.Entry<EObject, EList<FeatureChange>> next = objectChanges.get(i);
			EObject owner = next.getKey();

			// EcoreUtil.isAncestor counts an object as its own ancestor, so the added object
			// itself is excluded and only its strict containers are checked.
			if ((owner != object) && EcoreUtil.isAncestor(owner, object)) {
				for (Iterator<FeatureChange> iter = next.getValue().iterator(); iter.hasNext();) {
					FeatureChange change = iter.next();
					EStructuralFeature feature = change.getFeature();

					if (((EStructuralFeature.Internal) feature).isContainment()) {
						if (feature.isMany()) {
							for (Iterator<ListChange> iter2 = change.getListChanges().iterator(); iter2.hasNext();) {
								ListChange listChange = iter2.next();

								// This is true when root, or any container of root, is among the
								// referenced values.
								if (EcoreUtil.isAncestor(listChange.getReferenceValues(), root)) {
									return i;
								}
							}
						} else {
							if (EcoreUtil.isAncestor(change.getReferenceValue(), root)) {
								return i;
							}
						}
					}
				}
			}
		}

		// -1 means no blocking change was found, and the caller moves nothing.
		return -1;
	}
}
