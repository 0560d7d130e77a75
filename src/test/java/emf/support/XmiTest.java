/*
 * Checks four helpers around XMI resources. A clipboard transferable writes the given objects to
 * XMI with ids numbered from _1 while leaving them in their model, and hands the data back as a
 * stream or as a new ClipboardResource. XmiExtensions store tool extensions and documentation
 * under an object and read them back after a save and reload with extended metadata. A
 * feature-aware XMI helper loads an attribute into the feature annotated as redefining it.
 * Detached copies of data type objects keep an identity-based id in a shared map until they enter
 * a DetachedIdResource, and refuse changes while notifications are delivered.
 */
package emf.support;

import static emf.support.ResourceHelpersTest.*;
import static emf.support.XmiExtensions.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** R9 to R12: clipboard transfer, XMI extensions, feature-aware loading, detached copies. */
class XmiTest {

	/**
	 * getTransferData returns Object, so the stream is cast here; it is read to the end but not
	 * closed.
	 */
	static String text(Object stream) throws IOException {
		return new String(((InputStream) stream).readAllBytes(), UTF_8);
	}

	static EClass eClass(String name) {
		EClass eClass = F.createEClass();
		eClass.setName(name);
		return eClass;
	}

	@Test
	void r9_clipboardTransfersXmiWithStableIds() throws Exception {
		EClass a = eClass("A");
		EPackage owner = F.createEPackage();
		owner.getEClassifiers().add(a);
		// a sits in owner and C is in no container; both are written in list order.
		XmiClipboardTransferable t = new XmiClipboardTransferable(List.of(a, eClass("C")));
		// the given objects stay in their model
		assertSame(owner, a.eContainer());
		assertFalse(a.eIsProxy());
		String xmi = text(t.getTransferData(XmiClipboardTransferable.STREAM_FLAVOR));
		// Ids follow list order, so a gets _1 and C gets _2.
		assertTrue(xmi.contains("xmi:id=\"_1\"") && xmi.contains("xmi:id=\"_2\""), xmi);
		Resource r = (Resource) t.getTransferData(XmiClipboardTransferable.RESOURCE_FLAVOR);
		assertInstanceOf(ClipboardResource.class, r);
		assertEquals("C", ((EClass) r.getEObject("_2")).getName());
		// Each request for the resource flavor builds a new resource.
		assertNotSame(r, t.getTransferData(XmiClipboardTransferable.RESOURCE_FLAVOR));

		// a stream that reports only part of its bytes as available is still read whole
		byte[] bytes = xmi.getBytes(UTF_8);
		// The wrapped source hands out a SequenceInputStream made of a 10-byte part and the rest,
		// so available() at first covers only the first part; the read must still return the whole
		// XMI.
		XmiClipboardTransferable split = new XmiClipboardTransferable(new Transferable() {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return t.isDataFlavorSupported(flavor);
			}

			public DataFlavor[] getTransferDataFlavors() {
				return t.getTransferDataFlavors();
			}

			public Object getTransferData(DataFlavor flavor) {
				return new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 10),
						new ByteArrayInputStream(bytes, 10, bytes.length - 10));
			}
		});
		assertEquals(xmi, text(split.getTransferData(XmiClipboardTransferable.STREAM_FLAVOR)));
		// kept is built from t and holds its data, so once t loses ownership to kept, t returns
		// null while kept still yields the XMI.
		XmiClipboardTransferable kept = new XmiClipboardTransferable(t);
		t.lostOwnership(null, kept);
		assertNull(t.getTransferData(XmiClipboardTransferable.STREAM_FLAVOR));
		assertEquals(xmi, text(kept.getTransferData(XmiClipboardTransferable.STREAM_FLAVOR)));
		// Only the transferable's own flavors are accepted, and the plain string flavor is
		// refused.
		assertThrows(UnsupportedFlavorException.class, () -> kept.getTransferData(DataFlavor.stringFlavor));

		// A clipboard resource created in any set also numbers new contents from _1.
		Resource in = ClipboardResource.createResourceIn(new ResourceSetImpl());
		in.getContents().add(eClass("D"));
		assertEquals("_1", ((XMLResource) in).getID(in.getContents().get(0)));
	}

	@Test
	void clipboardResourceAcceptsOnlyTheClipboardUri() {
		// The factory makes no resource for a clipboard URI other than the clipboard's own, and a
		// clipboard resource cannot be moved to another URI.
		assertNull(new XmiResourceFactory().createResource(URI.createURI("clipboard:/other")));
		Resource r = ClipboardResource.createClipboardResource();
		assertThrows(IllegalStateException.class, () -> r.setURI(URI.createURI("clipboard:/other")));
		// A source that offers no XMI flavor is refused at construction.
		assertThrows(UnsupportedOperationException.class, () -> new XmiClipboardTransferable(
				new java.awt.datatransfer.StringSelection("text")));
	}

	@Test
	void r10_extensionsAndDocumentationReadBackAfterReload(@TempDir Path dir) throws Exception {
		ResourceSet rs = set();
		XMIResource r = (XMIResource) rs.createResource(URI.createFileURI(dir.resolve("x.xmi").toString()));
		EObject o = node("x");
		r.getContents().add(o);
		ExtendedMetaData md = new BasicExtendedMetaData(rs.getPackageRegistry());
		r.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, md);
		// getExtendedMetaData finds the instance through the resource's default save options.
		assertSame(md, getExtendedMetaData(r));
		// An extender extension named "tool" gets an id, while the exporter extension "exp" holds
		// the documentation fields.
		setExtenderID(md, getOrCreateExtenderExtension(md, r, o, "tool"), "t-1");
		AnyType doc = getOrCreateExporterExtension(md, r, o, "exp");
		setExporterVersion(md, doc, "1.0");
		setContact(md, doc, "c@x");
		setTimestamp(md, doc, DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-01-02T03:04:05Z"));
		setLongDescription(md, doc, "long");
		setShortDescription(md, doc, "short");
		setNotice(md, doc, "notice");
		setOwner(md, doc, "me");
		r.save(null);

		ResourceSet rs2 = set();
		XMIResource r2 = (XMIResource) rs2.createResource(r.getURI());
		ExtendedMetaData md2 = new BasicExtendedMetaData(rs2.getPackageRegistry());
		// Recording unknown features keeps the extension elements, which belong to no registered
		// package, so they can be found after the reload.
		r2.load(Map.of(XMLResource.OPTION_EXTENDED_META_DATA, md2, XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, true));
		EObject o2 = r2.getContents().get(0);
		// Called on the reloaded object, this finds the loaded documentation instead of adding a
		// new one, as the single-element list below confirms.
		AnyType doc2 = getOrCreateExporterExtension(md2, r2, o2, "exp");
		for (AnyType d : List.of(doc, doc2)) {
			// The object built in memory and the reloaded one must give the same field values; the
			// timestamp is read back as its lexical string.
			assertEquals("exp 1.0 c@x 2024-01-02T03:04:05Z long short notice me",
					String.join(" ", getExporter(d), getExporterVersion(d), getContact(d),
							getFeatureValue(d, TIMESTAMP_ATTRIBUTE), getLongDescription(d), getShortDescription(d),
							getNotice(d), getOwner(d)));
		}
		AnyType ext2 = getOrCreateExtenderExtension(md2, r2, o2, "tool");
		assertEquals("t-1", getFeatureValue(ext2, EXTENDER_ID_ATTRIBUTE));
		// Extensions and documentations are listed separately, and isDocumentation tells them
		// apart.
		assertEquals(List.of(ext2), getExtensions(md2, r2, o2));
		assertEquals(List.of(doc2), getDocumentations(md2, r2, o2));
		assertTrue(isDocumentation(md2, doc2));
		assertFalse(isDocumentation(md2, ext2));
	}

	/**
	 * Builds an AnyType whose mixed content is one text entry, used as an element value.
	 */
	static AnyType withText(String text) {
		AnyType anyType = XMLTypeFactory.eINSTANCE.createAnyType();
		anyType.getMixed().add(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT, text);
		return anyType;
	}

	@Test
	void extensionLookupAndFeatureValueRules() {
		XMIResource r = new XMIResourceImpl();
		ExtendedMetaData md = new BasicExtendedMetaData();
		EObject o = node("x");
		AnyType tool = getOrCreateExtenderExtension(md, r, o, "tool");
		// A second call with the same name returns the same extension, and null names share one as
		// well, so exactly two exist.
		assertSame(tool, getOrCreateExtenderExtension(md, r, o, "tool"));
		assertSame(getOrCreateExtenderExtension(md, r, o, null), getOrCreateExtenderExtension(md, r, o, null));
		assertEquals(2, getExtensions(md, r, o).size());

		AnyType doc = createDocumentation(md, r);
		// A value stored as an attribute is used while no element in the null namespace exists;
		// the element in urn:other does not count.
		addAttributeValue(md, doc, null, OWNER_ELEMENT, "attribute");
		addElementValue(md, doc, "urn:other", OWNER_ELEMENT, (Object) withText("theirs"));
		assertEquals("attribute", getOwner(doc));
		// Once an element with no namespace is present, its text wins over the attribute.
		addElementValue(md, doc, null, OWNER_ELEMENT, (Object) withText("mine"));
		assertEquals("mine", getOwner(doc));

		// A save option that is not an ExtendedMetaData gives null.
		r.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		assertNull(getExtendedMetaData(r));
		// Two XMI namespace forms are recognised, while another version and null are not.
		assertTrue(isXmiNamespace("http://www.omg.org/spec/XMI/20131001"));
		assertTrue(isXmiNamespace("http://schema.omg.org/spec/XMI/2.1"));
		assertFalse(isXmiNamespace("http://schema.omg.org/spec/XMI/2.2"));
		assertFalse(isXmiNamespace(null));
		assertThrows(NullPointerException.class, () -> getOrCreateAnyType(r, null));
	}

	@Test
	void r11_featureAwareHelperLoadsIntoTheRedefiningFeature() throws IOException {
		EPackage pkg = F.createEPackage();
		pkg.setNsURI("urn:i4b-r11");
		pkg.setNsPrefix("r11");
		EClass sub = eClass("Sub");
		// Sub extends NODE and adds label, whose "redefines" annotation points at NAME.
		sub.getESuperTypes().add(NODE);
		EAttribute label = F.createEAttribute();
		label.setName("label");
		label.setEType(EcorePackage.Literals.ESTRING);
		EAnnotation redefines = F.createEAnnotation();
		redefines.setSource("redefines");
		redefines.getReferences().add(NAME);
		label.getEAnnotations().add(redefines);
		sub.getEStructuralFeatures().add(label);
		pkg.getEClassifiers().add(sub);
		ResourceSet rs = set();
		rs.getPackageRegistry().put(pkg.getNsURI(), pkg);
		// The format slot names the attribute: "name" is tried with both helpers, and "nope" as
		// one no feature matches.
		String xmi = "<r11:Sub xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:r11=\"urn:i4b-r11\" %s=\"x\"/>";

		for (boolean aware : new boolean[] { true, false }) {
			// The anonymous resource picks the helper, so the loop runs once with the
			// feature-aware helper and once with the default.
			Resource r = new XMIResourceImpl(URI.createURI("r.xmi")) {
				@Override
				protected XMLHelper createXMLHelper() {
					return aware ? new FeatureAwareXMIHelper(this) : super.createXMLHelper();
				}
			};
			// Adding the resource to rs lets loading resolve the r11 namespace from that set's
			// package registry.
			rs.getResources().add(r);
			r.load(new ByteArrayInputStream(String.format(xmi, "name").getBytes(UTF_8)), null);
			EObject loaded = r.getContents().get(0);
			// The aware helper puts the value into label and leaves NAME unset, and the default
			// helper does the reverse.
			assertEquals(aware ? "x" : null, loaded.eGet(label));
			assertEquals(aware ? null : "x", loaded.eGet(NAME));
			r.unload();
			// An attribute that no feature matches fails the load with either helper.
			assertThrows(IOException.class,
					() -> r.load(new ByteArrayInputStream(String.format(xmi, "nope").getBytes(UTF_8)), null));
			// Removing the resource lets the next pass add a new one with the same URI.
			rs.getResources().remove(r);
		}
	}

	/** A data type object whose copies may not change while attached. */
	static class Value extends DataTypeEObjectBase {
		final boolean copy;

		/**
		 * Every Value has the NODE class, so the NAME and KIDS features apply to it.
		 */
		Value(boolean copy) {
			this.copy = copy;
			eSetClass(NODE);
		}

		@Override
		public boolean isCopy() {
			return copy;
		}

		/**
		 * guardObjectChange runs before eSet with feature id 0, the old value and the new one, so
		 * a refused change leaves the name unchanged.
		 */
		void setName(String name) {
			guardObjectChange(0, eGet(NAME), name);
			eSet(NAME, name);
		}
	}

	static class Detached extends DetachedIdResource {
		/**
		 * Exposes the protected static map from object to detached id.
		 */
		static Map<EObject, String> detachedIds() {
			return DETACHED_EOBJECT_TO_ID_MAP;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void r12_detachedCopyGetsAndKeepsItsId() {
		Value copy = new Value(true), original = new Value(false);
		EObject holder = node("h");
		((EList<EObject>) holder.eGet(KIDS)).addAll(List.of(copy, original));
		// The id is "DataType:" plus the hex identity hash of copy, so it stays the same while
		// that object lives.
		String id = "DataType:" + Integer.toHexString(System.identityHashCode(copy));
		// Being contained under holder adds copy to the map, while original, which is not a copy,
		// stays out.
		assertEquals(id, Detached.detachedIds().get(copy));
		assertFalse(Detached.detachedIds().containsKey(original));

		// useUUIDs makes the resource assign ids; copy still reports its detached id, while
		// original gets a different one.
		XMIResource uuids = new XMIResourceImpl() {
			@Override
			protected boolean useUUIDs() {
				return true;
			}
		};
		uuids.getContents().add(holder);
		assertEquals(id, uuids.getID(copy));
		assertNotEquals(id, uuids.getID(original));
		// An adapter added to the copy is dropped.
		copy.eAdapters().add(new AdapterImpl());
		assertTrue(copy.eAdapters().isEmpty());
		// The attached copy refuses a change, while the original accepts it.
		assertThrows(IllegalStateException.class, () -> copy.setName("y"));
		original.setName("y");

		Detached detached = new Detached();
		// Moving holder into a DetachedIdResource removes the copy's map entry, and that resource
		// reports no id for it.
		detached.getContents().add(holder);
		assertFalse(Detached.detachedIds().containsKey(copy));
		assertNull(detached.getID(copy));
		// With delivery turned off, the guard lets the change through.
		copy.eSetDeliver(false);
		copy.setName("z");
		assertEquals("z", copy.eGet(NAME));
	}
}
