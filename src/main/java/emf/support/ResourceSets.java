package emf.support;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EContentsEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.osgi.util.NLS;

/**
 * EMF Resource and Resource Set utilities.
 *
 */
public class ResourceSets {

	/**
	 * Gets an existing resource for the given URI, creating it if not found.
	 *
	 * @param resourceSet
	 *            the resource set
	 * @param uri
	 *            the resource URI
	 * @return the existing resource, or the newly created one (may be {@code null} if creation is not possible)
	 */
	public static Resource getOrCreateResource(final ResourceSet resourceSet, final URI uri) {
		return getOrCreateResource(resourceSet, uri, null);
	}

	/**
	 * The lookup does not load on demand. createResource may return null when no factory handles
	 * the URI or content type.
	 */
	public static Resource getOrCreateResource(final ResourceSet resourceSet, final URI uri,
			final String contentType) {

		final Resource existingResource = resourceSet.getResource(uri, false);
		if (existingResource != null) {
			return existingResource;
		}
		return resourceSet.createResource(uri, contentType);
	}

	/**
	 * Creates a resource for the given URI and throws an exception if that fails.
	 *
	 * @param resourceSet
	 *            the resource set
	 * @param uri
	 *            the resource URI
	 * @throws IOException
	 *             if creation of the resource did not succeed
	 */
	public static Resource createResourceOrThrow(final ResourceSet resourceSet, final URI uri) throws IOException {
		return createResourceOrThrow(resourceSet, uri, null);
	}

	/**
	 * Creates a resource for the given URI and content type, and throws an exception if that fails.
	 *
	 * @param resourceSet
	 *            the resource set
	 * @param uri
	 *            the resource URI
	 * @param contentType
	 *            the content type, may be {@code null}
	 * @throws IOException
	 *             if creation of the resource did not succeed
	 */
	public static Resource createResourceOrThrow(final ResourceSet resourceSet, final URI uri, final String contentType)
			throws IOException {

		// EMF returns null here when no resource factory matches. That case is turned into an
		// exception so callers never receive null.
		final Resource resource = resourceSet.createResource(uri, contentType);
		if (resource == null) {
			throw new UnsupportedUriException(
					NLS.bind("An URI ''{0}'' (contentType={1}) is not handled", uri, contentType), uri, contentType);
		}
		return resource;
	}

	/**
	 * Obtains whether the given resource in the given resource set is currently loaded.
	 *
	 * @param set
	 *            the resource set
	 * @param resource
	 *            the resource to check
	 * @return {@code true} if the resource is currently loaded, else {@code false}
	 */
	public static boolean isResourceLoaded(final ResourceSet set, final Resource resource) {
		// A resource that belongs to another set is reported as not loaded, even if it is loaded
		// there.
		return set.getResources().contains(resource) && resource.isLoaded();
	}

	/**
	 * Obtains whether the URI of the given object, which might be a proxy, resolves to an object in the given resource
	 * set without loading any resource.
	 *
	 * @param set
	 *            the resource set to which to resolve the object
	 * @param eObject
	 *            an object, maybe a proxy object, to test
	 * @return {@code true} if the object is resolvable; or {@code false} if not
	 * @see EcoreUtil#getURI(EObject)
	 * @see ResourceSet#getEObject(URI, boolean)
	 */
	public static boolean isObjectResolvable(final ResourceSet set, final EObject eObject) {
		final URI uri = EcoreUtil.getURI(eObject);
		// Passing false to getEObject means no resource is loaded. Only objects already present in
		// the set count.
		return uri != null && set.getEObject(uri, false) != null;
	}

	public static boolean isLoaded(final ResourceSet set, final URI uri) {
		final Resource resource = set.getResource(uri, false);
		return resource != null && resource.isLoaded();
	}

	/**
	 * If the converter does not report the attribute, for example for a missing file, unboxing the
	 * null throws a NullPointerException.
	 */
	public static long getTimeStamp(final ResourceSet set, final URI uri) {
		return (Long) getAttribute(set, uri, URIConverter.ATTRIBUTE_TIME_STAMP);
	}

	public static long getLength(final ResourceSet set, final URI uri) {
		return (Long) getAttribute(set, uri, URIConverter.ATTRIBUTE_LENGTH);
	}

	public static boolean isReadOnly(final ResourceSet set, final URI uri) {
		// An absent attribute counts as writable.
		return Boolean.TRUE.equals(getAttribute(set, uri, URIConverter.ATTRIBUTE_READ_ONLY));
	}

	public static Object getAttribute(final ResourceSet set, final URI uri, final String key) {
		// Only the one attribute is requested, so the converter does not compute the others.
		final Map<String, ?> options = Collections.singletonMap(URIConverter.OPTION_REQUESTED_ATTRIBUTES,
				Collections.singleton(key));
		final Map<String, ?> attributes = set.getURIConverter().getAttributes(uri, options);
		return attributes.get(key);
	}

	/**
	 * Resolves the proxy cross references in a {@code resource} that satisfy the given predicate.
	 * <p>
	 * Every object of the resource is visited, including nested objects that are not directly contained in a resource
	 * of their own. For each of their non-{@link EStructuralFeature#isDerived() derived} cross references that is a
	 * proxy, the predicate is called with the proxy object and, if it returns {@code true}, the reference is resolved.
	 * </p>
	 *
	 * @param resource
	 *            the resource with cross-resource references to other resources
	 * @param predicate
	 *            the predicate that selects the proxy objects to resolve
	 */
	public static void forEachObject(final Resource resource, final Predicate<? super EObject> predicate) {
		// Despite the name, this resolves selected proxies. Only the roots are iterated here; the
		// recursion covers their contents.
		for (final EObject rootObject : resource.getContents()) {
			forEachObject(resource, rootObject, predicate);
		}
	}

	/**
	 * Resolves the proxy cross references of the given object that satisfy the given predicate, and recursively of
	 * each contained object that is not {@link InternalEObject#eDirectResource() directly contained} in a resource.
	 *
	 * @param resource
	 *            the resource with cross-resource references to other resources
	 * @param eObject
	 *            an object of the resource
	 * @param predicate
	 *            the predicate that selects the proxy objects to resolve
	 */
	public static void forEachObject(final Resource resource, final EObject eObject,
			final Predicate<? super EObject> predicate) {

		// This precondition is only checked when assertions are enabled.
		assert eObject.eResource() == resource;

		// Potentially trigger proxy resolution.
		forEachCrossReference(eObject, predicate);

		@SuppressWarnings("unchecked")
		final List<EObject> contents = ((InternalEList<EObject>) eObject.eContents()).basicList();
		for (final EObject content : contents) {
			// Skip if directly contained in other resource.
			if (((InternalEObject) content).eDirectResource() == null) {
				forEachObject(resource, content, predicate);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void forEachCrossReference(final EObject eObject, final Predicate<? super EObject> predicate) {

		// The basic list iterator does not resolve, so proxies reach the predicate as proxies.
		final InternalEList<EObject> crossReferences = (InternalEList<EObject>) eObject.eCrossReferences();
		final EContentsEList.FeatureIterator<EObject> i = (EContentsEList.FeatureIterator<EObject>) crossReferences
				.basicList().iterator();

		if (i instanceof EContentsEList.Filterable) {
			// Ignore derived feature cross-references
			((EContentsEList.Filterable) i).filter(ResourceSets::isNotDerived);
		}

		// index is the position inside the current feature's values, and it restarts when the
		// feature changes. For example, feature a with two values and then b with one gives
		// indices 0, 1, 0.
		EStructuralFeature previousFeature = null;
		int index = 0;
		while (i.hasNext()) {
			final EObject crossObject = i.next();
			final EStructuralFeature feature = i.feature();
			if (feature != previousFeature) {
				previousFeature = feature;
				index = 0;
			} else {
				index++;
			}
			if (crossObject.eIsProxy() && predicate.test(crossObject)) {
				// The result is discarded; the calls run only for their resolving side effect.
				// eGet with resolve=true resolves a single-valued reference. For a many-valued
				// one, get(index) resolves just that element.
				final Object value = eObject.eGet(feature, true);
				if (feature.isMany()) {
					((List<?>) value).get(index);
				}
			}
		}
	}

	/**
	 * Utility for #forEachCrossReference() to ignore derived features.
	 */
	static boolean isNotDerived(final EStructuralFeature feature) {
		return !feature.isDerived();
	}

	/**
	 * Only the converter and the registries are shared. Resources and adapters are not, so
	 * resources loaded in the new set are independent copies.
	 */
	public static ResourceSet createSharingResourceSet(final ResourceSet resourceSet) {
		Objects.requireNonNull(resourceSet, "resourceSet");
		final ResourceSet result = new ResourceSetImpl();
		result.setURIConverter(resourceSet.getURIConverter());
		result.setPackageRegistry(resourceSet.getPackageRegistry());
		result.setResourceFactoryRegistry(resourceSet.getResourceFactoryRegistry());
		return result;
	}

	/**
	 * Every resource is unloaded first. Then adapters such as a ResourceCache are detached, and
	 * finally the resources are removed from the set.
	 */
	public static void unloadAll(final ResourceSet resourceSet) {
		final EList<Resource> resources = resourceSet.getResources();
		resources.forEach(Resource::unload);
		resourceSet.eAdapters().clear();
		resources.clear();
	}

	/**
	 * Obtains an {@link IDisposable} to {@link #unloadAll(ResourceSet) unload} all resources in the given
	 * {@code resourceSet} on disposal.
	 */
	public static IDisposable asDisposable(final ResourceSet resourceSet) {
		// Each dispose call unloads the captured set again.
		return () -> unloadAll(resourceSet);
	}

}
