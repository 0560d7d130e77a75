/*
 * Reads single feature values and walks inverse references of EObjects through the
 * ECrossReferenceAdapter attached to them. iterateInverseReferences takes the settings from
 * getNonNavigableReferences and yields them lazily through InverseReferenceIterator. It keeps only
 * the referring objects whose setting matches the requested reference, either directly or as a
 * subset, and yields each object once. RESOLVING is a shared instance whose resolve() returns
 * true.
 */
package emf.support;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import net.dalvavo.emf.common.ecore.FeatureValues;

import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InverseReferenceNavigator extends FeatureValues {

	private static final Logger LOG = LoggerFactory.getLogger(InverseReferenceNavigator.class);
	
	/**
	 * RESOLVING resolves proxies and drops referrers that are outside any resource.
	 */
	public static final InverseReferenceNavigator RESOLVING = new ResolvingInverseNavigator(); 
	
	@Override
	protected Object getSingleValue(EObject object, EStructuralFeature feature) {
		// An unsettable feature that is not set reports the class-level default instead of the
		// value stored in the object.
		if (feature.isUnsettable() && !object.eIsSet(feature)) {
			return EcoreFeatureUtils.getFeatureDefault(object.eClass(), feature);
		}
		return object.eGet(feature, resolve());
	}

	@Override
	protected Iterator<EObject> iterateInverseReferences(EObject object, EReference feature) {
		Iterator<Setting> inverseReferences = getNonNavigableReferences(object).iterator();
		return new InverseReferenceIterator(inverseReferences, feature);
	}
	
	@Override
	protected Iterable<Setting> getNonNavigableReferences(EObject object) {
		final ECrossReferenceAdapter adapter = ECrossReferenceAdapter.getCrossReferenceAdapter(object);
		if (adapter != null) {
			boolean resolve = resolve();
			Collection<Setting> inverseReferences = adapter.getInverseReferences(object, resolve);
			// When resolving, referrers that are not in a resource are filtered out, but only if
			// the target object itself lives in a resource.
			if (resolve && object.eResource() != null) {
				// Keep only references from objects that are in a resource
				return Iterables.filter(inverseReferences, setting -> setting.getEObject().eResource() != null);
			} else {
				return inverseReferences;
			}
		}
		// Without an adapter, a detached object yields no references and only logs a warning,
		// whereas an attached object is treated as a setup error.
		if (object.eResource() == null) {
			LOG.warn("Tried to navigate inverse references of a detached object: {}", object);
			return Collections.emptySet();
		} else {
			throw new IllegalStateException("ECrossReferenceAdapter is not attached");
		}
	}
	
	@Override
	protected boolean matchesReference(EReference reference, Setting setting) {
		EStructuralFeature referenceOfProperty = setting.getEStructuralFeature();
		if (reference == referenceOfProperty) {
			return true;
		}
		// Subset matches count only when the referring object is an instance of the reference's
		// containing EClass.
		if (reference.getEContainingClass().isInstance(setting.getEObject())) {
			// Example: a referrer that is not an instance of the reference's containing class
			// never matches through a subset.
			return EcoreFeatureUtils.isSubsetOf(referenceOfProperty, reference);
		}
		return false;
	}

	public static class ResolvingInverseNavigator extends InverseReferenceNavigator {

		@Override
		protected boolean resolve() {
			return true;
		}

	}
	
	private class InverseReferenceIterator extends AbstractIterator<EObject> {

		/**
		 * Tracks objects already returned, so a referrer holding several matching settings is
		 * yielded once.
		 */
		protected final Collection<EObject> visited = new UniqueEList.FastCompare<>();

		protected final Iterator<Setting> settings;

		protected final EReference reference;

		protected InverseReferenceIterator(Iterator<Setting> settings, EReference reference) {
			this.settings = settings;
			this.reference = reference;
		}

		protected EObject findNext() {
			while (settings.hasNext()) {
				Setting setting = settings.next();
				if (matchesReference(reference, setting)) {
					EObject nextInstance = setting.getEObject();
					if (visited.add(nextInstance)) {
						return nextInstance;
					}
				}
			}
			// Marks the iterator exhausted, and Guava then ignores the returned null.
			endOfData();
			return null;
		}

		@Override
		protected EObject computeNext() {
			return findNext();
		}

	}

}
