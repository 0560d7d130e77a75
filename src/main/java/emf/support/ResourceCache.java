/*
 * Attaches to one resource set as an adapter and caches, per URI, the objects that caller-supplied
 * loaders build from that set's resources. forResourceSet finds or installs the cache starting
 * from any object, resource or resource set. Attaching also registers DataUriHandler with the set,
 * and the getUriFrom methods build their URIs through that same class. Reads and writes of the
 * shared map are synchronized on it, while the loading itself runs outside the lock.
 */
package emf.support;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.WeakHashMap;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.IDisposable;

/**
 * Client resource cache associated with a resource set, including a convenient accessor for loading resources as
 * different object types for which they are interpreted and are cached in the associated resource set.
 *
 */
public class ResourceCache extends AdapterImpl implements IDisposable {

	/**
	 * Builds an object for a URI from the given resource set; the result is cached only if it has
	 * the requested type.
	 */
	public interface Loader<T> {
		T load(ResourceSet resourceSet, URI uri) throws IOException;
	}

	/**
	 * Weak keys let an entry disappear once its URI is no longer strongly referenced elsewhere;
	 * every access synchronizes on this map.
	 */
	private final WeakHashMap<URI, Object> cache = new WeakHashMap<>();

	/**
	 * Creates a resource cache for the given resource set and registers it in the same.
	 *
	 * @param resourceSet
	 *            the resource set in which the cache is active
	 */
	public ResourceCache(final ResourceSet resourceSet) {
		Objects.requireNonNull(resourceSet, "resourceSet");
		// Adding the adapter makes EMF call setTarget, which binds this cache to the set.
		resourceSet.eAdapters().add(this);
	}

	/**
	 * Climbs from an object to its resource and then to that resource's set, and returns the cache
	 * already attached there or attaches a new one; returns null when no resource set is reached.
	 */
	public static ResourceCache forResourceSet(Notifier notifier) {
		if (notifier instanceof EObject) {
			notifier = ((EObject) notifier).eResource();
		}
		if (notifier instanceof Resource) {
			notifier = ((Resource) notifier).getResourceSet();
		}
		if (notifier instanceof ResourceSet) {
			for (final Adapter a : notifier.eAdapters()) {
				if (a instanceof ResourceCache) {
					return (ResourceCache) a;
				}
			}
			return new ResourceCache((ResourceSet) notifier);
		}

		return null;
	}

	public URI getUriFromFile(final File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			return DataUriHandler.fromStream(in).toUri();
		}
	}

	public URI getUriFromBytes(final byte[] bytes) throws IOException {
		return DataUriHandler.fromBytes(bytes).toUri();
	}

	public URI getUriFromStream(final InputStream in) throws IOException {
		return DataUriHandler.fromStream(in).toUri();
	}

	public void evict(final URI uri) throws IOException {
		synchronized (cache) {
			cache.remove(uri);
		}
	}

	public InputStream openStream(final URI uri) throws IOException {
		return openStream((ResourceSet) target, uri);
	}

	public byte[] readBytes(final URI uri) throws IOException {
		return readBytes((ResourceSet) target, uri);
	}

	public <T> T load(final URI uri, final Class<T> type, final Loader<T> loader) throws IOException {
		synchronized (cache) {
			final Object obj = cache.get(uri);
			if (type.isInstance(obj)) {
				return type.cast(obj);
			}
		}
		// The loader runs without holding the lock, so two callers may load the same URI at once;
		// a result of the wrong type, including null, is returned as null and never cached.
		final Object obj = loader.load((ResourceSet) target, uri);
		if (type.isInstance(obj)) {
			synchronized (cache) {
				Object previous = cache.put(uri, obj);
				if (type.isInstance(previous)) {
					// Keep the instance cached concurrently by another caller.
					cache.put(uri, previous);
					return type.cast(previous);
				}
			}
			return type.cast(obj);
		}
		return null;
	}

	@Override
	public void setTarget(final Notifier newTarget) {
		// Only the first resource set is accepted; any later target, or one that is not a resource
		// set, is ignored.
		if (target == null && newTarget instanceof ResourceSet) {
			DataUriHandler.register((ResourceSet) newTarget);
			target = newTarget;
		}
	}

	@Override
	public void unsetTarget(final Notifier oldTarget) {
		if (target == oldTarget) {
			target = null;
		}
	}

	@Override
	public void dispose() {
		if (target != null) {
			target.eAdapters().remove(this);
		}
	}

	public static InputStream openStream(final ResourceSet resourceSet, final URI uri) throws IOException {
		return resourceSet.getURIConverter().createInputStream(uri);
	}

	public static byte[] readBytes(final ResourceSet resourceSet, final URI uri) throws IOException {
		try (final InputStream in = openStream(resourceSet, uri)) {
			return ByteStreams.toByteArray(in);
		}
	}
}
