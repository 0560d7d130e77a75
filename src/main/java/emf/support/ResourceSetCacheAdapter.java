/*
 * Extends the UML2 cache adapter so that an object or resource detached from a registered resource
 * set remembers that set, and later lookups from its contents still find it. Resource sets are
 * registered only after this adapter is in their adapter list. Removals from containment, from
 * resource contents, or a resource leaving its set record an entry. Re-adding an adapter or
 * unsetting a target discards stale entries. removeResourceSet purges one set's entries and
 * detaches this adapter from notifiers that are no longer under an adapted set.
 */
package emf.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.common.util.UML2Util;

/**
 * A variant of the CacheAdapter that remembers the registered resource set of objects and
 * resources that have been detached from it.
 */
public class ResourceSetCacheAdapter extends CacheAdapter {

    /**
     * Identity-based, so resource sets are matched by reference, not by equals.
     */
    protected Set<ResourceSet> resourceSets = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Maps a detached EObject or Resource, by identity, to the resource set it was last attached
     * to.
     */
    protected Map<Notifier, ResourceSet> resourceSetByNotifier = new IdentityHashMap<>();

    public ResourceSetCacheAdapter() {
    }

    public boolean addResourceSet(ResourceSet resourceSet) {
        // Returns false if this adapter is not yet among the set's adapters, so the adapter must
        // be added first; it also returns false if the set is already registered.
        return resourceSet.eAdapters().contains(this) && resourceSets.add(resourceSet);
    }

    public void removeResourceSet(ResourceSet resourceSet) {
        // Entries are removed through the iterator, and adapters are removed only after the loop,
        // because removing an adapter triggers unsetTarget, which would change this map while it
        // is being iterated.
        Iterator<Map.Entry<Notifier, ResourceSet>> iter = resourceSetByNotifier.entrySet().iterator();
        List<Notifier> toUnadapt = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<Notifier, ResourceSet> entry = iter.next();
            if (entry.getValue() == resourceSet) {
                Notifier notifier = entry.getKey();
                ResourceSet attachedRS = getResourceSetOf(notifier);
                // Notifiers now contained in another resource set served by this adapter keep the
                // adapter.
                if (attachedRS == null || !attachedRS.eAdapters().contains(this)) {
                    toUnadapt.add(notifier);
                }
                iter.remove();
            }
        }
        for (Notifier notifier : toUnadapt) {
            notifier.eAdapters().remove(this);
        }
    }

    @Override
    protected void addAdapter(Notifier notifier) {
        // A notifier being adapted again is attached once more, so any remembered resource set for
        // it is stale.
        resourceSetByNotifier.remove(notifier);
        super.addAdapter(notifier);
    }

    @Override
    protected void unsetTarget(EObject target) {
        super.unsetTarget(target);
        resourceSetByNotifier.remove(target);
    }

    @Override
    protected void unsetTarget(Resource target) {
        super.unsetTarget(target);
        resourceSetByNotifier.remove(target);
    }

    @Override
    protected void unsetTarget(ResourceSet target) {
        super.unsetTarget(target);
        // Only registered sets are purged; removeAll with a singleton drops every entry whose
        // value is this set.
        if (resourceSets.remove(target)) {
            // Forget all remembered elements of the removed resource set
            resourceSetByNotifier.values().removeAll(Collections.singleton(target));
        }
    }

    @Override
    protected void selfAdapt(Notification msg) {
        super.selfAdapt(msg);

        Object notifier = msg.getNotifier();
        // Touch notifications change nothing, so they are ignored.
        if (notifier instanceof Resource && !msg.isTouch()) {
            Resource res = (Resource) notifier;
            switch (msg.getFeatureID(Resource.class)) {
                case Resource.RESOURCE__RESOURCE_SET:
                    Object oldValue = msg.getOldValue();
                    Object newValue = msg.getNewValue();

                    // The old set is remembered only when the resource moved to no set or to a set
                    // without this adapter; a move between two adapted sets records nothing.
                    if ((oldValue != null)
                            && ((newValue == null) || !((ResourceSet) newValue).eAdapters().contains(this))) {

                        resourceSetByNotifier.put(res, (ResourceSet) oldValue);
                    }
                    break;

                // Roots removed from a resource's contents are handled like containment removals.
                case Resource.RESOURCE__CONTENTS:
                    handleNotification(msg);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void handleContainment(Notification msg) {
        super.handleContainment(msg);
        // The base class has already processed the change; touches need no remembering.
        if (msg.isTouch()) {
            return;
        }
        handleNotification(msg);
    }

    private void handleNotification(Notification msg) {
        switch (msg.getEventType()) {
            // A SET whose old value is an EObject means a contained object was replaced, so that
            // old object is now detached.
            case Notification.SET:
            case Notification.REMOVE:
                // An object was removed. We must remember the resource set that
                // we were attached to, if any, because it is no longer available
                // from the hierarchy of the object
                Object oldValue = msg.getOldValue();
                if (oldValue instanceof EObject) {
                    ResourceSet owningRS = findResourceSet(msg);
                    // The identity set's contains returns false for null, so nothing is recorded
                    // when the owning set is unknown or unregistered.
                    if (resourceSets.contains(owningRS)) {
                        EObject obj = (EObject) oldValue;
                        ResourceSet objRS = UML2Util.getResourceSet(obj);
                        // An object that now sits in an adapted set, for example one moved within
                        // the model, needs no memory.
                        if ((objRS == null) || !objRS.eAdapters().contains(this)) {
                            resourceSetByNotifier.put(obj, owningRS);
                        }
                    }
                }
                break;

            case Notification.REMOVE_MANY:
                ResourceSet rs = findResourceSet(msg);
                if (resourceSets.contains(rs)) {
                    // For REMOVE_MANY, the old value is the collection of removed elements.
                    for (Object obj : (Collection<?>) msg.getOldValue()) {
                        if (obj instanceof EObject) {
                            EObject element = (EObject) obj;
                            ResourceSet objRS = UML2Util.getResourceSet(element);
                            if ((objRS == null) || !objRS.eAdapters().contains(this)) {
                                resourceSetByNotifier.put(element, rs);
                            }
                        }
                    }
                }
                break;
        }
    }

    private ResourceSet findResourceSet(Notification notification) {
        ResourceSet result = null;

        Object notifier = notification.getNotifier();
        if (notifier instanceof EObject) {
            InternalEObject obj = (InternalEObject) notifier;

            // A reasonable maximum depth for this loop
            for (int i = 0; i < 100_000; i++) {
                // Do we remember it already?
                result = resourceSetByNotifier.get(obj);
                if (result != null) {
                    break;
                }

                // Is it directly contained by a resource?
                Resource res = obj.eDirectResource();
                if (res != null) {
                    // Loaded by a resource set?
                    result = res.getResourceSet();
                    // A resource that has left its set may itself be remembered.
                    if (result == null) {
                        // We may have remembered the resource that we have been
                        // attached to
                        result = resourceSetByNotifier.get(res);
                    }
                    break;
                }

                // Keep looking
                obj = obj.eInternalContainer();
                // A root with no resource and no remembered entry leaves the result null.
                if (obj == null) {
                    // Dead end
                    break;
                }
            }
        } else if (notifier instanceof Resource) {
            // A resource notifier is looked up only through its current set, not through
            // remembered entries.
            result = ((Resource) notifier).getResourceSet();
        }

        return result;
    }

    /**
     * Reports only the current attachment, ignoring remembered entries; for any other type of
     * object it returns null.
     */
    static ResourceSet getResourceSetOf(Object obj) {
        ResourceSet result = null;

        if (obj instanceof EObject) {
            result = UML2Util.getResourceSet((EObject) obj);
        } else if (obj instanceof Resource) {
            result = ((Resource) obj).getResourceSet();
        } else if (obj instanceof ResourceSet) {
            result = (ResourceSet) obj;
        }

        return result;
    }
}
