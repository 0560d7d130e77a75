/*
 * Builds a dynamic test metamodel (package m with Node and its subclass Sub) together with factory
 * helpers, and tests the auxiliary FeaturePath model. The tests cover XMI round trips, the
 * containment between paths and segments, reflection, conversion to and from FeatureChain,
 * validation messages, and the generated adapter factory and switch. The static fields are created
 * once when the class loads and are reused through static imports by the other tests of the
 * package, so changing a feature's bound or kind changes their expectations too. obj, n and l wrap
 * reflective eSet/eGet; seg and path assemble FeaturePaths without any resource.
 */
package net.dalvavo.emf.common;

import static org.junit.jupiter.api.Assertions.*;

import emf.support.*;
import java.nio.file.Path;
import java.util.*;
import net.dalvavo.emf.common.auxiliary.*;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.*;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.resource.*;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.*;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1-C4; also holds the small model the other tests of this package share. */
class AuxiliaryModelTest {
	static final EcorePackage E = EcorePackage.eINSTANCE;
	static final EPackage P = pkg("m");
	/** Node: name, kids[*] and kid (containment), refs[*] and ref, fwd[*] / back[*] opposites, nums: EInt[*] non-unique. */
	static final EClass N = cls(P, "Node"), SUB = cls(P, "Sub", N);
	/**
	 * An upper bound of 1 makes name single-valued, and -1 makes nums a list; the static block
	 * then turns nums non-unique, so duplicates such as [1, 1, 2] are kept.
	 */
	static final EAttribute NAME = att(N, "name", E.getEString(), 1), NUMS = att(N, "nums", E.getEInt(), -1);
	static final EReference KIDS = ref(N, "kids", N, true, -1), KID = ref(N, "kid", N, true, 1),
			REFS = ref(N, "refs", N, false, -1), REF = ref(N, "ref", N, false, 1),
			FWD = ref(N, "fwd", N, false, -1), BACK = ref(N, "back", N, false, -1);
	static {
		// Without this, the list would reject repeated ints.
		NUMS.setUnique(false);
		// Both sides name each other, so adding through either fwd or back updates the other list.
		FWD.setEOpposite(BACK);
		BACK.setEOpposite(FWD);
	}

	static EPackage pkg(String n) {
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(n);
		p.setNsPrefix(n);
		p.setNsURI("http://t/" + n);
		return p;
	}

	static EClass cls(EPackage p, String n, EClass... sup) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(n);
		// List.of throws on a null element, so only real supertypes may be passed; with no varargs
		// the list is empty and the class has no supertypes.
		c.getESuperTypes().addAll(List.of(sup));
		p.getEClassifiers().add(c);
		return c;
	}

	/**
	 * Shared by att and ref: it names, types and bounds the feature and adds it to c before
	 * returning it, so the feature already belongs to c when the caller sees it.
	 */
	static <T extends EStructuralFeature> T feat(EClass c, T f, String n, EClassifier t, int upper) {
		f.setName(n);
		f.setEType(t);
		f.setUpperBound(upper);
		c.getEStructuralFeatures().add(f);
		return f;
	}

	static EAttribute att(EClass c, String n, EClassifier t, int upper) {
		return feat(c, EcoreFactory.eINSTANCE.createEAttribute(), n, t, upper);
	}

	static EReference ref(EClass c, String n, EClass t, boolean containment, int upper) {
		EReference r = feat(c, EcoreFactory.eINSTANCE.createEReference(), n, t, upper);
		r.setContainment(containment);
		return r;
	}

	/** An object of c with the features named in kv set. */
	static EObject obj(EClass c, Object... kv) {
		EObject o = EcoreUtil.create(c);
		// Reads kv as name/value pairs: kv[0] is a feature name looked up on c, kv[1] is its
		// value, and so on. For a many-valued feature eSet replaces the list with the given
		// collection, so n("r", a, b) gives r the kids [a, b].
		for (int i = 0; i < kv.length; i += 2) o.eSet(c.getEStructuralFeature((String) kv[i]), kv[i + 1]);
		return o;
	}

	static EObject n(String name, EObject... kids) {
		// Setting kids moves each kid under this node, out of any earlier parent.
		return obj(N, "name", name, "kids", List.of(kids));
	}

	/**
	 * Returns the live list, so adding to it changes the model.
	 */
	@SuppressWarnings("unchecked")
	static List<EObject> l(EObject o, EStructuralFeature f) {
		return (List<EObject>) o.eGet(f);
	}

	static String nm(Object o) {
		return (String) ((EObject) o).eGet(NAME);
	}

	static FeatureSegment seg(EStructuralFeature f, EClass c, boolean inverse) {
		FeatureSegment s = AuxiliaryFactory.INSTANCE.createFeatureSegment();
		s.setFeature(f);
		s.setEClass(c);
		s.setInverse(inverse);
		return s;
	}

	static FeaturePath path(FeatureSegment... segs) {
		FeaturePath p = AuxiliaryFactory.INSTANCE.createFeaturePath();
		p.getSegments().addAll(List.of(segs));
		return p;
	}

	static ResourceSet rs() {
		ResourceSet rs = new ResourceSetImpl();
		// Each call gives a new set, so a file saved earlier is read from disk and not reused from
		// memory; the auxiliary package is registered under NS_URI so that saved paths can be
		// loaded.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		rs.getPackageRegistry().put(AuxiliaryPackage.NS_URI, AuxiliaryPackage.eINSTANCE);
		return rs;
	}

	@Test
	void c1_featurePathSavedToXmiAndLoadedBack(@TempDir Path dir) throws Exception {
		ResourceSet rs = rs();
		EPackage p = pkg("c1");
		EClass a = cls(p, "A");
		EReference kids = ref(a, "kids", a, true, -1);
		// The metamodel is saved next to the path, so the loaded segments' references to kids and
		// A can be resolved from m.ecore.
		Resource mr = rs.createResource(URI.createFileURI(dir.resolve("m.ecore").toString()));
		mr.getContents().add(p);
		mr.save(null);
		Resource r = rs.createResource(URI.createFileURI(dir.resolve("p.xmi").toString()));
		// The second segment is inverse and has no class, which checks that both the flag and a
		// null class survive saving.
		r.getContents().add(path(seg(kids, a, false), seg(kids, null, true)));
		r.save(null);

		// Loading through a second resource set makes the segments come from the file rather than
		// from the objects built above.
		FeaturePath back = (FeaturePath) rs().getResource(r.getURI(), true).getContents().get(0);
		FeatureSegment s0 = back.getSegments().get(0), s1 = back.getSegments().get(1);
		assertEquals("kids", s0.getFeature().getName());
		assertEquals("A", s0.getEClass().getName());
		assertFalse(s0.isInverse());
		assertTrue(s1.isInverse());
		assertNull(s1.getEClass());
		// Both segments' references resolve to the one kids feature held in the resource set.
		assertSame(s0.getFeature(), s1.getFeature());
		// A segment's path is its container, so loading sets it.
		assertSame(back, s1.getPath());
	}

	@Test
	void c1_segmentEndsReflectionAndFactory() {
		FeatureSegment s = seg(NAME, null, false);
		FeaturePath p1 = path(s), p2 = path();
		// Setting the path moves s from p1 to p2, because a segment is contained in one path at a
		// time.
		s.setPath(p2);
		assertEquals(List.of(), p1.getSegments());
		assertEquals(List.of(s), p2.getSegments());
		p1.getSegments().add(s);
		assertSame(p1, s.getPath());
		// After s moves back to p1, p2 has no segments, so its segments feature reports unset.
		assertFalse(p2.eIsSet(AuxiliaryPackage.eINSTANCE.getFeaturePathSegment()));

		EAttribute inverse = AuxiliaryPackage.eINSTANCE.getFeatureSegmentInverse();
		s.eSet(inverse, true);
		assertTrue(s.isInverse() && s.eIsSet(inverse));
		// eUnset returns inverse to its default, false.
		s.eUnset(inverse);
		assertEquals(false, s.eGet(inverse));
		// Unsetting the path detaches s, which leaves p1 empty.
		s.eUnset(AuxiliaryPackage.eINSTANCE.getFeatureSegmentPath());
		assertNull(s.getPath());
		assertTrue(p1.getSegments().isEmpty());

		assertTrue(AuxiliaryFactory.INSTANCE.create(AuxiliaryPackage.eINSTANCE.getFeatureSegmentClass()) instanceof FeatureSegment);
		// The factory creates only classes of its own package and rejects Ecore's EClass.
		assertThrows(IllegalArgumentException.class, () -> AuxiliaryFactory.INSTANCE.create(E.getEClass()));
	}

	@Test
	void c2_chainToPathAndBack() {
		// The chain goes from a kid up to its parent through the inverse of kids, then reads the
		// parent's name.
		FeatureChain chain = FeatureChain.builder().addInverse(KIDS).addFeature(NAME).build();
		FeaturePath path = FeaturePathConverter.toPath(chain);
		FeatureSegment s0 = path.getSegments().get(0);
		assertSame(KIDS, s0.getFeature());
		assertTrue(s0.isInverse());
		assertFalse(path.getSegments().get(1).isInverse());
		FeatureChain back = FeaturePathConverter.toChain(path);
		// assertSame requires toChain to return the very chain that toPath started from, not an
		// equal copy.
		assertSame(chain, back);
		EObject kid = n("k");
		n("p", kid);
		// kid's container is p, so resolving the chain from kid yields "p".
		assertEquals("p", back.resolveValue(kid));
	}

	@Test
	void c2_parentClassNarrowsFirstSegmentAndCopyIntoAppends() {
		FeaturePath path = FeaturePathConverter.toPath(FeatureChain.ofFeatures(KIDS, NAME));
		// With no class on the segment, the first class of the chain is the one that declares
		// kids, N.
		assertSame(N, FeaturePathConverter.toChain(path).getFirst().getEClass());
		// Passing SUB narrows only the first segment; the later segments keep N.
		FeatureChain within = FeaturePathConverter.toChainWithin(path, SUB);
		assertSame(SUB, within.getFirst().getEClass());
		assertSame(N, within.getLast().getEClass());
		// Once the segment itself names SUB, asking within N still yields SUB, the narrower of the
		// two.
		path.getSegments().get(0).setEClass(SUB);
		assertSame(SUB, FeaturePathConverter.toChainWithin(path, N).getFirst().getEClass());
		// copyInto appends the chain's one segment after the two already there, giving 3.
		FeaturePathConverter.copyInto(path, FeatureChain.ofFeature(KIDS));
		assertEquals(3, path.getSegments().size());
	}

	@Test
	void c3_diagnosticianOnValidAndInvalidPath() {
		FeaturePath ok = FeaturePathConverter.toPath(FeatureChain.ofFeatures(KIDS, NAME));
		assertEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(ok).getSeverity());
		// name is an attribute yet is not the last segment, which is the case the validator
		// rejects.
		FeaturePath bad = path(seg(NAME, null, false), seg(KIDS, null, false));
		Diagnostic d = Diagnostician.INSTANCE.validate(bad);
		assertEquals(Diagnostic.ERROR, d.getSeverity());
		Diagnostic c = d.getChildren().get(0);
		assertEquals(AuxiliaryValidator.PACKAGE_NAME, c.getSource());
		assertEquals(AuxiliaryValidator.FEATURE_PATH_CODE, c.getCode());
		assertEquals("features: non-leaf features must be EReference", c.getMessage());
		// The diagnostic's data names the failing path as its first entry.
		assertSame(bad, c.getData().get(0));
	}

	@Test
	void c3_validationWithoutChainByOperationAndOnEmptyPath() throws Exception {
		FeaturePath bad = path(seg(NAME, null, false), seg(KIDS, null, false));
		// With null diagnostics and context the operation still returns false rather than
		// reporting anything.
		assertFalse(bad.validateValidPath(null, null));
		// eInvoke with two null arguments reaches the same operation reflectively.
		assertEquals(false, bad.eInvoke(AuxiliaryPackage.eINSTANCE.getFeaturePathValidateValidPath(), ECollections.asEList(new Object[2])));
		BasicDiagnostic chain = new BasicDiagnostic();
		// The one problem adds exactly one child to chain.
		assertFalse(FeaturePathValidator.validate(bad, chain, null));
		assertEquals(1, chain.getChildren().size());
		// an empty path breaks the 1..* bound and cannot be converted: both are reported
		Diagnostic d = Diagnostician.INSTANCE.validate(path());
		assertEquals(2, d.getChildren().size());
		assertEquals("segments: must not be empty", d.getChildren().get(1).getMessage());
		// validateFeaturePath alone also fails on an empty path, even with no chain to report to.
		assertFalse(AuxiliaryValidator.INSTANCE.validateFeaturePath(path(), null, null));
	}

	@Test
	void c4_adapterFactoryAndSwitch() {
		Adapter forPath = new AdapterImpl(), forElement = new AdapterImpl();
		AuxiliaryAdapterFactory f = new AuxiliaryAdapterFactory() {
			@Override
			public Adapter forFeaturePath() {
				return forPath;
			}

			@Override
			public Adapter forElement() {
				return forElement;
			}
		};
		FeaturePath p = path(seg(KIDS, null, false));
		FeatureSegment s = p.getSegments().get(0);
		// There is no forFeatureSegment override, so the segment falls back to forElement, while
		// the path gets forFeaturePath.
		assertSame(forPath, f.adapt(p, f));
		assertSame(forElement, f.adapt(s, f));
		// adapt also attaches the returned adapter to the object.
		assertTrue(s.eAdapters().contains(forElement));
		assertTrue(f.isFactoryForType(AuxiliaryPackage.eINSTANCE) && f.isFactoryForType(s));
		// A Node belongs to another package, so the factory does not claim it.
		assertFalse(f.isFactoryForType(n("x")));

		AuxiliarySwitch<String> sw = new AuxiliarySwitch<>() {
			@Override
			public String caseFeatureSegment(FeatureSegment o) {
				return "segment";
			}

			@Override
			public String defaultCase(EObject o) {
				return "other";
			}
		};
		assertEquals("segment", sw.doSwitch(s));
		// The path has no case of its own in this switch, so it reaches defaultCase.
		assertEquals("other", sw.doSwitch(p));
		assertEquals("other", sw.doSwitch(n("x")));
	}

	@Test
	void c4_adapterFallsBackToObject() {
		Adapter forObject = new AdapterImpl();
		AuxiliaryAdapterFactory f = new AuxiliaryAdapterFactory() {
			@Override
			public Adapter forObject() {
				return forObject;
			}
		};
		// With only forObject overridden, an empty path gets forObject; the base factory returns
		// null for it.
		assertSame(forObject, f.adapt(path(), f));
		assertNull(new AuxiliaryAdapterFactory().adapt(path(), f));
	}
}
