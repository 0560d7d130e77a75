/*
 * Checks the list views over features, the subset, redefinition and union queries, element
 * replacement, the reference-tracking adapter and inverse navigation, each on a fresh M model. The
 * list tests verify both what a view shows and where writes through it land on the underlying
 * features. The tracking tests drive notifications through the model and drain the pending set
 * between steps.
 */
package emf.support;

import static emf.support.EcoreFeatureUtils.*;
import static emf.support.FeaturePathsTest.list;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import emf.support.FeaturePathsTest.M;

class FeatureUtilsTest {

	@SuppressWarnings("unchecked")
	@Test
	void f6_exposeFeaturesAsLists() {
		M m = new M();
		InternalEObject i1 = (InternalEObject) m.i1;
		// createFeatureList takes feature IDs of i1's class: first the feature the list stands
		// for, then the features whose values it shows.
		int refs = m.item.getFeatureID(m.refs), target = m.item.getFeatureID(m.target), best = m.item.getFeatureID(m.best);
		m.i1.eSet(m.target, m.i2);
		m.i1.eSet(m.best, m.i3);
		EList<EObject> union = FeatureLists.createFeatureList(i1, EObject.class, refs, target, best);
		// The union lists target's value before best's, following the order of the IDs.
		assertEquals(List.of(m.i2, m.i3), union);
		assertSame(m.refs, ((Setting) union).getEStructuralFeature());
		EList<EObject> single = FeatureLists.createFeatureList(i1, EObject.class, refs, target);
		assertEquals(List.of(m.i2), single);
		// With one part the list writes through: set replaces target's value, clear unsets it, and
		// add sets it again.
		assertSame(m.i2, single.set(0, m.i3));
		assertSame(m.i3, m.i1.eGet(m.target));
		single.clear();
		assertFalse(m.i1.eIsSet(m.target));
		single.add(m.i2);
		assertSame(m.i2, m.i1.eGet(m.target));
		assertSame(m.refs, ((Setting) single).getEStructuralFeature());
		int items = m.child.getFeatureID(m.items);
		// When the only part is the list's own many-valued feature, the existing list itself comes
		// back.
		assertSame(m.c1.eGet(m.items), FeatureLists.createFeatureList((InternalEObject) m.c1, EObject.class, items, items));
		EList<EObject> none = FeatureLists.createFeatureList(i1, EObject.class, refs);
		assertEquals(List.of(), none);
		// With no parts the list is empty and refuses changes.
		assertThrows(UnsupportedOperationException.class, () -> none.add(m.i2));
		EList<EObject> wrapped = FeatureLists.wrapList(i1, refs, (List<EObject>) m.c1.eGet(m.items));
		// wrapList presents c1's items as i1's refs, read-only and reported as set while it holds
		// elements.
		assertEquals(List.of(m.i1, m.i2), wrapped);
		assertThrows(UnsupportedOperationException.class, () -> wrapped.remove(0));
		assertTrue(((InternalEList.Unsettable<?>) wrapped).isSet());
		assertSame(m.refs, ((Setting) wrapped).getEStructuralFeature());
		EList<Object> empty = EmptyList.empty();
		assertEquals(List.of(), empty);
		assertThrows(UnsupportedOperationException.class, () -> empty.add("x"));
	}

	@Test
	void singleFeatureListRules() {
		M m = new M();
		int target = m.item.getFeatureID(m.target);
		// Both IDs are target, so the list is a view of i1.target holding zero or one element.
		SingleFeatureList<EObject> list = new SingleFeatureList<>((InternalEObject) m.i1, target, target);
		// While target is unset the size is 0, so index 0 is out of range.
		assertThrows(IndexOutOfBoundsException.class, () -> list.get(0));
		assertThrows(IndexOutOfBoundsException.class, () -> list.set(0, m.i2));
		// Adding at index 1 of an empty list is refused as a state error, not a range error.
		assertThrows(IllegalStateException.class, () -> list.add(1, m.i2));
		assertFalse(list.remove(m.i2));
		list.set(List.of(m.i2));
		assertEquals(List.of(m.i2), list);
		// A second element does not fit a single-valued feature, whether it is added or set as
		// part of a list.
		assertThrows(IllegalStateException.class, () -> list.add(m.i3));
		assertThrows(IllegalArgumentException.class, () -> list.set(List.of(m.i2, m.i3)));
		assertEquals(-1, list.indexOf(m.i3));
		assertThrows(IndexOutOfBoundsException.class, () -> list.listIterator(2));
		// This iterator starts at the end of the one-element list. previous steps back onto i2 and
		// makes it the current element for set and remove.
		ListIterator<EObject> it = list.listIterator(1);
		assertFalse(it.hasNext());
		assertSame(m.i2, it.previous());
		it.set(m.i3);
		assertSame(m.i3, m.i1.eGet(m.target));
		it.remove();
		assertFalse(m.i1.eIsSet(m.target));
		// After remove there is no current element, so a second remove fails.
		assertThrows(IllegalStateException.class, it::remove);
		it.add(m.i2);
		assertSame(m.i2, m.i1.eGet(m.target));
		// The add above refilled the feature, so another add has no room.
		assertThrows(IllegalStateException.class, () -> it.add(m.i3));
		assertTrue(list.remove(m.i2));
		// Setting an empty list unsets target.
		list.set(List.of());
		assertTrue(list.isEmpty());
	}

	@Test
	void settingAndEmptyListsStayReadOnly() throws Exception {
		M m = new M();
		int refs = m.item.getFeatureID(m.refs);
		FeatureSettingList<EObject> wrapped = new FeatureSettingList<>((InternalEObject) m.i1, refs, new ArrayList<>());
		// Over an empty backing list, the wrapper reports unset.
		assertFalse(wrapped.isSet());
		// get(false) hands back the list itself.
		assertSame(wrapped, wrapped.get(false));
		assertThrows(UnsupportedOperationException.class, () -> wrapped.set(List.of()));
		assertThrows(UnsupportedOperationException.class, wrapped::unset);
		// Every write path, including the basic ones, is refused.
		assertThrows(UnsupportedOperationException.class, () -> wrapped.basicList().add(m.i2));
		assertThrows(UnsupportedOperationException.class, () -> wrapped.basicAdd(m.i2, null));
		EList<EObject> none = FeatureLists.createFeatureList((InternalEObject) m.i1, EObject.class, refs);
		assertFalse(none.listIterator(0).hasNext());
		// An empty list has only position 0 for an iterator.
		assertThrows(IndexOutOfBoundsException.class, () -> none.listIterator(1));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(EmptyList.EMPTY);
		// Deserializing EmptyList.EMPTY gives back the same singleton, so identity checks on it
		// keep holding.
		assertSame(EmptyList.EMPTY, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	@SuppressWarnings("unchecked")
	@Test
	void f7_queryUnionsSubsetsAndRedefinitions() {
		M m = new M();
		assertTrue(isUnion(m.refs));
		assertTrue(isSubsetOf(m.best, m.target));
		assertFalse(isSubsetOf(m.target, m.best));
		assertTrue(hasSubsetFeature(m.item, m.target));
		assertTrue(hasSupersetFeature(m.item, m.best));
		assertFalse(hasSupersetFeature(m.item, m.target));
		assertTrue(redefinesFeature(m.target2, m.target));
		assertFalse(redefinesFeature(m.best, m.target));
		// Looking up the name target in Special finds target2, which redefines it. In Item the
		// lookup finds the plain feature.
		assertSame(m.target2, findFeature(m.special, "target"));
		assertSame(m.target, findFeature(m.item, "target"));
		assertNull(findFeature(m.item, "none"));
		assertSame(m.target2, resolveRedefinedFeature(m.special, m.target));
		assertSame(m.target, resolveRedefinedFeature(m.item, m.target));
		// replace i2 by a Special: its ID, container slot, incoming references and values move over
		m.i1.eSet(m.target, m.i2);
		((XMLResource) m.res).setID(m.i2, "id2");
		EObject s = m.o(m.special);
		// replaceElement returns the replacement, and the checks below show what it took over from
		// i2.
		assertSame(s, replaceElement(m.i2, s));
		assertEquals("id2", ((XMLResource) m.res).getID(s));
		// s sits where i2 was, second in c1.items.
		assertEquals(List.of(m.i1, s), m.c1.eGet(m.items));
		assertSame(s, m.i1.eGet(m.target));
		// Special is an Item, so the value attribute carries over.
		assertEquals("b", s.eGet(m.value));
		assertNull(m.i2.eContainer());
		// a replacement that does not fit a reference is dropped from it
		((EList<EObject>) m.c2.eGet(m.fav)).add(s);
		EObject c = m.o(m.child);
		// Adding s to res contents moves it out of c1 and makes it a root at index 1.
		m.res.getContents().add(s);
		// c is a Child, which fits neither fav nor target, so both drop s without taking c.
		replaceElement(s, c);
		assertEquals(List.of(), m.c2.eGet(m.fav));
		assertFalse(m.i1.eIsSet(m.target));
		assertSame(c, m.res.getContents().get(1));
	}

	@Test
	void subsetAndRedefinitionRules() {
		M m = new M();
		// the subset chain is followed through several steps; a type that does not fit breaks it
		var deeper = m.ref(m.item, "deeper", m.special, 1, false);
		m.ann(deeper, "subsets", m.best);
		assertTrue(isSubsetOf(deeper, m.target));
		// fav and items are both on Child, but no annotation relates them.
		assertFalse(isSubsetOf(m.fav, m.items));
		assertFalse(isSubsetOf(m.value, m.target));
		var wide = m.ref(m.item, "wide", m.root, 1, false);
		m.ann(wide, "subsets", m.target);
		// wide declares target as its superset, but its type Root is not within Item, so the
		// relation is rejected.
		assertFalse(isSubsetOf(wide, m.target));
		// Every feature counts as a subset of itself.
		assertTrue(isSubsetOf(m.target, m.target));
		// a union needs to be derived, and a redefinition is also a subset, not the other way round
		m.refs.setDerived(false);
		assertFalse(isUnion(m.refs));
		assertTrue(isSubsetOf(m.target2, m.target));
		// deeper only subsets, so it is no redefinition.
		assertFalse(redefinesFeature(deeper, m.target));
		assertTrue(hasRelatedFeature(m.item, m.best));
		// children takes part in no subset relation.
		assertFalse(hasRelatedFeature(m.child, m.children));
	}

	@Test
	void f8_trackObjectsThatLostTheirLastReference() {
		M m = new M();
		ReferenceTrackingAdapter tracker = new ReferenceTrackingAdapter();
		// Only target and fav are tracked, and the adapter on res reaches the items below it.
		tracker.addReferences(m.target, m.fav);
		m.res.eAdapters().add(tracker);
		assertSame(tracker, ReferenceTrackingAdapter.findAdapter(m.i1));
		m.i1.eSet(m.target, m.i3);
		m.i2.eSet(m.target, m.i3);
		// i2 still refers to i3, so unsetting i1's target leaves nothing pending.
		m.i1.eUnset(m.target);
		assertEquals(Set.of(), tracker.takePendingObjects());
		// Turning i2 to i1 takes away i3's last tracked referrer.
		m.i2.eSet(m.target, m.i1);
		assertEquals(Set.of(m.i3), tracker.takePendingObjects());
		// takePendingObjects drains the set, so a second call returns an empty set.
		assertEquals(Set.of(), tracker.takePendingObjects());
	}

	@SuppressWarnings("unchecked")
	@Test
	void referenceTrackingRules() {
		M m = new M();
		ReferenceTrackingAdapter tracker = new ReferenceTrackingAdapter() {
			@Override
			protected boolean isScopedTarget(EObject object) {
				// Answering true only for i2 keeps i2 out of the pending set below.
				return object == m.i2;
			}
		};
		tracker.addReference(m.fav);
		m.rs.eAdapters().add(tracker);
		EList<EObject> fav = (EList<EObject>) m.c2.eGet(m.fav);
		// The loose item is in no resource and is not reported either once it is removed.
		fav.addAll(List.of(m.i1, m.i2, m.item("loose")));
		fav.removeAll(List.copyOf(fav));
		m.i3.eSet(m.target, m.i1); // untracked references do not count
		// Only i1 is pending: i2 is excluded by the override, and i3's target does not count.
		assertEquals(Set.of(m.i1), tracker.takePendingObjects());
		fav.add(m.i1);
		fav.remove(m.i1);
		fav.add(m.i1);
		// i1 ends up referenced by fav again, so nothing is pending.
		assertEquals(Set.of(), tracker.takePendingObjects());
		// a generated unsettable list notifies UNSET with booleans after removing its values
		tracker.notifyChanged(new ENotificationImpl((InternalEObject) m.c2, Notification.UNSET, m.fav, true, false));
		// The booleans in this UNSET are no objects, so nothing becomes pending.
		assertEquals(Set.of(), tracker.takePendingObjects());
		// a removed object's tracked references no longer count
		((EList<EObject>) m.r.eGet(m.children)).remove(m.c2);
		// c2 held fav to i1, so removing c2 leaves i1 without a tracked referrer.
		assertEquals(Set.of(m.i1), tracker.takePendingObjects());
		tracker.removeReference(m.fav);
		fav.clear();
		// fav is no longer tracked, so clearing it makes nothing pending.
		assertEquals(Set.of(), tracker.takePendingObjects());
		// relevant: a reference losing a former value, or a removal from resource contents
		List<Notification> ns = m.record(m.i1, m.res);
		m.i1.eSet(m.value, "z");
		m.i1.eSet(m.target, m.i2);
		m.i1.eSet(m.target, m.i3);
		m.i1.eSet(m.target, m.i3);
		m.res.getContents().remove(m.r);
		// Only two changes are relevant: setting target from i2 to i3, and the removal from res
		// contents. The attribute change, the first set from no value and setting i3 over itself
		// are not.
		assertEquals(List.of(false, false, true, false, true), Lists.transform(ns, ReferenceTrackingAdapter::isRelevant));
	}

	@Test
	void f9_navigateInverseReferencesCountingSubsets() {
		M m = new M();
		m.i1.eSet(m.target, m.i3);
		m.i2.eSet(m.best, m.i3);
		m.i1.eSet(m.best, m.i3);
		m.add(m.c1, m.fav, m.i3); // fav subsets target, but a Child is no Item
		InverseReferenceNavigator nav = new InverseReferenceNavigator();
		// i2 is found through best, which subsets target. i1 appears once, although it reaches i3
		// through both target and best.
		assertEquals(List.of(m.i1, m.i2), list(nav.iterateInverse(m.i3, m.target)));
		// Through best only i2 and i1 refer, and here i2 comes first.
		assertEquals(List.of(m.i2, m.i1), list(nav.iterateInverse(m.i3, m.best)));
		// Asked for fav directly, the navigator finds c1. fav subsetting target did not add c1
		// above, because a Child is no Item.
		assertEquals(List.of(m.c1), list(InverseReferenceNavigator.RESOLVING.iterateInverse(m.i3, m.fav)));
		// An item that nothing refers to yields nothing.
		assertEquals(List.of(), list(nav.iterateInverse(m.item("x"), m.target)));
		// a generated model: EClass.eSuperTypes
		EcoreFactory f = EcoreFactory.eINSTANCE;
		EClass sup = f.createEClass(), sub = f.createEClass();
		sub.getESuperTypes().add(sup);
		EPackage pkg = f.createEPackage();
		pkg.getEClassifiers().addAll(List.of(sup, sub));
		Resource res = new XMIResourceImpl();
		res.getContents().add(pkg);
		res.eAdapters().add(new ECrossReferenceAdapter());
		// The navigator also reads a generated feature, here finding sub through its supertypes.
		assertEquals(List.of(sub), list(nav.iterateInverse(sup, EcorePackage.Literals.ECLASS__ESUPER_TYPES)));
	}
}
