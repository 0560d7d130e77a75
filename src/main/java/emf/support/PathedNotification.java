/*
 * Marks a notification that carries a FeatureChain and the notification it wraps.
 */
package emf.support;

import org.eclipse.emf.common.notify.Notification;

public interface PathedNotification extends Notification
{
    //
    // Abstract methods
    //

    public abstract FeatureChain getChain();

    public abstract Notification getWrappedNotification();
}
