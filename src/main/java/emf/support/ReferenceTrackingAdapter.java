package emf.support;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Content adapter that watches the tracked references of every object it is attached to. When such
 * a reference drops or replaces a value that is one of the targets, that value becomes pending.
 * takePendingObjects then reports the pending values that no target still references.
 */
public class ReferenceTrackingAdapter extends EContentAdapter {
	/**
	 * Discover an adapter of this type attached to the given {@code object}.
	 * @param object   an object (presumably, but not necessarily, in a model)
	 * @return the attached adapter, or {@code null} if none is already attached
	 */
	public static ReferenceTrackingAdapter findAdapter(Notifier object) {
		// The lookup goes through isAdapterForType, which answers only for this exact class
		// literal. An adapter of a subclass is therefore found by asking for this class.
		Adapter result = EcoreUtil.getAdapter(object.eAdapters(), ReferenceTrackingAdapter.class);
		return (result instanceof ReferenceTrackingAdapter) ? (ReferenceTrackingAdapter) result : null;
	}
	
	/**
	 * Cache from EClass to its tracked references. Every change to trackedReferences clears it, so
	 * lists are recomputed on next use.
	 */
	private final Map<EClass, List<EReference>> referencesByClass = createMap();
	/**
	 * These initializers call createMap, and so useEquals, before a subclass's own fields are
	 * initialized. An override of useEquals must not read subclass state.
	 */
	protected final Set<EReference> trackedReferences = Collections.newSetFromMap(createMap());
	protected final Set<EObject> targets = Collections.newSetFromMap(createMap());
	protected final Set<EObject> scopedTargets = Collections.newSetFromMap(createMap());
	protected final Set<EObject> pendingObjects = Collections.newSetFromMap(createMap());

	/**
	 * Initializes me.
	 */
	public ReferenceTrackingAdapter() {
		super();
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == ReferenceTrackingAdapter.class;
	}
	
	/**
	 * Remove objects with zero referencing incoming references and return them.
	 * Objects that are {@linkplain #isScopedTarget(EObject) scoped targets} are
	 * excluded from the result.
	 * 
	 * @return a copy of the objects with no references anymore
	 * @see #isScopedTarget(EObject)
	 */
	public Set<EObject> takePendingObjects() {
		// Order matters: still-referenced objects are dropped first, then scoped targets. Only the
		// remainder is reported.
		if (!pendingObjects.isEmpty()) {
			// This may be an expensive operation
			removeReferencedObjects(pendingObjects);
			
			// Remove objects that are in our scope
			pendingObjects.removeAll(scopedTargets);
			
			if (!pendingObjects.isEmpty()) {
				// Copied before clearing because pendingObjects is reused for the next round.
				Set<EObject> result = new HashSet<>(pendingObjects);
				pendingObjects.clear();
				return Collections.unmodifiableSet(result);
			}
		}
		
		return Collections.emptySet();
	}
	
	/**
	 * We begin tracking an {@code ereference} for the {@linkplain #takePendingObjects()
	 * pending objects} that result.
	 * 
	 * @param ereference a reference to track (that I was not already tracking)
	 * @return whether I was not already tracking this reference
	 */
	public boolean addReference(EReference ereference) {
		if (trackedReferences.add(ereference)) {
			// The set of tracked references per class has changed, so cached lists are stale.
			referencesByClass.clear();
			return true;
		}
		
		return false;
	}
	
	public boolean addReferences(EReference... ereferences) {
		return addAllReferences(Arrays.asList(ereferences));
	}
	
	public boolean addAllReferences(Collection<EReference> ereferences) {
		if (trackedReferences.addAll(ereferences)) {
			referencesByClass.clear();
			return true;
		}
		
		return false;
	}
	
	/**
	 * We stop tracking an {@code ereference} for the {@linkplain #takePendingObjects()
	 * pending objects} that result.
	 * 
	 * @param ereference a reference to stop tracking (that I was tracking)
	 * @return whether I was tracking this reference
	 */
	public boolean removeReference(EReference ereference) {
		if (trackedReferences.remove(ereference)) {
			referencesByClass.clear();
			return true;
		}
		
		return false;
	}
	
	public boolean removeReferences(EReference... ereferences) {
		return removeAllReferences(Arrays.asList(ereferences));
	}
	
	public boolean removeAllReferences(Collection<EReference> ereferences) {
		if (trackedReferences.removeAll(ereferences)) {
			referencesByClass.clear();
			return true;
		}
		
		return false;
	}
	
	/**
	 * A common filter for notifications to selectively forward to me.
	 * 
	 * @param notification a notification received
	 * @return {@code true} if the {@code notification} is relevant to my purpose; {@code false},
	 *     otherwise. Relevant are non-touch {@link EReference} set/unset notifications that replace
	 *     a former value, {@link EReference} removals, and removals that are
	 *     {@linkplain #isResourceNotification(Notification) resource notifications}
	 * 
	 * @see #isResourceNotification(Notification)
	 */
	public static boolean isRelevant(Notification notification) {
		// A touch notification changes no value, so no reference is lost.
		if (notification.isTouch()) {
			return false;
		}
				
		switch (notification.getEventType()) {
			case Notification.SET:
			case Notification.UNSET:
				if (!(notification.getFeature() instanceof EReference)) {
					return false;
				}
				
				// Only interested in the loss of a former value
				if (notification.getOldValue() == null) {
					return false;
				}
				break;
			
			// Non-reference removals count only when they remove resource contents or resources
			// from a resource set.
			case Notification.REMOVE:
			case Notification.REMOVE_MANY:
				if (!(notification.getFeature() instanceof EReference)) {
					return isResourceNotification(notification);
				}
				break;
				
			default:
				return false;
		}
		
		return true;
	}
	
	/**
	 * Queries if an {@code ereference} is to be tracked.
	 *
	 * @param ereference a {@link EReference} to test
	 * @return {@code true} if its containing objects should be tracked; {@code false}
	 *     otherwise.  The default implementation considers {@code ereference} to be
	 *     {@linkplain #isTrackedReference(EReference) tracked} if and only if it was
	 *     explicitly {@linkplain #addReference(EReference) added} but not yet
	 *     {@linkplain #removeReference(EReference) removed}
	 */
	protected boolean isTrackedReference(EReference ereference) {
		return trackedReferences.contains(ereference);
	}
	
	/**
	 * Queries if an {@code object} is within my <em>scope</em>.
	 *
	 * @param object a {@link EObject} to test
	 * @return {@code true} if it is in my scope; {@code false}
	 *     otherwise.  Objects within my scope are excluded from
	 *     the results of the {@link #takePendingObjects()} method
	 */
	protected boolean isScopedTarget(EObject object) {
		return false;
	}

	@Override
	protected void selfAdapt(Notification notification) {
		// The superclass runs first, so objects added or removed by this notification are already
		// adapted or unadapted when pending status is computed.
		super.selfAdapt(notification);

		if (notification.getFeature() instanceof EReference) {
			EReference ereference = (EReference) notification.getFeature();
			if (isTrackedReference(ereference)) {
				handleReferenceChange(ereference, notification);
			}
		}
	}

	/**
	 * Called when the value of a {@code reference} that is
	 * {@linkplain #isTrackedReference(EReference) tracked} is changed,
	 * to update my {@linkplain #pendingObjects pending objects}.
	 *
	 * @param reference a reference that is tracked
	 * @param notification a notification of its {@link Notification#SET},
	 *     {@link Notification#UNSET}, {@link Notification#ADD}, {@link Notification#REMOVE},
	 *     {@link Notification#ADD_MANY}, or {@link Notification#REMOVE_MANY} event
	 */
	protected void handleReferenceChange(EReference reference, Notification notification) {
		// ADD shares this branch: its old value is normally null, so it only clears pending
		// status. REMOVE has a null new value. The UNSET of a many-valued reference carries
		// booleans, which are not objects and are skipped.
		switch (notification.getEventType()) {
			case Notification.SET:
			case Notification.UNSET:
			case Notification.ADD:
			case Notification.REMOVE:
				// Replacement or removal of a value implies reduction of reference count of former value
				Object oldValue = notification.getOldValue();
				if (oldValue instanceof EObject) {
					markObject((EObject) oldValue);
				}
				
				// And a new value cancels any pending status
				Object newValue = notification.getNewValue();
				if (newValue != null) {
					pendingObjects.remove(newValue);
				}
				break;
				
			// MOVE and any other event types leave pending objects unchanged.
			case Notification.ADD_MANY:
				// Added values are no longer pending
				@SuppressWarnings("unchecked")
				Collection<EObject> newValues = (Collection<EObject>) notification.getNewValue();
				pendingObjects.removeAll(newValues);
				break;
				
			case Notification.REMOVE_MANY:
				@SuppressWarnings("unchecked")
				Collection<EObject> oldValues = (Collection<EObject>) notification.getOldValue();
				markObjects(oldValues);
				break;
		}
	}

	@Override
	protected void setTarget(EObject target) {
		// isScopedTarget is evaluated once, at attach time. A later change in scope is not
		// reflected in scopedTargets.
		targets.add(target);
		if (isScopedTarget(target)) {
			scopedTargets.add(target);
		}
		
		super.setTarget(target);
	}

	@Override
	protected void unsetTarget(EObject target) {
		// The superclass detaches the contents first. After that the target is dropped from the
		// sets, so markObject no longer treats it as a candidate.
		super.unsetTarget(target);

		scopedTargets.remove(target);
		targets.remove(target);
		
		// The target's outgoing references no longer count, so mark their values as pending
		for (EReference ereference : getReferences(target.eClass())) {
			Object value = getFeatureValue(target, ereference);
			if (value != null) {
				if (ereference.isMany()) {
					// The unchecked cast assumes a many-valued reference holds a collection of
					// EObjects.
					markObjects((Collection<EObject>) value);
				} else {
					markObject((EObject) value);
				}
			}
		}
		
		// We can't track its incoming references as it is no longer in the scope but we can remove it from the pending objects
		pendingObjects.remove(target);
	}

	@Override
	protected void basicSetTarget(Notifier target) {
		// We maintain our own targets set
	}

	@Override
	protected void basicUnsetTarget(Notifier target) {
		// We maintain our own targets set
	}

	/**
	 * Post-processes a set of {@code pendingObjects} from which to remove those
	 * that are still referenced.
	 * The default implementation removes all objects referenced by the targets' tracked references.
	 * Override to remove other potentially erroneously pending objects.
	 * 
	 * @param pendingObjects objects that may still be referenced
	 */
	protected void removeReferencedObjects(Set<EObject> pendingObjects) {
		// Cost grows with the number of targets times their tracked references. It runs on every
		// non-empty takePendingObjects call.
		for (EObject target : targets) {
			for (EReference ereference : getReferences(target.eClass())) {
				Object value = getFeatureValue(target, ereference);
				if (value != null) {
					if (ereference.isMany()) {
						pendingObjects.removeAll((Collection<EObject>) value);
					} else {
						pendingObjects.remove(value);
					}
				}
			}
		}
	}
	
	//
	// Container API
	//
	
	/**
	 * Create my default strategy Map of {@code V}s keyed by {@code K}s.
	 * Default is an {@link IdentityHashMap}.
	 * 
	 * @return my strategy map
	 */
	<K, V> Map<K, V> createMap() {
		// With identity maps, two distinct objects that are equal are still tracked separately.
		return useEquals() ? new HashMap<K,V>() : new IdentityHashMap<K,V>();
	}
	
	/**
	 * Queries whether the map returned by {@link #createMap()} uses
	 * hash-code calculation and equality. Defaults to {@code false}, using
	 * identity: {@link IdentityHashMap}. Override to change the strategy.
	 * 
	 * @return whether my maps use equality by hash
	 */
	protected boolean useEquals() {
		return false;
	}
	
	/**
	 * Queries whether feature values are only read if they are
	 * {@linkplain EObject#eIsSet(EStructuralFeature) set}; unset features then
	 * yield {@code null}. Defaults to {@code false}.
	 * 
	 * @return whether the value of a feature should only be accessed if
	 *     {@link EObject#eIsSet(EStructuralFeature) set}
	 */
	protected boolean usesIsSet() {
		return false;
	}
	
	/**
	 * Get the {@link EReference}s of all {@linkplain #trackedReferences tracked references}
	 * in the {@code eclass}'s {@linkplain EClass#getEAllReferences() all references} and cache it.
	 * 
	 * @param eclass an {@link EClass} to query
	 * @return my internal cache of {@linkplain #isTrackedReference(EReference) tracked references}
	 *     in {@code eclass}. It may be empty
	 */
	List<EReference> getReferences(EClass eclass) {
		// Empty results are shared as the immutable empty list. Callers get the cached list itself
		// and must not modify it.
		return referencesByClass.computeIfAbsent(eclass, key -> {
			List<EReference> result = Lists.newArrayList(getTrackedReferences(eclass));
			return result.isEmpty() ? Collections.<EReference>emptyList() : result;
		});
	}
	
	/**
	 * Lazily discover the {@linkplain #getReferences(EClass) references} from an
	 * {@code eclass}'s {@linkplain EClass#getEAllReferences() all references}
	 * in which I may be interested.
	 * 
	 * @param eclass an {@link EClass} to query
	 * @return an iterable of the {@code eclass}'s {@linkplain #trackedReferences}
	 */
	protected Iterable<EReference> getTrackedReferences(EClass eclass) {
		// Lazy filtered view; getReferences copies it once per class.
		return Iterables.filter(eclass.getEAllReferences(), this::isTrackedReference);
	}
	
	/**
	 * Evaluate the {@linkplain Object value} of a
	 * {@code feature} in an {@code object}, honouring the {@link #usesIsSet()}
	 * property.
	 * 
	 * @param object an object
	 * @param feature a feature to get
	 * 
	 * @return the {@code feature} {@linkplain EObject#eGet(EStructuralFeature) value}
	 */
	Object getFeatureValue(EObject object, EStructuralFeature feature) {
		// With usesIsSet, an unset feature yields null and callers skip it, so default values are
		// never marked.
		return (usesIsSet() && !object.eIsSet(feature)) ? null : object.eGet(feature);
	}
	
	/**
	 * Mark a collection of {@code objects} as pending.
	 * 
	 * @param objects objects to mark for pending destruction
	 */
	void markObjects(Collection<EObject> objects) {
		for (EObject object : objects) {
			markObject(object);
		}
	}
	
	/**
	 * Mark an {@code object} as pending if it is one of my targets.
	 * 
	 * @param object an object that may no longer have any references
	 */
	void markObject(EObject object) {
		// Only adapted objects can become pending; values outside the adapted content are ignored.
		if (targets.contains(object)) {
			pendingObjects.add(object);
		}
	}
	
	/**
	 * Factor in a common filter for resource-change notifications.
	 * 
	 * @param notification a notification of a {@code Resource.RESOURCE__CONTENTS}
	 *     or {@code ResourceSet.RESOURCE_SET__RESOURCES} event
	 * 
	 * @return {@code true} if the {@code notification} is relevant to my purpose; {@code false},
	 *     otherwise
	 */
	static boolean isResourceNotification(Notification notification) {
		Object notifier = notification.getNotifier();
		if (notifier instanceof Resource) {
			// Compares the feature ID as seen from the Resource and ResourceSet interfaces, not
			// from the notifier's own class.
			if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__CONTENTS) {
				return true;
			}
		} else if (notifier instanceof ResourceSet) {
			if (notification.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES) {
				return true;
			}
		}
		
		return false;
	}

}
