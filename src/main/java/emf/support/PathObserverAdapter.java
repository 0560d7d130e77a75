package emf.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IDisposable;

/**
 * An {@code EContentAdapter} that aggregates a {@link PathObserver}. This
 * adapts to a root object or resource, and to all of its contents throughout
 * containment hierarchies, and through bidirectional containment references
 * that change the containment hierarchy. It does <em>not</em> adapt to
 * cross-references because these may cause any model object to indirectly deal
 * with any other object that is reachable through the web of cross-references.
 *
 */
public class PathObserverAdapter extends EContentAdapter {

	/** The path observer. */
	protected final PathObserver observer;

	/**
	 * Initializes me.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PathObserverAdapter() {
		super();

		// Inject a path observer that filters away observable objects that
		// are not "adapted", to prevent their disposing listener observations
		// that are necessary for other, adapted objects
		observer = new PathObserver.MapPathObserver(new IdentityHashMap()) {
			@Override
			protected void fireListeners(java.util.List<PathObserver.PathListener> listeners,
					FeatureChain path, Notification notification, Set<EObject> observables) {

				// Only observables whose resource, or the object itself when it has no resource,
				// carries this adapter reach the listeners. If none remain, the listeners are not
				// called at all.
				Set<EObject> adapted = filterAdapted(observables);
				if (!adapted.isEmpty()) {
					super.fireListeners(listeners, path, notification, adapted);
				}
			};
		};
	}

	/**
	 * Initializes me with my {@code observer} model.
	 *
	 * @param observer
	 *            my observer model or delegate
	 */
	public PathObserverAdapter(PathObserver observer) {
		super();

		this.observer = Objects.requireNonNull(observer, "observer");
	}

	/**
	 * Obtains the first observer adapter found adapting to the given
	 * {@code notifier}, or null if none.
	 *
	 * @param notifier
	 *            a notifier, which may have a {@code PathObserverAdapter}
	 * @return an observer adapter found, or {@code null} if none was found
	 */
	public static PathObserverAdapter findAdapter(Notifier notifier) {
		// The search climbs from an object to its resource and from a resource to its resource
		// set, not to containing objects. An object with no resource and no adapter yields null.
		Adapter result = EcoreUtil.getAdapter(notifier.eAdapters(), PathObserverAdapter.class);
		if (result instanceof PathObserverAdapter) {
			return (PathObserverAdapter)result;
		} else {
			// Try our container
			if (notifier instanceof EObject) {
				Resource resource = ((EObject)notifier).eResource();
				if (resource != null) {
					return findAdapter(resource);
				}
			} else if (notifier instanceof Resource) {
				ResourceSet resourceSet = ((Resource)notifier).getResourceSet();
				if (resourceSet != null) {
					return findAdapter(resourceSet);
				}
			}
		}

		return null;
	}

	/**
	 * Obtains an observer, if any can be found, from a {@code path observer
	 * adapter} adapting the given {@code notifier} or any of its parents in
	 * the resource hierarchy.
	 *
	 * @param notifier
	 *            the notifier to find an observer for
	 *
	 * @return an adapted observer, or {@code null} if none was found
	 */
	public static PathObserver findObserver(Notifier notifier) {
		PathObserverAdapter adapter = findAdapter(notifier);
		return (adapter != null)
				? adapter.getObserver()
				: null;
	}

	/**
	 * Obtains my observer model.
	 *
	 * @return my observer model
	 */
	public PathObserver getObserver() {
		return observer;
	}

	/**
	 * Observes a path over my observer model.
	 *
	 * @param path
	 *            the path to observe
	 * @param listener
	 *            the listener to notify of changes
	 * @return a disposable handle
	 * @see PathObserver#observe(FeatureChain, emf.support.PathObserver.PathListener)
	 */
	public IDisposable observe(FeatureChain path, PathObserver.PathListener listener) {
		return observer.observe(path, listener);
	}

	//
	// Adapter protocol
	//

	public boolean isAdapterForType(Object type) {
		return type == PathObserverAdapter.class;
	}

	//
	// Content adapter protocol
	//

	@Override
	public void notifyChanged(Notification notification) {
		// The content adapter updates its own adaption first, so the observer hears the change
		// after new contents are adapted. Touch notifications still reach the superclass.
		super.notifyChanged(notification);

		if (isRelevant(notification)) {
			observer.notifyChanged(notification);
		}
	}

	@Override
	protected void selfAdapt(Notification notification) {
		super.selfAdapt(notification);

		Object notifier = notification.getNotifier();

		// Reacts only to a real change of isLoaded to true; touches and unloading pass through.
		// While the resource was loading, isNotifierAdaptable refused its roots, so they are
		// adapted here once loading has finished.
		if ((notifier instanceof Resource)
				&& !notification.isTouch()
				&& (notification.getFeatureID(Resource.class) == Resource.RESOURCE__IS_LOADED)
				&& notification.getNewBooleanValue()) {

			Resource resource = (Resource)notifier;
			if (isResourceAdaptable(resource)) {
				// New content may have been added by loading this resource. We
				// should have been adapted to the resource, but are not adapted
				// to its new content
				for (EObject root : resource.getContents()) {
					// This goes through the overridden addAdapter, so isNotifierAdaptable still
					// decides for each root.
					addAdapter(root);
				}
			}
		}
	}

	@Override
	protected void addAdapter(Notifier notifier) {
		if (isNotifierAdaptable(notifier)) {
			super.addAdapter(notifier);
		}
	}

	@Override
	protected void handleContainment(Notification notification) {
		super.handleContainment(notification);

		Object oldContainer = notification.getOldValue();
		Object newContainer = notification.getNewValue();
		Collection<EObject> objects = new ArrayList<>();

		// Only SET, UNSET, ADD, REMOVE and their MANY forms collect objects; MOVE and other event
		// types report nothing. Removals from an unloaded or unadaptable resource are skipped.
		switch (notification.getEventType()) {
		case Notification.SET:
		case Notification.UNSET:
			if (oldContainer != null) {
				collectObjects(oldContainer, objects);
			}
			if (newContainer != null) {
				collectObjects(newContainer, objects);
			}
			break;
		case Notification.ADD:
			// A null new value collects nothing, as collectObjects ignores anything that is
			// neither an object nor a resource.
			collectObjects(newContainer, objects);
			break;
		case Notification.REMOVE:
			if (isContainerAdaptable(notification.getNotifier())) {
				collectObjects(oldContainer, objects);
			}
			break;
		case Notification.ADD_MANY:
			for (Object next : (List<?>)newContainer) {
				collectObjects(next, objects);
			}
			break;
		case Notification.REMOVE_MANY:
			if (isContainerAdaptable(notification.getNotifier())) {
				for (Object next : (List<?>)oldContainer) {
					collectObjects(next, objects);
				}
			}
			break;
		}

		if (!objects.isEmpty()) {
			observer.notifyAffected(notification, objects);
		}
	}

	/**
	 * Queries whether the given {@code resource} is adaptable by me. By
	 * default, every resource is adaptable.
	 */
	protected boolean isResourceAdaptable(Resource resource) {
		// Subclasses may return false to keep a resource's contents out of adaption and out of the
		// objects reported as affected.
		return true;
	}

	/**
	 * Queries whether the given {@code container} is adaptable: a resource
	 * container must be loaded and adaptable, any other container is.
	 */
	protected boolean isContainerAdaptable(Object container) {
		if (container instanceof Resource) {
			Resource resource = (Resource)container;
			if (!resource.isLoaded() || !isResourceAdaptable(resource)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Queries whether a given change {@code notification} is relevant to report
	 * to the observer model. This adapter ignores "touch" notifications.
	 */
	protected boolean isRelevant(Notification notification) {
		return !notification.isTouch();
	}

	/**
	 * Queries whether I am to adapt the given {@code notifier}.
	 *
	 * @param notifier
	 *            a potential adaptee
	 * @return whether to actually adapt it
	 */
	protected boolean isNotifierAdaptable(Notifier notifier) {
		if (notifier instanceof InternalEObject) {
			InternalEObject eObject = (InternalEObject)notifier;
			Resource.Internal direct = eObject.eDirectResource();
			// Only objects held directly by a resource have a direct resource. Such an object is
			// refused while that resource is loading or when the resource is not adaptable;
			// contained or detached objects are always accepted.
			return ((direct == null) || (!direct.isLoading() && isResourceAdaptable(direct)));
		} else {
			return true; // Other notifiers are always adaptable
		}
	}

	void collectObjects(Object container, Collection<? super EObject> result) {
		if (container instanceof EObject) {
			result.add((EObject)container);
		} else if (container instanceof Resource) {
			Resource resource = (Resource)container;
			if (resource.isLoaded() && isResourceAdaptable(resource)) {
				result.addAll(resource.getContents());
			}
		}
	}

	/** Filters the targets to those whose resource, or themselves, I adapt. */
	Set<EObject> filterAdapted(Set<EObject> targets) {
		// Holds the targets that are not adapted. It stays null while every target so far is
		// adapted.
		Set<EObject> unadapted = null;

		for (EObject next : targets) {
			Notifier adapted = next.eResource();
			if (adapted == null) {
				adapted = next;
			}

			// Tests whether this very adapter instance is on the resource or object.
			if (!adapted.eAdapters().contains(this)) {
				if (unadapted == null) {
					// A single unadapted target leaves nothing, so the empty set is returned
					// without building anything.
					if (targets.size() <= 1) {
						// The only target is not adapted
						return Collections.emptySet();
					}

					unadapted = new HashSet<>();
				}

				unadapted.add(next);
			}
		}

		// The caller's set is returned as is, not copied.
		if (unadapted == null) {
			// All were adapted
			return targets;
		}

		// For example, 5 targets of which 2 are unadapted give a capacity of 3.
		int size = targets.size() - unadapted.size();
		Set<EObject> filtered = new HashSet<>(size);
		for (EObject next : targets) {
			if (!unadapted.contains(next)) {
				filtered.add(next);
			}
		}

		return Collections.unmodifiableSet(filtered);
	}

}
