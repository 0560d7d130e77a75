package emf.support;

import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;
import net.dalvavo.emf.common.auxiliary.FeaturePath;
import net.dalvavo.emf.common.auxiliary.FeatureSegment;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * Adapter factory for adapters of EMF model elements of the auxiliary package.
 */
public class AuxiliaryAdapterFactory extends AdapterFactoryImpl {

	/** The auxiliary metamodel. */
	protected static AuxiliaryPackage auxiliaryPackage;

	/**
	 * Initializes me.
	 */
	public AuxiliaryAdapterFactory() {
		super();

		// The static field is shared by all instances and set on first construction.
		if (auxiliaryPackage == null) {
			auxiliaryPackage = AuxiliaryPackage.eINSTANCE;
		}
	}

	/**
	 * Returns whether the object is the auxiliary package itself or an
	 * object whose class belongs to that package.
	 *
	 * @see org.eclipse.emf.common.notify.AdapterFactory#isFactoryForType(Object)
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		if (object == auxiliaryPackage) {
			return true;
		}

		// Any object whose class is in the auxiliary package qualifies, including classes without
		// a dedicated case.
		if (object instanceof EObject) {
			return ((EObject) object).eClass().getEPackage()
					== auxiliaryPackage;
		}

		return false;
	}

	/**
	 * The cached model switch.
	 */
	protected AuxiliarySwitch<Adapter> caseSwitch =
			new AuxiliarySwitch<Adapter>() {
		public Adapter pathAdapter(FeaturePath object) {
			return forFeaturePath();
		}
		public Adapter segmentAdapter(FeatureSegment object) {
			return forFeatureSegment();
		}
		public Adapter elementAdapter(EModelElement object) {
			return forElement();
		}
		public Adapter objectAdapter(EObject object) {
			return forObject();
		}

		// Reached only when every more specific case returned null. For a feature path the order
		// is forFeaturePath, then forElement, then forObject.
		@Override
		public Adapter defaultCase(EObject object) {
			return objectAdapter(object);
		}

		@Override
		public Adapter caseElement(EModelElement object) {
			return elementAdapter(object);
		}

		@Override
		public Adapter caseFeatureSegment(FeatureSegment object) {
			return segmentAdapter(object);
		}

		@Override
		public Adapter caseFeaturePath(FeaturePath object) {
			return pathAdapter(object);
		}
	};

	/**
	 * Creates an adapter for the {@code target}.
	 * Uses an {@link AuxiliarySwitch} to create an adapter specific to the type of the target object.
	 *
	 * @param target the object to adapt.
	 * @return the adapter for the {@code target}.
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		// The cast assumes an EObject; any other Notifier throws ClassCastException.
		return caseSwitch.doSwitch((EObject) target);
	}

	/**
	 * Create an adapter for a feature path (Auxiliary model element).
	 * Returns an adapter if it should be instantiated, otherwise returns {@code null}.
	 */
	public Adapter forFeaturePath() {
		// Returns null by default. Overriding it to return an adapter stops the fallback to
		// forElement and forObject.
		return null;
	}

	/**
	 * Create an adapter for a feature segment (Auxiliary model element).
	 * Returns an adapter if it should be instantiated, otherwise returns {@code null}.
	 */
	public Adapter forFeatureSegment() {
		return null;
	}

	/**
	 * Create an adapter for a generic model element (Auxiliary model element).
	 * Returns an adapter if it should be instantiated, otherwise returns {@code null}.
	 * If this returns {@code null}, the switch falls back to {@link #forObject()}.
	 */
	public Adapter forElement() {
		return null;
	}

	/**
	 * Create an adapter for a generic model object (Auxiliary model element).
	 * Returns an adapter if it should be instantiated, otherwise returns {@code null}.
	 */
	public Adapter forObject() {
		return null;
	}
}
