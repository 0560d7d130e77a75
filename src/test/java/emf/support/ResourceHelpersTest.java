/*
 * Tests the resource-set helpers in ResourceSets and ResourceUtil, monitor lookup in option maps,
 * and the UriOperation and UriMapOperation classes with their registries. All tests use one
 * dynamic class Node with a name, many-valued non-containment refs and many-valued containment
 * kids. set() builds a resource set that knows only the .xmi extension and this package, so other
 * extensions fail to create a resource. save writes nodes through a new set each time, so
 * references to nodes stored in other files are written as cross-document links and load back as
 * proxies.
 */
package emf.support;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryRegistryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import emf.support.UriMapOperation.Handler;
import emf.support.UriMapOperation.UriMapOperationFactory;
import emf.support.UriOperation.OperationHandler;
import emf.support.UriOperation.UriOperationFactory;

/** R5 to R8: resource set helpers, resource operations and their registries. */
class ResourceHelpersTest {

	static final EcoreFactory F = EcoreFactory.eINSTANCE;
	static final EPackage PKG = F.createEPackage();
	static final EClass NODE = F.createEClass();
	static final EAttribute NAME = F.createEAttribute();
	/**
	 * refs does not contain, so a node referenced from another file stays in its own file and
	 * comes back as a proxy; kids contains its nodes.
	 */
	static final EReference REFS = F.createEReference(), KIDS = F.createEReference();

	static {
		PKG.setName("i4b");
		PKG.setNsPrefix("i4b");
		PKG.setNsURI("urn:i4b");
		NODE.setName("Node");
		NAME.setName("name");
		NAME.setEType(EcorePackage.Literals.ESTRING);
		REFS.setName("refs");
		REFS.setEType(NODE);
		// An upper bound of -1 means unbounded, so eGet of refs and kids returns a list.
		REFS.setUpperBound(-1);
		NODE.getEStructuralFeatures().add(NAME);
		KIDS.setName("kids");
		KIDS.setEType(NODE);
		KIDS.setUpperBound(-1);
		KIDS.setContainment(true);
		NODE.getEStructuralFeatures().addAll(List.of(REFS, KIDS));
		PKG.getEClassifiers().add(NODE);
	}

	/** A resource set that knows only *.xmi and the test package. */
	static ResourceSet set() {
		ResourceSet rs = new ResourceSetImpl();
		// A private registry keeps the global one, which other tests change, out of these tests;
		// with only "xmi" mapped, "x.txt" has no factory.
		rs.setResourceFactoryRegistry(new ResourceFactoryRegistryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		// Registered under urn:i4b so that loading an XMI file finds the package for its elements.
		rs.getPackageRegistry().put(PKG.getNsURI(), PKG);
		return rs;
	}

	static EObject node(String name, EObject... refs) {
		EObject node = EcoreUtil.create(NODE);
		node.eSet(NAME, name);
		refs(node).addAll(List.of(refs));
		return node;
	}

	@SuppressWarnings("unchecked")
	static InternalEList<EObject> refs(EObject node) {
		// InternalEList gives basicGet, which returns a proxy as it is instead of resolving it.
		return (InternalEList<EObject>) node.eGet(REFS);
	}

	/** Saves nodes to dir/file and returns its URI; an id is set when given. */
	static URI save(Path dir, String file, String id, EObject... nodes) throws IOException {
		Resource r = set().createResource(URI.createFileURI(dir.resolve(file).toString()));
		r.getContents().addAll(List.of(nodes));
		// Only the first node gets an ID; XMI resources are XMLResources, so the cast holds for
		// the sets built here.
		if (id != null) ((XMLResource) r).setID(nodes[0], id);
		r.save(null);
		return r.getURI();
	}

	@Test
	void r5_resourceSetsHelpers(@TempDir Path dir) throws IOException {
		ResourceSet rs = set();
		URI ua = URI.createFileURI(dir.resolve("a.xmi").toString());
		// getOrCreateResource then finds the resource already in rs instead of creating a second
		// one.
		Resource a = ResourceSets.createResourceOrThrow(rs, ua);
		assertSame(a, ResourceSets.getOrCreateResource(rs, ua));
		EObject x = node("x");
		a.getContents().add(x);
		a.save(null);
		// y refers to x, which lives in a.xmi, so b.xmi stores a link to a.xmi.
		URI ub = save(dir, "b.xmi", null, node("y", x));
		File fa = dir.resolve("a.xmi").toFile();
		assertEquals(fa.length(), ResourceSets.getLength(rs, ua));
		assertEquals(fa.lastModified(), ResourceSets.getTimeStamp(rs, ua));
		assertFalse(ResourceSets.isReadOnly(rs, ua));
		// The "length" attribute gives the same value as getLength.
		assertEquals(fa.length(), ResourceSets.getAttribute(rs, ua, "length"));

		ResourceSet other = ResourceSets.createSharingResourceSet(rs);
		Resource b = other.getResource(ub, true);
		// basicGet keeps the reference unresolved, and a.xmi is not loaded in other yet.
		EObject proxy = refs(b.getContents().get(0)).basicGet(0);
		assertTrue(proxy.eIsProxy());
		assertFalse(ResourceSets.isObjectResolvable(other, proxy));
		assertFalse(ResourceSets.isLoaded(other, ua));
		// A predicate that accepts everything resolves every proxy, which loads a.xmi into other.
		ResourceSets.forEachObject(b, p -> true);
		assertTrue(ResourceSets.isLoaded(other, ua));
		assertTrue(ResourceSets.isObjectResolvable(other, proxy));
		assertEquals("x", refs(b.getContents().get(0)).basicGet(0).eGet(NAME));
		assertTrue(ResourceSets.isResourceLoaded(other, b));
		// b belongs to other, not to rs.
		assertFalse(ResourceSets.isResourceLoaded(rs, b));

		ResourceSets.asDisposable(other).dispose();
		// dispose empties other and unloads its resources.
		assertTrue(other.getResources().isEmpty());
		assertFalse(b.isLoaded());
		UnsupportedUriException e = assertThrows(UnsupportedUriException.class,
				() -> ResourceSets.createResourceOrThrow(rs, URI.createURI("x.txt")));
		assertEquals("x.txt", e.getUri().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	void forEachObjectResolvesOnlyTheSelectedProxiesInNestedObjects(@TempDir Path dir) throws IOException {
		EObject x = node("x"), z = node("z");
		save(dir, "x.xmi", null, x);
		save(dir, "z.xmi", null, z);
		EObject root = node("root");
		((EList<EObject>) root.eGet(KIDS)).add(node("inner", x, z));
		ResourceSet rs = set();
		Resource r = rs.getResource(save(dir, "r.xmi", null, root), true);
		EObject inner = r.getContents().get(0).eContents().get(0);
		// Only proxies whose URI names z.xmi are accepted, so x.xmi is never loaded and the set
		// holds r.xmi and z.xmi.
		ResourceSets.forEachObject(r, p -> EcoreUtil.getURI(p).toString().contains("z.xmi"));
		assertTrue(refs(inner).basicGet(0).eIsProxy());
		assertEquals("z", refs(inner).basicGet(1).eGet(NAME));
		assertEquals(2, rs.getResources().size());
	}

	@Test
	void r6_resourceUtilHelpers(@TempDir Path dir) throws IOException {
		ResourceSet rs = set();
		Resource from = rs.getResource(save(dir, "a.xmi", "idx", node("x"), node("y")), true);
		EObject x = from.getContents().get(0), y = from.getContents().get(1);
		// y now refers to x, so the copy can show that references point to copies.
		refs(y).add(x);
		((XMLResource) from).setID(y, "idy");
		assertFalse(ResourceUtil.isLoading(from));
		// Gathered before the objects move, since the IDs are kept per resource.
		Map<EObject, String> ids = ResourceUtil.collectIds(from);
		assertEquals("idx", ids.get(x));
		assertEquals("idy", ids.get(y));

		Resource into = rs.createResource(URI.createFileURI(dir.resolve("b.xmi").toString()));
		// The copy refers to x2, the copy of x, not to x, and y2 keeps the ID "idy".
		ResourceUtil.copyInto(from, into);
		EObject x2 = into.getContents().get(0), y2 = into.getContents().get(1);
		assertNotSame(x, x2);
		assertSame(x2, refs(y2).get(0));
		assertEquals("idy", ((XMLResource) into).getID(y2));

		Resource moved = rs.createResource(URI.createFileURI(dir.resolve("c.xmi").toString()));
		// Moving the objects empties from, and moved has no IDs for them yet, which applyIds then
		// restores from the map.
		moved.getContents().addAll(from.getContents());
		assertNull(((XMLResource) moved).getID(x));
		assertTrue(ResourceUtil.applyIds(moved, ids));
		assertEquals("idx", ((XMLResource) moved).getID(x));

		ResourceUtil.unloadAndRemove(into);
		assertFalse(rs.getResources().contains(into));
		// Unloading turns the copied objects into proxies.
		assertTrue(x2.eIsProxy());

		Resource.Factory xml = new XMLResourceFactoryImpl();
		// Every factory of the given class is replaced, here the one for "xmi".
		ResourceUtil.replaceFactories(rs.getResourceFactoryRegistry(), XMIResourceFactoryImpl.class, xml);
		assertSame(xml, rs.getResourceFactoryRegistry().getExtensionToFactoryMap().get("xmi"));

		assertEquals(XMIResource.XMI_URI, ResourceUtil.getXmiNamespace(moved));
		// An XML resource reports the XMI namespace too; a plain ResourceImpl reports none.
		assertEquals(XMIResource.XMI_URI, ResourceUtil.getXmiNamespace(new XMLResourceImpl()));
		assertNull(ResourceUtil.getXmiNamespace(new ResourceImpl()));
	}

	@Test
	void monitorsAreTakenFromOptionsInEitherForm() {
		NullProgressMonitor pm = new NullProgressMonitor();
		BasicMonitor bm = new BasicMonitor();
		Map<String, Object> options = Map.of("pm", pm, "bm", bm, "other", "x");
		assertSame(pm, ResourceUtil.getProgressMonitor(options, "pm"));
		assertSame(bm, ResourceUtil.getMonitor(options, "bm"));
		// Either lookup adapts the other monitor form, so cancelling through the adapter reaches
		// the monitor stored under the key.
		ResourceUtil.getMonitor(options, "pm").setCanceled(true);
		ResourceUtil.getProgressMonitor(options, "bm").setCanceled(true);
		ResourceUtil.getSubMonitor(options, "pm").done();
		assertTrue(pm.isCanceled() && bm.isCanceled());
		assertNull(ResourceUtil.getMonitor(options, "other"));
		assertNull(ResourceUtil.getProgressMonitor(null, "pm"));
		// A missing key still gives a sub-monitor, while a value of another kind or null options
		// give null.
		assertNotNull(ResourceUtil.getSubMonitor(options, "none"));
	}

	/**
	 * Component names match the handler's getter names, so the record's accessors implement them;
	 * canHandle asks the predicate.
	 */
	record OpHandler(String getId, String getFileExtension, String getDescription, Predicate<Object> test,
			UriOperationFactory getFactory) implements OperationHandler {
		public boolean canHandle(Object object) {
			return test.test(object);
		}
	}

	record MapHandler(String getId, String getFileExtension, String getDescription, Predicate<Object> test,
			UriMapOperationFactory getFactory) implements Handler {
		public boolean canHandle(Object object) {
			return test.test(object);
		}
	}

	/** Renames the first node of the given URI and saves what it changed. */
	static class Rename extends UriOperation {
		@Override
		protected ResourceSet createResourceSet() {
			return set();
		}

		@Override
		public void execute(URI uri, IProgressMonitor monitor) {
			Resource r = getResourceSet().getResource(uri, true);
			// b.xmi is loaded but left unchanged, so the test can check that it is not written.
			getResourceSet().getResource(uri.trimSegments(1).appendSegment("b.xmi"), true);
			r.getContents().get(0).eSet(NAME, "renamed");
			// EMF resources do not track modification by default, so without this call the change
			// would not count for saving.
			r.setModified(true);
			try {
				saveAllWithMonitor(null, monitor);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void r7_uriOperationFromRegistrySavesModifiedResources(@TempDir Path dir) throws IOException {
		URI ua = save(dir, "a.xmi", null, node("x"));
		File fb = new File(save(dir, "b.xmi", null, node("y")).toFileString());
		// An old fixed time stamp, so any rewrite of b.xmi would show up as a change.
		fb.setLastModified(1000);
		DefaultOperationRegistry registry = new DefaultOperationRegistry();
		registry.put("rename", new OpHandler("rename", "xmi", "Renames", "xmi"::equals, () -> {
			Rename op = new Rename();
			// The test expects these options to be used when saving, which shows in
			// encoding="UTF-8" in the saved file.
			op.getOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
			return op;
		}));
		registry.put("none", new OpHandler("none", "uml", "Never", o -> false, null));
		List<OperationHandler> handlers = registry.findHandlers(ua.fileExtension());
		// Only the rename handler is returned for "xmi".
		assertEquals(List.of(registry.get("rename")), handlers);
		UriOperation op = handlers.get(0).getFactory().newOperation();
		op.executeQuietly(ua);
		String saved = Files.readString(dir.resolve("a.xmi"));
		assertTrue(saved.contains("renamed") && saved.contains("encoding=\"UTF-8\""), saved);
		assertEquals(1000, fb.lastModified());

		List<Object> tasks = new ArrayList<>();
		op.execute(ua, new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				tasks.add(name);
			}

			@Override
			public void worked(int work) {
				tasks.set(0, tasks.get(0) + " " + work);
			}
		});
		// One task name followed by two amounts of 500.
		assertEquals(List.of("Saving XMI Files 500 500"), tasks);
		// UriOperation refuses an unknown extension with IllegalArgumentException, not the
		// UnsupportedUriException of ResourceSets.
		assertThrows(IllegalArgumentException.class, () -> op.createResource(URI.createURI("x.txt")));
		// after dispose, save and getOrCreateResource work on a fresh set
		op.dispose();
		op.save(null);
		assertSame(op.getResourceSet(), op.getOrCreateResource(ua).getResourceSet());
	}

	/** Copies every resource of the given set, with IDs, into its own set. */
	static class CopyAll extends UriMapOperation {
		@Override
		protected ResourceSet createResourceSet() {
			return set();
		}

		@Override
		public void execute(URI uri, Map<?, ?> options, IProgressMonitor monitor) {
			ResourceSet source = set();
			source.getLoadOptions().putAll(options);
			source.getResource(uri, true);
			run(source);
		}

		@Override
		public void execute(ResourceSet resourceSet, IProgressMonitor monitor) {
			for (Resource r : resourceSet.getResources()) {
				// "a.xmi" becomes "a.copy.xmi"; the last extension is still "xmi", so set() has a
				// factory for it.
				URI uri = r.getURI().trimFileExtension().appendFileExtension("copy.xmi");
				getResourceSet().createResource(uri).getContents().addAll(getCopier().copyAll(r.getContents()));
			}
			// Runs after all copyAll calls, so references into any copied resource find their
			// copies.
			getCopier().copyReferences();
			copyIds(getCopier());
		}
	}

	@Test
	void r8_operationFromHandlerRegistryCopiesResources(@TempDir Path dir) throws IOException {
		URI ua = save(dir, "a.xmi", "idx", node("x"));
		DefaultHandlerRegistry registry = new DefaultHandlerRegistry();
		registry.put("copy", new MapHandler("copy", "xmi", "Copies", o -> true, CopyAll::new));
		// The handler is found from the File alone, with a null first argument.
		Handler handler = registry.findHandler(null, new File(ua.toFileString()));
		assertNotNull(handler);
		assertEquals(List.of(handler), registry.findHandlers(null));
		UriMapOperation op = handler.getFactory().newOperation();
		op.execute(ua, Map.of());
		Resource copy = op.getResourceSet().getResources().get(0);
		assertEquals("x", copy.getContents().get(0).eGet(NAME));
		assertEquals("idx", ((XMLResource) copy).getID(copy.getContents().get(0)));
		op.dispose();
		// dispose unloads the resources of the operation's set.
		assertFalse(copy.isLoaded());
	}

	@Test
	void findHandlerMatchesTheExtensionAfterADotAndAsksEachHandlerInOrder() {
		DefaultHandlerRegistry registry = new DefaultHandlerRegistry();
		registry.put("first", new MapHandler("first", "uml", "", "s1"::equals, null));
		registry.put("second", new MapHandler("second", "uml", "", o -> true, null));
		// "Model.UML" matches despite its case; "s1" is accepted by the first handler, which is
		// asked before the second.
		assertSame(registry.get("first"), registry.findHandler("s1", "Model.UML"));
		assertSame(registry.get("second"), registry.findHandler("s2", "model.uml"));
		assertNull(registry.findHandler("s1", "model.xuml"));
		// A name without a dot has no extension, so it matches nothing.
		assertNull(registry.findHandler("s1", "uml"));
		assertNull(registry.findHandler("s1", "model.xmi"));
	}
}
