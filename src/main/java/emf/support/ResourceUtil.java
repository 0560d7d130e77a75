/*
 * Static helpers for single resources: reading URI converter attributes through the owning
 * resource set, copying contents together with their XML IDs, moving IDs through an identity map,
 * unloading, swapping resource factories in a registry, and taking progress monitors of either the
 * EMF or the Eclipse kind out of option maps.
 */
package emf.support;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;

public class ResourceUtil {

	public static boolean isLoading(final Resource resource) {
		return (resource instanceof Resource.Internal && ((Resource.Internal) resource).isLoading());
	}

	/**
	 * Unboxing throws NullPointerException when the converter reports no time stamp or the
	 * resource has no set or URI.
	 */
	public static long getTimeStamp(final Resource resource) {
		return (Long) getAttribute(resource, URIConverter.ATTRIBUTE_TIME_STAMP);
	}

	public static long getLength(final Resource resource) {
		return (Long) getAttribute(resource, URIConverter.ATTRIBUTE_LENGTH);
	}

	public static boolean isReadOnly(final Resource resource) {
		return Boolean.TRUE.equals(getAttribute(resource, URIConverter.ATTRIBUTE_READ_ONLY));
	}

	/**
	 * Returns null, without asking any converter, for a resource that is detached from a set or
	 * has no URI.
	 */
	public static Object getAttribute(final Resource resource, final String key) {
		final ResourceSet set = resource.getResourceSet();
		final URI uri = resource.getURI();
		if (set != null && uri != null) {
			return ResourceSets.getAttribute(set, uri, key);
		}
		return null;
	}

	/**
	 * An XMI resource's own namespace wins; any other XML resource, or an XMI one without a
	 * namespace, falls back to the standard XMI namespace; non-XML resources give null.
	 */
	public static String getXmiNamespace(final Resource resource) {
		if (resource instanceof XMIResource) {
			final String namespace = ((XMIResource) resource).getXMINamespace();
			if (namespace != null) {
				return namespace;
			}
		}
		if (resource instanceof XMLResource) {
			return XMIResource.XMI_URI;
		}
		return null;
	}

	public static final Map<EObject, String> collectIds(final Resource resource) {
		// An identity map, so objects that override equals still get separate entries.
		final Map<EObject, String> targetIds = new IdentityHashMap<>();
		collectIds(resource, targetIds);
		return targetIds;
	}

	public static boolean collectIds(final Resource resource, final Map<EObject, String> targetIds) {
		boolean result = false;

		if (resource instanceof XMLResource) {
			final XMLResource source = (XMLResource) resource;
			// Passing false walks the contained objects without resolving proxies, so no other
			// resource gets loaded.
			final TreeIterator<EObject> i = EcoreUtil.getAllProperContents(resource, false);
			while (i.hasNext()) {
				final EObject eObject = i.next();
				final String id = source.getID(eObject);
				if (id != null) {
					targetIds.put(eObject, id);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if at least one ID was set; a non-XML resource or an empty map gives false.
	 */
	public static boolean applyIds(final Resource resource, final Map<EObject, String> source) {
		boolean result = false;

		if (resource instanceof XMLResource) {
			final XMLResource target = (XMLResource) resource;
			for (final Map.Entry<EObject, String> entry : source.entrySet()) {
				target.setID(entry.getKey(), entry.getValue());
				result = true;
			}
		}
		return result;
	}

	public static void copyInto(final Resource from, final Resource into) {
		copyInto(from, into, new net.dalvavo.emf.common.ecore.ReferenceCopier());
	}

	public static void copyInto(final Resource from, final Resource into, final Copier copier) {
		// copyReferences must follow copyAll, because it needs every copy to exist before it can
		// point references at copies instead of originals.
		into.getContents().addAll(copier.copyAll(from.getContents()));
		copier.copyReferences();

		if (from instanceof XMLResource && into instanceof XMLResource) {
			final XMLResource xmlFrom = (XMLResource) from;
			final XMLResource xmlInto = (XMLResource) into;
			// Each copy takes the ID its original had in the source resource; an original without
			// an ID leaves its copy without one.
			copier.forEach((s, c) -> {
				final String id = xmlFrom.getID(s);
				if (id != null) {
					xmlInto.setID(c, id);
				}
			});
		}
	}

	/**
	 * Unloads and removes the given {@code resource} from its owning {@code ResourceSet} and clears its
	 * {@code Adapter}s.
	 *
	 * @param resource
	 *            the resource to unload
	 */
	public static void unloadAndRemove(final Resource resource) {
		final ResourceSet resourceSet = resource.getResourceSet();
		if (resourceSet != null) {
			// A resource outside any set is still unloaded and stripped of its adapters.
			resourceSet.getResources().remove(resource);
		}
		resource.unload();
		resource.eAdapters().clear();
	}

	public static void replaceFactories(final Resource.Factory.Registry registry,
			final Class<? extends Resource.Factory> replace, final Object with) {

		replaceFactories(registry, (c) -> replace.isInstance(c), with);
	}

	/**
	 * Edits the protocol, extension and content type maps in place through Map.Entry.setValue, so
	 * the keys stay and only the matching values become with.
	 */
	public static void replaceFactories(final Resource.Factory.Registry registry, final Predicate<Object> test,
			final Object with) {
		for (final Map.Entry<String, Object> entry : registry.getProtocolToFactoryMap().entrySet()) {
			if (test.test(entry.getValue())) {
				entry.setValue(with);
			}
		}
		for (final Map.Entry<String, Object> entry : registry.getExtensionToFactoryMap().entrySet()) {
			if (test.test(entry.getValue())) {
				entry.setValue(with);
			}
		}
		for (final Map.Entry<String, Object> entry : registry.getContentTypeToFactoryMap().entrySet()) {
			if (test.test(entry.getValue())) {
				entry.setValue(with);
			}
		}
	}

	/**
	 * Accepts either kind of monitor under the key and converts an Eclipse monitor; returns null
	 * for a null map, a missing key or any other value.
	 */
	public static Monitor getMonitor(final Map<?, ?> options, final String key) {
		if (options != null) {
			final Object object = options.get(key);
			if (object instanceof IProgressMonitor) {
				return BasicMonitor.toMonitor(((IProgressMonitor) object));
			}
			if (object instanceof Monitor) {
				return (Monitor) object;
			}
		}
		return null;
	}

	public static IProgressMonitor getProgressMonitor(final Map<?, ?> options, final String key) {
		if (options != null) {
			final Object object = options.get(key);
			if (object instanceof IProgressMonitor) {
				return ((IProgressMonitor) object);
			}
			if (object instanceof Monitor) {
				return BasicMonitor.toIProgressMonitor((Monitor) object);
			}
		}
		return null;
	}

	/**
	 * SubMonitor.convert accepts null, so callers get a usable monitor even when there are no
	 * options.
	 */
	public static SubMonitor getSubMonitor(final Map<?, ?> options, final String key) {
		return SubMonitor.convert(getProgressMonitor(options, key));
	}

}
