/*
 * Exercises feature chains, the path observer adapter, pathed notification wrappers and the tree
 * and feature iterators against the small dynamic model in M. Every test builds its own M, so
 * objects, notifications and adapters never carry over from one test to the next. Chains are built
 * with ofFeatures or the builder and resolved either from a start object down to values, or from a
 * leaf back up to containers. The observer tests attach a PathObserverAdapter to a resource set, a
 * resource or a root, then check which model changes reach each registered chain.
 */
package emf.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.provider.IDisposable;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import emf.support.FeatureChain.FeatureChainSegment;

class FeaturePathsTest {

	/**
	 * A dynamic model shared by the F tests: Root.children, Child (a Root) .items/.fav, Item .target,
	 * .best (subsets target), .refs (derived union), .value; Special (an Item) .target2 redefines
	 * target. World: rs/res/r with c1 {i1 "a", i2 "b"}, c2 {i3 "c"}, ECrossReferenceAdapter on rs.
	 */
	static class M {
		final EcoreFactory f = EcoreFactory.eINSTANCE;
		final EPackage p = f.createEPackage();
		/**
		 * Field initializers run in textual order, so f and p must stay above this line, because
		 * cls adds each new class to p.
		 */
		final EClass root = cls("Root"), child = cls("Child"), item = cls("Item"), special = cls("Special");
		/**
		 * An upper bound of -1 is unbounded, which makes children, items, fav and refs
		 * many-valued. Only children and items are containment.
		 */
		final EReference children = ref(root, "children", child, -1, true), items = ref(child, "items", item, -1, true),
				fav = ref(child, "fav", item, -1, false), target = ref(item, "target", item, 1, false),
				best = ref(item, "best", item, 1, false), refs = ref(item, "refs", item, -1, false),
				target2 = ref(special, "target2", item, 1, false);
		final EAttribute value = f.createEAttribute();
		final ResourceSet rs = new ResourceSetImpl();
		/**
		 * The resource is created directly and only joined to rs in the constructor.
		 */
		final Resource res = new XMIResourceImpl(URI.createURI("m.xmi"));
		final EObject r, c1, c2, i1, i2, i3;

		M() {
			p.setName("m");
			p.setNsPrefix("m");
			p.setNsURI("urn:m");
			value.setName("value");
			value.setEType(EcorePackage.Literals.ESTRING);
			item.getEStructuralFeatures().add(value);
			// With Root as its supertype, a Child may hold children of its own, which the
			// deeper-tree tests rely on.
			child.getESuperTypes().add(root);
			special.getESuperTypes().add(item);
			// The tests read these annotation sources and references as subset, redefinition and
			// union relations between features.
			ann(best, "subsets", target);
			ann(fav, "subsets", target);
			ann(target2, "redefines", target);
			ann(refs, "union");
			// refs is derived and has no opposite, which is the case featureChainRefusesBadPaths
			// expects a chain to refuse.
			refs.setDerived(true);
			refs.setVolatile(true);
			refs.setTransient(true);
			refs.setChangeable(false);
			// The tree is built detached and placed in res afterwards, and the cross-reference
			// adapter goes on rs last, once every object is in place.
			r = o(root);
			c1 = add(r, children, o(child));
			c2 = add(r, children, o(child));
			i1 = add(c1, items, item("a"));
			i2 = add(c1, items, item("b"));
			i3 = add(c2, items, item("c"));
			rs.getResources().add(res);
			res.getContents().add(r);
			rs.eAdapters().add(new ECrossReferenceAdapter());
		}

		EClass cls(String name) {
			EClass c = f.createEClass();
			c.setName(name);
			p.getEClassifiers().add(c);
			return c;
		}

		EReference ref(EClass owner, String name, EClass type, int upper, boolean containment) {
			EReference ref = f.createEReference();
			ref.setName(name);
			ref.setEType(type);
			ref.setUpperBound(upper);
			ref.setContainment(containment);
			owner.getEStructuralFeatures().add(ref);
			return ref;
		}

		/**
		 * Expects a feature with no annotation yet, because the new annotation is then found at
		 * index 0.
		 */
		void ann(EStructuralFeature feature, String source, EStructuralFeature... refs) {
			feature.getEAnnotations().add(f.createEAnnotation());
			feature.getEAnnotations().get(0).setSource(source);
			feature.getEAnnotations().get(0).getReferences().addAll(List.of(refs));
		}

		EObject o(EClass c) {
			return EcoreUtil.create(c);
		}

		EObject item(String v) {
			EObject result = o(item);
			result.eSet(value, v);
			return result;
		}

		/**
		 * Returns the added object so that calls can nest, as when a grandchild item is built in
		 * one expression.
		 */
		@SuppressWarnings("unchecked")
		EObject add(EObject owner, EReference ref, EObject v) {
			if (ref.isMany()) {
				((List<EObject>) owner.eGet(ref)).add(v);
			} else {
				owner.eSet(ref, v);
			}
			return v;
		}

		/** Records, in one list, the notifications that reach the given notifiers. */
		List<Notification> record(Notifier... notifiers) {
			List<Notification> result = new ArrayList<>();
			for (Notifier notifier : notifiers) {
				notifier.eAdapters().add(new AdapterImpl() {
					@Override
					public void notifyChanged(Notification n) {
						result.add(n);
					}
				});
			}
			return result;
		}
	}

	static <E> List<E> list(Iterator<E> iterator) {
		return Lists.newArrayList(iterator);
	}

	@Test
	void f1_buildAndResolveFeatureChains() {
		M m = new M();
		// From r the chain fans out over both children and all their items, and the values are
		// collected into a set.
		FeatureChain values = FeatureChain.ofFeatures(m.children, m.items, m.value);
		assertEquals(Set.of("a", "b", "c"), values.resolveValues(m.r));
		// Building the same features through the builder yields the very same chain instance.
		assertSame(values, FeatureChain.builder().addFeature(m.children).addFeature(m.items).addFeature(m.value).build());
		// The segment predicate keeps only items whose value is "a", so i2 and i3 are dropped
		// before value is read.
		FeatureChain onlyA = FeatureChain.builder().addFeature(m.children)
				.addSegment(null, m.items, o -> "a".equals(((EObject) o).eGet(m.value))).addFeature(m.value).build();
		assertEquals(Set.of("a"), onlyA.resolveValues(m.r));
		// Leaf to root: an item's root container, and back up through a cross reference (read from
		// the ECrossReferenceAdapter) and a containment
		FeatureChain down = FeatureChain.ofFeatures(m.children, m.items);
		// Resolving a container walks back up the chain: i3 is in c2, and c2 is in r.
		assertSame(m.r, down.resolveContainer(m.i3));
		// i1 and i3 sit under different children but share r, so the set has one element.
		assertEquals(Set.of(m.r), down.resolveContainersFrom(List.of(m.i1, m.i3)));
		m.i1.eSet(m.target, m.i3);
		// Inverse segments read the referrers: i1 refers to i3 through target, and c1 contains i1
		// through items.
		FeatureChain up = FeatureChain.builder().addInverse(m.target).addInverse(m.items).build();
		assertSame(m.c1, up.resolveValue(m.i3));
		assertEquals(Set.of(m.c1), up.resolveValues(m.i3));
		// Resolving containers runs the same chain forward: c1.items gives i1, and i1.target gives
		// i3.
		assertEquals(Set.of(m.i3), up.resolveContainers(m.c1));
		FeatureChain inclusive = FeatureChain.builder().setInclusive(true).addFeature(m.children).build();
		assertTrue(inclusive.isInclusive());
		// The inclusive flag makes a different chain, even for the same feature.
		assertNotSame(inclusive, FeatureChain.ofFeature(m.children));
	}

	@Test
	void featureChainBoundariesAndMisses() {
		M m = new M();
		FeatureChain values = FeatureChain.ofFeatures(m.children, m.items, m.value);
		FeatureChainSegment items = values.getFirst().getNext();
		// The given segment bounds the resolution, so only the segments before items are applied
		// and the result is r's children.
		assertEquals(Set.of(m.c1, m.c2), values.resolveValues(m.r, items));
		// Bounded at the first segment, nothing is applied and the start object comes back.
		assertSame(m.r, values.resolveValue(m.r, values.getFirst()));
		// A new root with no children has no values, which gives an empty set rather than null.
		assertEquals(Set.of(), values.resolveValues(m.o(m.root)));
		FeatureChain down = FeatureChain.ofFeatures(m.children, m.items);
		// Going back up, only the segments after the given one are undone, so i1 goes back to c1
		// and not to r.
		assertSame(m.c1, down.resolveContainer(m.i1, down.getFirst()));
		assertEquals(Set.of(m.c1), down.resolveContainers(m.i1, down.getFirst()));
		// A detached item has no container to walk back to.
		assertNull(down.resolveContainer(m.item("x")));
		// single-valued steps: a null on the way ends with null
		FeatureChain targetValue = FeatureChain.ofFeatures(m.target, m.value);
		// i1.target is unset here, so the chain stops on null before value is read.
		assertNull(targetValue.resolveValue(m.i1));
		m.i1.eSet(m.target, m.i2);
		assertEquals("b", targetValue.resolveValue(m.i1));
		// One many-valued step is enough for hasMany.
		assertTrue(values.hasMany());
		assertFalse(targetValue.hasMany());
	}

	@Test
	void featureChainRefusesBadPaths() {
		M m = new M();
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.ofFeatures(m.value, m.target)); // non-leaf attribute
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.ofFeatures(m.children, m.value)); // unreachable
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.builder().addFeature(m.child, m.value));
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.ofFeature(m.refs)); // derived, no opposite
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.builder().setInclusive(true).addFeature(m.value).build());
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.builder().build());
		assertThrows(IllegalArgumentException.class, () -> FeatureChain.builder().addInverse(m.child, m.target));
		assertThrows(IllegalStateException.class, () -> FeatureChain.ofFeature(m.value).asEObject(m.i1)); // not a reference leaf
		// r reaches three items, so a single-value resolution fails rather than picking one.
		assertThrows(IllegalStateException.class, () -> FeatureChain.ofFeatures(m.children, m.items).resolveValue(m.r));
		m.i1.eSet(m.target, m.i3);
		m.i2.eSet(m.target, m.i3);
		FeatureChain up = FeatureChain.builder().addInverse(m.target).build();
		// With two referrers of i3, the set resolution returns both.
		assertEquals(Set.of(m.i1, m.i2), up.resolveValues(m.i3));
		assertThrows(IllegalStateException.class, () -> up.resolveValue(m.i3)); // two referrers
		// without an ECrossReferenceAdapter: nothing for a detached object, an error for an attached one
		m.rs.eAdapters().clear();
		assertEquals(Set.of(), up.resolveValues(m.item("x")));
		assertThrows(IllegalStateException.class, () -> up.resolveValues(m.i3));
	}

	@Test
	void f2_observeOnlyChangesOnThePath() {
		// k picks where the adapter sits: 0 on rs, 1 on res, 2 on r after r leaves the resource.
		// The results must be the same in all three cases.
		for (int k = 0; k < 3; k++) {
			M m = new M();
			if (k == 2) {
				// Removing r first leaves it as a root without a resource, so the adapter on r is
				// the only one in reach.
				m.res.getContents().remove(m.r);
			}
			Notifier on = k == 0 ? m.rs : k == 1 ? m.res : m.r;
			PathObserverAdapter adapter = new PathObserverAdapter();
			on.eAdapters().add(adapter);
			// findAdapter finds the adapter from a deep item, whichever of the three notifiers
			// holds it.
			assertSame(adapter, PathObserverAdapter.findAdapter(m.i1));
			List<Notification> values = new ArrayList<>(), whole = new ArrayList<>();
			IDisposable handle = adapter.observe(FeatureChain.ofFeatures(m.children, m.items, m.value), e -> {
				// The affected objects are the path roots, here only r.
				assertEquals(Set.of(m.r), e.getAffectedObjects());
				values.add(e.getNotification());
			});
			adapter.observe(FeatureChain.builder().setInclusive(true).addFeature(m.children).addFeature(m.items).build(),
					e -> whole.add(e.getNotification()));
			// Three changes follow: the value on the path, another feature of an item at the path
			// end, and a feature of c1 that is off the path.
			m.i1.eSet(m.value, "x");
			m.i1.eSet(m.target, m.i2);
			m.add(m.c1, m.fav, m.i3);
			// The plain chain reports only the value change. The inclusive chain also reports the
			// target change on the item at its end. Neither chain reports c1's fav.
			assertEquals(List.of(m.value), Lists.transform(values, Notification::getFeature));
			assertEquals(List.of(m.value, m.target), Lists.transform(whole, Notification::getFeature));
			handle.dispose();
			// A second dispose is allowed.
			handle.dispose();
			// Only the inclusive chain, still registered, sees this change, which brings it to
			// three.
			m.i3.eSet(m.value, "y");
			assertEquals(1, values.size());
			assertEquals(3, whole.size());
		}
	}

	@Test
	void pathObserverFollowsContainmentAndInversePaths() {
		M m = new M();
		PathObserverAdapter adapter = new PathObserverAdapter();
		m.res.eAdapters().add(adapter);
		List<Set<EObject>> added = new ArrayList<>(), referrers = new ArrayList<>();
		adapter.observe(FeatureChain.ofFeatures(m.children, m.items), e -> added.add(e.getAffectedObjects()));
		adapter.observe(FeatureChain.builder().addInverse(m.target).addFeature(m.value).build(),
				e -> referrers.add(e.getAffectedObjects()));
		// A new item under c2 extends the children.items path and is reported with r as its root.
		m.add(m.c2, m.items, m.item("d"));
		assertEquals(List.of(Set.of(m.r)), added);
		m.i1.eSet(m.target, m.i3); // the path starts at the referenced item
		m.i1.eSet(m.value, "z"); // the referrer's value changes
		// Both changes name i3, the referenced item the inverse path starts from.
		assertEquals(List.of(Set.of(m.i3), Set.of(m.i3)), referrers);
		// path roots in a resource the adapter is not on are left out
		Resource other = new XMIResourceImpl(URI.createURI("o.xmi"));
		m.rs.getResources().add(other);
		EObject x = m.item("x");
		other.getContents().add(x);
		// Of these two changes only one entry is added, again naming i3. x lies in a resource
		// without the adapter and is never named.
		m.i1.eSet(m.target, x);
		m.i1.eSet(m.value, "w");
		assertEquals(List.of(Set.of(m.i3), Set.of(m.i3), Set.of(m.i3)), referrers);
		assertEquals(1, added.size());
		// two inclusive chains that end in items, reached along different paths
		List<Set<EObject>> one = new ArrayList<>(), two = new ArrayList<>();
		adapter.observe(FeatureChain.builder().setInclusive(true).addFeature(m.children).addFeature(m.items).build(),
				e -> one.add(e.getAffectedObjects()));
		adapter.observe(FeatureChain.builder().setInclusive(true).addFeature(m.children).addFeature(m.children)
				.addFeature(m.items).build(), e -> two.add(e.getAffectedObjects()));
		// deep is an item g under a new child under c1. Building it fires notifications, which are
		// cleared next.
		EObject deep = m.add(m.add(m.c1, m.children, m.o(m.child)), m.items, m.item("g"));
		one.clear();
		two.clear();
		added.clear();
		// value is not on the plain children.items chain, so added stays empty. The inclusive
		// chains reach g from c1 in two steps and from r in three, and each reports its own root.
		deep.eSet(m.value, "h");
		assertEquals(List.of(), added);
		assertEquals(List.of(Set.of(m.c1)), one);
		assertEquals(List.of(Set.of(m.r)), two);
	}

	@Test
	void f3_wrapNotificationsAlongAPath() {
		M m = new M();
		List<Notification> seen = m.record(m.i1);
		m.i1.eSet(m.value, "z");
		Notification n = seen.get(0);
		FeatureChain chain = FeatureChain.ofFeatures(m.children, m.items, m.value);
		// The wrapper re-addresses the item's value change to r, the start of the chain.
		PathedNotificationWrapper atRoot = new PathedNotificationWrapper(chain, m.r, n);
		assertSame(m.r, atRoot.getNotifier());
		assertSame(n, atRoot.getWrappedNotification());
		assertSame(chain, atRoot.getChain());
		// the wrapper tells no event of its own
		assertEquals(-1, atRoot.getEventType());
		assertNull(atRoot.getFeature());
		assertNull(atRoot.getNewValue());
		assertThrows(IllegalStateException.class, atRoot::getNewStringValue);
		assertTrue(atRoot.toString().contains("path: " + chain));
		// recursive when the notifier is met again among the wrapped pathed notifications
		PathedNotificationWrapper atChild = new PathedNotificationWrapper(chain, m.c1, atRoot);
		assertFalse(atRoot.isRecursive());
		assertFalse(atChild.isRecursive());
		// Here r is the notifier and is also met again inside, through atChild and then atRoot.
		assertTrue(new PathedNotificationWrapper(chain, m.r, atChild).isRecursive());
		// A plain notification underneath does not count, even though its notifier i1 is the same.
		assertFalse(new PathedNotificationWrapper(chain, m.i1, n).isRecursive());
	}

	@Test
	void f10_iterateTrees() {
		M m = new M();
		EObject g = m.add(m.c1, m.children, m.o(m.child));
		// The order is pre-order: r, then c1 and its child g, before c2.
		assertEquals(List.of(m.r, m.c1, g, m.c2), list(new ContainmentTreeIterator<>(m.r, m.children)));
		// With false the root is left out. The predicate matched c1, so g under it is skipped
		// while c1 itself is kept.
		assertEquals(List.of(m.c1, m.c2), list(
				TreeIterators.filteredIterator(new ContainmentTreeIterator<>(m.r, m.children, false), o -> o == m.c1)));
		assertEquals(List.of(m.c1, g, m.c2), TreeIterators.toStream(new ContainmentTreeIterator<>(m.r, m.children, false)).toList());
		// A predicate that matches everything prunes below the root, leaving only r.
		assertEquals(List.of(m.r), TreeIterators.toFilteredStream(new ContainmentTreeIterator<>(m.r, m.children), o -> true).toList());
		// items are not followed, and an object without the reference is a leaf
		assertEquals(List.of(m.i1), list(new ContainmentTreeIterator<>(m.i1, m.children)));
		FeatureIterator<EObject> values = new FeatureIterator<>(m.i1, m.target);
		// Before any next there is no current element to remove.
		assertThrows(IllegalStateException.class, values::remove);
		assertFalse(values.hasNext());
		m.i1.eSet(m.target, m.i2);
		values = new FeatureIterator<>(m.i1, m.target);
		assertSame(m.i2, values.next());
		assertFalse(values.hasNext());
		// Removing the single value unsets the feature.
		values.remove();
		assertFalse(m.i1.eIsSet(m.target));
	}

	@Test
	void treeIterationSkipsProxies() {
		M m = new M();
		EObject proxy = m.o(m.child);
		((InternalEObject) proxy).eSetProxyURI(URI.createURI("memory:/none.xmi#x"));
		m.add(m.r, m.children, proxy);
		// By default a proxy child is returned like any other object.
		assertEquals(List.of(m.r, m.c1, m.c2, proxy), list(new ContainmentTreeIterator<>(m.r, m.children)));
		// The fourth argument false leaves proxies out, and the third leaves out the root.
		assertEquals(List.of(m.c1, m.c2), list(new ContainmentTreeIterator<>(m.r, m.children, false, false)));
		EObject itemProxy = m.o(m.item);
		((InternalEObject) itemProxy).eSetProxyURI(URI.createURI("memory:/none.xmi#y"));
		m.i1.eSet(m.target, itemProxy);
		// An unresolvable proxy target is not yielded, with or without the extra false argument.
		assertFalse(new FeatureIterator<>(m.i1, m.target).hasNext());
		assertFalse(new FeatureIterator<>(m.i1, m.target, false).hasNext());
	}
}
