/*
 * Models a directed path of Ecore features and walks it over EMF object graphs in both directions.
 * A builder checks each step, links the steps into a doubly-linked list, and picks a segment
 * subclass for each one: attribute, containment, reference with an opposite, one-way reference, or
 * an inverse step. build() interns the chain, so equal paths share one instance. Forward
 * resolution starts at the first segment and passes each step's value into the next step;
 * container resolution starts at the last segment and follows previous links through inverse
 * steps. Steps over one-way inverses read an ECrossReferenceAdapter, and they throw for an object
 * in a resource that has none attached.
 */
package emf.support;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dalvavo.emf.common.ecore.EcoreHelpers;

import org.eclipse.emf.common.util.InterningSet;
import org.eclipse.emf.common.util.WeakInterningHashSet;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EReferenceImpl;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path of features in an element space.
 *
 * This path is assumed to have a direction, from some referencing {@link EObject}s to their referenced {@link EObject}s, aka. root to leaf.
 *
 * Segment instance can be obtained by
 * - FeatureChain#getFirst()
 * - FeatureChain#getLast()
 * - FeatureChain#first and more segment's FeatureChainSegment#next
 *
 */
public final class FeatureChain implements Iterable<FeatureChain.FeatureChainSegment> {

  private static final Logger LOG = LoggerFactory.getLogger(FeatureChain.class);

  /**
   * Default predicate for segments built without one. Code compares against it by identity, so it
   * marks a segment as having no condition, both in keys and in toString output.
   */
  private static final Predicate<Object> MATCH_ALL = o -> true;

  /**
   * Weak interning table for built chains. Lookup uses pathHash and equalsPath instead of
   * FeatureChain's identity equals. Chains with the same inclusive flag and the same features,
   * classes and predicate instances therefore map to one instance. Entries drop out once no longer
   * strongly reachable. The set itself is the lock held around intern in build.
   */
  static final InterningSet<FeatureChain> INTERNED_PATHS = new WeakInterningHashSet<FeatureChain>() {
    private static final long serialVersionUID = 1L;

    protected int hashOf(FeatureChain x) {
      return x.pathHash();
    }

    protected boolean equalOf(FeatureChain x1, FeatureChain x2) {
      return x1.equalsPath(x2);
    }

    // These equals/hashCode overrides route the set's own comparisons to equalOf and hashOf, which
    // is what makes interning structural rather than by identity.
    @Override
    protected boolean equals(FeatureChain o1, FeatureChain o2) {
      return equalOf(o1, o2);
    }

    @Override
    protected int hashCode(FeatureChain o) {
      return hashOf(o);
    }
  };

  /**
   * Stored flag that takes part in hashing, equality and toString; when it is set, checkSegments
   * requires the last feature to be an EReference.
   */
  final boolean inclusive;
  /**
   * Head and tail of the segment list; first is never null for a built chain because checkSegments
   * rejects an empty builder.
   */
  final FeatureChainSegment first;
  final FeatureChainSegment last;

  /**
   * Claims every segment by writing this chain into its owner field, walking next links from
   * first; last is taken as given and is not recomputed.
   */
  FeatureChain(boolean inclusive, FeatureChainSegment first, FeatureChainSegment last) {
    for (FeatureChainSegment segment = first; segment != null; segment = segment.next) {
      segment.owner = this;
    }

    this.inclusive = inclusive;
    this.first = first;
    this.last = last;
  }

  public static FeatureChainBuilder builder() {
    return new FeatureChainBuilder();
  }

  /**
   * Shortcut for a one-segment chain; like every build() result it is interned, so equal calls
   * return the same instance while that instance stays reachable.
   */
  public static FeatureChain ofFeature(EStructuralFeature feature) {
    return builder().addFeature(feature).build();
  }

  /**
   * Appends the features in array order, so each feature after the first must be readable on the
   * previous reference's type; an empty array fails in checkSegments.
   */
  public static FeatureChain ofFeatures(EStructuralFeature... features) {
    FeatureChainBuilder builder = builder();
    for (EStructuralFeature feature : features) {
      builder.addFeature(feature);
    }

    return builder.build();
  }

  /**
   * Iterates from first along next links and hands out the chain's own segment objects, not
   * copies; nextSegment throws NoSuchElementException past the end.
   */
  @Override
  public Iterator<FeatureChainSegment> iterator() {
    return new Iterator<FeatureChainSegment>() {
      FeatureChainSegment current = getFirst();

      @Override
      public boolean hasNext() {
        return current != null;
      }

      public FeatureChainSegment nextSegment() {
        if (current == null) {
          throw new NoSuchElementException();
        }
        FeatureChainSegment tmp = current;
        current = current.next;

        return tmp;
      }

      @Override
      public FeatureChainSegment next() {
        return nextSegment();
      }
    };
  }

  /////////////////////////////////////////////////////////////////////////////

  public boolean isInclusive() {
    return inclusive;
  }

  public FeatureChainSegment getFirst() {
    return first;
  }

  public FeatureChainSegment getLast() {
    return last;
  }

  /////////////////////////////////////////////////////////////////////////////

  public EClass getEClass() {
    return getFirst().getEClass();
  }

  public EClassifier getEType() {
    return getLast().getEType();
  }

  /////////////////////////////////////////////////////////////////////////////

  public boolean hasMany() {
    return hasManySegment(true);
  }

  /**
   * True when any segment reports many values in the given mode. Base segments answer
   * feature.isMany() whatever resolving is, while InverseSegment answers resolving itself. For
   * example, a single-valued reference followed by an InverseSegment gives true for resolving=true
   * and false for resolving=false.
   */
  public boolean hasManySegment(boolean resolving) {
    for (FeatureChainSegment segment = first; segment != null; segment = segment.next) {
      if (segment.hasManyValues(resolving)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Cast helper for resolved leaf values. It is allowed only when the last segment is a reference
   * kind, and it throws IllegalStateException for an attribute leaf before casting.
   */
  public EObject asEObject(Object o) {
    checkLeaf();
    return (EObject) o;
  }

  /**
   * Same leaf check as asEObject, then an unchecked view of the caller's own set as Set<EObject>;
   * the elements are not inspected.
   */
  public Set<EObject> asEObjectSet(Set<?> set) {
    checkLeaf();
    @SuppressWarnings("unchecked")
    Set<EObject> objects = (Set<EObject>) set;
    return objects;
  }

  /////////////////////////////////////////////////////////////////////////////

  public boolean hasManyInverse() {
    return hasManyInverseSegment(true);
  }

  /**
   * True when any segment can yield several owners when walked backwards. NonNavigableSegment
   * answers resolving. OppositeSegment and its subclasses answer whether their opposite reference
   * is many. Base and containment segments answer false.
   */
  public boolean hasManyInverseSegment(boolean resolving) {
    for (FeatureChainSegment segment = first; segment != null; segment = segment.next) {
      if (segment.hasManyInverseSegment(resolving)) {
        return true;
      }
    }

    return false;
  }

  /////////////////////////////////////////////////////////////////////////////

  public Object resolveValue(EObject eObject) {
    return resolveValue(eObject, null);
  }

  /**
   * Walks forward from the first segment and stops before boundary. A boundary equal to getFirst()
   * returns eObject itself, and a null boundary runs the whole chain. A step whose feature is
   * many-valued makes resolveStep throw.
   */
  public Object resolveValue(EObject eObject, FeatureChainSegment boundary) {
    return getFirst().resolveValue(eObject, boundary);
  }

  /////////////////////////////////////////////////////////////////////////////

  public Set<Object> resolveValues(EObject eObject) {
    return resolveValues(eObject, null);
  }

  /**
   * Collects every value reachable from eObject into a HashSet, one segment at a time, so a value
   * reached along several routes appears once.
   */
  public Set<Object> resolveValues(EObject eObject, FeatureChainSegment boundary) {
    Set<Object> result = getFirst().collectValues(eObject, boundary, HashSet::new);

    // An empty result becomes the shared immutable empty set and any other result is wrapped
    // read-only, so callers cannot modify what is returned.
    return result.isEmpty() ? Collections.emptySet()
        : Collections.unmodifiableSet(result);
  }

  public Set<Object> resolveValuesFrom(Collection<EObject> eObjects) {
    return resolveValuesFrom(eObjects, null);
  }

  /**
   * Same as resolveValues but seeded with several roots. The input collection is copied rather
   * than returned, even when boundary is the first segment.
   */
  public Set<Object> resolveValuesFrom(Collection<EObject> eObjects, FeatureChainSegment boundary) {
    Set<Object> result = getFirst().collectValues(eObjects, boundary, HashSet::new);

    return result.isEmpty() ? Collections.emptySet()
        : Collections.unmodifiableSet(result);
  }

  /////////////////////////////////////////////////////////////////////////////

  public EObject resolveContainer(EObject eObject) {
    return resolveContainer(eObject, null);
  }

  /**
   * Walks backwards from the last segment through inverse steps and stops before boundary. The
   * result is the object that boundary's forward step would produce. With a null boundary the walk
   * yields the root-side owner, or null when any inverse step finds none.
   */
  public EObject resolveContainer(EObject eObject, FeatureChainSegment boundary) {
    return getLast().resolveContainer(eObject, boundary);
  }

  /////////////////////////////////////////////////////////////////////////////

  public Set<EObject> resolveContainers(EObject eObject) {
    return resolveContainers(eObject, null);
  }

  public Set<EObject> resolveContainers(EObject eObject, FeatureChainSegment boundary) {
    // Collects every owner backwards into a HashSet; where several one-way referrers would make
    // resolveContainer throw, all of them are kept here.
    Set<EObject> result = getLast().collectContainers(eObject, boundary, HashSet::new);

    return result.isEmpty() ? Collections.emptySet()
        : Collections.unmodifiableSet(result);
  }

  public Set<EObject> resolveContainersFrom(Collection<EObject> eObjects) {
    return resolveContainersFrom(eObjects, null);
  }

  public Set<EObject> resolveContainersFrom(Collection<EObject> eObjects, FeatureChainSegment boundary) {
    Set<EObject> result = getLast().collectContainers(eObjects, boundary, HashSet::new);

    return result.isEmpty() ? Collections.emptySet()
        : Collections.unmodifiableSet(result);
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("[");
    sb.append("inclusive=").append(inclusive).append(',');
    sb.append("path=");
    {
      FeatureChainSegment segment = getFirst();
      EClassifier previousEType = null;
      while (segment != null) {
        EClass eClass = segment.getEClass();
        // The last argument asks for class qualification only when the segment's class differs
        // from the previous segment's type, which always holds for the first segment because
        // previousEType starts as null.
        EcoreHelpers.appendFeatureQualified(sb, eClass, segment.getFeature(), previousEType != eClass);
        sb.append('.');
        previousEType = segment.getEType();

        segment = segment.getNext();
      }
      // Replaces the trailing '.' left after the last segment with the closing bracket; this
      // relies on a built chain having at least one segment.
      sb.setCharAt(sb.length() - 1, ']');
    }

    return sb.toString();
  }

  /**
   * Structural hash consistent with equalsPath. It is seeded with Boolean.hashCode(inclusive),
   * 1231 or 1237, and folded with factor 37 per segment. A non-inclusive one-segment chain with
   * segment hash h gives 1237*37 + h = 45769 + h. Reordering the segments changes the result.
   */
  int pathHash() {
    int result = Boolean.hashCode(inclusive);

    FeatureChainSegment segment = first;
    while (segment != null) {
      result = result * 37 + segment.segmentHash();
      segment = segment.next;
    }

    return result;
  }

  /**
   * Compares the chains segment by segment with sameSegment, which returns false against null, so
   * a shorter other chain fails inside the loop; the final check rejects a longer one.
   */
  boolean equalsPath(FeatureChain other) {
    if (other == null) {
      return false;
    }
    if (inclusive != other.inclusive) {
      return false;
    }

    FeatureChainSegment otherSegment = other.first;
    FeatureChainSegment segment = first;
    while (segment != null) {
      if (!segment.sameSegment(otherSegment)) {
        return false;
      }
      otherSegment = otherSegment.next;
      segment = segment.next;
    }

    return otherSegment == null;
  }

  /**
   * Picks the segment kind from the feature. A reference with an opposite becomes OppositeSegment;
   * this test comes before the containment test, so a containment that has an opposite is also an
   * OppositeSegment. A containment without an opposite becomes ContainmentSegment, any other
   * reference becomes NonNavigableSegment, and an attribute becomes a plain FeatureChainSegment.
   */
  static FeatureChainSegment segmentFor(EStructuralFeature feature, EClass eClass, Predicate<Object> predicate) {
    if (feature instanceof EReference ref) {
      EReference opposite = ref.getEOpposite();
      if (opposite != null) {
        return new OppositeSegment(ref, opposite, eClass, predicate);
      }
      if (ref.isContainment()) {
        return new ContainmentSegment(ref, eClass, predicate);
      }
      return new NonNavigableSegment(ref, eClass, predicate);
    }

    return new FeatureChainSegment(feature, eClass, predicate);
  }

  /**
   * Builds a step that walks inverse backwards, from an object of inverse's type to the objects
   * holding it. With an opposite, the step navigates that opposite forward. Otherwise a synthetic
   * InverseReference serves as the feature, and the step reads eContainer for a containment or the
   * cross-reference settings for a one-way reference.
   */
  static FeatureChainSegment inverseSegmentFor(EClass eClass, EReference inverse, Predicate<Object> predicate) {
    EReference opposite = inverse.getEOpposite();
    if (opposite != null) {
      return new OppositeSegment(opposite, inverse, eClass, predicate);
    }
    if (inverse.isContainment()) {
      return new ContainerSegment(inverse, eClass, predicate);
    }
    return new InverseSegment(inverse, eClass, predicate);
  }

  /**
   * isReferenceLeaf is false only for the plain attribute segment, since every other kind
   * overrides it to true, so this throws exactly when the chain ends in an attribute.
   */
  void checkLeaf() {
    if (!getLast().isReferenceLeaf()) {
      throw new IllegalStateException("the leaf feature must be EReference");
    }
  }

  /**
   * Validates one forward append against the current tail. next is required, and an explicit
   * nextEClass must own next among all its features. A derived reference must have its opposite
   * set. When a tail exists, the tail must be a reference whose type EcoreHelpers.areCompatible
   * accepts against the class next is read on.
   */
  static void checkAppend(FeatureChainSegment last, EStructuralFeature next, EClass nextEClass) {
    Objects.requireNonNull(next, "feature");
    if (nextEClass != null) {
      if (!nextEClass.getEAllStructuralFeatures().contains(next)) {
        throw new IllegalArgumentException("eClass: eClass must have that feature");
      }
    }
    if ((next instanceof EReference) && next.isDerived() && !next.eIsSet(EcorePackage.Literals.EREFERENCE__EOPPOSITE)) {
      throw new IllegalArgumentException("features: derived features must have its opposite");
    }

    // The first segment has nothing it must be reachable from, so only the per-feature checks
    // above apply to it.
    if (last == null) {
      return;
    }

    EStructuralFeature prev = last.getFeature();
    if (!(prev instanceof EReference)) {
      throw new IllegalArgumentException("features: non-leaf features must be EReference");
    }

    // An explicit nextEClass stands in for the next feature's containing class when checking that
    // it can be reached from the previous reference's type.
    EClass prevType = (EClass) prev.getEType();
    if (!EcoreHelpers.areCompatible(nextEClass != null ? nextEClass : next.getEContainingClass(), prevType)) {
      throw new IllegalArgumentException("features: all features must be reachable");
    }
  }

  /**
   * Validates an inverse append. An explicit start class must be accepted by
   * EcoreHelpers.isSuperOrSame against inverse's type. A reference with an opposite passes only
   * when inverse itself is not derived and its opposite is.
   */
  static void checkInverse(EClass eClass, EReference inverse) {
    Objects.requireNonNull(inverse, "inverse");
    if (eClass != null) {
      EClass type = (EClass) inverse.getEType();
      if (!EcoreHelpers.isSuperOrSame(type, eClass)) {
        throw new IllegalArgumentException("inverse: must be able to refer eClass");
      }
    }

    EReference opposite = inverse.getEOpposite();
    if (opposite != null) {
      if (inverse.isDerived() || !opposite.isDerived()) {
        throw new IllegalArgumentException("inverse: must be non-navigable reference");
      }
    }
  }

  /**
   * Runs at create time. It rejects a builder with no segments, and for an inclusive chain it
   * requires the tail's feature to be an EReference. Any segment followed by an addSegment append
   * was already forced to be a reference by checkAppend.
   */
  static void checkSegments(boolean inclusive, FeatureChainSegment first, FeatureChainSegment last) {
    if (first == null) {
      throw new IllegalArgumentException("segments: must not be empty");
    }

    if (inclusive) {
      if (!(last.getFeature() instanceof EReference)) {
        throw new IllegalArgumentException("inclusive: all features must be EReference");
      }
    }
  }

  /**
   * Path builder.
   */
  public static class FeatureChainBuilder {

    /**
     * Mutable state filled by append; the segments are linked in place and handed directly to the
     * FeatureChain built from them.
     */
    boolean inclusive;
    FeatureChainSegment first;
    FeatureChainSegment last;

    FeatureChainBuilder() {
    }

    public FeatureChainBuilder setInclusive(boolean value) {
      inclusive = value;
      return this;
    }

    public FeatureChainBuilder addFeature(EStructuralFeature next) {
      return addFeature(null, next);
    }

    public FeatureChainBuilder addFeature(EClass nextEClass, EStructuralFeature next) {
      return addSegment(nextEClass, next, null);
    }

    /**
     * Checks the append, may replace the step's class with the tail's type, and then creates the
     * segment kind through segmentFor. A null predicate becomes MATCH_ALL in the segment
     * constructor.
     */
    public FeatureChainBuilder addSegment(EClass nextEClass, EStructuralFeature next, Predicate<Object> predicate) {
      checkAppend(last, next, nextEClass);

      // When EcoreHelpers.isSuperOrSame accepts the feature's class against the tail's type, the
      // tail's type is used instead, so the step's isInstance test runs against what the previous
      // step yields. If that type differs from the feature's containing class, the segment key
      // becomes a SegmentKey instead of the bare feature.
      if (last != null) {
        final EClass lastType = (EClass) last.getEType();
        final EClass nextContainer = nextEClass != null ? nextEClass : next.getEContainingClass();
        if (EcoreHelpers.isSuperOrSame(nextContainer, lastType)) {
          // reuse existing segment type if possible
          nextEClass = lastType;
        }
      }

      append(FeatureChain.segmentFor(next, nextEClass, predicate));
      return this;
    }

    public FeatureChainBuilder addInverse(EReference inverse) {
      return addInverse(null, inverse);
    }

    public FeatureChainBuilder addInverse(EClass eClass, EReference inverse) {
      return addInverse(eClass, inverse, null);
    }

    /**
     * Inverse counterpart of addSegment. checkInverse runs instead of checkAppend, so reachability
     * from the tail is not validated. When eClass stays null, the segment constructor falls back
     * to its feature's containing class.
     */
    public FeatureChainBuilder addInverse(EClass eClass, EReference inverse, Predicate<Object> predicate) {
      checkInverse(eClass, inverse);

      if (last != null) {
        final EClass lastType = (EClass) last.getEType();
        final EClass nextContainer = eClass != null ? eClass : inverse.getEReferenceType();
        if (EcoreHelpers.isSuperOrSame(nextContainer, lastType)) {
          // reuse existing segment type if possible
          eClass = lastType;
        }
      }

      append(FeatureChain.inverseSegmentFor(eClass, inverse, predicate));
      return this;
    }

    /**
     * Validates, constructs and then interns the chain. If an equal chain is already held, that
     * instance is returned and the new one is dropped. Two built chains that are equal by
     * equalsPath and both reachable are therefore the same instance.
     */
    public FeatureChain build() {
      FeatureChain result = create();

      // use static variable as lock object to synchronize whole path in same instance
      synchronized (INTERNED_PATHS) {
        result = INTERNED_PATHS.intern(result);
      }
      return result;
    }

    FeatureChain create() {
      FeatureChain.checkSegments(inclusive, first, last);
      return new FeatureChain(inclusive, first, last);
    }

    /**
     * Links next after the tail in both directions; the first append only sets first, and last
     * always moves to the new segment.
     */
    void append(FeatureChainSegment next) {
      if (first == null) {
        first = next;
      } else {
        next.previous = last;
        last.next = next;
      }
      last = next;
    }
  }

  /**
   * Cache key for segments.
   *
   * it forwards equality to first feature if there is no-conditions.
   */
  static class SegmentKey {
    final EStructuralFeature feature;
    final EClass eClass;
    final Predicate<Object> predicate;

    SegmentKey(EStructuralFeature feature, EClass eClass, Predicate<Object> predicate) {
      this.feature = feature;
      this.eClass = eClass;
      this.predicate = predicate;
    }

    /**
     * Returns the feature itself as the key when the segment uses the feature's own containing
     * class and no predicate, so such segments key equal to their feature. Otherwise it returns a
     * SegmentKey that compares all three parts by identity. All arguments must be non-null; the
     * segment constructor's defaults supply the class and the predicate.
     */
    static Object keyFor(EStructuralFeature feature, EClass eClass, Predicate<Object> predicate) {
      assert feature != null && eClass != null && predicate != null;
      if (eClass != feature.getEContainingClass() || predicate != MATCH_ALL) {
        return new SegmentKey(feature, eClass, predicate);
      }

      return feature;
    }

    @Override
    public int hashCode() {
      return (feature.hashCode() * 37 + eClass.hashCode()) * 37 + predicate.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof SegmentKey)) {
        return false;
      }
      SegmentKey other = (SegmentKey) o;
      if (feature != other.feature) {
        return false;
      }
      if (eClass != other.eClass) {
        return false;
      }
      if (predicate != other.predicate) {
        return false;
      }

      return true;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getClass().getSimpleName());
      sb.append("[");
      {
        sb.append("feature=");
        EcoreHelpers.appendFeature(sb, eClass, feature);
      }
      if (predicate != MATCH_ALL) {
        sb.append(",predicate=").append(predicate);
      }
      sb.append("]");

      return sb.toString();
    }
  }

  /**
   * Path segment specialized for non-binary feature.
   */
  public static class FeatureChainSegment {

    /**
     * Fixed description of the step. eClass constrains the owner side and matches (feature type
     * plus predicate) constrains the value side, in whichever direction the step runs. key is
     * derived from the three fields.
     */
    final EStructuralFeature feature;
    final EClass eClass;
    final Predicate<Object> predicate;
    final Object key;

    /**
     * Links set by the builder, and owner set by the FeatureChain constructor; these are the only
     * mutable fields of a segment.
     */
    FeatureChain owner;
    FeatureChainSegment previous;
    FeatureChainSegment next;

    /**
     * Defaults are applied before the key is computed: a null class becomes the feature's
     * containing class and a null predicate becomes MATCH_ALL.
     */
    FeatureChainSegment(EStructuralFeature feature, EClass eClass, Predicate<Object> predicate) {
      this.feature = feature;
      this.eClass = eClass != null ? eClass : feature.getEContainingClass();
      this.predicate = predicate != null ? predicate : MATCH_ALL;
      this.key = SegmentKey.keyFor(this.feature, this.eClass, this.predicate);
    }

    /**
     * Indicates this segment is an inverse of other binary segment.
     */
    public boolean isDerivedInverse() {
      return false;
    }

    /**
     * False marks an attribute step; every other segment kind overrides this to true, and
     * checkLeaf relies on that.
     */
    public boolean isReferenceLeaf() {
      return false;
    }

    public EStructuralFeature getFeature() {
      return feature;
    }

    /**
     * Reads the opposite through EMF's internal feature interface, so it can be asked of any
     * feature kind; OppositeSegment returns its stored opposite instead.
     */
    public EReference getEOpposite() {
      return ((EStructuralFeature.Internal) feature).getEOpposite();
    }

    public EClass getEClass() {
      return eClass;
    }

    public EClassifier getEType() {
      return feature.getEType();
    }

    public FeatureChain getOwner() {
      return owner;
    }

    public FeatureChainSegment getNext() {
      return next;
    }

    public FeatureChainSegment getPrevious() {
      return previous;
    }

    /**
     * Test this segment is a many-valued segment.
     */
    public boolean hasMany() {
      return hasManyValues(true);
    }

    /**
     * Test this segment is a many-valued segment.
     */
    public boolean hasManyValues(boolean resolving) {
      // Ignores resolving; only InverseSegment gives the flag a meaning.
      return feature.isMany();
    }

    /**
     * Test this segment is an inverse and has many values.
     */
    public boolean hasManyInverse() {
      return hasManyInverseSegment(true);
    }

    /**
     * Test this segment is an inverse and has many values.
     */
    public boolean hasManyInverseSegment(boolean resolving) {
      // Base and containment segments report a single owner, so a backward walk along them stays
      // single-valued.
      return false;
    }

    // forward resolve/collect

    /**
     * Resolves value of this segment.
     */
    public Object resolveValue(EObject eObject, FeatureChainSegment boundary) {
      // Each iteration feeds one step's output into the next segment. A non-EObject value in
      // mid-chain, including null, ends the walk with null. The final segment's value is returned
      // as it is, whatever its type.
      FeatureChainSegment currentSegment = this;
      while (currentSegment != boundary) {
        Object nextObject = currentSegment.resolveStep(eObject);
        FeatureChainSegment nextSegment = currentSegment.getNext();
        if (nextSegment == null) {
          return nextObject;
        }

        if (!(nextObject instanceof EObject)) {
          return null;
        }

        currentSegment = nextSegment;
        eObject = (EObject) nextObject;
      }

      // Reached only when boundary stops the loop; eObject is then the input that boundary's step
      // would have read.
      return eObject;
    }

    /**
     * Resolves value using specified collection supplier.
     */
    public <T extends Collection<Object>> T collectValues(EObject eObject, FeatureChainSegment boundary,
        Supplier<T> supplier) {
      // Single-root form in which the result collection comes from supplier. If this segment is
      // the boundary, the root alone is returned in it. Otherwise this step's values seed the
      // collection-based walk from next, which returns a fresh collection.
      Collection<Object> nextObjects = supplier.get();
      if (this == boundary) {
        nextObjects.add(eObject);
        @SuppressWarnings("unchecked")
        T result = (T) nextObjects;
        return result;
      }

      collectStep(eObject, nextObjects);

      if (!nextObjects.isEmpty() && next != null) {
        @SuppressWarnings("unchecked")
        Collection<EObject> nextInput = (Collection<EObject>) (Collection<?>) nextObjects;
        return next.collectValues(nextInput, boundary, supplier);
      }

      @SuppressWarnings("unchecked")
      T result = (T) nextObjects;
      return result;
    }

    /**
     * Resolves value using specified collection supplier.
     *
     * Root segment should set initialObjects as previous input.
     */
    public <T extends Collection<Object>> T collectValues(Collection<EObject> prevObjects, FeatureChainSegment boundary,
        Supplier<T> supplier) {
      // Multi-root walk: each segment maps every current object through collectStep into a fresh
      // collection from supplier. The walk stops at boundary, after the last segment, or as soon
      // as a step yields nothing.
      FeatureChainSegment currentSegment = this;

      Collection<?> nextObjects = prevObjects;
      while (currentSegment != boundary) {
        Collection<Object> tmpNextObjects = supplier.get();
        for (Object nextObject : nextObjects) {
          currentSegment.collectStep(nextObject, tmpNextObjects);
        }
        nextObjects = tmpNextObjects;

        currentSegment = currentSegment.getNext();
        // An empty step ends the walk early, so the result is empty rather than the inputs. For
        // example, a three-segment chain whose second step finds nothing returns an empty
        // collection without running the third step.
        if (nextObjects.isEmpty() || currentSegment == null) {
          break;
        }
      }

      // escape alias
      @SuppressWarnings("unchecked")
      T result = nextObjects != prevObjects ? (T) nextObjects : supplier.get();
      // When the loop never ran because this segment is the boundary, nextObjects is still the
      // caller's collection, so its contents are copied into a new one rather than returning the
      // input itself.
      if (nextObjects == prevObjects) {
        result.addAll(prevObjects);
      }
      return result;
    }

    // inverse resolve/collect

    /**
     * Resolve inverse value of this segment.
     */
    public EObject resolveContainer(EObject eObject, FeatureChainSegment boundary) {
      // Backward mirror of resolveValue using resolveInverse and previous links: a null owner in
      // mid-chain ends the walk with null, and the first segment's inverse result is returned as
      // it is.
      FeatureChainSegment currentSegment = this;
      while (currentSegment != boundary) {
        EObject nextObject = currentSegment.resolveInverse(eObject);
        FeatureChainSegment prev = currentSegment.getPrevious();
        if (prev == null) {
          return nextObject;
        }

        if (nextObject == null) {
          return null;
        }

        currentSegment = prev;
        eObject = nextObject;
      }

      return eObject;
    }

    /**
     * Resolve inverse value of this segment using specified collection.
     */
    public <T extends Collection<EObject>> T collectContainers(EObject eObject, FeatureChainSegment boundary,
        Supplier<T> supplier) {
      // Single-object form mirroring collectValues: in the boundary case it returns eObject alone;
      // otherwise this step's owners seed the collection walk from previous.
      Collection<EObject> prevContainers = supplier.get();
      if (this == boundary) {
        prevContainers.add(eObject);
        return (T) prevContainers;
      }

      collectInverse(eObject, prevContainers);

      if (!prevContainers.isEmpty() && previous != null) {
        return previous.collectContainers(prevContainers, boundary, supplier);
      }

      return (T) prevContainers;
    }

    /**
     * Resolve inverse value of this segment using specified collection.
     */
    public <T extends Collection<EObject>> T collectContainers(Collection<EObject> initContainers,
        FeatureChainSegment boundary,
        Supplier<T> supplier) {
      // Follows previous links, replacing the working collection with each step's owners. It stops
      // at boundary, after the first segment, or when no owners remain. The input collection is
      // copied rather than returned when the loop does not run.
      FeatureChainSegment currentSegment = this;

      Collection<EObject> prevContainers = initContainers;
      while (currentSegment != boundary) {
        Collection<EObject> nextContainers = supplier.get();
        for (EObject prevObject : prevContainers) {
          currentSegment.collectInverse(prevObject, nextContainers);
        }
        prevContainers = nextContainers;

        currentSegment = currentSegment.getPrevious();
        if (prevContainers.isEmpty() || currentSegment == null) {
          break;
        }
      }

      // escape alias
      T result = prevContainers != initContainers ? (T) prevContainers : supplier.get();
      if (prevContainers == initContainers) {
        result.addAll(initContainers);
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getClass().getSimpleName());
      sb.append("[");
      {
        sb.append("feature=");
        EcoreHelpers.appendFeature(sb, eClass, feature);
      }
      if (predicate != MATCH_ALL) {
        sb.append(",predicate=").append(predicate);
      }
      sb.append("]");

      return sb.toString();
    }

    Object getKey() {
      return key;
    }

    /**
     * Single-valued forward step. It rejects a segment that is many-valued in the non-resolving
     * sense. For an input of eClass it returns the feature value when that value passes matches,
     * and it returns null for any other input or rejected value.
     */
    Object resolveStep(Object eObject) {
      if (hasManyValues(false)) {
        throw new IllegalStateException(NLS.bind("Many-valued segment: {0}", this));
      }

      EStructuralFeature feature = getFeature();
      if (eClass.isInstance(eObject)) {
        Object nextObject = ((EObject) eObject).eGet(feature);
        if (matches(nextObject)) {
          return nextObject;
        }
      }

      return null;
    }

    <E> void collectStep(Object eObject, Collection<E> nextObjects) {
      // Adds the accepted values of one input. For a many-valued feature, each list element is
      // filtered, and the read is skipped when the feature is unset. A single value is added only
      // when it passes matches. An input that is not an eClass instance adds nothing.
      EStructuralFeature feature = getFeature();
      if (eClass.isInstance(eObject)) {
        final EObject object = (EObject) eObject;

        if (feature.isMany()) {
          if (object.eIsSet(feature)) {
            for (Object nextObject : (Collection<?>) object.eGet(feature)) {
              if (matches(nextObject)) {
                @SuppressWarnings("unchecked")
                E tmpObject = (E) nextObject;
                nextObjects.add(tmpObject);
              }
            }
          }
        } else {
          Object nextObject = object.eGet(feature);
          if (matches(nextObject)) {
            @SuppressWarnings("unchecked")
            E tmpObject = (E) nextObject;
            nextObjects.add(tmpObject);
          }
        }
      }
    }

    /**
     * Resolve one inverse value from given eObject.
     */
    EObject resolveInverse(EObject eObject) {
      // The base step, used for attribute features, has no inverse, so a backward walk through it
      // finds nothing.
      return null;
    }

    /**
     * Collect many inverse values from given eObject.
     */
    <E extends EObject> void collectInverse(EObject eObject, Collection<E> prevContainers) {
    }

    /**
     * Value-side filter for every segment kind: the value must be an instance of the feature's
     * type, which for inverse steps is the synthetic reference's type, and it must pass the
     * predicate.
     */
    boolean matches(Object value) {
      return getEType().isInstance(value) && predicate.test(value);
    }

    /**
     * Finds the one-way references pointing at eObject through its ECrossReferenceAdapter. Without
     * an adapter, a detached object gets an empty result and a warning, while an object in a
     * resource causes an IllegalStateException.
     */
    Iterable<EStructuralFeature.Setting> getNonNavigableSettings(EObject eObject) {
      ECrossReferenceAdapter adapter = ECrossReferenceAdapter.getCrossReferenceAdapter(eObject);
      if (adapter != null) {
        Collection<EStructuralFeature.Setting> settings = adapter.getNonNavigableInverseReferences(eObject);
        // The filter applies only when eObject itself is in a resource; for a detached object,
        // every setting the adapter reports is kept.
        if (eObject.eResource() != null) {
          // keep only settings whose owner is attached to a resource
          return Iterables.filter(settings, setting -> setting.getEObject().eResource() != null);
        }
        return settings;
      }
      if (eObject.eResource() == null) {
        LOG.warn("Tried to navigate non-navigable inverse references of a detached object: {}", eObject);
        return Collections.emptySet();
      }

      throw new IllegalStateException("ECrossReferenceAdapter is not attached");
    }

    /**
     * Hashes the same three fields that sameSegment compares, in order, so that pathHash stays
     * consistent with equalsPath.
     */
    int segmentHash() {
      return Objects.hash(feature, eClass, predicate);
    }

    /**
     * Identity comparison of feature, class and predicate, so chains built with distinct predicate
     * instances never intern together, even when the lambdas behave alike.
     */
    boolean sameSegment(FeatureChainSegment otherSegment) {
      if (otherSegment == null) {
        return false;
      }
      if (feature != otherSegment.feature) {
        return false;
      }
      if (eClass != otherSegment.eClass) {
        return false;
      }
      if (predicate != otherSegment.predicate) {
        return false;
      }

      return true;
    }
  }

  /**
   * non-navigable reference path segment.
   */
  static class NonNavigableSegment extends FeatureChainSegment {

    NonNavigableSegment(EReference feature, EClass eClass, Predicate<Object> predicate) {
      super(feature, eClass, predicate);
    }

    @Override
    public boolean isReferenceLeaf() {
      return true;
    }

    @Override
    public boolean hasManyInverseSegment(boolean resolving) {
      // Several objects may hold a one-way reference to the same target, so the resolving answer
      // is many; the non-resolving answer is false.
      return resolving;
    }

    @Override
    EObject resolveInverse(EObject eObject) {
      // Backward step for a one-way reference. If the target passes matches, it scans the
      // adapter's settings for this feature whose owner is an eClass instance. One such owner is
      // returned, and none gives null.
      EObject result = null;
      int count = 0;

      if (matches(eObject)) {
        for (EStructuralFeature.Setting setting : getNonNavigableSettings(eObject)) {
          if (setting.getEStructuralFeature() == feature) {
            EObject settingEObject = setting.getEObject();
            if (eClass.isInstance(settingEObject)) {
              result = settingEObject;
              count++;
            }
          }
        }

        // More than one owner is an error rather than an arbitrary pick: two objects both
        // referencing the target throw with count 2. collectInverse returns all of them instead.
        if (count > 1) {
          throw new IllegalStateException(NLS.bind("Found {0} non-navigable inverse references", count));
        }
      }

      return result;
    }

    @Override
    <E extends EObject> void collectInverse(EObject eObject, Collection<E> prevContainers) {
      if (matches(eObject)) {
        for (EStructuralFeature.Setting setting : getNonNavigableSettings(eObject)) {
          if (setting.getEStructuralFeature() == feature) {
            final EObject settingEObject = setting.getEObject();
            if (eClass.isInstance(settingEObject)) {
              @SuppressWarnings("unchecked")
              E tmpObject = (E) settingEObject;
              prevContainers.add(tmpObject);
            }
          }
        }
      }
    }
  }

  /**
   * path segment of a reference with an opposite.
   */
  static class OppositeSegment extends FeatureChainSegment {

    /**
     * The reference navigated backwards; for ContainerSegment and InverseSegment it is the
     * original reference, while feature holds the synthetic InverseReference.
     */
    final EReference opposite;

    OppositeSegment(EReference feature, EReference opposite, EClass eClass, Predicate<Object> predicate) {
      super(feature, eClass, predicate);
      this.opposite = opposite;
    }

    @Override
    public boolean isDerivedInverse() {
      return feature.isDerived() && !opposite.isDerived();
    }

    @Override
    public boolean isReferenceLeaf() {
      return true;
    }

    @Override
    public EReference getEOpposite() {
      return opposite;
    }

    @Override
    public boolean hasManyInverseSegment(boolean resolving) {
      // Ignores resolving; the multiplicity of the opposite alone decides.
      return opposite.isMany();
    }

    @Override
    EObject resolveInverse(EObject eObject) {
      // A many-valued opposite cannot give one owner, so the single-object walk throws rather than
      // choosing one.
      if (hasManyInverseSegment(false)) {
        throw new IllegalStateException(NLS.bind("Inverse many-valued segment: {0}", this));
      }

      if (matches(eObject)) {
        // The opposite holds the owner directly, so no cross-reference lookup is needed; an owner
        // that is not an eClass instance, or null, gives null.
        Object tmpObject = eObject.eGet(opposite);
        if (eClass.isInstance(tmpObject)) {
          return (EObject) tmpObject;
        }
      }

      return null;
    }

    @Override
    <E extends EObject> void collectInverse(EObject eObject, Collection<E> prevContainers) {
      if (matches(eObject)) {
        // Mirrors the forward collectStep with the roles swapped: the target is filtered by
        // matches and each owner by eClass. An unset many-valued opposite adds nothing.
        if (opposite.isMany()) {
          if (eObject.eIsSet(opposite)) {
            @SuppressWarnings("unchecked")
            Collection<EObject> tmpObjects = (Collection<EObject>) eObject.eGet(opposite);
            for (EObject tmpObject : tmpObjects) {
              if (eClass.isInstance(tmpObject)) {
                @SuppressWarnings("unchecked")
                E nextObject = (E) tmpObject;
                prevContainers.add(nextObject);
              }
            }
          }
        } else {
          EObject nextObject = (EObject) eObject.eGet(opposite);
          if (eClass.isInstance(nextObject)) {
            @SuppressWarnings("unchecked")
            E tmpObject = (E) nextObject;
            prevContainers.add(tmpObject);
          }
        }
      }
    }
  }

  /**
   * containment path segment.
   */
  static class ContainmentSegment extends FeatureChainSegment {
    ContainmentSegment(EReference feature, EClass eClass, Predicate<Object> predicate) {
      super(feature, eClass, predicate);
    }

    @Override
    public boolean isReferenceLeaf() {
      return true;
    }

    @Override
    EObject resolveInverse(EObject eObject) {
      // The target's own containment feature must be this reference. A target held in another
      // containment, or a root object, gives null even if its container is an eClass instance.
      if (matches(eObject) && eObject.eContainmentFeature() == feature) {
        EObject nextObject = eObject.eContainer();
        if (eClass.isInstance(nextObject)) {
          return nextObject;
        }
      }

      return null;
    }

    @Override
    <E extends EObject> void collectInverse(EObject eObject, Collection<E> nextObjects) {
      if (matches(eObject) && eObject.eContainmentFeature() == feature) {
        EObject nextObject = eObject.eContainer();
        if (eClass.isInstance(nextObject)) {
          @SuppressWarnings("unchecked")
          E tmpObject = (E) nextObject;
          nextObjects.add(tmpObject);
        }
      }
    }
  }

  /**
   * derived segment for containment.
   */
  static class ContainerSegment extends OppositeSegment {
    ContainerSegment(EReference feature, EClass eClass, Predicate<Object> predicate) {
      // The stored feature is the synthetic inverse of the containment, and opposite is the
      // containment itself. Forward steps therefore go from a contained object (eClass) to its
      // container, which matches checks against the containment's containing class.
      super(InverseReference.forReference(feature), feature, eClass, predicate);
    }

    @Override
    public boolean isDerivedInverse() {
      return true;
    }

    /**
     * Forward step from a contained object: the object must be an eClass instance held through
     * exactly this containment reference, and its container must pass matches; otherwise the step
     * gives null.
     */
    EObject resolveContainerStep(Object eObject) {
      if (eClass.isInstance(eObject)) {
        EObject object = (EObject) eObject;
        if (object.eContainmentFeature() == opposite) {
          EObject container = object.eContainer();
          if (matches(container)) {
            return container;
          }
        }
      }

      return null;
    }

    @Override
    <E> void collectStep(Object eObject, Collection<E> nextValues) {
      // Collection form of the same step; each contained object adds at most its one container.
      if (eClass.isInstance(eObject)) {
        EObject object = (EObject) eObject;
        if (object.eContainmentFeature() == opposite) {
          EObject nextObject = object.eContainer();
          if (matches(nextObject)) {
            @SuppressWarnings("unchecked")
            E tmpObject = (E) nextObject;
            nextValues.add(tmpObject);
          }
        }
      }
    }

    @Override
    Object resolveStep(Object eObject) {
      return resolveContainerStep(eObject);
    }
  }

  /**
   * derived segment value that from inverse references.
   */
  static class InverseSegment extends OppositeSegment {

    InverseSegment(EReference feature, EClass eClass, Predicate<Object> predicate) {
      // The feature is the synthetic inverse of a one-way reference, and opposite is the reference
      // itself. Forward steps go from a referenced object to the objects referring to it, found
      // through the cross-reference adapter.
      super(InverseReference.forReference(feature), feature, eClass, predicate);
    }

    @Override
    public boolean isDerivedInverse() {
      return true;
    }

    @Override
    public boolean hasManyValues(boolean resolving) {
      // Counted as many when resolving, because several objects may refer to one target; the
      // non-resolving answer is false.
      return resolving;
    }

    /**
     * Forward single step: it gathers the referrers through opposite that pass matches and returns
     * the only one. An input that is not an eClass instance gives null.
     */
    EObject resolveInverseStep(Object eObject) {
      EObject result = null;
      int count = 0;

      if (eClass.isInstance(eObject)) {
        for (EStructuralFeature.Setting setting : getNonNavigableSettings((EObject) eObject)) {
          if (setting.getEStructuralFeature() == opposite) {
            EObject settingEObject = setting.getEObject();
            if (matches(settingEObject)) {
              result = settingEObject;
              count++;
            }
          }
        }
      }

      // Two or more matching referrers are rejected; for example, three matching referrers throw
      // with count 3.
      if (count > 1) {
        throw new IllegalStateException(NLS.bind("Found {0} non-navigable inverse references", count));
      }

      return result;
    }

    @Override
    <E> void collectStep(Object eObject, Collection<E> nextValues) {
      if (eClass.isInstance(eObject)) {
        for (EStructuralFeature.Setting setting : getNonNavigableSettings((EObject) eObject)) {
          if (setting.getEStructuralFeature() == opposite) {
            EObject nextObject = setting.getEObject();
            if (matches(nextObject)) {
              @SuppressWarnings("unchecked")
              E tmpObject = (E) nextObject;
              nextValues.add(tmpObject);
            }
          }
        }
      }
    }

    @Override
    Object resolveStep(Object eObject) {
      return resolveInverseStep(eObject);
    }
  }

  /**
   * an EReference for inverse navigation.
   */
  static final class InverseReference extends EReferenceImpl {

    /**
     * Interns synthetic references by the identity of the reference they invert, so forReference
     * yields one instance per reference while it stays reachable. This keeps identity comparisons
     * in sameSegment and SegmentKey stable across builds.
     */
    static final InterningSet<InverseReference> INTERNED_INVERSES = new WeakInterningHashSet<InverseReference>() {
      private static final long serialVersionUID = 1L;

      protected int hashOf(InverseReference x) {
        return x.identityHash();
      }

      protected boolean equalOf(InverseReference x1, InverseReference x2) {
        return x1.equalsInverse(x2);
      }

      @Override
      protected boolean equals(InverseReference o1, InverseReference o2) {
        return equalOf(o1, o2);
      }

      @Override
      protected int hashCode(InverseReference o) {
        return hashOf(o);
      }
    };

    /**
     * The reference this one inverts; it is reported as the opposite, and its type is reported as
     * the containing class.
     */
    final EReference inverse;

    /**
     * Configures a read-only, derived, volatile, transient reference. Its name wraps the
     * original's name in <~ and >, and its type is the original's containing class, the referrers'
     * side. It does not resolve proxies, and it is frozen at the end.
     */
    private InverseReference(EReference inverse) {
      Objects.requireNonNull(inverse, "inverse");

      this.inverse = inverse;
      this.setName("<~" + inverse.getName() + ">");
      this.setEType(inverse.getEContainingClass());
      this.setUpperBound(UNSPECIFIED_MULTIPLICITY);
      this.setUnique(false);
      this.setOrdered(false);
      this.setDerived(true);
      this.setVolatile(true);
      this.setTransient(true);
      this.setChangeable(false);
      this.setResolveProxies(false);

      this.freeze();
    }

    /**
     * A fresh instance is built on every call and dropped if one for the same reference is already
     * interned.
     */
    static EReference forReference(EReference inverse) {
      InverseReference tmpObject = new InverseReference(inverse);

      // use static variable as lock object to synchronize whole inverses in same instance
      synchronized (INTERNED_INVERSES) {
        return INTERNED_INVERSES.intern(tmpObject);
      }
    }

    @Override
    public EClass getEContainingClass() {
      // The synthetic reference is read on the original's targets, so its containing class, which
      // segment constructors fall back to, is the original's type.
      return (EClass) inverse.getEType();
    }

    @Override
    public EReference getEOpposite() {
      return inverse;
    }

    /**
     * Hash by identity of the wrapped reference, matching the == test in equalsInverse.
     */
    int identityHash() {
      return System.identityHashCode(inverse);
    }

    boolean equalsInverse(InverseReference other) {
      if (other == null) {
        return false;
      }
      return inverse == other.inverse;
    }

  }

}
