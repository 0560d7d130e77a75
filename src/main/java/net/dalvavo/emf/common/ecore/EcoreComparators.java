/*
 * Supplies Comparators for Ecore elements: packages, classifiers, classes ranked by
 * builder-declared type lists, resources, feature values, and EObjects by their place in the
 * containment tree. The containment comparator climbs from the first object through an
 * OrderProvider until it reaches an ancestor whose subtree holds the second object. The provider
 * then orders the two children of that ancestor by containing feature and list position. The path
 * comparator adds a second stage for ties, which orders objects by the position of their root in
 * its resource and then by resource order. The shared comparators are static constants returned by
 * getters.
 */
package net.dalvavo.emf.common.ecore;

import emf.support.ObjectComparators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.FeatureMapUtil;

public class EcoreComparators {
	/**
	 * Orders two direct children of owner; the containment comparator calls it once it has found
	 * their nearest common container.
	 */
	public interface OrderProvider extends EcoreHelpers.ObjectNavigator {
	    public static final OrderProvider DEFAULT = new DefaultOrderProvider();

	    public int compare(EObject owner, EObject a, EObject b);
	}

	public static class DefaultOrderProvider extends EcoreHelpers.ObjectNavigator.DefaultNavigator implements OrderProvider {
	    @Override
		public int compare(EObject owner, EObject a, EObject b) {
			EStructuralFeature featureA = containingFeatureOf(owner, a);
			EStructuralFeature featureB = containingFeatureOf(owner, b);
			// When both children share a feature, the result is their position in that feature's
			// value; otherwise it is the feature ID difference, so IDs 2 and 5 give -3 and a sorts
			// first.
			if (featureA == featureB) {
				// A single-valued feature holds one child, so two distinct children in the same
				// feature imply a list.
				assert featureA.isMany();
				return FeatureMapUtil.isFeatureMap(featureA)
				        ? compareInFeatureMap((FeatureMap)owner.eGet(featureA), a, b)
				        : compareInList((List<?>)owner.eGet(featureA), a, b);
			} else {
				assert featureA != null && featureB != null;
				return featureA.getFeatureID() - featureB.getFeatureID();
			}
		}

		/** find objects in a list and compare their positions */
		protected int compareInList(List<?> elements, EObject a, EObject b) {
			// Indices 4 and 1 give 3, so b sorts first; an object missing from the list has index
			// -1 and sorts before every listed one.
			return elements.indexOf(a) - elements.indexOf(b);
		}

		/** find objects in a feature map and compare their positions */
		protected int compareInFeatureMap(FeatureMap elements, Object a, Object b) {
			// scan for both objects and stop as soon as both are found
			int indexA = -1;
			int indexB = -1;
			// Matches entry values by identity; a value never found keeps -1, so with a at index 3
			// and b missing the result is 4.
			for (int i = 0, len = elements.size(); i < len; i++) {
				Object value = elements.getValue(i);
				if (value == a) {
					indexA = i;
					if (indexB >= 0)
						break;
				} else if (value == b) {
					indexB = i;
					if (indexA >= 0)
						break;
				}
			}

			return indexA - indexB;
		}

		/** looks up the feature that contains the child in the owner */
		@Override
		public EStructuralFeature containingFeatureOf(EObject parent, EObject child) {
			// The inherited navigator lookup comes first; only derived or feature-map features are
			// replaced by their outermost group.
			EStructuralFeature feature = OrderProvider.super.containingFeatureOf(parent, child);
			if (feature.isDerived() || FeatureMapUtil.isFeatureMap(feature)) {
				// in the context of feature maps and derived features we
				// consider the outermost containing group feature
				BasicExtendedMetaData feInfo = new BasicExtendedMetaData();
				// Follows the extended-metadata group chain upward, so a feature in group g1 that
				// itself belongs to g2 yields g2; the 10000-step cap bounds the walk.
				for (int depth = 0; depth < 10000; depth++) {
					EStructuralFeature group = feInfo.getGroup(feature);
					if (group == null) {
						return feature;
					}
					feature = group;
				}
				return feature;
			}
			return feature;
		}
	}

	public static class ComparatorBuilder {
		/**
		 * Flat list of alternating class and Integer rank pairs in call order; the comparator
		 * tests the pairs in that order, so earlier entries win.
		 */
		final List<Object> values = new ArrayList<>();
		/**
		 * Ranks for exact classes, keyed by identity; unlike the values entries, they do not
		 * extend to subclasses.
		 */
		final Map<EClass, Integer> ranks = new IdentityHashMap<>();
		/**
		 * nextRank is the next rank to hand out and lastRank the one handed out most recently;
		 * both start at 0, so addAtLastRank before any ranked call uses rank 0.
		 */
		Integer nextRank;
		Integer lastRank;

		{
			nextRank = 0;
			lastRank = nextRank;
		}

		ComparatorBuilder() {
		}

		/** Adds a new rank for each class, first class gets lowest value */
		public ComparatorBuilder addRanked(EClass clazz) {
			values.add(clazz);
			// Example: addRanked(A), addRanked(B), addAtLastRank(C) gives A rank 0 and both B and
			// C rank 1.
			values.add(lastRank = nextRank++);
			return this;
		}

		/** Adds a class that shares the last assigned rank */
		public ComparatorBuilder addAtLastRank(EClass clazz) {
			values.add(clazz);
			values.add(lastRank);
			return this;
		}

		/** Assigns a new rank to exactly this class unless it already has one */
		public ComparatorBuilder rankNewClass(EClass clazz) {
			// nextRank advances even when the class already has a rank, because the argument is
			// evaluated before putIfAbsent.
			ranks.putIfAbsent(clazz, lastRank = nextRank++);
			return this;
		}

		/** Assigns the last rank to exactly this class unless it already has one */
		public ComparatorBuilder rankAtLastRank(EClass clazz) {
			ranks.putIfAbsent(clazz, lastRank);
			return this;
		}

		public Comparator<EClass> buildComparatorLowest() {
			// Classes that match nothing get -1 and sort before every ranked class.
			return new RankedClassComparator(values, ranks, -1);
		}

		public Comparator<EClass> buildComparatorHighest() {
			// Classes that match nothing get a rank above every rank handed out, so they sort
			// after all ranked classes.
			return new RankedClassComparator(values, ranks, nextRank + 1);
		}
	}

	static class RankedClassComparator implements Serializable, Comparator {
        private static final long serialVersionUID = -398205440531731572L;
		final Object[] entries;
		final Map<EClass, Integer> ranks;
		final int defaultRank;

		public RankedClassComparator(List<Object> entries, Map<EClass, Integer> ranks, int defaultRank) {
			super();
			this.entries = entries.toArray();
			// Copies both collections so that later builder calls do not change an already built
			// comparator.
			this.ranks = new IdentityHashMap<>(ranks);
			this.defaultRank = defaultRank;
		}

		public int compareClasses(EClass a, EClass b) {
			return a == b ? 0 : rankOf(a) - rankOf(b);
		}

		/**
		 * Takes the rank of the first entry whose class is the class itself or a supertype of it,
		 * lowered to the exact rank when that is smaller; with B ranked 1 and subclass C given
		 * exact rank 0, C gets 0, but with exact rank 3 it gets 1.
		 */
		private int rankOf(EClass a) {
			Integer exactRank = ranks.get(a);
			for (int i = 0; i < entries.length; i += 2) {
				if (((EClass)entries[i]).isSuperTypeOf(a)) {
					Integer rank = (Integer)entries[i + 1];
					return (exactRank != null && exactRank.compareTo(rank) <= 0) ? exactRank : rank;
				}
			}
			// No entry matched, so the result is the exact rank if there is one, else the
			// builder's default.
			return exactRank != null ? exactRank : defaultRank;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareClasses((EClass)arg0, (EClass)arg1);
		}
	}

	/**
	 * Orders by name with null names last, then by namespace URI ignoring case, then by
	 * ObjectComparators.tieBreakOrder for packages that are equal on both.
	 */
	static final Comparator<EPackage> PACKAGE_ORDER = Comparator
			.comparing(EPackage::getName, Comparator.nullsLast(Comparator.<String>naturalOrder()))
			.thenComparing(Comparator.comparing(EPackage::getNsURI, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
			.thenComparing(ObjectComparators.tieBreakOrder());

	public static Comparator<EPackage> getPackageOrder() {
		return PACKAGE_ORDER;
	}

	static final Comparator<EClassifier> CLASSIFIER_ID_ORDER =  byPackageThen(Comparator.comparingInt(EClassifier::getClassifierID));

	@SuppressWarnings("unchecked")
	public static <T extends EClassifier> Comparator<T> getClassifierIdOrder() {
		return (Comparator<T>)(Comparator<?>)CLASSIFIER_ID_ORDER;
	}

	static final Comparator<EClassifier> CLASSIFIER_NAME_ORDER =
			byPackageThen(Comparator.comparing(ENamedElement::getName, Comparator.nullsLast(Comparator.naturalOrder())));

	@SuppressWarnings("unchecked")
	public static <T extends EClassifier> Comparator<T> getClassifierNameOrder() {
		return (Comparator<T>)(Comparator<?>)CLASSIFIER_NAME_ORDER;
	}

	/**
	 * Packages decide first, with null packages last; byClass only orders classifiers within one
	 * package.
	 */
	public static <T extends EClassifier> Comparator<T> byPackageThen(Comparator<? super EClassifier> byClass) {
		return Comparator.<T, EPackage>comparing(EClassifier::getEPackage, Comparator.nullsLast(getPackageOrder()))
				.thenComparing(byClass);
	}

	/**
	 * Puts a supertype before its subtypes; classes unrelated by inheritance compare as 0, so this
	 * is not a total order.
	 */
	static final Comparator<EClass> ECLASS_ORDER = (a, b) -> {
		if (a != b) {
			 // order along the class hierarchy
			if (EcoreHelpers.isSuperOrSame(a,  b))
				return -1;
			if (EcoreHelpers.isSuperOrSame(b,  a))
				return 1;
		}
		return 0;
	};

	public static Comparator<EClass> getEClassOrder() {
		return ECLASS_ORDER;
	}

	public static ComparatorBuilder builder() {
		return new ComparatorBuilder();
	}

	/**
	 * Resources in the same ResourceSet compare by their index in its list; different sets, no
	 * set, or the same resource give 0.
	 */
	static final Comparator<Resource> RESOURCE_INDEX_ORDER = (a, b) -> {
		ResourceSet sa = a.getResourceSet();
		ResourceSet sb = b.getResourceSet();
		if (a != b && sa == sb && sa != null) {
			EList<?> resources = sa.getResources();
			return resources.indexOf(a) - resources.indexOf(b);
		}
		return 0;
	};

	public static Comparator<Resource> getResourceIndexOrder() {
		return RESOURCE_INDEX_ORDER;
	}

	public static Comparator<ResourceSet> getResourceSetOrder() {
		return ObjectComparators.tieBreakOrder();
	}

	/**
	 * Index order decides first, then the owning ResourceSets via the tie-break order, with null
	 * sets last.
	 */
	static final Comparator<Resource> RESOURCE_ORDER = resourceOrderThen(getResourceIndexOrder(),
			Comparator.nullsLast(getResourceSetOrder()));

	public static Comparator<Resource> getResourceOrder() {
		return RESOURCE_ORDER;
	}

	public static Comparator<Resource> resourceOrderThen(Comparator<Resource> resIdx, Comparator<ResourceSet> rsOrder) {
		return resIdx.thenComparing(Comparator.comparing(Resource::getResourceSet, rsOrder));
	}

	static final Comparator<? extends EObject> CONTAINMENT_ORDER = containmentComparator(OrderProvider.DEFAULT);

	@SuppressWarnings("unchecked")
	public static <T extends EObject> Comparator<T> getContainmentOrder() {
		return (Comparator<T>)CONTAINMENT_ORDER;
	}

    public static <T extends EObject> Comparator<T> containmentComparator(OrderProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Returns -1 when a contains b and 1 when b contains a; otherwise it climbs from a to the
        // first ancestor whose subtree holds b and lets the provider order a's branch against b's
        // branch under that ancestor.
        return (a, b) -> {
            if (a == b)
                return 0;
            if (EcoreHelpers.findChildTowards(provider, a, b) != null)
                return -1; // a contains b
            EObject x = a;
            // The climb stops at an object placed directly in a resource, so objects without a
            // common container below that level compare as 0.
            for (int remoteness = 0; provider.getDirectResource(x) == null;) {
                if (x == b)
                    return 1; // b contains a
                EObject next = provider.getContainer(x);
                if (next == b) // check b before null, in case b is rootless
                    return 1; // b contains a
                if (next == null)
                    break;
                // get the containment child tracking to b from next
                EObject nextChild = EcoreHelpers.findChildTowards(provider, next, b);
                if (nextChild != null) // if b is in the containment tree from here...
                {
                    assert next == provider.getContainer(nextChild);
                    // Example: a is P.items[2] and b lies under P.items[0]; at next = P, nextChild
                    // is items[0], so compare(P, a, items[0]) gives 2 and a sorts after b.
                    return provider.compare(next, x, nextChild); // compare next children
                }

                // check for loop
                x = next;
                // Caps the climb at 100000 levels in case the container chain loops.
                if (++remoteness > 100000)
                    break;
            }

            // no common container found
            // there is no sensible container order for them
            return 0;
        };
    }

	static final Comparator<? extends EObject> CONTAINMENT_RESOURCE_ORDER = containmentResourceComparator(OrderProvider.DEFAULT);

	@SuppressWarnings("unchecked")
	public static <T extends EObject> Comparator<T> getContainmentResourceOrder() {
		return (Comparator<T>)CONTAINMENT_RESOURCE_ORDER;
	}

	public static <T extends EObject> Comparator<T> containmentResourceComparator(OrderProvider provider) {
		// Containment order decides first, with nulls last; resource position only breaks its
		// ties.
		return containmentPathComparator(provider, Comparator.nullsLast(containmentComparator(provider)),
				Comparator.nullsLast(getResourceOrder()));
	}

    public static <T extends EObject> Comparator<T> containmentPathComparator(
			EcoreHelpers.ObjectNavigator provider, Comparator<EObject> parentOrder,
			Comparator<Resource> cmp) {
		Objects.requireNonNull(provider, "provider");
		Objects.requireNonNull(parentOrder, "eContainmentPath");
		Objects.requireNonNull(cmp, "resourcePath");

		// This second stage runs only when parentOrder returns 0, for example for objects in
		// separate trees.
		return (Comparator<T>)(Comparator)parentOrder.thenComparing((a, b) -> {
			// check the resource directly containing the eCP object
			EObject rootA = findResourceContainer(provider, a);
			EObject rootB = findResourceContainer(provider, b);
			// If both objects are attached, roots in the same resource compare by position in its
			// contents, and roots in different resources compare by cmp.
			if (rootA != null && rootB != null) {
				Resource rscA = provider.getDirectResource(rootA);
				Resource rscB = provider.getDirectResource(rootB);
				if (rscA == rscB) {
					EList<?> contents = rscA.getContents();
					return contents.indexOf(rootA) - contents.indexOf(rootB);
				}
				return cmp.compare(rscA, rscB);
			} else {
				// At least one root is null here, so parentOrder must accept null; the nullsLast
				// wrapper from containmentResourceComparator puts the detached object after the
				// attached one.
				return parentOrder.compare(rootA, rootB);
			}
		});
	}

	/**
	 * Climbs to the ancestor that sits directly in a resource, returning a itself if it already
	 * does; returns null when the chain ends without one or exceeds 100000 steps.
	 */
	static EObject findResourceContainer(EcoreHelpers.ObjectNavigator provider, EObject a) {
        for (int remoteness = 0; provider.getDirectResource(a) == null;) {
            EObject next = provider.getContainer(a);
            if (next == null || ++remoteness > 100000)
                return null;
            a = next;
        }
		return a;
	}

	/**
	 * valueCmp receives null for a missing value or for an object whose class lacks the feature,
	 * so it must accept null.
	 */
	public static <T extends EObject> Comparator<T> featureComparator(EStructuralFeature attr,
			Comparator<Object> valueCmp) {
		return featureValueComparator(attr, Object.class, valueCmp);
	}

	public static <T extends EObject, V> Comparator<T> featureValueComparator(EStructuralFeature attr,
			Class<V> valueClass,
			Comparator<? super V> valueCmp) {
		Objects.requireNonNull(attr, "feature");
		return (a, b) -> {
			return valueCmp.compare(featureValue(a, attr, valueClass), featureValue(b, attr, valueClass));
		};
	}

	static <T> T featureValue(EObject a, EStructuralFeature attr, Class<T> valueClass) {
		EClass aClass = a.eClass();
		EClass attrClass = attr.getEContainingClass();

		// Reads the value only when the object's class has the feature or either class is unknown;
		// a value of another type, or null, becomes null.
		if (aClass == null || attrClass == null || attrClass.isSuperTypeOf(aClass)) {
			Object value = a.eGet(attr);
			if (valueClass.isInstance(value))
				return valueClass.cast(value);
		}
		return null;
	}
}
