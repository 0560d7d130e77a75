/*
 * Pairs DefaultNotificationWrapper with a FeatureChain. Wrappers can nest through the wrapped
 * notification, and isRecursive walks that nesting.
 */
package emf.support;

import org.eclipse.emf.common.notify.Notification;

public class PathedNotificationWrapper extends DefaultNotificationWrapper implements PathedNotification
{
    //
    // Fields
    //

    protected FeatureChain chain;

    //
    // Constructors
    //

    public PathedNotificationWrapper(FeatureChain chain, Object notifier, Notification notification)
    {
        super(notifier, notification);

        this.chain = chain;
    }

    //
    // Methods
    //

    @Override
    public FeatureChain getChain()
    {
        return this.chain;
    }

    /**
     * Returns whether this wrapper's notifier already appears among the chain of wrapped {@link PathedNotification}s.
     */
    public boolean isRecursive()
    {
        // Follows getWrappedNotification inward while each link is a PathedNotification, comparing
        // notifiers by identity. The first plain notification ends the walk unchecked. For
        // example, if this wraps P1 (notifier X), which wraps a plain N, the result is true only
        // if this notifier is X.
        Notification wrappedNotification = this.notification;
        while (wrappedNotification instanceof PathedNotification) {
            if (wrappedNotification.getNotifier() == this.notifier) return true;

            wrappedNotification = ((PathedNotification) wrappedNotification).getWrappedNotification();
        }

        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(super.toString());

        result.append(" (path: ").append(this.chain);
        result.append(", notifier: ").append(this.notifier);
        result.append(", notification: ").append(this.notification);
        result.append(")");

        return result.toString();
    }
}
