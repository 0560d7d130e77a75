/*
 * Checks NotificationDispatcher, which splits notifications into handler calls for containment
 * adds, containment removes and other changes. Also checks the NotificationFilters matchers and
 * their OCL-like text forms. The Log subclass turns each handler call into a list entry, so a
 * whole dispatch can be compared at once. Notifications are captured with M.record from real model
 * changes, or built by hand for cases the model does not produce.
 */
package emf.support;

import static emf.support.NotificationFilters.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import emf.support.FeaturePathsTest.M;
import emf.support.NotificationFilters.NotifierFilter;

class NotificationsTest {

	/** A caller's dispatcher that logs each handler call. */
	static class Log extends NotificationDispatcher<List<List<Object>>> {
		@Override
		protected void handleAdd(List<List<Object>> log, Notification n, Object container, Object child) {
			log.add(List.of("add", container, child));
		}

		@Override
		protected void handleRemove(List<List<Object>> log, Notification n, Object container, Object child) {
			log.add(List.of("remove", container, child));
		}

		@Override
		protected void handleNonContainment(List<List<Object>> log, Notification n, Object o) {
			log.add(List.of("other", o));
		}
	}

	/**
	 * Runs one Log dispatcher over the given notifications and returns its entries in order.
	 */
	static List<List<Object>> dispatch(Notification... ns) {
		List<List<Object>> log = new ArrayList<>();
		new Log().dispatchAll(log, List.of(ns));
		return log;
	}

	@SuppressWarnings("unchecked")
	@Test
	void f4_dispatchNotificationsToHandlers() {
		M m = new M();
		// Recording on r, c1, res and rs catches every change below, in the order it happens.
		List<Notification> ns = m.record(m.r, m.c1, m.res, m.rs);
		EObject a = m.o(m.child), b = m.o(m.child), x = m.o(m.child);
		EList<EObject> children = (EList<EObject>) m.r.eGet(m.children);
		children.add(a);
		// addAll and removeAll each send one notification for several children, and the dispatcher
		// splits it into one handler call per child.
		children.addAll(List.of(b, x));
		children.remove(a);
		children.removeAll(List.of(b, x));
		// fav is not containment, so this change reaches the other handler with the notifier c1.
		m.add(m.c1, m.fav, m.i1);
		EObject top = m.o(m.root);
		// Resource contents and the resources of a resource set count as containment, with the
		// resource or resource set as container.
		m.res.getContents().add(top);
		Resource other = new XMIResourceImpl(URI.createURI("o.xmi"));
		m.rs.getResources().add(other);
		List<List<Object>> log = new ArrayList<>();
		new Log().dispatchAll(log, ns);
		assertEquals(List.of(List.of("add", m.r, a), List.of("add", m.r, b), List.of("add", m.r, x),
				List.of("remove", m.r, a), List.of("remove", m.r, b), List.of("remove", m.r, x), List.of("other", m.c1),
				List.of("add", m.res, top), List.of("add", m.rs, other)), log);
	}

	@Test
	void dispatcherMapsEventsAndSkipsTheRest() {
		M m = new M();
		List<Notification> ns = m.record(m.r, m.i1, m.res);
		// A move, a touch that sets i1's value to the one it already has, and a resource's
		// modified flag reach no handler.
		ECollections.move(((EList<?>) m.r.eGet(m.children)), 0, 1);
		m.i1.eSet(m.value, "a");
		m.res.setModified(true);
		assertTrue(ns.get(1).isTouch());
		assertEquals(List.of(), dispatch(ns.toArray(new Notification[0])));
		// a SET of a containment removes the old child, then adds the new one
		assertEquals(List.of(List.of("remove", m.r, m.c1), List.of("add", m.r, m.c2)),
				dispatch(new ENotificationImpl((InternalEObject) m.r, Notification.SET, m.children, m.c1, m.c2)));
		// map entries are not containment; neither is a wrapper, which has no feature, and a
		// wrapper of a resource change is skipped
		EAnnotation ann = EcoreFactory.eINSTANCE.createEAnnotation();
		List<Notification> details = m.record(ann);
		ann.getDetails().put("k", "v");
		m.res.getContents().add(m.o(m.root));
		// The last notification recorded from res is the contents add just above.
		Notification contents = ns.get(ns.size() - 1);
		// The details map entry goes to the other handler with the annotation. The wrapper of a
		// move reaches it with the wrapper's notifier, c1. The resource wrapper and the
		// notification without a notifier produce nothing.
		assertEquals(List.of(List.of("other", ann), List.of("other", m.c1)), dispatch(details.get(0),
				new DefaultNotificationWrapper(m.c1, ns.get(0)), new DefaultNotificationWrapper(m.res, contents),
				new NotificationImpl(Notification.SET, "a", "b")));
		// Unwrapped, the same contents notification dispatches as an add with res as its
		// container.
		assertEquals(List.of(List.of("add", m.res, contents.getNewValue())), dispatch(contents));
	}

	/**
	 * Maps each notification to whether the matcher accepts it, keeping their order.
	 */
	static List<Boolean> matches(NotificationMatcher filter, List<Notification> ns) {
		return Lists.transform(ns, filter::matches);
	}

	@Test
	void f5_filterNotifications() {
		M m = new M();
		List<Notification> ns = m.record(m.i1, m.c1);
		m.i1.eSet(m.value, "x");
		m.i1.eSet(m.target, m.i2);
		m.add(m.c1, m.fav, m.i3);
		// The three recorded changes are the i1 value set, the i1 target set and the fav add on
		// c1.
		NotifierFilter setValue = ofClassFeatureEvents(m.item, m.value, Notification.SET);
		// Root as the class also accepts c1, since Child extends Root.
		NotifierFilter addFav = ofClassEventsFeatureNames(m.root, Notification.ADD, "fav");
		assertEquals(List.of(true, false, false), matches(setValue, ns));
		assertEquals(List.of(false, false, true), matches(addFav, ns));
		assertEquals(List.of(true, true, false), matches(ofClass(m.item), ns));
		// With no event types given, every event passes.
		assertEquals(List.of(false, true, false), matches(ofClassFeatureEvents(m.item, m.target), ns));
		NotifierFilter either = anyOf(setValue, addFav);
		assertEquals(List.of(true, false, true), matches(either, ns));
		// c1 passes through the Root part of addFav, while setValue wants an Item.
		assertTrue(either.matchesNotifier(m.c1));
		assertFalse(setValue.matchesNotifier(m.c1));
		assertEquals("notifier.oclIsKindOf(m::Item) and Set{SET}->includes(eventType) and Set{{m::Item}::value}->includes(feature)",
				setValue.toString());
		assertEquals(setValue + " or " + addFav, either.toString());
		assertEquals("notifier.oclIsKindOf(m::Root) and Set{ADD}->includes(eventType) and Set{'fav'}->includes(feature.name)",
				addFav.toString());
	}

	@Test
	void filterRules() {
		M m = new M();
		List<Notification> ns = m.record(m.i1);
		m.i1.eSet(m.value, "x");
		m.i1.eSet(m.target, m.i2);
		// A hand-made SET with no feature, the case that the feature-free filters are about.
		ns.add(new ENotificationImpl((InternalEObject) m.i1, Notification.SET, null, "a", "b"));
		// features chained with withFeatures act as a union
		FeatureFilter both = withFeatures(features(m.value), m.target);
		assertEquals(List.of(true, true, false), matches(both, ns));
		// The text lists target, the feature added later, first.
		assertEquals("(Set{{m::Item}::target}->includes(feature) or Set{{m::Item}::value}->includes(feature))", both.toString());
		// event types are sorted; without a feature filter only featureless notifications pass
		NotificationMatcher types = eventTypes(Notification.UNSET, Notification.SET, 99);
		// The unknown event type 99 prints as <N/A>.
		assertEquals("Set{SET,UNSET,<N/A>}->includes(eventType)", types.toString());
		assertEquals(List.of(false, false, true), matches(types, ns));
		assertEquals(List.of(false, false, true), matches(ofClassEventsFeatures(m.item, Notification.SET), ns));
		assertEquals(List.of(true, false, true), matches(ofClassEventsFeatures(m.item, Notification.SET, m.value), ns));
		// A null class places no limit on the notifier, so only the name target decides.
		assertEquals(List.of(false, true, false), matches(ofClassNamedFeatureEvents(null, "target"), ns));
		// shortcuts
		NotifierFilter items = ofClass(m.item);
		assertSame(items, anyOf(items));
		assertSame(MATCH_ALL, anyOf());
		// anyOf drops MATCH_NONE parts and collapses to MATCH_ALL when any part is MATCH_ALL.
		assertSame(items, anyOf(MATCH_NONE, items));
		assertSame(MATCH_ALL, anyOf(items, MATCH_ALL));
		assertSame(MATCH_NONE, anyOf(MATCH_NONE));
		// With neither a class nor another filter, the result is MATCH_ALL itself.
		assertSame(MATCH_ALL, ofClassMatching(null, null));
		assertEquals("false", MATCH_NONE.toString());
		assertFalse(MATCH_NONE.matches(ns.get(0)));
	}
}
