package emf.support;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An {@link EcoreUtil.Copier} whose containment and reference copying
 * delegates the setting of values to overridable methods.
 * <br><br>
 * Inheriting classes can override one of the following methods to modify their
 * copying behaviour for references:
 * <ul>
 *   <li>{@link #setContainedValue(EReference, EObject, Object, Setting)} to
 *     customize how to persist at least one contained object</li>
 *   <li>{@link #setReferenceValue(EReference, EObject, Object, Setting)} to
 *     customize how to persist at least one non-containment reference</li>
 * </ul>
 * Only when an object has a value set for the reference will the methods be
 * called.
 */
public class ReferenceCopier extends EcoreUtil.Copier {
	private static final long	serialVersionUID	= 1L;
	
	public ReferenceCopier() {
		super();
	}

	public ReferenceCopier(boolean resolveProxies) {
		super(resolveProxies);
	}

	public ReferenceCopier(boolean resolveProxies, boolean useOriginalReferences) {
		super(resolveProxies, useOriginalReferences);
	}

	@Override
	protected void copyContainment(EReference eReference, EObject eObject, EObject copyEObject) {
		/*
		 * Delegates to setContainedValue so subclasses can adjust the value
		 * to set for the containment reference.
		 */
		if (eObject.eIsSet(eReference)) {
			// A null setting means the copy's class has no counterpart feature, so the value is
			// skipped.
			Setting settingTarget = getTarget(eReference, eObject, copyEObject);
			if (settingTarget != null) {
				setContainedValue(eReference, eObject, eObject.eGet(eReference), settingTarget);
			}
		}
	}

	@Override
	protected void copyReference(EReference eReference, EObject eObject, EObject copyEObject) {
		/*
		 * Delegates to setReferenceValue so subclasses can adjust the value
		 * to set for the given reference.
		 */
		if (eObject.eIsSet(eReference)) {
			Setting settingTarget = getTarget(eReference, eObject, copyEObject);
			if (settingTarget != null) {
				// Reads with resolveProxies so proxies stay unresolved when resolution is off.
				setReferenceValue(eReference, eObject, eObject.eGet(eReference, resolveProxies), settingTarget);
			}
		}
	}

	/*
	 * Copies the current value of the specified reference of the source object
	 * to the specified reference of the copy object.
	 */
	protected void setContainedValue(EReference eReference, EObject eObject, Object value, Setting target) {
		if (eReference.isMany()) {
			// The cast follows eReference's multiplicity, so value must be a list exactly when
			// that reference is many-valued.
			target.set(copyAll((List<?>)value));
		} else {
			target.set(copy((EObject)value));
		}
	}

	/*
	 * Copies the current value of the specified reference of the source object
	 * to the specified reference of the copied object.
	 */
	protected void setReferenceValue(EReference eReference, EObject eObject, Object value, Setting target) {
		if (eReference.isMany()) {
			mergeReferenceList(eReference, eObject, value, target);
		} else {
			setSingleReference(eReference, eObject, value, target);
		}
	}

	@SuppressWarnings("unchecked")	
	private void mergeReferenceList(EReference eReference, EObject eObject, Object value, Setting target) {
		/*
		 * For a many-valued reference, place the copies (or, where allowed,
		 * the originals) of the source values in source order at the front
		 * of the target list.
		 */
		InternalEList<EObject>	references	= (InternalEList<EObject>)value;
		// For a many-valued feature the target Setting is the copy's list itself, which is why
		// this cast holds.
		InternalEList<EObject>	targets		= (InternalEList<EObject>)target;

		// An empty source empties the target, dropping anything placed there earlier.
		if (references.isEmpty()) {
			targets.clear();
		} else {
			boolean	isUnique	= eReference.isUnique();
			boolean hasOpposite	= EcoreFeatureUtils.hasOpposite(eReference);
			Iterator<EObject> itrSource = resolveProxies ? references.iterator() : references.basicIterator();
			// insertIndex is the next slot for a source value. Source values end up in source order
			// at the front, and older target entries follow them. For example, target [x] with
			// source [a,b] gives [a',b',x].
			for (int insertIndex = 0; itrSource.hasNext(); ) {
				EObject	sourceValue	= itrSource.next();
				EObject	copy	= get(sourceValue);

				if (copy == null) {
					/*
					 * Insert original value only into target list if no
					 * opposite reference exists and copying of original
					 * references is enabled.
					 */
					if (useOriginalReferences && !hasOpposite) {
						/*
						 * Move the original if it is already in the list,
						 * insert it otherwise.
						 */
						if (isUnique && targets.contains(sourceValue)) {
							targets.move(insertIndex++, sourceValue);
						} else {
							targets.addUnique(insertIndex++, sourceValue);
						}
					}
				} else if(hasOpposite) {
					// With an opposite, the copy may already be in the list from setting the other
					// side earlier, so it is moved rather than added twice.
					int index = targets.indexOf(copy);
					if (index < 0) {
						// copy not yet in the list
						targets.addUnique(insertIndex++, copy);
					} else if(insertIndex != index) {
						// Move only if it changes its position.. 
						targets.move(insertIndex++, copy);
					} else {
						// ... only advance index otherwise
						++insertIndex;
					}
				} else {
					/*
					 * Replace source value with its copy or add new copy.
					 * Assert uniqueness of references in ordered list by moving
					 * the copy if it exists in the list already.
					 */
					Collections.replaceAll(targets, sourceValue, copy);
					// After replaceAll, the copy may already be present. For a unique list it is
					// moved to keep one entry.
					if (isUnique && targets.contains(copy)) {
						targets.move(insertIndex++, copy);
					} else {
						targets.addUnique(insertIndex++, copy);
					}
				}
			}
		}
	}

	private void setSingleReference(EReference eReference, EObject eObject, Object value, Setting target) {
		// When the value has no copy and originals are not allowed, the target is left as it was.
		if (value == null) {
			/*
			 * Unset the single reference if no object is referenced.
			 */
			target.set(null);
		} else { 
			Object copy = get(value);
			if (copy != null) {
				target.set(copy);
			} else if (useOriginalReferences && !EcoreFeatureUtils.hasOpposite(eReference)) {
				target.set(value);
			}
		}
	}
	
}
