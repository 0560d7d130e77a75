/*
 * Wraps an EMF notification, optionally under a different notifier, while reporting no change of
 * its own. The event type is -1 and the feature and values are null. Position and feature ID are
 * the 'none' markers, and every typed old/new value getter throws IllegalStateException. Callers
 * reach the real event through getWrappedNotification, and the notifier given to the constructor
 * through getNotifier.
 */
package emf.support;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationWrapper;

/**
 * Default implementation of a {@link NotificationWrapper}.
 *
 */
public class DefaultNotificationWrapper extends NotificationWrapper
{
    //
    // Constructors
    //

    /**
     * Creates a new {@link DefaultNotificationWrapper}.
     *
     */
    public DefaultNotificationWrapper(Notification notification)
    {
        // Only the wrapped notification is passed up, so the notifier field stays as
        // NotificationWrapper's one-argument constructor leaves it.
        super(notification);
    }

    /**
     * Creates a new {@link DefaultNotificationWrapper}.
     *
     */
    public DefaultNotificationWrapper(Object notifier, Notification notification)
    {
        // The notifier stored here is what getNotifier returns, whatever notifier the wrapped
        // notification itself reports.
        super(notifier, notification);
    }

    //
    // Methods
    //

    public Object getNotifier()
    {
        // Reads the field directly, so the result is exactly what the constructor stored.
        return this.notifier;
    }

    public Notification getWrappedNotification()
    {
        // PathedNotificationWrapper.isRecursive follows this link inward through nested wrappers.
        return this.notification;
    }

    @Override
    public int getEventType()
    {
        // -1 equals none of the Notification event-type constants, so the switches in
        // NotificationDispatcher match no case for this wrapper.
        return -1;
    }

    @Override
    public int getFeatureID(Class<?> expectedClass)
    {
        // With NO_FEATURE_ID, the feature-ID checks in NotificationDispatcher.dispatchResource and
        // dispatchResourceSet return early for this wrapper.
        return NO_FEATURE_ID;
    }

    @Override
    public Object getFeature()
    {
        return null;
    }

    @Override
    public Object getOldValue()
    {
        return null;
    }

    @Override
    public Object getNewValue()
    {
        return null;
    }

    @Override
    public boolean wasSet()
    {
        return false;
    }

    @Override
    public boolean isReset()
    {
        return false;
    }

    @Override
    public int getPosition()
    {
        return NO_INDEX;
    }

    @Override
    public boolean getOldBooleanValue()
    {
        // Every primitive and String value getter throws, since the wrapper carries no typed
        // values; those are read from getWrappedNotification instead.
        throw new IllegalStateException();
    }

    @Override
    public boolean getNewBooleanValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public byte getOldByteValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public byte getNewByteValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public char getOldCharValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public char getNewCharValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public double getOldDoubleValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public double getNewDoubleValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public float getOldFloatValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public float getNewFloatValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public int getOldIntValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public int getNewIntValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public long getOldLongValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public long getNewLongValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public short getOldShortValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public short getNewShortValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public String getOldStringValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public String getNewStringValue()
    {
        throw new IllegalStateException();
    }

    @Override
    public String toString()
    {
        // Adds the notifier and wrapped notification in parentheses after the parent's text, as in
        // '... (notifier: X, notification: Y)'.
        StringBuilder result = new StringBuilder(super.toString());

        result.append(" (notifier: ").append(this.notifier);
        result.append(", notification: ").append(this.notification);
        result.append(")");

        return result.toString();
    }
}
