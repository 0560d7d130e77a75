package emf.support;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EClassImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import emf.support.FeatureChain.FeatureChainSegment;

/**
 * EMF model observer that tracks notifications for widespread coverage in
 * the containment, cross-reference, and containing class hierarchies but
 * can be directed to report changes in a much more focused manner.
 *
 */
public class PathObserver implements INotifyChangedListener {
	private static final Logger logger = LoggerFactory.getLogger(PathObserver.class);

	/** A global default observer. */
	public static PathObserver defaultObserver = new PathObserver();

	// Count of changes in class observers, used as a version to determine if
	// their cached entries are stale
	private final AtomicInteger changeCount = new AtomicInteger(1);

	/**
	 * Initializes me.
	 */
	protected PathObserver() {
		super();
	}

	/**
	 * Creates an observer on a hash map that uses strict identity to
	 * locate adapters by their target objects.
	 *
	 * @return the new observer
	 */
	public static PathObserver newIdentityObserver() {
		return newObserver(new IdentityHashMap<>());
	}

	/**
	 * Creates a new observer using the given {@code map} to cache adapters.
	 * The map may be one that uses strict identity to locate adapters by target
	 * object, as is done by {@link #newIdentityObserver()}, or it may not.
	 *
	 * @param map
	 *            a map in which to locate model observer Adapters
	 *
	 * @return the new observer
	 */
	public static PathObserver newObserver(Map<?, ?> map) {
		return new MapPathObserver(map);
	}

	/**
	 * Observes the given {@code feature path} for the {@code listener}.
	 *
	 * @param path
	 *            a path for which to observe changes
	 * @param listener
	 *            a listener to be notified when changes to the path occur
	 * @return a disposable handle that stops the observation
	 */
	public IDisposable observe(FeatureChain path, PathListener listener) {
		addObserver(path, Objects.requireNonNull(listener, "listener"));
		return new PathObservation(path, listener);
	}

	@Override
	public void notifyChanged(Notification notification) {
		// Only notifications from model objects are observed. Feature listeners are told first,
		// then class listeners; the class adapter is created on demand even when the class has no
		// listeners.
		if (getNotifier(notification) instanceof EObject notifier) {
			Object feature = getFeature(notification);
			if (feature instanceof EStructuralFeature) {
				notifyFeature(notification, (EStructuralFeature)feature, notifier);
			}

			notifyClass(notification, notifier.eClass(), notifier);
		}
	}

	/**
	 * Notifies that the specified collection of {@code objects} are somehow
	 * "affected" by the detected {@code notification}. This entry point is
	 * for extenders that do some higher-level analysis, such as more
	 * advanced detection of containment changes that can indicate that
	 * not only the notifier of the {@code notification} is affected, but
	 * also other objects in a moved collection.
	 *
	 * @param notification
	 *            a detected notification
	 * @param objects
	 *            objects that are affected
	 */
	public void notifyAffected(Notification notification, Collection<EObject> objects) {
		// Collect the unique non-proxy contents of the affected objects and
		// give up if any of them is reached more than once
		Set<EObject> uniqueObjects = new LinkedHashSet<>();
		// Walks the affected objects and their proper contents without resolving proxies. If any
		// object is reached twice, for example when both an object and its child are in objects,
		// the method returns without notifying anyone.
		for (Iterator<EObject> iter = EcoreUtil.<EObject>getAllProperContents(objects, false); iter.hasNext();) {
			EObject next = iter.next();
			if (!next.eIsProxy()) {
				if (!uniqueObjects.add(next)) {
					return;
				}
			}
		}

		// Notify the listeners on the non-derived opposites of the
		// containment features of the affected objects
		for (EObject next : objects) {
			// A resource root has no containment feature and is skipped.
			EReference eContainmentFeature = next.eContainmentFeature();
			if (eContainmentFeature != null) {
				EReference eopposite = eContainmentFeature.getEOpposite();
				if ((eopposite != null) && !eopposite.isDerived()) {
					// With create false, a missing adapter means no path runs through that
					// feature, so nothing is created just to notify.
					FeatureObserverAdapter adapter = getFeatureAdapter(eopposite, false);
					if (adapter != null) {
						adapter.notifyListeners(notification, next, Collections.singleton(next.eContainer()));
					}
				}
			}
		}

		// Now notify the changeable cross-references of the collected objects
		// that lead to objects outside of them
		Set<EObject> visitedObjects = uniqueObjects;
		for (EObject next : visitedObjects) {
			// The cast relies on the all-features list of the class being EClassImpl's feature
			// subset supplier. crossReferences answers null when the class has none.
			EStructuralFeature[] crossReferences = ((EClassImpl.FeatureSubsetSupplier)next.eClass()
					.getEAllStructuralFeatures()).crossReferences();
			if (crossReferences != null) {
				for (EStructuralFeature feature : crossReferences) {
					if (feature.isChangeable()) {
						FeatureObserverAdapter adapter = getFeatureAdapter(feature, false);
						if (adapter != null) {
							// References that stay inside the collected objects are left out; only
							// targets outside them are reported.
							Set<EObject> objectsToNotify = getUnvisitedReferences(next, feature, visitedObjects);
							if (!objectsToNotify.isEmpty()) {
								adapter.notifyListeners(notification, next, objectsToNotify);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Notifies that features of the specified {@code object} are changed by
	 * the given notification, regardless of what the notifier is. This is a
	 * special case for extenders, such as one that holds a separate
	 * transaction context, that forwards notifications that are to be
	 * broadcast to a different object's listeners.
	 *
	 * @param notification
	 *            a detected notification
	 * @param object
	 *            an object that is affected
	 */
	public void notifyObject(Notification notification, Object object) {
		if (object instanceof EObject) {
			Object feature = getFeature(notification);
			if (feature instanceof EStructuralFeature) {
				notifyFeature(notification, (EStructuralFeature)feature, (EObject)object);
			}
		}
	}

	/**
	 * Notifies the observers of the class of the specified {@code object}
	 * of the given notification, regardless of what the notifier is.
	 * This is a special case for extenders, such as one that holds a separate
	 * transaction context, that forwards notifications that are to be
	 * broadcast to a different object's listeners.
	 *
	 * @param notification
	 *            a detected notification
	 * @param object
	 *            an object that is affected
	 */
	public void notifyClassObject(Notification notification, Object object) {
		if (object instanceof EObject) {
			notifyClass(notification, ((EObject)object).eClass(), (EObject)object);
		}
	}

	protected void notifyFeature(Notification notification, EStructuralFeature feature, EObject notifier) {
		FeatureObserverAdapter adapter = getFeatureAdapter(feature, false);
		if (adapter != null) {
			// Null observables make the adapter derive them from the notification for paths heard
			// from the opposite end.
			adapter.notifyListeners(notification, notifier, null);
		}
	}

	protected void notifyClass(Notification notification, EClass theClass, EObject notifier) {
		ClassObserverAdapter adapter = getClassAdapter(theClass, true);
		adapter.notifyObject(notification, notifier);
	}

	protected Object getNotifier(Notification notification) {
		return notification.getNotifier();
	}

	protected Object getFeature(Notification notification) {
		return notification.getFeature();
	}

	/**
	 * Starts observing for changes along the given {@code path} by ensuring all
	 * of the {@code adapter}s for each of its segments.
	 *
	 * @param path
	 *            the path to start observing for changes
	 * @param listener
	 *            the listener to notify of changes to the path
	 */
	protected void addObserver(FeatureChain path, PathListener listener) {
		// Each segment registers the listener on the adapter of its feature, or of its opposite
		// for a derived inverse step. An inclusive path ending in a reference also registers on
		// the class adapter of the reference type, so changes to any feature of the referenced
		// objects are reported.
		for (FeatureChainSegment next : path) {
			getStepAdapter(next, true).addListener(next, listener);
		}

		if (path.isInclusive()) {
			FeatureChainSegment last = path.getLast();
			if (last.getFeature() instanceof EReference) {
				getClassAdapter((EClass)last.getEType(), true).addListener(last, listener);
			}
		}

		logger.debug("observe: {}", path); //$NON-NLS-1$
	}

	/**
	 * Stops observing for changes along the given {@code path} by removing all
	 * of the {@code adapter}s for each of its segments that were added to
	 * observe it in the first place.
	 *
	 * @param path
	 *            the path to stop observing for changes
	 * @param listener
	 *            the listener to notify of changes to the path
	 */
	protected void removeObserver(FeatureChain path, PathListener listener) {
		for (FeatureChainSegment next : path) {
			// We should be able to obtain the same adapters as we created in
			// addObserver
			Assert.isTrue(getStepAdapter(next, false).removeListener(next, listener));
		}

		if (path.isInclusive()) {
			FeatureChainSegment last = path.getLast();
			if (last.getFeature() instanceof EReference) {
				Assert.isTrue(getClassAdapter((EClass)last.getEType(), false).removeListener(last, listener));
			}
		}

		logger.debug("unobserve: {}", path); //$NON-NLS-1$
	}

	protected FeatureObserverAdapter getStepAdapter(FeatureChainSegment step, boolean create) {
		// A derived inverse step is tracked through its opposite feature, which both addObserver
		// and removeObserver must reach the same way.
		EStructuralFeature feature = step.isDerivedInverse()
				? step.getEOpposite()
				: step.getFeature();

		return getFeatureAdapter(feature, create);
	}

	/**
	 * The adapter is kept in the feature's own adapter list and looked up by type, so any
	 * FeatureObserverAdapter already on the feature is reused.
	 */
	protected FeatureObserverAdapter getFeatureAdapter(EStructuralFeature feature, boolean create) {
		EList<Adapter> eAdapters = feature.eAdapters();
		Adapter result = EcoreUtil.getAdapter(eAdapters, FeatureObserverAdapter.class);

		if (result instanceof FeatureObserverAdapter) {
			return (FeatureObserverAdapter)result;
		} else if (create) {
			FeatureObserverAdapter adapter = new FeatureObserverAdapter();
			eAdapters.add(adapter);
			return adapter;
		} else {
			return null;
		}
	}

	protected ClassObserverAdapter getClassAdapter(EClass theClass, boolean create) {
		EList<Adapter> eAdapters = theClass.eAdapters();
		Adapter result = EcoreUtil.getAdapter(eAdapters, ClassObserverAdapter.class);

		if (result instanceof ClassObserverAdapter) {
			return (ClassObserverAdapter)result;
		} else if (create) {
			ClassObserverAdapter adapter = new ClassObserverAdapter();
			eAdapters.add(adapter);
			return adapter;
		} else {
			return null;
		}
	}

	protected void fireListeners(
			List<PathListener> listeners,
			FeatureChain path,
			Notification notification,
			Set<EObject> observables) {

		logger.trace("{} affects {}", path, observables); //$NON-NLS-1$
		PathChangedEvent event = new PathChangedEvent(this, path, notification, observables);
		// Every listener gets the same event. An exception from one listener stops the rest.
		for (PathListener next : listeners) {
			next.pathChanged(event);
		}
	}

	//
	// Utility methods
	//

	static <T> Set<T> getAffectedObjects(Notification notification, Class<T> type) {
		// Starts with the shared immutable empty set. addToSet swaps in a mutable set on first
		// use, so the returned set must always be kept.
		Set<T> result = Collections.<T>emptySet();

		// Both old and new values count, so a SET reports the replaced object as well as its
		// replacement. MOVE and other event types give the empty set.
		switch (notification.getEventType()) {
			case Notification.SET:
			case Notification.UNSET:
			case Notification.ADD:
			case Notification.REMOVE: {
				Object next = notification.getOldValue();
				if (type.isInstance(next)) {
					result = addToSet(result, type.cast(next));
				}
				next = notification.getNewValue();
				if (type.isInstance(next)) {
					result = addToSet(result, type.cast(next));
				}
				break;
			}
			case Notification.ADD_MANY:
				for (Object next : (List<?>)notification.getNewValue()) {
					if (type.isInstance(next)) {
						result = addToSet(result, type.cast(next));
					}
				}
				break;
			case Notification.REMOVE_MANY:
				for (Object next : (List<?>)notification.getOldValue()) {
					if (type.isInstance(next)) {
						result = addToSet(result, type.cast(next));
					}
				}
				break;
		}

		return result.isEmpty()
				? result
				: Collections.unmodifiableSet(result);
	}

	static Set<EObject> getUnvisitedReferences(EObject notifier, EStructuralFeature feature, Collection<?> visitedObjects) {
		Object referenced = notifier.eGet(feature);
		if (referenced != null) {
			if (feature.isMany()) {
				Set<EObject> result = Collections.<EObject>emptySet();
				for (Object next : (List<?>)referenced) {
					if ((next instanceof EObject) && !visitedObjects.contains(next)) {
						result = addToSet(result, (EObject)next);
					}
				}
				if (!result.isEmpty()) {
					return Collections.unmodifiableSet(result);
				}
			} else if ((referenced instanceof EObject) && !visitedObjects.contains(referenced)) {
				return Collections.singleton((EObject)referenced);
			}
		}

		return Collections.emptySet();
	}

	/**
	 * Any empty set is replaced, even a mutable one, so callers must use the return value. For
	 * example, addToSet(emptySet(), a) returns a new set {a}, and addToSet of b on that set adds b
	 * to the same instance.
	 */
	static <T> Set<T> addToSet(Set<T> set, T element) {
		if (set.isEmpty()) {
			set = new HashSet<>();
		}
		set.add(element);

		return set;
	}

	/**
	 * A listener that hears about changes to a path. It also gets the
	 * observed path itself from the event so it can distinguish different
	 * paths being broadcast by this listener from different observers.
	 *
	 */
	public interface PathListener extends EventListener {
		void pathChanged(PathChangedEvent event);
	}

	/**
	 * An event denoting a change to a path being observed.
	 *
	 */
	public static class PathChangedEvent extends EventObject {
		private final FeatureChain path;
		private final Notification notification;
		private final Set<EObject> affectedObjects;

		/**
		 * Initializes me with my source observer, the path being observed, and the
		 * notification detected on one or more objects in the middle or end of the
		 * path.
		 */
		public PathChangedEvent(PathObserver observer, FeatureChain path, Notification notification, Set<EObject> affectedObjects) {
			super(observer);

			this.path = Objects.requireNonNull(path, "path"); //$NON-NLS-1$
			this.notification = Objects.requireNonNull(notification, "notification"); //$NON-NLS-1$
			this.affectedObjects = Objects.requireNonNull(affectedObjects, "affectedObjects"); //$NON-NLS-1$
		}

		public PathObserver getObserver() {
			return (PathObserver)super.getSource();
		}

		/**
		 * Obtains the path being observed.
		 *
		 * @return the path
		 */
		public FeatureChain getPath() {
			return path;
		}

		/**
		 * Obtains the notification that triggered the event.
		 *
		 * @return the notification
		 */
		public Notification getNotification() {
			return notification;
		}

		/**
		 * Obtains the object(s) that were detected to have been affected by
		 * the notification(s).
		 *
		 * @return the affected objects
		 */
		public Set<EObject> getAffectedObjects() {
			return affectedObjects;
		}

		@Override
		public Object getSource() {
			return getObserver();
		}
	}

	/**
	 * An implementation of the observer model for which adapters are stored in
	 * dedicated hash maps.
	 */
	static class MapPathObserver extends PathObserver {
		final Map<EStructuralFeature, FeatureObserverAdapter> featureMap;
		final Map<EClass, ClassObserverAdapter> classMap;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		MapPathObserver(Map<?, ?> map) {
			Objects.requireNonNull(map, "map");
			// One map can serve both views because features and classes are distinct keys. Both
			// casts are unchecked.
			featureMap = (Map<EStructuralFeature, FeatureObserverAdapter>)map;
			classMap = (Map)map;
		}

		MapPathObserver(Map<EStructuralFeature, FeatureObserverAdapter> featureMap, Map<EClass, ClassObserverAdapter> classMap) {
			super();

			this.featureMap = Objects.requireNonNull(featureMap, "segmentMap");
			this.classMap = Objects.requireNonNull(classMap, "classMap");
		}

		@Override
		protected FeatureObserverAdapter getFeatureAdapter(EStructuralFeature feature, boolean create) {
			if (create) {
				// This subclass keeps its adapters in the map only. setTarget records the feature
				// without adding the adapter to the feature's adapter list.
				return featureMap.computeIfAbsent(feature, f -> {
					FeatureObserverAdapter result = new FeatureObserverAdapter();
					// Record the feature as the adapter's target
					result.setTarget(f);
					return result;
				});
			} else {
				return featureMap.get(feature);
			}
		}

		@Override
		protected ClassObserverAdapter getClassAdapter(EClass theClass, boolean create) {
			if (create) {
				return classMap.computeIfAbsent(theClass, c -> {
					ClassObserverAdapter result = new ClassObserverAdapter();
					// Record the class as the adapter's target
					result.setTarget(c);
					return result;
				});
			} else {
				return classMap.get(theClass);
			}
		}
	}

	/**
	 * A disposable handle for a path observation.
	 */
	class PathObservation implements IDisposable {
		final FeatureChain path;
		final PathListener listener;

		boolean disposed;

		PathObservation(FeatureChain path, PathListener listener) {
			this.path = path;
			this.listener = listener;
		}

		@Override
		public void dispose() {
			// The flag makes a second dispose do nothing, so removeObserver, which asserts, runs
			// only once.
			if (!disposed) {
				disposed = true;
				removeObserver(path, listener);
			}
		}

		@Override
		protected void finalize() throws Throwable {
			// This is the fallback when a handle is collected without being disposed: the
			// observation is removed and a warning logged.
			if (!disposed) {
				logger.warn("A path observation {} should be disposed explicitly", path); //$NON-NLS-1$
				dispose();
			}

			super.finalize();
		}
	}

	/**
	 * An adapter on an observed feature that keeps the tables of listeners
	 * of the paths through that feature.
	 *
	 */
	class FeatureObserverAdapter extends AdapterImpl {
		// These maps are created only as necessary

		Map<Object, ListenerTable> targets; // Targets of my observed features
		Map<Object, ListenerTable> oppositeTargets; // Roots of inverse chains I need to follow

		@Override
		public boolean isAdapterForType(Object type) {
			return type == FeatureObserverAdapter.class;
		}

		synchronized void addListener(FeatureChainSegment segment, PathListener listener) {
			Map<Object, ListenerTable> map = getTargets(segment, true);
			// Tables are keyed by the previous segment's key, or by this adapter for a first
			// segment, so all segments in one table share the same predecessor key. The table's
			// owner is the predecessor's feature adapter.
			Object targetKey = getTargetKey(segment);

			ListenerTable table = map.get(targetKey);
			if (table == null) {
				table = new ListenerTable(getTargetAdapter(segment));
				map.put(targetKey, table);
			}

			table.addListener(segment, listener);
		}

		synchronized boolean removeListener(FeatureChainSegment segment, PathListener listener) {
			Map<Object, ListenerTable> map = getTargets(segment, false);
			Object targetKey = getTargetKey(segment);

			ListenerTable table = map.get(targetKey);
			if (table != null && table.removeListener(segment, listener)) {
				if (table.isEmpty()) {
					map.remove(targetKey);

					// Dropping the empty map lets notifyListeners skip it with a null check.
					if (map.isEmpty()) {
						// Get rid of this map
						if (segment.isDerivedInverse()) {
							oppositeTargets = null;
						} else {
							targets = null;
						}
					}
				}

				return true;
			} else {
				return false;
			}
		}

		void notifyListeners(Notification notification, EObject notifier, Set<EObject> observables) {
			Map<Object, ListenerTable> targets = this.targets;
			if (targets != null) {
				// For direct targets the notifier itself is the observable. For opposite targets
				// the change is seen from the other end, so the objects named in the notification
				// are used instead.
				notifyEntries(null, Collections.singleton(notifier), notification, targets.values());
			}

			targets = oppositeTargets;
			if (targets != null) {
				// Without given observables, every object in the
				// notification may be affected
				if (observables == null) {
					observables = PathObserver.getAffectedObjects(notification, EObject.class);
				}
				notifyEntries(null, observables, notification, targets.values());
			}
		}

		void notifyPaths(Set<FeatureChainSegment> paths, Set<EObject> objects, Notification notification) {
			Map<Object, ListenerTable> targets = this.targets;
			if (targets != null) {
				notifyEntries(paths, objects, notification, targets.values());
			}

			targets = oppositeTargets;
			if (targets != null) {
				notifyEntries(paths, objects, notification, targets.values());
			}
		}

		void notifyEntries(Set<FeatureChainSegment> paths, Set<EObject> objects, Notification notification, Collection<ListenerTable> values) {
			for (ListenerTable next : values) {
				Set<FeatureChainSegment> matches = next.matchPaths(paths, objects);
				Iterator<FeatureChainSegment> iter = matches.iterator();
				if (iter.hasNext()) {
					// All matches in one table share a predecessor, so the first one stands for
					// all.
					FeatureChainSegment step = iter.next().getPrevious();
					if (step == null) {
						// Notify the listeners of the matching segments
						for (FeatureChainSegment segment : matches) {
							next.notifyListeners(segment, notification, objects);
						}
					} else {
						// Continue the chain from the referencing object(s)
						Set<EObject> referencers = new HashSet<>();
						for (EObject object : objects) {
							// Walks the predecessor backwards from each changed object to the
							// objects that refer to it.
							step.collectInverse(object, referencers);
						}
						if (!referencers.isEmpty()) {
							// The owner continues with matches as paths, so only its segments
							// whose successor is among them match.
							next.getOwner().notifyPaths(matches, Collections.unmodifiableSet(referencers), notification);
						}
					}
				}
			}
		}

		synchronized Map<Object, ListenerTable> getTargets(FeatureChainSegment segment, boolean create) {
			if (segment.isDerivedInverse()) {
				if ((oppositeTargets == null) && create) {
					// ConcurrentHashMap lets notifications iterate these maps without taking this
					// adapter's lock.
					oppositeTargets = new ConcurrentHashMap<>();
				}
				return oppositeTargets;
			} else {
				if ((targets == null) && create) {
					targets = new ConcurrentHashMap<>();
				}
				return targets;
			}
		}

		Object getTargetKey(FeatureChainSegment segment) {
			FeatureChainSegment previous = segment.getPrevious();
			return (previous != null)
					? previous.getKey()
					: this;
		}

		FeatureObserverAdapter getTargetAdapter(FeatureChainSegment segment) {
			FeatureChainSegment previous = segment.getPrevious();
			return previous != null
					? PathObserver.this.getStepAdapter(previous, false)
					: this;
		}
	}

	/**
	 * An adapter observing features of objects of a particular class that are
	 * being observed.
	 *
	 */
	class ClassObserverAdapter extends AdapterImpl {
		// The listeners registered on this class itself
		final ListenerTable ownEntries = new ListenerTable(null);

		Collection<ListenerTable> cachedEntries;
		/**
		 * changeCount starts at 1 while this starts at 0, so the first getEntries always computes.
		 */
		int cachedVersion;

		@Override
		public boolean isAdapterForType(Object type) {
			return type == ClassObserverAdapter.class;
		}

		void addListener(FeatureChainSegment segment, PathListener listener) {
			ownEntries.addListener(segment, listener);
			// Any listener change on any class bumps the shared counter, which invalidates the
			// cache of every class adapter of this observer.
			changeCount.incrementAndGet();
		}

		boolean removeListener(FeatureChainSegment segment, PathListener listener) {
			if (ownEntries.removeListener(segment, listener)) {
				changeCount.incrementAndGet();
				return true;
			} else {
				return false;
			}
		}

		synchronized Collection<ListenerTable> getEntries() {
			// This is the cache invalidation protocol
			for (;;) {
				// The version is read before computing. If changeCount moved meanwhile, the next
				// pass sees a mismatch and computes again, so only entries matching a current
				// version are returned.
				int version = changeCount.get();
				if (cachedVersion == version) {
					return cachedEntries;
				} else {
					// Refill the cache
					cachedEntries = computeEntries();
					cachedVersion = version;
				}
			}
		}

		Collection<ListenerTable> computeEntries() {
			// This map tracks the feature adapters and not the segments themselves
			Map<Object, ListenerTable> table = new HashMap<>();

			// Listeners registered on any supertype are merged in, so they hear changes to
			// instances of subtypes.
			for (EClass superType : ((EClass)getTarget()).getEAllSuperTypes()) {
				ClassObserverAdapter adapter = getClassAdapter(superType, false);
				if (adapter != null) {
					collectEntries(table, adapter.ownEntries);
				}
			}

			// Add the entries that I stored directly
			collectEntries(table, ownEntries);

			return table.isEmpty()
					? Collections.emptySet()
					: table.values();
		}

		void collectEntries(Map<Object, ListenerTable> result, ListenerTable entries) {
			entries.forEach((segment, listeners) -> {
				// Segments without a predecessor are keyed apart from the others
				Object key = (segment.getPrevious() == null)
						? Optional.of(segment.getKey())
						: segment.getKey();
				ListenerTable table = result.get(key);
				if (table == null) {
					table = new ListenerTable(getStepAdapter(segment, false));
					result.put(key, table);
				}
				table.putListeners(segment, listeners);
			});
		}

		void notifyObject(Notification notification, EObject object) {
			Collection<ListenerTable> entries = getEntries();
			for (ListenerTable next : entries) {
				// The segments are the same in all of the values
				Iterator<FeatureChainSegment> iter = next.keySet().iterator();
				if (iter.hasNext()) {
					FeatureChainSegment segment = iter.next();

					// Find the objects that refer to the changed object along
					// the segment, then notify them or continue from them
					Set<EObject> referencers = new HashSet<>();
					segment.collectInverse(object, referencers);
					if (!referencers.isEmpty()) {
						Set<EObject> immutableSet = Collections.unmodifiableSet(referencers);
						if (segment.getPrevious() == null) {
							next.notifyListeners(segment, notification, immutableSet);
						} else {
							// Walk back one more step along each segment's own predecessor, and
							// continue only the paths through that segment
							for (FeatureChainSegment each : next.keySet()) {
								Set<EObject> containers = new HashSet<>();
								for (EObject referencer : referencers) {
									each.getPrevious().collectInverse(referencer, containers);
								}
								if (!containers.isEmpty()) {
									getStepAdapter(each.getPrevious(), false).notifyPaths(Collections.singleton(each), Collections.unmodifiableSet(containers), notification);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A table of the listeners observing a particular class or feature.
	 * This is primarily a map from path segments to the listeners
	 * themselves.
	 *
	 */
	class ListenerTable extends ConcurrentHashMap<FeatureChainSegment, List<PathListener>> {
		private static final long serialVersionUID = 1L;

		final FeatureObserverAdapter owner;

		ListenerTable(FeatureObserverAdapter owner) {
			super();

			this.owner = owner;
		}

		/**
		 * Obtains the adapter to which I belong.
		 */
		FeatureObserverAdapter getOwner() {
			return owner;
		}

		void putListeners(FeatureChainSegment segment, List<PathListener> listeners) {
			// First-segment lists from a class and its supertypes are concatenated into a fresh
			// list. Other segments only need to be present, as their notifications continue
			// through the owner adapter.
			if (segment.getPrevious() == null) {
				// Concatenate listeners
				computeIfAbsent(segment, s -> new ArrayList<>()).addAll(listeners);
			} else {
				putIfAbsent(segment, Collections.emptyList());
			}
		}

		synchronized void addListener(FeatureChainSegment segment, PathListener listener) {
			// CopyOnWriteArrayList lets listeners be added or removed while an event is being
			// fired. A CountingList is never fired; only first-segment lists reach fireListeners.
			computeIfAbsent(segment, s -> (s.getPrevious() == null)
				// Optimize for traversal of the list
				? new CopyOnWriteArrayList<>()
				// Other segments only count their listeners
				: new CountingList<>()
			).add(listener);
		}

		synchronized boolean removeListener(FeatureChainSegment segment, PathListener listener) {
			List<PathListener> list = get(segment);

			if ((list != null) && list.remove(listener)) {
				if (list.isEmpty()) {
					// Removes the entry only if it still maps to this list.
					remove(segment, list);
				}
				return true;
			} else {
				return false;
			}
		}

		Set<FeatureChainSegment> matchPaths(Set<FeatureChainSegment> paths, Set<EObject> changedObjects) {
			Set<FeatureChainSegment> result = Collections.emptySet();

			if (paths == null) {
				// Any of our segments whose class is an eClass of
				// a changed object matches
				for (FeatureChainSegment next : keySet()) {
					// A segment matches when a changed object is an instance of its class; one
					// matching object is enough.
					EClass eClass = next.getEClass();

					for (EObject nextObject : changedObjects) {
						if (eClass.isInstance(nextObject)) {
							result = addToSet(result, next);
							break;
						}
					}
				}
			} else {
				// Any of our segments whose successor is in the set of paths
				// matches
				for (FeatureChainSegment next : keySet()) {
					FeatureChainSegment succ = next.getNext();
					if ((succ != null) && paths.contains(succ)) {
						result = addToSet(result, next);
					}
				}
			}

			return result;
		}

		void notifyListeners(FeatureChainSegment segment, Notification notification, Set<EObject> affectedObjects) {
			List<PathListener> listeners = get(segment);

			if (listeners != null) {
				// The path reported is the chain that owns the segment.
				fireListeners(listeners, segment.getOwner(), notification, affectedObjects);
			}
		}
	}

	/**
	 * A list that only counts its elements: {@link #add(Object)} and
	 * {@link #remove(Object)} adjust the size and always return {@code true}.
	 * <p>
	 * {@link #get(int) Indexed} access always answers {@code null}.
	 * </p>
	 *
	 * @param <E>
	 *            the list component type
	 */
	static class CountingList<E> extends AbstractList<E> {
		int size;

		@Override
		public E get(int index) {
			// Iterating yields only nulls, so these lists carry a count and never listeners to
			// call.
			return null;
		}

		@Override
		public boolean add(E e) {
			size++;
			return true;
		}

		@Override
		public boolean remove(Object o) {
			// The element is not checked, so the count relies on each remove following a matching
			// add.
			assert size >= 0;
			size--;
			return true;
		}

		@Override
		public int size() {
			return size;
		}
	}
}
