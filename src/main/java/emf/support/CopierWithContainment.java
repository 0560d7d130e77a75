package emf.support;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.util.BasicInternalEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * A {@link ReferenceCopier} which also copies between features of differing kind, multiplicity or type:
 * <ul>
 * <li>non-containment source references into containment target references and vice versa,</li>
 * <li>single-valued values into multi-valued features and back,</li>
 * <li>attribute values converted between data types via their string form.</li>
 * </ul>
 */
public abstract class CopierWithContainment extends ReferenceCopier {
	private static final long	serialVersionUID	= 1L;
	/**
	 * Issue code for an attribute value that could not be converted.
	 */
	public static final int	COPY_ERROR_ATTRIBUTE	= 1;
	/**
	 * Issue code for a target feature of the wrong kind.
	 */
	public static final int	COPY_ERROR_REFERENCE	= 2;
	/**
	 * Issue code for several values copied into a single-valued target.
	 */
	public static final int	COPY_ERROR_MULTIPLE		= 3;
	/** Alias for {@link #COPY_ERROR_MULTIPLE}. */
	public static final int	COPY_ERROR_SINGLE		= COPY_ERROR_MULTIPLE;

	public CopierWithContainment() {
		super();
	}

	public CopierWithContainment(boolean resolveProxies) {
		super(resolveProxies);
	}

	public CopierWithContainment(boolean resolveProxies, boolean useOriginalReferences) {
		super(resolveProxies, useOriginalReferences);
	}

	@Override
	public EObject copy(EObject object) {
		// Copies only the usual containments. Non-containment values whose target feature is a
		// containment are copied right after this, so those new copies already exist when
		// copyReferences looks them up with get().
		EObject copy = super.copy(object);
		// copy is null only when super.copy returned null, and then there is nothing to extend.
		if (copy != null) {
			/*
			 * Copy set non-containment references whose target feature is a containment reference.
			 */
			EClass type = object.eClass();
			int size = type.getFeatureCount();
			for(int i = 0; i < size; ++i) {
				EStructuralFeature feature = type.getEStructuralFeature(i);
				// Uses the same feature filter as the base copier: changeable, non-derived
				// references only.
				if(feature.isChangeable() && !feature.isDerived() && feature instanceof EReference) {
					EReference reference = (EReference) feature;
					copyContainmentIfSet(reference, object, copy);
				}
			}
		}
		return copy;
	}

	@Override
	public void copyReferences() {
		// The base pass links only non-containment source references. Afterwards, containment
		// sources whose target is a non-containment reference are linked to the copies that copy()
		// already made.
		super.copyReferences();

		/*
		 * Copy set containment references whose target feature is a non-containment reference.
		 */
		for (Iterator<?> objectItr = entrySet().iterator(); objectItr.hasNext();) {
			Map.Entry<?,?>	entry	= (Map.Entry<?,?>)objectItr.next();
			EObject			obj		= (EObject)entry.getKey();
			EObject			cpy		= (EObject)entry.getValue();

			EClass type = obj.eClass();
			for (int i = 0, size = type.getFeatureCount(); i < size; ++i) {
				EStructuralFeature feature = type.getEStructuralFeature(i);
				if(feature.isChangeable() && !feature.isDerived() && feature instanceof EReference) {
					EReference reference = (EReference) feature;
					copyReferenceIfSet(reference, obj, cpy);
				}
			}
		}
	}
	
	@Override
	protected void setContainedValue(EReference eReference, EObject eObject, Object value, Setting target) {
		if (target.getEStructuralFeature() instanceof EReference) {
			EReference targetFeature = (EReference) target.getEStructuralFeature();
			if (targetFeature.isContainment()) {
				Object adjusted;
				EClass targetType = targetFeature.getEReferenceType();
				if (targetFeature.isMany()) {
					// Filters by the class the copy will have. Originals are passed on, and the
					// base class copies them.
					adjusted = selectContainedOfType(eObject, eReference, asList(eObject, eReference, value), targetType);
				} else {
					adjusted = selectFirstOfType(eObject, eReference, asList(eObject, eReference, value), targetType);
				}
				// Passes the target feature so the base class chooses between copyAll and copy by
				// the target's multiplicity, which matches the shape of adjusted.
				super.setContainedValue(targetFeature, eObject, adjusted, target);
			} else {
				// A non-containment target: the children are copied here, left without a container,
				// and copyReferences links them later through copyReferenceIfSet.
				copyAll(selectContainedOfType(eObject, eReference, asList(eObject, eReference, value), targetFeature.getEReferenceType()));
			}
		} else {
			// The source reference maps to an attribute, so nothing is copied.
			reportCopyIssue(COPY_ERROR_REFERENCE, eObject, eReference);
		}
	}

	@Override
	protected void copyAttributeValue(EAttribute eAttribute, EObject eObject, Object value, Setting target) {
		EStructuralFeature targetFeature = target.getEStructuralFeature();

		EClassifier sourceType = eAttribute.getEType();
		EClassifier targetType = targetFeature.getEType();
		// Same type and multiplicity: the value goes through unchanged.
		if (sourceType == targetType && eAttribute.isMany() == targetFeature.isMany()) {
			// Same type and multiplicity: copy as is
			super.copyAttributeValue(eAttribute, eObject, value, target);
		} else if (targetFeature instanceof EAttribute) {
			Object converted;
			// Same type but different multiplicity: a single value is wrapped in a list, or the
			// first list element is kept.
			if (sourceType == targetType) {
				if (targetFeature.isMany()) {
					converted = asList(eObject, eAttribute, value);
				} else {
					converted = getSingleValue(eObject, eAttribute, value);
				}
			} else {
				// Types differ: the value is converted through its string form. Items that fail
				// are reported and left out.
				if (targetFeature.isMany()) {
					converted = convertAttributeValues(
						eObject,
						eAttribute,
						asList(eObject, eAttribute, value),
						(EDataType) targetType);
				} else {
					converted = convertFirstAttributeValue(
						eObject,
						eAttribute,
						asList(eObject, eAttribute, value),
						(EDataType) targetType);
				}
			}
			super.copyAttributeValue(eAttribute, eObject, converted, target);
		} else {
			// The source attribute maps to a reference, so the value is dropped.
			reportCopyIssue(COPY_ERROR_REFERENCE, eObject, eAttribute);
		}
	}

	@Override
	protected void setReferenceValue(EReference eReference, EObject eObject, Object value, Setting target) {
		if (target.getEStructuralFeature() instanceof EReference) {
			EReference targetFeature = (EReference) target.getEStructuralFeature();
			// Containment targets were already filled in copy() via copyContainmentIfSet.
			if (targetFeature.isContainment()) {
				// containment targets are handled by setContainedValue.
			} else {
				Object adjusted;
				EClass targetType = targetFeature.getEReferenceType();
				// Keeps only values whose copy, or permitted original, fits the target type. The
				// target feature is passed on so the base class picks list or single handling by
				// the target's multiplicity.
				if (targetFeature.isMany()) {
					adjusted = copyMatchingReferences(eObject, eReference, asList(eObject, eReference, value), targetType);
				} else {
					adjusted = copyFirstMatchingReference(eObject, eReference, asList(eObject, eReference, value), targetType);
				}
				super.setReferenceValue(targetFeature, eObject, adjusted, target);
			}
		} else {
			reportCopyIssue(COPY_ERROR_REFERENCE, eObject, eReference);
		}
	}

	/**
	 * Converts the given value of the specified source type to the given target type via its string form.
	 * 
	 * @param sourceType
	 *            the original type of the source value.
	 * @param targetType
	 *            the type of the object to convert to.
	 * @param value
	 *            the value to be converted and can be assumed to be of the given source type.
	 * @return the converted value.
	 * @throws IllegalArgumentException
	 *             if the given value cannot be converted.
	 */
	protected Object convertValue(EDataType sourceType, EDataType targetType, Object value) throws IllegalArgumentException {
		// For example, EInt 42 becomes "42" and can then be read as an EString. A string such as
		// "x" cannot be read as an EInt, and the parse error escapes as IllegalArgumentException.
		return EcoreUtil.createFromString(targetType, EcoreUtil.convertToString(sourceType, value));
	}

	/**
	 * Hook for reporting a copy issue; does nothing by default.
	 * 
	 * @param code
	 *            one of {@link #COPY_ERROR_ATTRIBUTE}, {@link #COPY_ERROR_REFERENCE} or
	 *            {@link #COPY_ERROR_SINGLE}.
	 * @param details
	 *            additional details relevant to the issue.
	 */
	protected void reportCopyIssue(int code, Object... details) {
	}
	
	/**
	 * Copies the given set non-containment reference of the source object to the copy if its target feature is a
	 * containment reference.
	 * 
	 * @param eReference
	 *            the feature to copy the value from.
	 * @param sourceEObject
	 *            the object to copy from.
	 * @param copyEObject
	 *            the copy to copy to.
	 */
	private void copyContainmentIfSet(EReference eReference, EObject sourceEObject, EObject copyEObject) {
		// Only handle set non-containment references here
		if (!eReference.isContainment() && sourceEObject.eIsSet(eReference)) {
			// Maps the source feature to the copy's feature. A null or attribute target is
			// skipped.
			EStructuralFeature targetFeature = getTarget(eReference);
			if (targetFeature instanceof EReference) {
				if (((EReference) targetFeature).isContainment()) {
					// Copies the referenced, not contained, objects into the copy's containment
					// feature.
					copyContainment(eReference, sourceEObject, copyEObject);
				}
			}
		}
	}

	/**
	 * Copies the given set containment reference of the source object to the copy if its target feature is a
	 * non-containment reference.
	 * 
	 * @param eReference
	 *            the feature to copy the value from.
	 * @param sourceEObject
	 *            the object to copy from.
	 * @param copyEObject
	 *            the copy to copy to.
	 */
	private void copyReferenceIfSet(EReference eReference, EObject sourceEObject, EObject copyEObject) {
		// Only handle containment references here
		if (eReference.isContainment() && sourceEObject.eIsSet(eReference)) {
			EStructuralFeature targetFeature = getTarget(eReference);
			if (targetFeature instanceof EReference) {
				if (!((EReference) targetFeature).isContainment()) {
					// Links the copy to the copies of contained objects created earlier in copy().
					copyReference(eReference, sourceEObject, copyEObject);
				}
			}
		}
	}
	
	/**
	 * A many-valued feature's value is already a list. A single null becomes an empty list, so
	 * nothing is selected and no issue is reported.
	 */
	private List<?> asList(EObject eObject, EStructuralFeature feature, Object value) {
		if (feature.isMany()) {
			return (List<?>) value;
		}
		return value != null ? Collections.singletonList(value) : Collections.emptyList();
	}

	private Object getSingleValue(EObject eObject, EStructuralFeature feature, Object value) {
		if (feature.isMany()) {
			// We either return the first value or null if empty.
			List<?> values = (List<?>) value;
			int size = values.size();

			// Only the first of several values survives, so the loss is reported. An empty list
			// yields null without a report.
			if (size > 1) {
				reportCopyIssue(COPY_ERROR_SINGLE, eObject, feature);
			}
			return size > 0 ? values.get(0) : null;
		}
		return value;
	}

	/**
	 * Selects all values whose target class is the specified {@link EClass} or a subtype of it and adds them to a new
	 * {@link EList} instance which is then returned.
	 * 
	 * @param eObject
	 *            the source for lookup.
	 * @param eReference
	 *            the {@link EReference} used for lookup.
	 * @param values
	 *            the values to select from.
	 * @param eClass
	 *            the descendant of {@link EObject} to look for.
	 * @return a list of the selected {@link EObject EObjects}.
	 */
	private EList<EObject> selectContainedOfType(EObject eObject, EReference eReference, List<?> values,
			EClass eClass) {
		// FastCompare compares by identity. The capacity is the input size because at most every
		// value is kept.
		EList<EObject> result = new BasicEList.FastCompare<EObject>(values.size());
		for (Object value : values) {
			// getTarget gives the class the copy will have. Values whose class has no mapping
			// yield null and are skipped.
			EClass cls = getTarget(((EObject) value).eClass());
			if (cls != null && eClass.isSuperTypeOf(cls)) {
				result.add((EObject) value);
			}
		}
		return result;
	}
	
	/**
	 * Returns the first value whose target class is the specified {@link EClass} or a subtype of it. Additionally,
	 * reports an issue if further values follow the selected one.
	 * 
	 * @param eObject
	 *            the source for lookup.
	 * @param eReference
	 *            the {@link EReference} used for lookup.
	 * @param values
	 *            the values to select from.
	 * @param eClass
	 *            the descendant of {@link EObject} to look for.
	 * @return the first matching {@link EObject}, {@code null} otherwise.
	 */
	private EObject selectFirstOfType(EObject eObject, EReference eReference, List<?> values, EClass eClass) {
		Iterator<?> contents = values.iterator();
		while (contents.hasNext()) {
			EObject eContent = (EObject) contents.next();
			// Compare against the class the copy will have
			EClass cls = getTarget(eContent.eClass());
			if (cls != null && eClass.isSuperTypeOf(cls)) {
				// Reports whenever any value follows, even one that would not match the type.
				if (contents.hasNext()) {
					reportCopyIssue(COPY_ERROR_SINGLE, eObject, eReference);
				}
				return eContent;
			}
		}
		return null;
	}
	
	/**
	 * Converts the given {@code values} list from the type of the given {@code attribute} to the given
	 * {@code targetType}. Conversion errors are reported via the {@link #reportCopyIssue(int, Object...)} method. If an
	 * error occurs during conversion of a value, this value is not added to the resulting list.
	 * 
	 * @param eObject
	 *            the object which relates to the values to convert.
	 * @param attribute
	 *            the attribute of the {@code eObject} from which the values are from.
	 * @param values
	 *            the values to convert.
	 * @param targetType
	 *            the type to which to convert.
	 * @return the resulting list, with potentially less elements than the input {@code values} list if an error
	 *         occurred.
	 */
	private EList<Object> convertAttributeValues(EObject eObject, EAttribute attribute, List<?> values, EDataType targetType) {
		EDataType originalType = attribute.getEAttributeType();
		// Failed items are skipped, so the result can be shorter. For example, EString
		// ["1","x","3"] converted to EInt gives [1,3] and one report.
		EList<Object> converted = new BasicEList<>(values.size());
		for (Object item : values) {
			try {
				converted.add(convertValue(originalType, targetType, item));
			} catch (Exception e) {
				reportCopyIssue(COPY_ERROR_ATTRIBUTE, eObject, attribute, item, e);
			}
		}
		return converted;
	}
	
	/**
	 * Converts and returns the first value in the given {@code values} list from the type of the given
	 * {@code attribute} to the given {@code targetType}. If conversion of an item fails, the next one is tried, if no
	 * other values to convert exist, {@code null} is returned.
	 * 
	 * @param eObject
	 *            the object which relates to the values to convert.
	 * @param attribute
	 *            the attribute of the {@code eObject} from which the values are from.
	 * @param values
	 *            the values to convert.
	 * @param targetType
	 *            the type to which to convert.
	 * @return the value first converted from the list of {@code values} successfully, or {@code null} if all
	 *         conversions failed.
	 */
	@SuppressWarnings("unchecked")
	private Object convertFirstAttributeValue(EObject eObject, EAttribute attribute, List<?> values, EDataType targetType) {
		EDataType originalType = attribute.getEAttributeType();
		Iterator<?> items = values.iterator();
		while (items.hasNext()) {
			Object item = items.next();
			try {
				Object value = convertValue(originalType, targetType, item);
				// Reported whenever items remain, even if those items would fail to convert.
				if (items.hasNext()) {
					reportCopyIssue(COPY_ERROR_SINGLE, eObject, attribute);
				}
				return value;
			} catch (Exception e) {
				reportCopyIssue(COPY_ERROR_ATTRIBUTE, eObject, attribute, item, e);
			}
		}
		return null;
	}
	 
	private Object copyMatchingReferences(EObject eObject, EReference eReference, List<?> values, EClass eClass) {
		// Without proxy resolution, basicIterator leaves proxies unresolved. The plain iterator
		// would resolve them.
		Iterator<?> contents = !resolveProxies && values instanceof InternalEList<?> ? ((InternalEList<?>) values).basicIterator() : values.iterator();
		// Holds originals, not copies; the base class swaps in copies. It must be an InternalEList
		// because mergeReferenceList casts the value to one.
		InternalEList<EObject> result = new BasicInternalEList<>(EObject.class, values.size());
		while (contents.hasNext()) {
			EObject content = (EObject) contents.next();
			if (matchesType(content, eClass)) {
				result.add(content);
			}
		}
		return result;
	}
	
	private Object copyFirstMatchingReference(EObject eObject, EReference eReference, List<?> values, EClass eClass) {
		Iterator<?> items = !resolveProxies && values instanceof InternalEList<?> ? ((InternalEList<?>) values).basicIterator() : values.iterator();
		while (items.hasNext()) {
			EObject eContent = (EObject) items.next();
			if (matchesType(eContent, eClass)) {
				if (items.hasNext()) {
					reportCopyIssue(COPY_ERROR_SINGLE, eObject, eReference);
				}
				return eContent;
			}
		}
		return null;
	}

	private boolean matchesType(EObject eObject, EClass eClass) {
		// The type check applies to the copy. An original is checked only when original references
		// may be used; otherwise an uncopied value never matches and is dropped.
		EObject copy = get(eObject);
		if (copy == null && useOriginalReferences) {
			copy = eObject;
		}
		if (copy != null) {
			return eClass.isInstance(copy);
		}
		return false;
	}

}
