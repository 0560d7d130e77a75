/*
 * Records transaction changes the way TransactionChangeRecorder does, but it uses
 * ContainmentOrderChangeDescription for the change description and ListFeatureChange for selected
 * features. A feature gets a ListFeatureChange only when it is many-valued, is not containment,
 * has no opposite, and EcoreFeatureUtils.hasRelatedFeature reports true for the object's class and
 * that feature.
 */
package emf.support;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;

public class ListChangeRecorder extends TransactionChangeRecorder {

	/**
	 * Each key pairs an EClass with a feature. SimpleEntry's equals and hashCode compare both
	 * parts, so a fresh entry built on each call still finds the cached answer.
	 */
	private final Map<Map.Entry<EClass, EStructuralFeature>, Boolean> manyFeatureCache = new HashMap<>();

	public ListChangeRecorder(InternalTransactionalEditingDomain domain, ResourceSet resourceSet) {
		super(domain, resourceSet);
	}

	@Override
	protected ChangeDescription createChangeDescription() {
		return new ContainmentOrderChangeDescription();
	}

	@Override
	protected FeatureChange createFeatureChange(EObject eob, EStructuralFeature feature, Object oldValue, boolean isSet) {
		if (needsListChange(eob, feature)) {
			return new ListFeatureChange(feature, oldValue, isSet);
		}

		return super.createFeatureChange(eob, feature, oldValue, isSet);
	}

	private boolean needsListChange(EObject eob, EStructuralFeature feature) {
		EStructuralFeature.Internal _feature = ((EStructuralFeature.Internal) feature);

		if (_feature.isContainment()) {
			// Not our problem
			return false;
		}

		if (_feature.getEOpposite() != null) {
			// Not our problem
			return false;
		}

		if (!_feature.isMany()) {
			// We don't care about single-valued features
			return false;
		}

		// Computed once per class and feature
		return manyFeatureCache.computeIfAbsent(new AbstractMap.SimpleEntry<>(eob.eClass(), feature), entry -> EcoreFeatureUtils.hasRelatedFeature(entry.getKey(), entry.getValue())).booleanValue();
	}
}
