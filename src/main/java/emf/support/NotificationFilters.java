package emf.support;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.dalvavo.emf.common.ecore.EcoreHelpers;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * <p>
 * Factory methods and base type for {@link Notification} filters.  Each filter renders itself as an
 * OCL-like expression through {@link #toString()}.
 * </p>
 *
 */
public abstract class NotificationFilters
{
    //
    // Nested types
    //

    /**
     * <p>
     * Filter for {@link Notification}s that could be loosely compared to a filtered
     * {@link Iterable} or {@link List} or {@link Stream} or any of a dozen other possibilities.
     * </p>
     */
    public static interface NotificationMatcher
    {
        //
        // Abstract methods
        //

        /**
         * Evaluates this notification matcher against the {@code notification}.
         *
         * @param notification - the notification to check
         * @return {@code boolean} - {@code true} if this matcher is applicable to {@code notification}, otherwise {@code false}
         */
        public abstract boolean matches(Notification notification);
    }

    /**
     * <p>
     * A {@link NotificationMatcher} that can also test a notifier directly.
     * </p>
     *
     */
    public static interface NotifierFilter extends NotificationMatcher
    {
        //
        // Abstract methods
        //

        public abstract boolean matchesNotifier(Object notifier);
    }

    /**
     * <p>
     * Filter type similar in function to {@link NotifierFilter}, but dedicated to filtering on {@link Notification}s'
     * impacted features.
     * </p>
     *
     */
    public static interface FeatureFilter extends NotificationMatcher
    {
        //
        // Abstract methods
        //
    }

    /**
     * Matches when the notifier is an instance of eClass and the extra filter, if any, also
     * matches. A null eClass accepts any notifier, and a null extra filter adds no condition. It
     * renders as notifier.oclIsKindOf(X) and <extra>.
     */
    static class ClassFilter extends NotificationFilters implements NotifierFilter
    {
        //
        // Fields
        //

        final EClass eClass;

        final NotificationMatcher extraFilter;

        //
        // Constructors
        //

        ClassFilter(EClass eClass, NotificationMatcher extraFilter)
        {
            this.eClass = eClass;
            this. extraFilter = extraFilter;
        }

        //
        // Methods
        //

        @Override
        public boolean matchesNotifier(Object notifier)
        {
            return (this.eClass == null) || this.eClass.isInstance(notifier);
        }

        @Override
        public boolean matches(Notification notification)
        {
            if (!this.matchesNotifier(notification.getNotifier())) return false;

            return (this.extraFilter == null) || this.extraFilter.matches(notification);
        }

        /**
         * If both fields are null this renders an empty string. ofClassMatching returns MATCH_ALL
         * in that case instead.
         */
        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            boolean hasEClass = false;
            if (this.eClass != null) {
                hasEClass = true;
                sb.append("notifier.oclIsKindOf(");
                EcoreHelpers.appendClassifier(sb, this.eClass);
                sb.append(')');
            }

            if (this.extraFilter != null) {
                appendIf(sb, hasEClass, " and ");
                appendFilter(sb, this.extraFilter);
            }

            return sb;
        }
    }

    /**
     * Ignores its input and returns the fixed value, rendered as true or false. combine recognises
     * only the MATCH_NONE and MATCH_ALL instances, by identity, so any other instance is kept as
     * an ordinary filter.
     */
    static class ConstantFilter extends NotificationFilters implements NotifierFilter
    {
        //
        // Fields
        //

        final boolean value;

        // Constructors

        public ConstantFilter(boolean value)
        {
            this.value = value;
        }

        // Methods

        @Override
        public boolean matchesNotifier(Object notifier)
        {
            return this.value;
        }

        @Override
        public boolean matches(Notification notification)
        {
            return this.value;
        }

        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            return sb.append(this.value);
        }
    }

    /**
     * Matches if any member matches and stops at the first hit. An empty array matches nothing.
     * The array is held as given, so combine always passes its own array.
     */
    static class AnyOfFilter extends NotificationFilters implements NotifierFilter
    {
        //
        // Fields
        //

        final NotifierFilter[] filters;

        //
        // Constructors
        //

        public AnyOfFilter(NotifierFilter[] filters)
        {
            this.filters = filters;
        }

        //
        // Methods
        //

        @Override
        public boolean matchesNotifier(Object notifier)
        {
            for (NotifierFilter filter : this.filters) if (filter.matchesNotifier(notifier)) return true;

            return false;
        }

        @Override
        public boolean matches(Notification notification)
        {
            for (NotifierFilter filter : this.filters) if (filter.matches(notification)) return true;

            return false;
        }

        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            // Three members render as a or b or c, with no parentheses around the members.
            for (int i = 0; i < this.filters.length; i++) appendFilter(appendIf(sb, i > 0, " or "), this.filters[i]);

            return sb;
        }
    }

    /**
     * Base for filters whose own test is combined with an optional next filter. The base test
     * matches only when a next filter exists and matches.
     */
    abstract static class DelegatingFilter extends NotificationFilters implements NotificationMatcher
    {
        //
        // Fields
        //

        final NotificationMatcher filter;

        //
        // Protected Constructors
        //

        DelegatingFilter(NotificationMatcher filter)
        {
            this.filter = filter;
        }

        //
        // Methods
        //

        @Override
        public boolean matches(Notification notification)
        {
            return (this.filter != null) && this.filter.matches(notification);
        }

        /**
         * With conjunctive true this renders body and next, for filters that need both to hold.
         * With conjunctive false it renders (body or next), for filters whose own hit already
         * returns true. With no next filter only the body is written.
         */
        StringBuilder appendWithFlag(StringBuilder sb, boolean conjunctive)
        {
            if (this.filter == null) return this.appendBody(sb);

            if (conjunctive) {
                return appendFilter(this.appendBody(sb).append(" and "), this.filter);
            }

            appendBody(sb.append('(')).append(" or ");

            return appendFilter(sb, this.filter).append(')');
        }



        abstract StringBuilder appendBody(StringBuilder sb);
    }

    /**
     * Requires the event type to be in eventTypes, then defers to the feature filter. The array
     * must be sorted ascending for the binary search. withEventTypes sorts a copy, and the
     * single-type factories pass one element.
     */
    static final class EventTypeFilter extends DelegatingFilter implements NotificationMatcher
    {
        //
        // Fields
        //

        final int[] eventTypes;

        //
        // Constructors
        //

        public EventTypeFilter(FeatureFilter filter, int... eventTypes)
        {
            super(filter);

            this.eventTypes = eventTypes;
        }

        //
        // Methods
        //

        @Override
        public boolean matches(Notification notification)
        {
            int eventType = notification.getEventType();
            if (Arrays.binarySearch(this.eventTypes, eventType) < 0) return false;

            // Notifications without a feature match on their event type alone.

            if (notification.getFeature() == null) return true;

            // With no delegate, any notification that carries a feature fails here.
            return super.matches(notification);
        }

        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            return this.appendWithFlag(sb, true);
        }

        @Override
        StringBuilder appendBody(StringBuilder sb)
        {
            sb.append("Set{");
            for (int i = 0; i < this.eventTypes.length; i++) {
                String name = eventTypeName(this.eventTypes[i]);
                appendIf(sb, i > 0, ",").append(name);
            }

            return sb.append("}->includes(eventType)");
        }

        /**
         * Unknown event types render as <N/A> instead of throwing.
         */
        static String eventTypeName(int eventType)
        {
            switch (eventType) {
            case Notification.ADD: return "ADD";
            case Notification.ADD_MANY: return "ADD_MANY";
            case Notification.CREATE: return "CREATE";
            case Notification.MOVE: return "MOVE";
            case Notification.REMOVE: return "REMOVE";
            case Notification.REMOVE_MANY: return "REMOVE_MANY";
            case Notification.REMOVING_ADAPTER: return "REMOVING_ADAPTER";
            case Notification.RESOLVE: return "RESOLVE";
            case Notification.SET: return "SET";
            case Notification.UNSET: return "UNSET";

            default: return "<N/A>";
            }
        }
    }

    /**
     * Matches when the notification's feature is one of features, compared by identity. Otherwise
     * it falls through to the delegate, so a chain acts as a union.
     */
    static final class FeatureSetFilter extends DelegatingFilter implements FeatureFilter
    {
        //
        // Fields
        //

        final EStructuralFeature[] features;

        //
        // Constructors
        //

        public FeatureSetFilter(FeatureFilter filter, EStructuralFeature... features)
        {
            super(filter);

            this.features = features;
        }

        //
        // Methods
        //

        @Override
        public boolean matches(Notification notification)
        {
            Object feature = notification.getFeature();
            for (EStructuralFeature f : this.features) {
                if (f == feature) return true;
            }

            return super.matches(notification);
        }

        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            return this.appendWithFlag(sb, false);
        }

        @Override
        StringBuilder appendBody(StringBuilder sb)
        {
            sb.append("Set{");

            for (int i = 0; i < this.features.length; i++) {
                appendIf(sb, i > 0, ",");
                EcoreHelpers.appendFeatureQualified(sb, null, this.features[i], true);
            }

            return sb.append("}->includes(feature)");
        }
    }

    /**
     * Compares by name, so same-named features of different classes all match. Each entry must be
     * non-null because equals is called on it. A notification with no structural feature yields a
     * null name and matches no entry.
     */
    static final class FeatureNameFilter extends DelegatingFilter implements FeatureFilter
    {
        //
        // Fields
        //

        final String[] names;

        //
        // Constructors
        //

        public FeatureNameFilter(FeatureFilter delegate, String... names)
        {
            super(delegate);

            this.names = names;
        }

        //
        // Methods
        //

        @Override
        public boolean matches(Notification notification)
        {
            String name = this.featureNameOf(notification.getFeature());
            for (String n : this.names) if (n.equals(name)) return true;

            return super.matches(notification);
        }

        String featureNameOf(Object feature)
        {
            if (!(feature instanceof EStructuralFeature)) return null;

            return ((EStructuralFeature) feature).getName();
        }

        @Override
        StringBuilder appendTo(StringBuilder sb)
        {
            return this.appendWithFlag(sb, false);
        }

        @Override
        StringBuilder appendBody(StringBuilder sb)
        {
            sb.append("Set{");

            for (int i = 0; i < this.names.length; i++) {
                appendIf(sb, i > 0, ",");
                appendQuoted(sb, this.names[i]);
            }

            return sb.append("}->includes(feature.name)");
        }
    }

    //
    // Class Fields
    //

    public static final NotifierFilter MATCH_NONE = new ConstantFilter(false);

    /**
     * Shared instances that combine detects by identity.
     */
    public static final NotifierFilter MATCH_ALL = new ConstantFilter(true);

    //
    // Constructors
    //

    NotificationFilters()
    {
    }

    //
    // Methods
    //

    /**
     * Creates a {@link NotifierFilter} to match {@link Notification}s with {@link Notifier}s of at least the specified
     * {@link EClass}.
     *
     * @param eClass - the {@link EClass} dictating the required {@link Notifier} type (must not be {@code null})
     * @return {@link NotifierFilter} - an applicable {@link NotifierFilter}
     * @throws NullPointerException if {@code eClass} is {@code null}
     */
    public static NotifierFilter ofClass(EClass eClass)
    {
        Objects.requireNonNull(eClass, "eClass");

        return new ClassFilter(eClass, null);
    }

    /**
     * With no event types the feature filter is used alone, so any event on the feature matches.
     */
    public static NotifierFilter ofClassFeatureEvents(EClass eClass, EStructuralFeature feature, int... eventTypes)
    {
        return ofClassMatching(eClass, withEventTypes(new FeatureSetFilter(null, feature), eventTypes));
    }

    public static NotifierFilter ofClassNamedFeatureEvents(EClass eClass, String featureName, int... eventTypes)
    {
        return ofClassMatching(eClass, withEventTypes(new FeatureNameFilter(null, featureName), eventTypes));
    }

    /**
     * When features is empty the event filter has no delegate. Then only notifications of
     * eventType that carry no feature pass.
     */
    public static NotifierFilter ofClassEventsFeatures(EClass eClass, int eventType, EStructuralFeature... features)
    {
        return ofClassMatching(eClass, new EventTypeFilter(features(features), eventType));
    }

    public static NotifierFilter ofClassEventsFeatureNames(EClass eClass, int eventType, String... featureNames)
    {
        return ofClassMatching(eClass, new EventTypeFilter(featureNames(featureNames), eventType));
    }

    public static NotifierFilter ofClassMatching(EClass eClass, NotificationMatcher matcher)
    {
        // Returns MATCH_ALL instead of a ClassFilter that tests nothing.
        if ((eClass == null) && (matcher == null)) return MATCH_ALL;

        return new ClassFilter(eClass, matcher);
    }

    public static NotificationMatcher eventTypes(int... eventTypes)
    {
        return withEventTypes(null, eventTypes);
    }

    /**
     * Sorts a clone so the caller's array keeps its order and the binary search in EventTypeFilter
     * holds; {5, 3} is stored as {3, 5}. A null or empty array returns delegate, which may itself
     * be null.
     */
    public static NotificationMatcher withEventTypes(FeatureFilter delegate, int... eventTypes)
    {
        if (eventTypes == null || eventTypes.length < 1) return delegate;

        int[] copy = eventTypes.clone();
        Arrays.sort(copy);

        return new EventTypeFilter(delegate, copy);
    }

    public static FeatureFilter features(EStructuralFeature... features)
    {
        return withFeatures(null, features);
    }

    /**
     * Clones the array so later changes to the caller's array don't alter the filter. A null or
     * empty array returns delegate unchanged, possibly null.
     */
    public static FeatureFilter withFeatures(FeatureFilter delegate, EStructuralFeature... features)
    {
        if ((features == null) || (features.length < 1)) return delegate;

        return new FeatureSetFilter(delegate, features.clone());
    }

    public static FeatureFilter featureNames(String... names)
    {
        return withFeatureNames(null, names);
    }

    public static FeatureFilter withFeatureNames(FeatureFilter delegate, String... names)
    {
        if ((names == null) || (names.length < 1)) return delegate;

        return new FeatureNameFilter(delegate, names.clone());
    }

    /**
     * Combines the specified {@code filters} into a single {@link NotifierFilter} that matches if any of them matches.
     * {@link #MATCH_ALL} among the {@code filters} yields {@link #MATCH_ALL}; {@link #MATCH_NONE} entries are skipped.
     *
     * @param filters - a list of {@link NotifierFilter}s (must not be {@code null})
     * @return {@link NotifierFilter} - the combined filter
     * @throws NullPointerException if {@code filters} is {@code null}
     */
    public static NotifierFilter combine(List<NotifierFilter> filters)
    {
        // Sized for the worst case and trimmed only when entries were skipped. Four filters with
        // one MATCH_NONE give a copy of length 3.
        NotifierFilter[] array = new NotifierFilter[filters.size()];

        int count = 0;
        for (NotifierFilter filter : filters) {
            if (filter == MATCH_ALL) return MATCH_ALL;
            if (filter == MATCH_NONE) continue;

            array[count++] = filter;
        }

        // An empty list yields MATCH_ALL, one holding only MATCH_NONE yields MATCH_NONE. A single
        // remaining filter is returned without a wrapper.
        if (count == 0) return filters.isEmpty() ? MATCH_ALL : MATCH_NONE;
        if (count == 1) return array[0];

        return new AnyOfFilter((count == array.length) ? array : Arrays.copyOf(array, count));
    }

    /**
     * A null or empty array yields MATCH_ALL. combine copies the entries, so the result does not
     * follow later changes to the caller's array.
     */
    public static NotifierFilter anyOf(NotifierFilter... filters)
    {
        return combine(toList(filters));
    }

    @Override
    public final String toString()
    {
        // Final so that every filter renders through appendTo.
        return this.appendTo(new StringBuilder()).toString();
    }

    abstract StringBuilder appendTo(StringBuilder sb);

    StringBuilder appendFilter(StringBuilder sb, NotificationMatcher filter)
    {
        // Matchers outside this hierarchy render through their own toString.
        return (filter instanceof NotificationFilters) ? ((NotificationFilters) filter).appendTo(sb) : sb.append(filter);
    }

    static <E> List<E> toList(E[] array)
    {
        return ((array == null) || (array.length < 1)) ? Collections.emptyList() : Arrays.asList(array);
    }

    static StringBuilder appendQuoted(StringBuilder sb, String s)
    {
        return sb.append('\'').append(s).append('\'');
    }

    static StringBuilder appendIf(StringBuilder sb, boolean test, Object o)
    {
        return test ? sb.append(o) : sb;
    }
}
