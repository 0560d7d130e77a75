package net.dalvavo.emf.common.ecore;

import emf.support.ResourceUtil;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A bunch of helper methods for doing common things with Ecore.
 *
 */
public class EcoreHelpers {
	//
	// Nested types
	//

	/**
	 * Abstraction of methods for navigating the Ecore containment hierarchy.
	 * The default methods use the internal accessors, which do not resolve proxies;
	 * the {@link #DEFAULT} navigator uses the public accessors instead.
	 */
	public interface ObjectNavigator {
		ObjectNavigator DEFAULT = new DefaultNavigator();

		/**
		 * Internal accessors do not resolve proxies.
		 */
		default Resource getDirectResource(EObject object) {
			return ((InternalEObject) object).eDirectResource();
		}

		default EObject getContainer(EObject object) {
			return ((InternalEObject) object).eInternalContainer();
		}

		default List<? extends EObject> getContents(EObject object) {
			return ((InternalEList<EObject>) object.eContents()).basicList();
		}

		/**
		 * The container argument is ignored; the feature comes from the object itself.
		 */
		default EStructuralFeature containingFeatureOf(EObject eContainer, EObject eObject) {
			return eObject.eContainingFeature();
		}

		/**
		 * Resolves container proxies through the public accessors, but keeps the inherited
		 * direct-resource lookup.
		 */
		class DefaultNavigator implements ObjectNavigator {
			@Override
			public EObject getContainer(EObject object) {
				return object.eContainer();
			}

			@Override
			public List<? extends EObject> getContents(EObject object) {
				return object.eContents();
			}
		}
	}

	//
	// Methods
	//

	/**
	 * Gets the XMI-ID of an {@code eObject}, if it is in an {@link XMLResource}.
	 *
	 * @param eObject an object
	 * @return its ID, or {@code null} if it has none
	 */
	public static String getID(EObject eObject) {
		if (eObject.eResource() instanceof XMLResource) {
			XMLResource xmlResource = (XMLResource) eObject.eResource();
			return xmlResource.getID(eObject);
		}

		return null;
	}

	/**
	 * Collect all of the XML IDs that are assigned in the {@code eObject} and its
	 * containment hierarchy into a map.
	 *
	 * @param eObject an object
	 * @return the map
	 *
	 * @see #collectIdsForResource(EObject, Map)
	 * @see #collectIdsInto(EObject, Map)
	 */
	public static final Map<EObject, String> collectIds(EObject eObject) {
		// Keyed by identity, so objects that are equal but distinct keep separate entries.
		IdentityHashMap<EObject, String> result = new IdentityHashMap<>();
		collectIdsInto(eObject, result);
		return result;
	}

	/**
	 * Collect all of the XML IDs that are assigned in the given {@code eObject} and its
	 * containment hierarchy into the given {@code result} map.
	 *
	 * @param eObject an object
	 * @param result a map of objects to their IDs
	 *
	 * @return whether any IDs were collected; {@code false} also if the
	 * {@code eObject} is not in an {@link XMLResource}
	 *
	 * @see #collectIdsForResource(EObject, Map)
	 * @see #collectIds(EObject)
	 */
	public static boolean collectIdsInto(EObject eObject, Map<EObject, String> result) {
		boolean anyIDs = false;

		// Outside an XMLResource the map is left untouched and the result is false.
		if (eObject.eResource() instanceof XMLResource) {
			XMLResource xmlResource = (XMLResource) eObject.eResource();
			// Includes eObject itself, follows only containment within the same resource, and
			// leaves proxies unresolved.
			TreeIterator<? extends EObject> iter = EcoreUtil.getAllProperContents(Collections.singleton(eObject), false);
			while (iter.hasNext()) {
				EObject next = iter.next();
				String id = xmlResource.getID(next);
				if (id != null) {
					result.put(next, id);
					anyIDs = true;
				}
			}
		}

		return anyIDs;
	}

	/**
	 * Applies {@link ResourceUtil#applyIds} to the given {@code eObject}'s Resource
	 * and the given {@code result} map.
	 *
	 * @param eObject an object
	 * @param result a map of objects to their IDs
	 *
	 * @return the result of {@link ResourceUtil#applyIds}
	 *
	 * @see #collectIds(EObject)
	 * @see #collectIdsInto(EObject, Map)
	 */
	public static boolean collectIdsForResource(EObject eObject, Map<EObject, String> result) {
		return ResourceUtil.applyIds(eObject.eResource(), result);
	}

	public static String stableIdFromBytes(byte[] bytes) {
		// A name-based UUID, so the same bytes always give the same ID.
		return encodeUuid(java.util.UUID.nameUUIDFromBytes(bytes));
	}

	/**
	 * Encodes a UUID as URL-safe Base64 without its padding, prefixed with '_'.
	 */
	static String encodeUuid(UUID uuid) {
		// Example: 16 bytes encode to 24 characters ending in "==". After the shift, index 0 is
		// '_', indexes 1 to 22 hold the first 22 characters, and index 23 keeps one '='. Dropping
		// it leaves 23 characters.
		byte[] encoded = Base64.getUrlEncoder().encode(ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array());

		// Shift right by one to make room for the '_' prefix; the trailing
		// padding is dropped by taking all but the last byte
		System.arraycopy(encoded, 0, encoded, 1, encoded.length - 2);
		encoded[0] = '_';

		return new String(encoded, 0, encoded.length - 1);
	}

	/**
	 * Creates a proxy with the URI of an {@code EObject}.
	 *
	 * @param eObject an object to proxify
	 * @return a new proxy, or the object itself if it already is a proxy or has no URI
	 */
	public static EObject toProxy(EObject eObject) {
		if (!eObject.eIsProxy()) {
			URI proxyURI = EcoreUtil.getURI(eObject);
			if (proxyURI != null) {
				// The proxy shares the original's EClass and carries only its URI; no feature
				// values are copied.
				InternalEObject proxy = (InternalEObject) EcoreUtil.create(eObject.eClass());
				proxy.eSetProxyURI(proxyURI);
				eObject = proxy;
			}
		}

		return eObject;
	}

	/**
	 * Queries whether the given {@code eObject} is in the given {@code domain}.
	 *
	 * @param domain an editing domain
	 * @param eObject an object that may be in it
	 *
	 * @return whether the object is in the domain
	 */
	public static boolean isInDomain(EditingDomain domain, EObject eObject) {
		// An object with no editing domain counts as being in a null domain.
		return AdapterFactoryEditingDomain.getEditingDomainFor(eObject) == domain;
	}

	/**
	 * Queries whether the resource of the given {@code eObject} is read-only
	 * in its editing domain.
	 *
	 * @param eObject an object
	 * @return whether it is read-only
	 */
	public static boolean isReadOnly(EObject eObject) {
		EditingDomain editingDomain = AdapterFactoryEditingDomain.getEditingDomainFor(eObject);
		// An object with no editing domain is never read-only.
		return (editingDomain != null) && editingDomain.isReadOnly(eObject.eResource());
	}

	/**
	 * Queries whether the {@code superClass} is {@code EObject} or is a super type
	 * of (or the same class as) {@code subClass}.
	 *
	 * @param superClass a potential superclass
	 * @param subClass a potential subclass
	 * @return whether the superclass is a super type of the subclass
	 */
	public static boolean isSuperOrSame(EClass superClass, EClass subClass) {
		// EObject is special-cased because Ecore classes do not list it among their super types.
		return superClass == EcorePackage.Literals.EOBJECT || superClass.isSuperTypeOf(subClass);
	}

	/**
	 * Queries whether one of the class literals is a {@linkplain EClass#isSuperTypeOf(EClass)}
	 * super type of the other.
	 *
	 * @param c1 an EClass
	 * @param c2 another EClass
	 * @return whether one is a super type of the other
	 */
	public static boolean areCompatible(EClass c1, EClass c2) {
		return isSuperOrSame(c1, c2) || isSuperOrSame(c2, c1);
	}

	/**
	 * Describe a feature of a class in a human-readable way.  The name is qualified
	 * with its class only if the container is not the feature's containing class.
	 *
	 * @param container its container class
	 * @param feature the feature
	 * @return its description
	 *
	 * @see #describeFeatureQualified(EClass, EStructuralFeature, boolean)
	 * @see #appendFeature(StringBuilder, EClass, EStructuralFeature)
	 */
	public static String describeFeature(EClass container, EStructuralFeature feature) {
		return describeFeatureQualified(container, feature, false);
	}

	/**
	 * Describe a feature of a class in a human-readable way.  The name is qualified
	 * with its class if forced or if the container is not the feature's containing class.
	 *
	 * @param container its container class
	 * @param feature the feature
	 * @param force a flag to force qualification of the feature name
	 * @return its description
	 *
	 * @see #describeFeature(EClass, EStructuralFeature)
	 * @see #appendFeatureQualified(StringBuilder, EClass, EStructuralFeature, boolean)
	 */
	public static String describeFeatureQualified(EClass container, EStructuralFeature feature, boolean force) {
		return appendFeatureQualified(new StringBuilder(), container, feature, force).toString();
	}

	/**
	 * Describe a classifier in a human-readable way.
	 *
	 * @param eClassifier the classifier
	 * @return its name, qualified by its package's namespace prefix
	 */
	public static String describeClassifier(EClassifier eClassifier) {
		return appendClassifier(new StringBuilder(), eClassifier).toString();
	}

	/**
	 * Describe a package in a human-readable way.
	 *
	 * @param ePackage the package
	 * @return its namespace prefix
	 */
	public static String describePackage(EPackage ePackage) {
		return appendPackage(new StringBuilder(), ePackage).toString();
	}

	public static StringBuilder appendFeature(StringBuilder buf, EClass container, EStructuralFeature feature) {
		return appendFeatureQualified(buf, container, feature, false);
	}

	public static StringBuilder appendFeatureQualified(StringBuilder buf, EClass container, EStructuralFeature feature, boolean force) {
		// Example: feature "name" of class Named, described for its subclass Person in a package
		// with prefix "ex", gives "{ex::Person}::name". When forced with no container, the
		// feature's own class is used.
		if (force || (container != null && feature.getEContainingClass() != container)) {
			buf.append("{");
			appendClassifier(buf, (container != null) ? container : feature.getEContainingClass());
			buf.append("}::");
		}

		return buf.append(feature.getName());
	}

	public static StringBuilder appendClassifier(StringBuilder buf, EClassifier classifier) {
		EPackage pkg = classifier.getEPackage();
		if (pkg != null) {
			appendPackage(buf, pkg);
			buf.append("::");
		}

		return buf.append(classifier.getName());
	}

	public static StringBuilder appendPackage(StringBuilder buf, EPackage ePackage) {
		return buf.append(ePackage.getNsPrefix());
	}

	public static <T extends EObject> T findAncestorOfClass(Class<T> classifier, EObject eObject) {
		// If nothing matches, the null result casts to null.
		return classifier.cast(findAncestor(classifier::isInstance, eObject));
	}

	public static EObject findAncestorOfType(EClass eType, EObject eObject) {
		return findAncestor(eType::isInstance, eObject);
	}

	public static EObject findAncestor(Predicate<EObject> test, EObject eObject) {
		if (eObject != null) {
			InternalEObject candidate = (InternalEObject) eObject;
			// The loop allows at most 99,999 steps, so a containment cycle ends with null.
			// Container proxies are not resolved.
			for (int i = 0; ++i < 100000;) {
				if (candidate == null) {
					break; // reached the top of the containment
				} else if (test.test(candidate)) {
					return candidate;
				}

				candidate = candidate.eInternalContainer();
			}
		}

		return null;
	}

	/**
	 * Gets the lowest containing object in common between the two objects.
	 * Either object may itself be the result if it contains the other.
	 *
	 * @param obj1 an object
	 * @param obj2 another object
	 * @return their lowest common container, or {@code null} if none is found
	 */
	public static EObject commonAncestor(EObject obj1, EObject obj2) {
		return commonAncestorWith(ObjectNavigator.DEFAULT, obj1, obj2);
	}

	/**
	 * Gets the lowest containing object in common between the two objects,
	 * navigating the containment with the given navigator.
	 * Either object may itself be the result if it contains the other.
	 *
	 * @param nav the navigator
	 * @param obj1 an object
	 * @param obj2 another object
	 * @return their lowest common container, or {@code null} if none is found
	 */
	public static EObject commonAncestorWith(ObjectNavigator nav, EObject obj1, EObject obj2) {
		EObject result = null;

		if (obj1 != null) {
			EObject child = obj1;

			// obj1 contains obj2, so obj1 is the answer.
			if (findChildTowards(nav, child, obj2) != null) {
				// They are in a tree in which obj1 is a parent
				result = obj1;
			} else {
				int safety = 0;
				// The climb stops at an object held directly in a resource, so a resource root as
				// obj1 gives null unless it contains or is obj2.
				while (child == obj2 || nav.getDirectResource(child) == null) {
					if (child == obj2) {
						// This is the ancestor: obj2 is one of the parents of obj1
						return obj2;
					}

					EObject parent = nav.getContainer(child);

					if (parent != null) {
						// Is there another child of this parent that is in a direct line to obj2?
						EObject common = findChildTowards(nav, parent, obj2);
						if (common != null) {
							// The parent is the lowest common ancestor.  There may
							// be others, in the case of multiple containment
							assert parent == nav.getContainer(common);
							result = parent;
							break;
						}

						child = parent;
					} else {
						// Obviously not contained
						break;
					}

					// Caps the climb in case the containment has a cycle.
					if (++safety > 100000) {
						// No cycles in containment
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Finds the child of {@code parent} on the containment path from
	 * {@code objectInTree} upwards, or {@code null} if there is none.
	 */
	static EObject findChildTowards(ObjectNavigator nav, EObject parent, EObject objectInTree) {
		int safety = 0;
		EObject result = objectInTree;

		// Stops at objects held directly in a resource; a root can still match as the container of
		// its direct child.
		while ((result != null) && (nav.getDirectResource(result) == null)) {
			EObject container = nav.getContainer(result);
			if (container == parent) {
				return result;
			}

			result = container;

			if (++safety > 100000) {
				// no cycles in containment
				break;
			}
		}

		return null;
	}
}
