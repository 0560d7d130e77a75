/*
 * Tests the copiers: emf.support.ReferenceCopier and its hooks; CopierWithContainment mapping
 * objects onto a second metamodel whose same-named features differ; the Ecore ReferenceCopier with
 * filtering and a copy-once cache; and the two-pass AbstractEObjectCopier, AbstractInverseCopier
 * and composite copiers. Every copier is driven in the same order: first copy, copyAll or
 * getOrCreate creates the objects and their containment, then copyReferences fills in the cross
 * references, which can point only at copies that already exist. Models use the Node helpers of
 * AuxiliaryModelTest, and S and T are the source and target classes for copying across metamodels.
 */
package net.dalvavo.emf.common;

import static net.dalvavo.emf.common.AuxiliaryModelTest.*;
import static org.junit.jupiter.api.Assertions.*;

import emf.support.CopierWithContainment;
import java.util.*;
import net.dalvavo.emf.common.ecore.*;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

/** C5-C8. */
class CopiersTest {

	/**
	 * Records each reference name in the order the copier sets it, then keeps the default
	 * behaviour.
	 */
	static class Support extends emf.support.ReferenceCopier {
		final List<String> calls = new ArrayList<>();

		Support(boolean originals) {
			// As the tests show, originals makes a reference to an object without a copy keep its
			// original target; with false, such targets are dropped.
			super(true, originals);
		}

		@Override
		protected void setContainedValue(EReference r, EObject o, Object v, Setting t) {
			calls.add(r.getName());
			super.setContainedValue(r, o, v, t);
		}

		@Override
		protected void setReferenceValue(EReference r, EObject o, Object v, Setting t) {
			calls.add(r.getName());
			super.setReferenceValue(r, o, v, t);
		}
	}

	@Test
	void c5_referenceCopierHooksAndOriginals() {
		// out lies outside the copied tree, so it never gets a copy.
		EObject out = n("out"), a = n("a"), b = n("b"), root = n("r", a, b);
		l(a, REFS).addAll(List.of(b, out));
		a.eSet(REF, out);
		Support c = new Support(true);
		EObject rc = c.copy(root);
		c.copyReferences();
		EObject ac = l(rc, KIDS).get(0), bc = l(rc, KIDS).get(1);
		// b is copied, so refs maps b to bc; out is not copied and, with originals, stays as it
		// is.
		assertEquals(List.of(bc, out), l(ac, REFS));
		assertSame(out, ac.eGet(REF));
		// Containment comes first during copy, then refs and ref during copyReferences.
		assertEquals(List.of("kids", "refs", "ref"), c.calls);
		// The source tree is left unchanged.
		assertEquals(List.of(a, b), l(root, KIDS));
	}

	@Test
	void c5_withoutOriginalsAndWithOpposites() {
		EObject out = n("out"), a = n("a"), b = n("b"), root = n("r", a, b);
		l(a, REFS).addAll(List.of(b, out));
		a.eSet(REF, out);
		l(a, FWD).addAll(List.of(b, out));
		Support c = new Support(false);
		EObject rc = c.copy(root);
		c.copyReferences();
		EObject ac = l(rc, KIDS).get(0), bc = l(rc, KIDS).get(1);
		// Without originals, out drops out of refs and ref stays unset.
		assertEquals(List.of(bc), l(ac, REFS));
		assertFalse(ac.eIsSet(REF));
		// fwd maps b to bc, and the opposite back on bc is filled in as a result.
		assertEquals(List.of(bc), l(ac, FWD));
		assertEquals(List.of(ac), l(bc, BACK));
		// with an opposite the original is never used
		c = new Support(true);
		ac = l(c.copy(root), KIDS).get(0);
		c.copyReferences();
		// c.get(b) is the copy of b made by this second copier.
		assertEquals(List.of(c.get(b)), l(ac, FWD));
	}

	/** Source s.Node and target t.Node differ in multiplicity, kind and type of same-named features. */
	static final EPackage SP = pkg("s"), TP = pkg("t");
	static final EClass S = cls(SP, "Node"), T = cls(TP, "Node");
	static {
		// Each pair differs in one way: name goes from one to many, age from EInt to EString,
		// codes from EString to EInt, tag from attribute to reference, nums from many to one, kids
		// from many to one, link from cross reference to containment, friends from many to one,
		// peer from reference to attribute, and parts from containment to cross reference.
		att(S, "name", E.getEString(), 1);
		att(T, "name", E.getEString(), -1);
		att(S, "age", E.getEInt(), 1);
		att(T, "age", E.getEString(), 1);
		att(S, "codes", E.getEString(), -1);
		att(T, "codes", E.getEInt(), -1);
		att(S, "tag", E.getEString(), 1);
		ref(T, "tag", T, false, 1);
		att(S, "nums", E.getEInt(), -1);
		att(T, "nums", E.getEInt(), 1);
		ref(S, "kids", S, true, -1);
		ref(T, "kids", T, true, 1);
		ref(S, "link", S, false, -1);
		ref(T, "link", T, true, -1);
		ref(S, "friends", S, false, -1);
		ref(T, "friends", T, false, 1);
		ref(S, "peer", S, false, 1);
		att(T, "peer", E.getEString(), 1);
		ref(S, "parts", S, true, -1);
		ref(T, "parts", T, false, -1);
	}

	/**
	 * Maps each source class and feature to the same-named one in TP, and records issue codes in
	 * order instead of reporting them.
	 */
	static class Across extends CopierWithContainment {
		final List<Integer> issues = new ArrayList<>();

		@Override
		protected EClass getTarget(EClass c) {
			return (EClass) TP.getEClassifier(c.getName());
		}

		@Override
		protected EStructuralFeature getTarget(EStructuralFeature f) {
			// Looks only in T, which is enough because every source object here is an S Node.
			return T.getEStructuralFeature(f.getName());
		}

		@Override
		protected void reportCopyIssue(int code, Object... details) {
			issues.add(code);
		}
	}

	@Test
	void c6_copyAcrossMetamodels() {
		EObject x = obj(S, "name", "x"), a = obj(S, "name", "a"), b = obj(S, "name", "b");
		EObject q1 = obj(S, "name", "q1"), q2 = obj(S, "name", "q2");
		EObject r = obj(S, "name", "r", "age", 7, "tag", "g", "kids", List.of(a, b), "link", List.of(x), "parts", List.of(q1, q2));
		Across c = new Across();
		EObject rc = c.copy(r);
		c.copyReferences();
		assertSame(T, rc.eClass());
		// The single name becomes a one-element list.
		assertEquals(List.of("r"), rc.eGet(T.getEStructuralFeature("name")));
		// The int 7 is converted to the string "7".
		assertEquals("7", rc.eGet(T.getEStructuralFeature("age")));
		// kids holds one object in T, so only a is copied and b gets no copy at all.
		EObject kid = (EObject) rc.eGet(T.getEStructuralFeature("kids"));
		assertSame(c.get(a), kid);
		assertNull(c.get(b));
		EObject xc = l(rc, T.getEStructuralFeature("link")).get(0);
		assertSame(c.get(x), xc);
		// link is a containment in T, so x's copy is contained in rc.
		assertSame(rc, xc.eContainer());
		// contained children linked from a non-containment target
		assertNotNull(c.get(q1));
		assertEquals(List.of(c.get(q1), c.get(q2)), l(rc, T.getEStructuralFeature("parts")));
		// tag cannot become a reference, which gives the reference error; kids losing b gives the
		// single-value error.
		assertEquals(List.of(CopierWithContainment.COPY_ERROR_REFERENCE, CopierWithContainment.COPY_ERROR_SINGLE), c.issues);
	}

	@Test
	void c6_conversionsAndReports() {
		EObject f1 = obj(S, "name", "f1"), f2 = obj(S, "name", "f2");
		EObject r = obj(S, "codes", List.of("1", "x", "3"), "nums", List.of(4, 5), "friends", List.of(f1, f2), "peer", f1);
		Across c = new Across();
		// copyAll copies f1 and f2 as well, so friends and peer have copies to point at.
		c.copyAll(List.of(r, f1, f2));
		c.copyReferences();
		EObject rc = c.get(r);
		// "x" is not a number and is left out, so ["1", "x", "3"] becomes [1, 3].
		assertEquals(List.of(1, 3), rc.eGet(T.getEStructuralFeature("codes")));
		// nums in T is single-valued, so only the first of [4, 5] is kept.
		assertEquals(4, rc.eGet(T.getEStructuralFeature("nums")));
		// friends likewise keeps only f1's copy.
		assertSame(c.get(f1), rc.eGet(T.getEStructuralFeature("friends")));
		// In feature order: codes dropping "x", nums and friends each losing values, and peer,
		// which cannot become an attribute.
		assertEquals(List.of(CopierWithContainment.COPY_ERROR_ATTRIBUTE, CopierWithContainment.COPY_ERROR_SINGLE,
				CopierWithContainment.COPY_ERROR_SINGLE, CopierWithContainment.COPY_ERROR_REFERENCE), c.issues);
	}

	@Test
	void c7_ecoreReferenceCopierCopiesOnce() {
		List<String> copied = new ArrayList<>();
		// shouldCopy skips every object whose name starts with x, and onCopied records each copy
		// as it is made.
		ReferenceCopier c = new ReferenceCopier() {
			@Override
			protected boolean shouldCopy(EObject o) {
				return !nm(o).startsWith("x");
			}

			@Override
			protected void onCopied(EObject o, EObject copy) {
				copied.add(nm(copy));
			}
		};
		EObject a = n("a"), root = n("r", a, n("x1"));
		EObject rc = c.copy(root);
		// x1 is skipped, so kids holds only a's copy.
		assertEquals(1, l(rc, KIDS).size());
		// Copying an original again returns the cached copy instead of a new one, for a child, for
		// the root and within copyAll.
		assertSame(l(rc, KIDS).get(0), c.copy(a));
		assertSame(rc, c.copy(root));
		assertEquals(List.of(rc, rc), c.copyAll(List.of(root, root)));
		// A skipped object gives null.
		assertNull(c.copy(n("x2")));
		// a's copy is reported before r's, so children finish before their parent, and repeated
		// copies are not reported again.
		assertEquals(List.of("a", "r"), copied);
	}

	/** Copies EObjects into new objects of the same class, but none whose name starts with skip. */
	static class Twin extends AbstractEObjectCopier {
		final String skip;

		Twin(String skip) {
			this.skip = skip;
		}

		@Override
		protected Object createCopy(EObject o) {
			// Returning null means no copy is made for that object.
			return nm(o).startsWith(skip) ? null : EcoreUtil.create(o.eClass());
		}

		@Override
		protected void setFeature(EStructuralFeature f, Object copy, Object value) {
			((EObject) copy).eSet(f, value);
		}
	}

	/** Builds Nodes from maps of feature name to value, or from Nodes; strings give no copy. */
	static class FromMap extends AbstractInverseCopier {
		@Override
		protected EClass resolveTargetClass(Object e) {
			// A null class means no copy, as for the string "no" in c8.
			return e instanceof String ? null : N;
		}

		@Override
		protected Object getValue(EStructuralFeature f, Object e) {
			// Maps are read by feature name and EObjects reflectively, so both kinds of input feed
			// the same copy.
			return e instanceof Map<?, ?> m ? m.get(f.getName()) : ((EObject) e).eGet(f);
		}
	}

	@Test
	void c8_twoPassCopiers() {
		EObject k = n("k"), a = n("a"), root = n("r", a, n("x"));
		root.eSet(KID, k);
		l(a, REFS).add(k);
		// The first child skips names starting with x, the second those starting with #.
		CompositeCopier c = new CompositeCopier(new Twin("x"), new Twin("#"));
		// root's kid x is missing from the copied kids, yet x2 copied on its own comes back as a
		// copy.
		EObject rc = (EObject) c.copy(root), xc = (EObject) c.copy(n("x2"));
		c.copyReferences();
		EObject kc = (EObject) rc.eGet(KID), ac = l(rc, KIDS).get(0);
		assertEquals("k", nm(kc));
		assertNotSame(k, kc);
		// kid is a containment, so k is copied rather than shared, and the original stays under
		// root.
		assertSame(k, root.eGet(KID));
		assertEquals(List.of(ac), l(rc, KIDS));
		assertEquals(List.of(kc), l(ac, REFS));
		assertEquals("x2", nm(xc));
		assertTrue(c.isEmpty());

		// mr's kids are [ma, "no"]; "no" is a string and gets no Node, so kids ends with one
		// entry, and ref names the same map ma, which must resolve to that same Node a2.
		Map<String, Object> ma = Map.of("name", "a"), mr = Map.of("name", "r", "kids", List.of(ma, "no"), "ref", ma);
		CompositeInverseCopier ic = new CompositeInverseCopier(new FromMap());
		// getOrCreate builds r2 with its contained a2 at once; ref waits for copyReferences.
		EObject r2 = ic.getOrCreate(mr);
		ic.copyReferences();
		EObject a2 = l(r2, KIDS).get(0);
		assertEquals(List.of("r", "a"), List.of(nm(r2), nm(a2)));
		assertEquals(1, l(r2, KIDS).size());
		assertSame(a2, r2.eGet(REF));
		assertNull(ic.getOrCreate("no"));
	}

	@Test
	void c8_referenceMappingRules() {
		EObject out = n("out"), a = n("a"), b = n("b"), root = n("r", a, b);
		// refs starts with out, which lies outside the tree.
		l(a, REFS).addAll(List.of(out, b));
		a.eSet(REF, out);
		b.eSet(REF, root);
		l(a, FWD).add(b);
		Twin t = new Twin("x");
		// After the copy, a's copy gets ref root by hand; a's own ref target, out, has no copy, so
		// copyReferences keeps that hand-set value.
		t.copy(root);
		((EObject) t.get(a)).eSet(REF, root);
		t.copyReferences();
		EObject ac = (EObject) t.get(a), bc = (EObject) t.get(b);
		// targets without a copy drop out of lists and leave single values untouched
		assertEquals(List.of(bc), l(ac, REFS));
		assertSame(root, ac.eGet(REF));
		// b's ref is root, which was copied, so it maps to root's copy.
		assertSame(t.get(root), bc.eGet(REF));
		// fwd on a's copy fills back on b's copy through the opposite.
		assertEquals(List.of(ac), l(bc, BACK));

		FromMap m = new FromMap();
		// Given an EObject, FromMap reads it reflectively, and its references map the same way.
		m.getOrCreate(root);
		m.copyReferences();
		assertEquals(List.of(m.get(b)), l(m.get(a), REFS));
		assertEquals(List.of(m.get(a)), l(m.get(b), BACK));

		CompositeCopier outer = new CompositeCopier(), inner = new CompositeCopier(new Twin("#"));
		// Adding inner under outer makes outer the root that inner reports.
		outer.addChild(inner);
		assertSame(outer, inner.getRoot());
	}
}
