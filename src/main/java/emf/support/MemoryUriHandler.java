package emf.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

/**
 * An in-memory URI handler for EMF resources. It is initially bound to the {@code memory} URI scheme.
 */
public class MemoryUriHandler extends URIHandlerImpl {

	/** The scheme for memory-handered URIs. */
	public static final String MEMORY_SCHEME = "memory";

	/** A mapping from URIs to memory-stored media. */
	protected final Map<URI, MemoryEntry> entries = new ConcurrentHashMap<>();

	/**
	 * Initializes me.
	 */
	public MemoryUriHandler() {
		super();
	}

	/**
	 * Registers the memory-URI handler in the given {@code resourceSet}.
	 *
	 * @param resourceSet  the resource set in which to register
	 */
	public static void register(ResourceSet resourceSet) {
		register(resourceSet.getURIConverter());
	}

	/**
	 * Registers the memory-URI handler in the given {@code uriConverter}.
	 *
	 * @param uriConverter  the URI converter in which to register
	 */
	public static void register(URIConverter uriConverter) {
		// Placed first so it is consulted before any handler already registered. Each call adds a
		// separate handler with its own empty store.
		uriConverter.getURIHandlers().add(0, new MemoryUriHandler());
	}

	/**
	 * Static query to get the contents of an in-memory resource identified by the stock {@code uri}.'
	 * @param resourceSet the resource set in which to look up the {@memory:} URI handler
	 * @param uri the in-memory resource's URI (with {@code memory:} scheme)
	 * @return the in-memory resource's contents
	 */
	public static byte[] getContents(ResourceSet resourceSet, URI uri) {
		byte[] result = null;

		// Returns null when the converter picks a handler that is not a MemoryUriHandler, or when
		// nothing is stored under the URI.
		URIHandler urih = resourceSet.getURIConverter().getURIHandler(uri);
		if (urih instanceof MemoryUriHandler) {
			result = ((MemoryUriHandler) urih).getContents(uri);
		}

		return result;
	}

	/**
	 * Query the contents of an in-memory resource identified by the stock {@code uri}.'
	 * @param uri the in-memory resource's URI (with {@code memory:} scheme)
	 * @return the in-memory resource's contents
	 */
	public byte[] getContents(URI uri) {
		byte[] result = null;

		MemoryEntry data = entries.get(uri);
		if (data != null) {
			// Returns a copy, so callers cannot change the stored content.
			result = data.content.clone();
		}

		return result;
	}

	@Override
	public boolean canHandle(URI uri) {
		return MEMORY_SCHEME.equalsIgnoreCase(uri.scheme());
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		// Opening a stream creates the entry at once. Until the stream is closed the entry exists
		// but holds empty content.
		return entries.computeIfAbsent(uri, key -> new MemoryEntry()).createOutputStream(uri, options);
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		// Reading a URI that was never written throws FileNotFoundException.
		return entryFor(uri).createInputStream(uri, options);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		// Deleting a missing URI does nothing.
		entries.remove(uri);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		// True as soon as an output stream has been opened, even before anything is written.
		return entries.containsKey(uri);
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		Map<String, ?> result;

		MemoryEntry entry = entries.get(uri);
		if (entry != null) {
			result = entry.attributesOf(uri, options, getRequestedAttributes(options));
		} else {
			result = new HashMap<>();
		}

		return result;
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		entryFor(uri).setAttributes(uri, attributes, options);
	}

	protected MemoryEntry entryFor(URI uri) throws IOException {
		MemoryEntry result = entries.get(uri);

		if (result == null) {
			throw new FileNotFoundException(uri.toString());
		}

		return result;
	}

	protected static class MemoryEntry {
		/** Content of the memory-resident data. */
		protected byte[] content = EMPTY;

		/** Attribute: Is this content read-only? */
		protected boolean readOnly;

		/** Attribute: The last time the contents were written. */
		protected long timeStamp = URIConverter.NULL_TIME_STAMP;

		public MemoryEntry() {
			super();
		}

		public synchronized InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
			// Writes replace the array instead of changing it, so an open input stream keeps the
			// content it started with.
			return new ByteArrayInputStream(content);
		}

		public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
			// Read-only is checked when the stream is opened, not when it is closed.
			if (readOnly) {
				throw new IOException("Readonly: " + uri);
			}

			return new ByteArrayOutputStream() {
				@Override
				public void close() throws IOException {
					synchronized (MemoryEntry.this) {
						// Content and time stamp change only on close. A stream that is never
						// closed leaves the entry unchanged, and the time stamp stays -1 until the
						// first close or setAttributes.
						content = toByteArray();
						timeStamp = System.currentTimeMillis();
					}

					super.close();
				}
			};
		}

		public synchronized Map<String, ?> attributesOf(URI uri, Map<?, ?> options, Set<String> requestedAttributes) {
			Map<String, Object> result = new HashMap<>();

			if (isAllowed(requestedAttributes, URIConverter.ATTRIBUTE_READ_ONLY)) {
				result.put(URIConverter.ATTRIBUTE_READ_ONLY, readOnly);
			}
			if (isAllowed(requestedAttributes, URIConverter.ATTRIBUTE_TIME_STAMP)) {
				result.put(URIConverter.ATTRIBUTE_TIME_STAMP, timeStamp);
			}
			if (isAllowed(requestedAttributes, URIConverter.ATTRIBUTE_LENGTH)) {
				// The byte count of the last completed write.
				result.put(URIConverter.ATTRIBUTE_LENGTH, (long) content.length);
			}

			return result;
		}

		public synchronized void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) {
			// Only recognized keys with the expected value types are applied. Others are ignored
			// without an error.
			Object timeStamp = attributes.get(URIConverter.ATTRIBUTE_TIME_STAMP);
			if (timeStamp instanceof Number) {
				this.timeStamp = ((Number) timeStamp).longValue();
			}

			Object readOnly = attributes.get(URIConverter.ATTRIBUTE_READ_ONLY);
			if (readOnly instanceof Boolean) {
				this.readOnly = (Boolean) readOnly;
			}
		}

		protected boolean isAllowed(Set<String> requestedAttributes, String attribute) {
			return (requestedAttributes == null) || requestedAttributes.contains(attribute);
		}

		private static final byte[] EMPTY = new byte[0];
	}

}
