package emf.support;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Dispatches EMF {@link Notification}s to add, remove and non-containment handlers.
 *
 */
public abstract class NotificationDispatcher<C>
{
    //
    // Constructors
    //

    /**
     * Creates a new {@link NotificationDispatcher}.
     */
    public NotificationDispatcher()
    {
    }

    //
    // Methods
    //

    /**
     * Dispatches the specified {@link Notification}s to the {@link #dispatch(Object, Notification)} method.
     *
     * @param notifications - the notifications to dispatch
     */
    public void dispatchAll(C cursor, Iterable<Notification> notifications)
    {
        for (Notification n : notifications) {
            this.dispatch(cursor, n);
        }
    }

    /**
     * Dispatches a relevant {@link Notification} to the protected dispatch method matching its notifier's type.
     *
     * @param notification - the {@link Notification} to dispatch
     */
    public void dispatch(C cursor, Notification notification)
    {
        // Notifiers other than EObject, Resource and ResourceSet are dropped without any handler
        // call.
        if (this.isRelevant(cursor, notification)) {
            Object notifier = notification.getNotifier();

            if (notifier instanceof EObject) {
                this.dispatchObject(cursor, notification, (EObject) notifier);
            } else if (notifier instanceof Resource) {
                this.dispatchResource(cursor, notification, (Resource) notifier);
            } else if (notifier instanceof ResourceSet) {
                this.dispatchResourceSet(cursor, notification, (ResourceSet) notifier);
            }
        }
    }

    /**
     * For containment features, maps the notification's event type onto add and remove calls (a SET removes the
     * old value, then adds the new one); any other feature goes to {@link #handleNonContainment}.
     *
     * @param notification - the notification to dispatch
     * @param eObject - the notifying object
     */
    protected void dispatchObject(C cursor, Notification notification, EObject eObject)
    {
        if (this.isContainment(cursor, notification.getFeature())) {
            // MOVE, UNSET and other event types on a containment feature reach no handler.
            switch (notification.getEventType()) {
            case Notification.ADD:
                this.handleAdd(cursor, notification, eObject, notification.getNewValue());
                break;

            case Notification.ADD_MANY:
                // ADD_MANY and REMOVE_MANY carry a List of the affected children.
                this.handleAddAll(cursor, notification, eObject, (List<?>) notification.getNewValue());
                break;

            case Notification.REMOVE:
                this.handleRemove(cursor, notification, eObject, notification.getOldValue());
                break;

            case Notification.REMOVE_MANY:
                this.handleRemoveAll(cursor, notification, eObject, (List<?>) notification.getOldValue());
                break;

            // Remove runs before add, so handlers see the old child leave before the new one
            // arrives. Either value can be null, for example when setting a previously empty
            // reference, and handlers receive it as is.
            case Notification.SET:
                this.handleRemove(cursor, notification, eObject, notification.getOldValue());
                this.handleAdd(cursor, notification, eObject, notification.getNewValue());
                break;
            }
        } else {
            this.handleNonContainment(cursor, notification, eObject);
        }

    }

    protected void dispatchResource(C cursor, Notification notification, Resource resource)
    {
        // Only changes to the resource's contents list are dispatched, and SET is not handled for
        // it.
        if (notification.getFeatureID(Resource.class) != Resource.RESOURCE__CONTENTS) return;

        switch (notification.getEventType()) {
        case Notification.ADD:
            this.handleAdd(cursor, notification, resource, notification.getNewValue());
            break;

        case Notification.ADD_MANY:
            this.handleAddAll(cursor, notification, resource, (List<?>) notification.getNewValue());
            break;

        case Notification.REMOVE:
            this.handleRemove(cursor, notification, resource, notification.getOldValue());
            break;

        case Notification.REMOVE_MANY:
            this.handleRemoveAll(cursor, notification, resource, (List<?>) notification.getOldValue());
            break;
        }
    }

    protected void dispatchResourceSet(C cursor, Notification notification, ResourceSet resourceSet)
    {
        // Only changes to the resources list are dispatched, and SET is not handled for it.
        if (notification.getFeatureID(ResourceSet.class) != ResourceSet.RESOURCE_SET__RESOURCES) return;

        switch (notification.getEventType()) {
        case Notification.ADD:
            this.handleAdd(cursor, notification, resourceSet, notification.getNewValue());
            break;

        case Notification.ADD_MANY:
            this.handleAddAll(cursor, notification, resourceSet, (List<?>) notification.getNewValue());
            break;

        case Notification.REMOVE:
            this.handleRemove(cursor, notification, resourceSet, notification.getOldValue());
            break;

        case Notification.REMOVE_MANY:
            this.handleRemoveAll(cursor, notification, resourceSet, (List<?>) notification.getOldValue());
            break;
        }
    }

    /**
     * Each child is passed separately with the same notification, so handlers get one call per
     * element.
     */
    protected void handleAddAll(C cursor, Notification notification, Object container, List<?> added)
    {
        for (Object child : added) {
            this.handleAdd(cursor, notification, container, child);
        }
    }

    protected abstract void handleAdd(C cursor, Notification notification, Object container, Object child);

    protected void handleRemoveAll(C cursor, Notification notification, Object container, List<?> removed)
    {
        for (Object child : removed) {
            this.handleRemove(cursor, notification, container, child);
        }
    }

    protected abstract void handleRemove(C cursor, Notification notification, Object container, Object child);

    protected abstract void handleNonContainment(C cursor, Notification n, Object o);

    /**
     * Can be overridden to selectively discriminate concrete implementations based on the specified
     * {@link Notification}.  By default, only touch notifications are rejected.
     *
     * @param notification - the {@link Notification} to check
     * @return {@code boolean} - {@code true} if the specified {@code notification} is interesting to this instance
     */
    protected boolean isRelevant(C cursor, Notification notification)
    {
        // Touch notifications report no actual change.
        if (notification.isTouch()) return false;

        return true;
    }

    protected boolean isContainment(C cursor, Object feature)
    {
        if (!(feature instanceof EReference)) return false;

        EReference reference = (EReference) feature;

        if (!reference.isContainment()) return false;

        EClassifier featureType = reference.getEType();

        // Containment of Map.Entry instances counts as non-containment, so entries of a map-typed
        // feature go to handleNonContainment. A reference with no type is not treated as
        // containment either.
        return (featureType != null) && (featureType.getInstanceClass() != Map.Entry.class);
    }
}
