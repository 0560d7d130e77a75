/*
 * Tests small Ecore utilities: cached per-object feature functions, FeatureValues navigation over
 * values, inverses and opposites, EcoreHelpers for ids, proxies, ancestors and descriptions,
 * EcoreComparators, EcoreUtils replacing and merging, ProxyReferenceSetting, TypeAdapterFactory,
 * AdapterUtil and diagnostic chains. res creates XMI resources, optionally inside a resource set,
 * and sorted sorts a copy of its arguments with a comparator. Each test builds fresh models on the
 * Node metamodel of AuxiliaryModelTest. Ext models objects that decide their own equality and
 * replacement.
 */
package net.dalvavo.emf.common;

import static net.dalvavo.emf.common.AuxiliaryModelTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableList;
import emf.support.*;
import java.util.*;
import java.util.function.Function;
import net.dalvavo.emf.common.ecore.*;
import net.dalvavo.emf.common.ecore.CachedFeatureFunction.*;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.*;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.*;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.impl.*;
import org.eclipse.emf.ecore.resource.*;
import org.eclipse.emf.ecore.resource.impl.*;
import org.eclipse.emf.ecore.util.*;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.junit.jupiter.api.Test;

/** C9-C17. */
@SuppressWarnings({ "rawtypes", "unchecked" })
class EcoreHelpersTest {

	// rs may be null, which leaves the resource outside any set; the roots become its contents and
	// so leave any earlier container.
	static Resource res(ResourceSet rs, String uri, EObject... roots) {
		Resource r = new XMIResourceImpl(URI.createURI(uri));
		if (rs != null) rs.getResources().add(r);
		r.getContents().addAll(List.of(roots));
		return r;
	}

	static <T> List<T> sorted(Comparator<? super T> c, T... xs) {
		// Copied into an ArrayList because List.of is immutable and cannot be sorted.
		List<T> l = new ArrayList<>(List.of(xs));
		l.sort(c);
		return l;
	}

	@Test
	void c9_cachedFeatureFunctions() {
		// A one-element array lets the lambda bump the counter, and the count is appended to the
		// name, so "a2" means f ran twice.
		int[] calls = { 0 };
		Function<EObject, Object> f = o -> nm(o) + ++calls[0];
		// The same checks run for all three cache kinds.
		for (CachedFeatureFunction c : List.of(new CacheAdapterFunction(NAME, f), new ResourceCacheFunction(NAME, f),
				new WeakCacheFunction(NAME, f))) {
			EObject a = n("a");
			// CacheAdapterFunction caches only for objects that carry a CacheAdapter, as the next
			// test shows with b.
			a.eAdapters().add(new CacheAdapter());
			// Reset on every pass so each cache kind starts at "a1".
			calls[0] = 0;
			assertEquals("a1", c.get(a));
			assertEquals("a1", c.apply(a));
			// invalidate drops the cached entry, so f runs again and gives "a2".
			c.invalidate(a);
			assertEquals("a2", c.get(a));
		}
	}

	@Test
	void c9_nullResultsCachedAndMisses() {
		int[] calls = { 0 };
		Function<EObject, Object> f = o -> {
			calls[0]++;
			return nm(o);
		};
		// a has a null name and a CacheAdapter; b has no CacheAdapter.
		EObject a = n(null), b = n("b");
		a.eAdapters().add(new CacheAdapter());
		CacheAdapterFunction c = new CacheAdapterFunction(NAME, f);
		// A null result is cached as well, so f runs once for both calls.
		assertNull(c.get(a));
		assertNull(c.get(a));
		assertEquals(1, calls[0]);
		c.get(b);
		c.get(b);
		// b has no CacheAdapter, so both calls run f: 1 + 2 = 3.
		assertEquals(3, calls[0]);
		WeakCacheFunction w = new WeakCacheFunction(NAME, f);
		// The weak cache keeps b's value across two calls (count 4); a SET notification of NAME on
		// b then clears it, so the third call runs f again (count 5).
		w.get(b);
		w.get(b);
		w.notifyChanged(new ENotificationImpl((InternalEObject) b, Notification.SET, NAME, null, "b"));
		w.get(b);
		assertEquals(5, calls[0]);
	}

	@Test
	void c10_featureValuesNavigate() {
		ResourceSet rs = new ResourceSetImpl();
		// The cross-reference adapter on the set is what the inverse and opposite lookups search;
		// without one, iterateInverse throws, as the next test shows.
		rs.eAdapters().add(new ECrossReferenceAdapter());
		EObject b = n("b"), a = n("a", b);
		res(rs, "t:/a", a);
		l(a, REFS).add(b);
		l(a, FWD).add(b);
		// nums is non-unique, so the duplicate 1 is stored.
		a.eSet(NUMS, List.of(1, 1, 2));
		FeatureValues v = new FeatureValues();
		assertEquals(List.of(1, 1, 2), v.getFeatureValue(a, NUMS));
		// distinct leaves 1 and 2.
		assertEquals(2, v.streamValues(a, NUMS).distinct().count());
		// streamValuesOf keeps the values of the given type; b is the one EObject in kids.
		assertEquals(List.of(b), v.streamValuesOf(a, KIDS, EObject.class).toList());
		assertEquals(List.of(a), ImmutableList.copyOf(v.iterateInverse(b, REFS)));
		assertEquals(List.of(a), v.streamOpposites(b, FWD).toList());
		// refs has no eOpposite, yet RESOLVING finds a as its opposite through the inverse
		// references.
		assertEquals(List.of(a), ImmutableList.copyOf(FeatureValues.RESOLVING.iterableOpposites(b, REFS)));
	}

	@Test
	void c10_proxiesReadOnlyListsAndMissingAdapter() {
		EObject b = n("b"), a = n("a"), px = EcoreUtil.create(N);
		// a and b share a resource, so b's URI can be resolved by a proxy.
		res(new ResourceSetImpl(), "t:/a", a, b);
		((InternalEObject) px).eSetProxyURI(EcoreUtil.getURI(b));
		l(a, REFS).add(px);
		a.eSet(REF, px);
		FeatureValues v = new FeatureValues();
		// The plain FeatureValues returns proxies as they are, while RESOLVING resolves them to b.
		assertEquals(List.of(px), v.getFeatureValue(a, REFS));
		assertSame(px, v.getFeatureValue(a, REF));
		assertSame(b, FeatureValues.RESOLVING.getFeatureValue(a, REF));
		assertEquals(List.of(b), FeatureValues.RESOLVING.streamValues(a, REFS).toList());
		// Lists come back read-only.
		assertThrows(UnsupportedOperationException.class, () -> ((List) v.getFeatureValue(a, REFS)).add(b));
		// An unset single reference streams as empty, not as one null.
		assertEquals(0, v.streamValues(b, REF).count());
		// b's resource set has no ECrossReferenceAdapter here, so an inverse search throws.
		assertThrows(IllegalStateException.class, () -> v.iterateInverse(b, REFS));
		// An object in no resource gives an empty iterator instead.
		assertFalse(v.iterateInverse(n("x"), REFS).hasNext());
		EAttribute opt = att(cls(pkg("u"), "U"), "opt", E.getEInt(), 1);
		opt.setUnsettable(true);
		// An unsettable attribute that is unset yields null, not its default 0.
		assertNull(v.getFeatureValue(EcoreUtil.create(opt.getEContainingClass()), opt));
	}

	@Test
	void c11_ecoreHelpers() {
		EObject k = n("k"), a = n("a", k), b = n("b"), root = n("r", a, b);
		XMIResource r = (XMIResource) res(null, "t:/x.xmi", root);
		// The IDs are held by the XMI resource: a and k get one, root and b none.
		r.setID(a, "A");
		r.setID(k, "K");
		assertEquals("A", EcoreHelpers.getID(a));
		// collectIds covers a and its contents, here k.
		assertEquals(Map.of(a, "A", k, "K"), new HashMap<>(EcoreHelpers.collectIds(a)));
		// The id is derived from the bytes alone, so the same input always gives the same text.
		String id = EcoreHelpers.stableIdFromBytes(new byte[] { 1 });
		assertEquals("_VaVACK0bNYmqIQ0mKcHfQQ", id);
		assertEquals(id, EcoreHelpers.stableIdFromBytes(new byte[] { 1 }));
		// The feature is qualified with the class only when the given class is not the one that
		// declares it.
		assertEquals("{m::Sub}::name", EcoreHelpers.describeFeature(SUB, NAME));
		assertEquals("name", EcoreHelpers.describeFeature(N, NAME));
		assertEquals("m::Node", EcoreHelpers.describeClassifier(N));
		// The predicate matches the object with no container, which for k is root.
		assertSame(root, EcoreHelpers.findAncestor(o -> o.eContainer() == null, k));
		assertSame(root, EcoreHelpers.commonAncestor(k, b));
		// When one object contains the other, the container itself is the common ancestor.
		assertSame(a, EcoreHelpers.commonAncestor(a, k));
		assertSame(root, EcoreHelpers.commonAncestor(k, root));
		AdapterFactoryEditingDomain d = new AdapterFactoryEditingDomain(new ComposedAdapterFactory(), new BasicCommandStack());
		d.getResourceSet().getResources().add(r);
		assertTrue(EcoreHelpers.isInDomain(d, k));
		assertFalse(EcoreHelpers.isReadOnly(k));
		// Marking r read-only in the domain makes its objects read-only.
		d.setResourceToReadOnlyMap(new HashMap<>(Map.of(r, true)));
		assertTrue(EcoreHelpers.isReadOnly(k));
	}

	@Test
	void c11_idsProxiesAndClasses() {
		EObject a = n("a"), b = n("b");
		Map<EObject, String> ids = new HashMap<>();
		// a is in no resource yet, so no ids can be collected.
		assertFalse(EcoreHelpers.collectIdsInto(a, ids));
		assertNull(EcoreHelpers.getID(a));
		XMIResource r = (XMIResource) res(null, "t:/x.xmi", a, b);
		// Collects the given ids into b's resource, so b gets "B".
		assertTrue(EcoreHelpers.collectIdsForResource(a, Map.of(b, "B")));
		assertEquals("B", r.getID(b));
		EObject px = EcoreHelpers.toProxy(b);
		// The proxy URI is the resource URI plus the id as fragment.
		assertEquals(URI.createURI("t:/x.xmi#B"), ((InternalEObject) px).eProxyURI());
		// Converting a proxy again returns the same proxy.
		assertSame(px, EcoreHelpers.toProxy(px));
		assertSame(N, px.eClass());
		// NAME's containers are N, then P, the first EPackage.
		assertSame(P, EcoreHelpers.findAncestorOfClass(EPackage.class, NAME));
		// a's container chain holds no EClass, so null.
		assertNull(EcoreHelpers.findAncestorOfType(E.getEClass(), a));
		assertTrue(EcoreHelpers.isSuperOrSame(E.getEObject(), N));
		assertTrue(EcoreHelpers.areCompatible(SUB, N));
		assertFalse(EcoreHelpers.areCompatible(SUB, E.getEClass()));
		// With a null class and the qualified flag set, the declaring class is named.
		assertEquals("{m::Node}::name", EcoreHelpers.describeFeatureQualified(null, NAME, true));
		// a and b are separate roots, so they have no common ancestor.
		assertNull(EcoreHelpers.commonAncestor(a, b));
	}

	@Test
	void c12_eachComparator() {
		EPackage p1 = pkg("p1"), p2 = pkg("p2");
		EClass y = cls(p1, "Y"), x = cls(p1, "X", y), z = cls(p2, "Z");
		assertEquals(List.of(p1, p2), sorted(EcoreComparators.getPackageOrder(), p2, p1));
		// Id order follows position: in p1, Y was added before X, then Z from p2.
		assertEquals(List.of(y, x, z), sorted(EcoreComparators.getClassifierIdOrder(), z, x, y));
		// Name order is alphabetical: X, Y, Z.
		assertEquals(List.of(x, y, z), sorted(EcoreComparators.getClassifierNameOrder(), z, y, x));
		// EClass order puts the supertype Y before its subclass X.
		assertEquals(List.of(y, x), sorted(EcoreComparators.getEClassOrder(), x, y));
		// x is not ranked itself but is a subclass of y, and the expected order places it between
		// z and y.
		Comparator<EClass> ranked = EcoreComparators.builder().addRanked(z).addRanked(y).buildComparatorLowest();
		assertEquals(List.of(z, x, y), sorted(ranked, x, y, z));

		EObject a1 = n("a1"), a = n("a", a1), b = n("b"), k = n("k"), r = n("r", a, b), r2 = n("r2"), s = n("s");
		r.eSet(KID, k);
		ResourceSet rs = new ResourceSetImpl();
		Resource res1 = res(rs, "t:/1", r, r2), res2 = res(rs, "t:/2", s), res3 = res(null, "t:/3");
		assertEquals(List.of(res1, res2, res3), sorted(EcoreComparators.getResourceOrder(), res3, res2, res1));
		// Containment order is depth-first: r, a, a's child a1, b, then k, held in kid after kids.
		assertEquals(List.of(r, a, a1, b, k), sorted(EcoreComparators.getContainmentOrder(), k, b, a1, a, r));
		// res1 comes before res2; in res1, a1 lies under r, the first root, so it precedes r2, the
		// second root.
		assertEquals(List.of(a1, r2, s), sorted(EcoreComparators.getContainmentResourceOrder(), s, r2, a1));
		assertEquals(List.of(a, b, r), sorted(EcoreComparators.featureComparator(NAME, (Comparator) Comparator.naturalOrder()), r, b, a));
	}

	@Test
	void c12_ranksNullsAndTies() {
		EPackage p = pkg("p");
		EClass a = cls(p, "A"), b = cls(p, "B"), c = cls(p, "C"), a2 = cls(p, "A2", a), u = cls(p, "U");
		EcoreComparators.ComparatorBuilder builder = EcoreComparators.builder().rankNewClass(a2).addRanked(a).addRanked(b)
				.addAtLastRank(c);
		// The lowest comparator puts the unranked u first and the highest puts it last; a2, ranked
		// through rankNewClass, goes before a, and c, added at the last rank, goes between a and b
		// in both.
		assertEquals(List.of(u, a2, a, c, b), sorted(builder.buildComparatorLowest(), c, u, b, a, a2));
		assertEquals(List.of(a2, a, c, b, u), sorted(builder.buildComparatorHighest(), c, u, b, a, a2));
		// a and b are unrelated, so EClass order ties.
		assertEquals(0, EcoreComparators.getEClassOrder().compare(a, b));

		EPackage unnamed = pkg(null), other = pkg("p");
		other.setNsURI("HTTP://T/Q");
		EClass loose = EcoreFactory.eINSTANCE.createEClass();
		assertEquals(List.of(p, other, unnamed), sorted(EcoreComparators.getPackageOrder(), unnamed, other, p));
		// loose has no name or package and goes after A.
		assertEquals(List.of(a, loose), sorted(EcoreComparators.getClassifierNameOrder(), loose, a));

		EObject x = n("x"), y = n("y"), root = n("r", x);
		res(new ResourceSetImpl(), "t:/1", root);
		// y is in no resource, so containment order ties it with x.
		assertEquals(0, EcoreComparators.getContainmentOrder().compare(x, y));
		// Once resources are compared, the object inside a resource goes before the one outside
		// any.
		assertEquals(List.of(x, y), sorted(EcoreComparators.getContainmentResourceOrder(), y, x));
		// A child sorts after its container, giving 1.
		assertEquals(1, EcoreComparators.getContainmentOrder().compare(x, root));
		// Each resource is at index 0 of its own set, so they tie.
		assertEquals(0, EcoreComparators.getResourceIndexOrder().compare(root.eResource(), res(new ResourceSetImpl(), "t:/2")));
		Comparator<EObject> byName = EcoreComparators.featureValueComparator(NAME, String.class, Comparator.nullsLast(Comparator.naturalOrder()));
		// a here is the EClass A, which has no name feature; its value counts as null, so
		// nullsLast puts it after x.
		assertEquals(List.of(x, a), sorted(byName, a, x));
	}

	/** Keeps itself when replaced; equal to any object of the same name. */
	static class Ext extends DynamicEObjectImpl implements ExtendedEObject {
		Ext(String name) {
			super(N);
			eSet(NAME, name);
		}

		@Override
		public boolean isCopy() {
			return true;
		}

		@Override
		public boolean equalsContent(Object o) {
			return o instanceof EObject e && Objects.equals(nm(e), nm(this));
		}

		@Override
		public int contentHashCode() {
			return nm(this).hashCode();
		}

		@Override
		public <T extends EObject> T resolveAgainst(T replacement) {
			// Returning this makes a replacement keep the existing object.
			return (T) this;
		}
	}

	@Test
	void c13_replaceSetAndMerge() {
		EObject a = n("a"), b = n("b"), c = n("c"), d = n("d"), k = n("k"), r = n("r", a, b);
		// c takes a's place in kids, and a is detached.
		assertSame(c, EcoreUtils.replaceObject(a, c));
		assertEquals(List.of(c, b), l(r, KIDS));
		assertNull(a.eContainer());
		// setContained returns the value it set.
		assertSame(k, EcoreUtils.setContained(r, KID, k));
		// a, now free, replaces k as the single kid.
		assertSame(a, EcoreUtils.replaceObject(k, a));
		assertSame(a, r.eGet(KID));
		// Index 2 is the end of the two-element list, so d is appended.
		EcoreUtils.setContained(r, KIDS, d, 2);
		assertEquals(List.of(c, b, d), l(r, KIDS));
		// mergeList makes the list equal [b, c], dropping d, which then loses its container.
		assertEquals(List.of(b, c), EcoreUtils.mergeList(l(r, KIDS), List.of(b, c)));
		assertNull(d.eContainer());
		assertEquals(List.of(d), EcoreUtils.replaceContents(r, KIDS, List.of(d)));
		assertTrue(EcoreUtils.equalsObject(a, a));
		// Plain objects compare by identity, so another node named "a" differs.
		assertFalse(EcoreUtils.equalsObject(a, n("a")));
		// A plain object hashes to 0.
		assertEquals(0, EcoreUtils.hashOf(a));
	}

	@Test
	void c13_extendedObjectsDecideAndRoots() {
		Ext e = new Ext("e");
		EObject x = n("x"), y = n("e"), r = n("r", e);
		// Ext resolves against the replacement by keeping itself, so x is not inserted.
		assertSame(e, EcoreUtils.replaceObject(e, x));
		assertEquals(List.of(e), l(r, KIDS));
		// y equals e by name, so e stays and x is appended.
		assertEquals(List.of(e, x), EcoreUtils.mergeList(l(r, KIDS), List.of(y, x)));
		// y equals e, so setOrAdd at index 0 keeps e.
		assertSame(e, EcoreUtils.setOrAdd(l(r, KIDS), y, 0));
		assertTrue(EcoreUtils.isExtended(e) && EcoreUtils.equalsObject(e, y) && EcoreUtils.equalsList(List.of(e), List.of(y)));
		assertEquals("e".hashCode(), EcoreUtils.hashOf(e));
		// The list hash is 31 * 1 + hash of e, the java.util.List formula for one element.
		assertEquals(31 + "e".hashCode(), EcoreUtils.hashList(List.of(e)));
		Resource res = res(null, "t:/r", r);
		// r is a resource root, so x takes its place in the resource contents.
		assertSame(x, EcoreUtils.replaceObject(r, x));
		assertEquals(List.of(x), res.getContents());
		// r now has neither a container nor a resource, so replacing it with another object
		// throws, while replacing it with itself returns r.
		assertThrows(IllegalArgumentException.class, () -> EcoreUtils.replaceObject(r, y));
		assertSame(r, EcoreUtils.replaceObject(r, r));
	}

	@Test
	void c14_proxyReferenceSetting() {
		EPackage p = pkg("p");
		EClass a = cls(p, "A"), b = cls(p, "B"), c = EcoreFactory.eINSTANCE.createEClass();
		XMIResource r = (XMIResource) res(new ResourceSetImpl(), "t:/p.ecore", p);
		r.setID(a, "ida");
		// The setting is the slot that holds a: p's eClassifiers at a's index.
		ProxyReferenceSetting<EClass> s = ProxyReferenceSetting.forAttached(a);
		assertSame(a, s.get());
		assertSame(p, s.getEObject());
		assertSame(E.getEPackage_EClassifiers(), s.getEStructuralFeature());
		// set puts c into that slot in a's place and moves a's id to c.
		s.set(c);
		assertEquals(List.of(c, b), p.getEClassifiers());
		assertEquals("ida", r.getID(c));
		assertSame(c, s.get());
		// unset removes the object from the list.
		s.unset();
		assertEquals(List.of(b), p.getEClassifiers());
		assertFalse(s.isSet());
	}

	@Test
	void c14_unresolvedRootsAndErrors() {
		ResourceSet rs = new ResourceSetImpl();
		EPackage p = pkg("p"), q = pkg("q");
		Resource r = res(rs, "t:/p.ecore", p);
		URI missing = URI.createURI("t:/p.ecore#//Nope");
		// Points at an EClass that does not exist in p.ecore.
		ProxyReferenceSetting<EClass> s = ProxyReferenceSetting.create(E.getEClass(), EClass.class, rs, missing);
		// Resolving fails, which gives null.
		assertNull(s.get(true));
		// Nothing is there to remove, so unset throws.
		assertThrows(IllegalStateException.class, s::unset);
		// Without resolving, a proxy EClass carrying the URI is returned.
		assertEquals(missing, ((InternalEObject) s.get(false)).eProxyURI());
		// an EObject proxy is no EClass, so none stands in
		assertNull(ProxyReferenceSetting.create(null, EClass.class, rs, missing).get(false));
		ProxyReferenceSetting<EPackage> root = ProxyReferenceSetting.forAttached(p);
		// p is a resource root, so there is no owning object.
		assertNull(root.getEObject());
		// On a root, set replaces the object in the resource contents.
		root.set(q);
		assertEquals(List.of(q), r.getContents());
		// The proxy class must fit the requested type, and an EClass is no EPackage.
		assertThrows(IllegalArgumentException.class, () -> ProxyReferenceSetting.create(E.getEClass(), EPackage.class, rs, missing));
		// x has no resource or container, so there is no slot to describe.
		assertThrows(IllegalArgumentException.class, () -> ProxyReferenceSetting.forAttached(n("x")));
	}

	@Test
	void c15_typeAdapterFactory() {
		TypeAdapterFactory f = new TypeAdapterFactory();
		Adapter forObj = new AdapterImpl(), forCls = new AdapterImpl(), forPkg = new AdapterImpl();
		EObject a = n("a"), b = n("b"), c = EcoreFactory.eINSTANCE.createEClass();
		// Adapters are registered per object, per EClass and per EPackage for each type.
		f.addAdapter(a, String.class, forObj);
		f.addAdapter(N, String.class, forCls);
		assertTrue(f.isFactoryForType(String.class) && f.isFactoryForType(P));
		f.addAdapter(E, String.class, forPkg);
		// A value that is not an Adapter still registers the type, but adapt returns null for it.
		f.addAdapter(a, Integer.class, "not an adapter");
		assertTrue(f.isFactoryForType(Integer.class) && f.isFactoryForType(E));
		// Lookup goes from the object to its class to the class's package: b uses N's entry, and
		// c, an EClass, uses Ecore's.
		assertSame(forObj, f.adapt(a, String.class));
		assertSame(forCls, f.adapt(b, String.class));
		assertSame(forPkg, f.adapt(c, String.class));
		assertNull(f.adapt(a, Integer.class));
		// An unregistered type gives null.
		assertNull(f.adapt(a, Long.class));
		f.removeAdapter(a, String.class);
		// With a's own entry removed, N's entry applies again.
		assertSame(forCls, f.adapt(a, String.class));
		f.removeAdapter(N, String.class);
		f.removeAdapter(E, String.class);
		// Once every String entry is gone, the factory no longer claims String.
		assertFalse(f.isFactoryForType(String.class));
	}

	@Test
	void c16_removeAdapters() {
		EObject a = n("a");
		Adapter x1 = new AdapterImpl(), x2 = new AdapterImpl(), keep = new AdapterImpl();
		a.eAdapters().addAll(List.of(x1, x2, keep));
		// Removes every adapter that matches the predicate, here x1 and x2, and returns how many.
		assertEquals(2, AdapterUtil.removeAdapters(a, x -> x != keep));
		assertEquals(List.of(keep), a.eAdapters());
	}

	@Test
	void c17_diagnosticChains() {
		EObject a = n("a");
		BasicDiagnostic chain = new BasicDiagnostic(), multi = new BasicDiagnostic("m", 0, "multi", null);
		Diagnostic err = DiagnosticFactory.createDiagnostic(Diagnostic.ERROR, "src", 7, "msg", new Object[] { a, NAME }, null);
		Diagnostic warn = DiagnosticFactory.createDiagnostic(Diagnostic.WARNING, "src", 8, "w", null, null);
		multi.add(err);
		multi.add(warn);
		// Wrapping with WARNING caps what reaches chain: err arrives as a copy with the same
		// source, code, message and data, and warn arrives as it is, so chain's severity stays
		// WARNING. Merging multi adds its two children, and merging err adds a third.
		SeverityDiagnosticChain w = SeverityDiagnosticChain.wrap(chain, Diagnostic.WARNING);
		w.merge(multi);
		w.merge(err);
		List<Diagnostic> got = chain.getChildren();
		assertEquals(3, got.size());
		assertEquals(Diagnostic.WARNING, chain.getSeverity());
		Diagnostic copy = got.get(0);
		assertEquals(List.of("src", 7, "msg", List.of(a, NAME)), List.of(copy.getSource(), copy.getCode(), copy.getMessage(), copy.getData()));
		assertSame(warn, got.get(1));
		// findFeature expects the feature right after the object, as in {a, NAME}; the reverse
		// order gives null.
		assertSame(NAME, DiagnosticFactory.findFeature(copy.getData().toArray()));
		assertNull(DiagnosticFactory.findFeature(new Object[] { NAME, a }));
		// Wrapping null gives null.
		assertNull(SeverityDiagnosticChain.wrap(null, Diagnostic.ERROR));
		// DiagnosticChainWrapper adds multi's children unchanged, so err itself becomes the fourth
		// child.
		new DiagnosticChainWrapper(chain).addAll(multi);
		assertSame(err, chain.getChildren().get(3));
		// copyDiagnostic gives the copy the new severity but no children.
		assertEquals(Diagnostic.ERROR, DiagnosticFactory.copyDiagnostic(multi, Diagnostic.ERROR).getSeverity());
		assertTrue(DiagnosticFactory.copyDiagnostic(multi, Diagnostic.ERROR).getChildren().isEmpty());
	}
}
