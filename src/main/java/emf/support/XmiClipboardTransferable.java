package emf.support;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Implementation of the <cite>Transferable</cite> data transfer interface for the
 * system clipboard that can provide EObjects from a cloned XMI Resource.
 */
public class XmiClipboardTransferable implements ClipboardOwner, Transferable {
	private static final Logger LOG = LoggerFactory.getLogger(XmiClipboardTransferable.class);
	private static Marker CLIPBOARD_MARKER = MarkerFactory.getMarker("clipboard");

	/**
	 * Internet MIME data content type for XMI data flavors.
	 */
	public static final String MIME_TYPE = "application/vnd.xmi+xml";

	/**
	 * Data flavor that provides a complete copy of the resource content as an
	 * XMI {@value XmiClipboardTransferable#MIME_TYPE} Resource.
	 */
	public static final DataFlavor RESOURCE_FLAVOR = createFlavor(MIME_TYPE, Resource.class);

	/**
	 * Data flavor that provides the XMI data as a {@link InputStream XMI stream}.
	 */
	public static final DataFlavor STREAM_FLAVOR = createFlavor(MIME_TYPE, InputStream.class);

	/**
	 * Resource flavor first, then stream. getTransferDataFlavors reports them in this order.
	 */
	static final DataFlavor[] FLAVORS = { RESOURCE_FLAVOR, STREAM_FLAVOR };

	/**
	 * My XMI data.
	 */
	protected byte[] data;

	/**
	 * Initializes me from a collection of EObjects from an XMI resource.
	 *
	 * @param data the {@link EObject}s to copy to the clipboard
	 * @throws IOException if serialization fails
	 * @see XmiResourceFactory
	 */
	public XmiClipboardTransferable(Collection<? extends EObject> data) throws IOException {
		super();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each call gets a fresh resource in its own resource set. Copies are added to its
		// contents, so the given objects stay in their current container or resource.
		XMLResource res = (XMLResource) ClipboardResource.createClipboardResource();
		try {
			res.getContents().addAll(EcoreUtil.copyAll(data));
			res.save(stream, null);
			this.data = stream.toByteArray();
			if (LOG.isTraceEnabled(CLIPBOARD_MARKER)) {
				// The bytes are decoded with the resource's own encoding, which the factory sets
				// to UTF-8.
				LOG.trace(CLIPBOARD_MARKER, new String(this.data, res.getEncoding()));
			}
		} finally {
			// Unloaded even if saving fails, so the resource does not keep hold of the objects.
			res.unload();
		}
	}

	/**
	 * Initializes me from a copy of a {@link Transferable}.
	 *
	 * @param copy the {@link Transferable} to copy as it may not be retrievable from the clipboard later
	 * @throws IOException if deserialization fails
	 * @see XmiResourceFactory
	 */
	public XmiClipboardTransferable(Transferable copy) throws IOException {
		super();

		// Both flavors must be supported; the data is read from the stream flavor
		if (copy.isDataFlavorSupported(RESOURCE_FLAVOR) && copy.isDataFlavorSupported(STREAM_FLAVOR)) {
			try {
				// A stream flavor that yields anything other than an InputStream is rejected.
				if (copy.getTransferData(STREAM_FLAVOR) instanceof InputStream stream) {
					data = stream.readAllBytes();
					stream.close();
				} else {
					throw new UnsupportedOperationException();
				}
			} catch (UnsupportedFlavorException e) {
				throw new UnsupportedOperationException(e);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A clone, so callers cannot alter the shared array.
		return FLAVORS.clone();
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor next : FLAVORS) {
			if (flavor.equals(next)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		Object result = null;

		// Once ownership is lost, data is null and every supported flavor yields null.
		if (data != null) {
			Class<?> representationClass = flavor.getRepresentationClass();

			// RESOURCE_FLAVOR names Resource, a supertype of ClipboardResource, so it matches
			// here. Each request loads a new, independent resource.
			if (representationClass.isAssignableFrom(ClipboardResource.class)) {
				// Unmarshal from XMI into a new clipboard resource
				LOG.debug("Duplicating XMI Resource for {}", flavor);
				Resource resource = ClipboardResource.createClipboardResource();
				try (InputStream stream = new ByteArrayInputStream(data)) {
					resource.load(stream, null);
				}
				result = resource;
			} else if (representationClass == InputStream.class) {
				// A new stream on each call, so separate readers never share a read position.
				result = new ByteArrayInputStream(data);
			}
		}

		return result;
	}

	@Override
	public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, Transferable contents) {
		// Another owner now holds the clipboard, so the bytes are released.
		data = null;
	}

	static DataFlavor createFlavor(String mimeType, Class<?> representationClass) {
		try {
			// The two flavors share the MIME type and differ only in the representation class.
			return new DataFlavor(MIME_TYPE + ";class=" + representationClass.getName());
		} catch (ClassNotFoundException e) {
			// Won't happen because we specify the name of a loaded class as the representation,
			// not a human-readable name
			throw new AssertionError(e.getMessage(), e);
		}
	}

}
