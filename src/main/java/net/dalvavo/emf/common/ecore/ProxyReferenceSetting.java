package net.dalvavo.emf.common.ecore;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * A {@link TypedSetting} that refers to an object by its URI in a {@link ResourceSet},
 * resolving it on demand, and that can {@link #set(Object) replace} or {@link #unset() remove}
 * the referenced object in its container or resource.
 * @see TypedSetting
 */
public class ProxyReferenceSetting<T extends EObject> implements TypedSetting<T> {
	/**
	 * Defaults to the EObject class when no container class is given.
	 */
	protected final EClass eClass;
	protected final Class<T> instanceClass;
	protected final ResourceSet resourceSet;
	protected final URI uri;
	protected T cachedObject;

	public ProxyReferenceSetting(EClass eContainerClass, Class<T> instanceClass, ResourceSet resourceSet, URI uri) {
		this(eContainerClass, instanceClass, resourceSet, uri, null);
	}

	ProxyReferenceSetting(EClass eContainerClass, Class<T> instanceClass, ResourceSet resourceSet, URI uri, T value) {
		Objects.requireNonNull(instanceClass, "instanceClass");
		Objects.requireNonNull(resourceSet, "resourceSet");
		Objects.requireNonNull(uri, "uri");

		// With a null container class, EObject's instance class accepts every T, so validate never
		// rejects it.
		this.eClass = eContainerClass != null ? eContainerClass : EcorePackage.Literals.EOBJECT;
		this.instanceClass = instanceClass;
		this.resourceSet = resourceSet;
		this.uri = uri;
		this.cachedObject = value;

		// Runs last because it reads both eClass and instanceClass.
		validate();
	}

	public static <T extends EObject> ProxyReferenceSetting<T> create(EClass eContainerClass, Class<T> instanceClass, ResourceSet resourceSet, URI uri) {
		return new ProxyReferenceSetting<>(eContainerClass, instanceClass, resourceSet, uri);
	}

	/**
	 * Obtains a setting for the given {@code eReferent} from which the URI can be computed.
	 *
	 * @param eReferent the referenced object, which must be attached to a {@link ResourceSet}
	 * @param <T> the type of the referenced object
	 *
	 * @return the setting
	 */
	public static <T extends EObject> ProxyReferenceSetting<T> forAttached(T eReferent) {
		Objects.requireNonNull(eReferent, "eObject");

		Resource resource = eReferent.eResource();
		if (resource == null || resource.getResourceSet() == null) {
			throw new IllegalArgumentException("eReferent is not attached to ResourceSet");
		}

		ResourceSet rset = resource.getResourceSet();
		EClass eClass = eReferent.eClass();
		// A dynamic EClass with no instance class gives null here, and the constructor then throws
		// NullPointerException.
		Class<T> instanceClass = (Class<T>) eClass.getInstanceClass();
		URI uri = EcoreUtil.getURI(eReferent);

		return new ProxyReferenceSetting<>(eClass, instanceClass, rset, uri, eReferent);
	}

	@Override
	public EObject getEObject() {
		EObject result = resolve(true);
		// The setting stands for the slot that holds the referent, so its owner is the referent's
		// container; a resource root gives null.
		return (result == null) ? null : result.eContainer();
	}

	@Override
	public EStructuralFeature getEStructuralFeature() {
		EObject result = resolve(true);
		return (result == null) ? null : result.eContainmentFeature();
	}

	@Override
	public void set(Object newValue) {
		T ref = instanceClass.cast(newValue);
		T oldRef = resolveRequired();

		// Avoid this now being resolved as the value to which we want to set it
		cachedObject = null;

		// Copy the XMI-ID for the element
		if (oldRef.eResource() instanceof XMLResource) {
			XMLResource xmlResource = (XMLResource) oldRef.eResource();
			// Copied before the swap, while oldRef is still in the resource; a URI whose fragment
			// is this ID then finds the replacement.
			String oldId = xmlResource.getID(oldRef);
			if (oldId != null) {
				xmlResource.setID((EObject) newValue, oldId);
			}
		}

		// With no containment feature, oldRef is a resource root and is replaced in its resource's
		// contents.
		EReference containmentRef = oldRef.eContainmentFeature();
		if (containmentRef != null) {
			EObject container = oldRef.eContainer();

			if (containmentRef.isMany()) {
				// Replacing by index keeps the element at the same position in the list.
				replaceElement((List<T>) container.eGet(containmentRef), oldRef, ref);
			} else {
				container.eSet(containmentRef, ref);
			}
		} else {
			replaceElement(getDirectResource(oldRef).getContents(), oldRef, ref);
		}
	}

	@Override
	public boolean isSet() {
		return resolve(true) != null;
	}

	@Override
	public void unset() {
		// Clearing the cache makes a later get look the URI up again instead of returning the
		// removed object.
		T ref = resolveRequired();
		cachedObject = null;

		EReference containmentRef = ref.eContainmentFeature();
		if (containmentRef != null) {
			EObject container = ref.eContainer();

			if (containmentRef.isMany()) {
				removeElement((List<T>) container.eGet(containmentRef), ref);
			} else {
				container.eUnset(containmentRef);
			}
		} else {
			removeElement(getDirectResource(ref).getContents(), ref);
		}
	}

	@Override
	public T get(boolean resolve) {
		return resolve(resolve);
	}

	public T resolve(boolean resolve) {
		if (cachedObject == null) {
			// With resolve true, a missing or wrongly typed result caches nothing, so the next
			// call looks it up again.
			EObject result = resourceSet.getEObject(uri, resolve);
			// With resolve false and a concrete eClass, a fresh proxy carrying the URI stands in
			// for a failed lookup, if it is an instance of instanceClass.
			if (instanceClass.isInstance(result)) {
				cachedObject = instanceClass.cast(result);
			} else if (!resolve && !eClass.isAbstract()) {
				// Allow for not resolving the reference
				EObject proxy = createProxy(eClass, uri);
				if (instanceClass.isInstance(proxy)) {
					cachedObject = instanceClass.cast(proxy);
				}
			}
		} else if (cachedObject.eIsProxy() && resolve) {
			// If resolution fails or yields another type, the proxy stays cached and is tried
			// again on a later resolving call.
			EObject resolved = EcoreUtil.resolve(cachedObject, resourceSet);
			if (instanceClass.isInstance(resolved)) {
				cachedObject = instanceClass.cast(resolved);
			}
		}

		return cachedObject;
	}

	@Override
	public Class<T> getInstanceClass() {
		return instanceClass;
	}

	/**
	 * Rejects an instanceClass that is not a subtype of the EClass's instance class.
	 */
	protected void validate() {
		Class<?> eInstanceClass = eClass.getInstanceClass();

		// Only checked when the EClass has a known instance class
		if (eInstanceClass != null && !eInstanceClass.isAssignableFrom(instanceClass)) {
			throw new IllegalArgumentException(MessageFormat.format("instanceClass {0} is not compatible with {1}", instanceClass, eClass));
		}
	}

	protected EObject createProxy(EClass eContainerClass, URI uri) {
		EObject proxy = EcoreUtil.create(eContainerClass);
		InternalEObject internalProxy = (InternalEObject) proxy;
		internalProxy.eSetProxyURI(uri);

		return proxy;
	}

	protected T resolveRequired() {
		EObject result = resolve(true);
		if (result == null) {
			// Also reached when the URI names no object of instanceClass.
			throw new IllegalStateException("Failed to resolve reference: " + uri);
		}

		return (T) result;
	}

	protected Resource getDirectResource(EObject obj) {
		// Only objects held directly in a resource's contents have a direct resource; contained
		// objects give null.
		Resource.Internal result = ((InternalEObject) obj).eDirectResource();
		if (result == null) {
			throw new IllegalStateException(MessageFormat.format("{0} has no containing resource or container", obj));
		}
		return result;
	}

	protected <E> void replaceElement(List<E> list, E oldValue, E newValue) {
		int index = list.indexOf(oldValue);
		// Throws instead of appending, so the list never grows on a failed replace.
		if (index < 0) {
			// fail
			throw new IllegalStateException(MessageFormat.format("Failed to set element {0} to {1} of {2}", oldValue, newValue, list));
		} else {
			list.set(index, newValue);
		}
	}

	/**
	 * Removes only the first equal occurrence; an absent value throws.
	 */
	protected <E> void removeElement(List<E> list, E value) {
		boolean removed = list.remove(value);
		if (!removed) {
			// fail
			throw new IllegalStateException(MessageFormat.format("Failed to remove element {0} from list {1}", value, list));
		}
	}

}
