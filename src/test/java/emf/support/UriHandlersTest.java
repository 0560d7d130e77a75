/*
 * Checks two URI handlers and a progress-reporting stream. Data URIs are built from bytes or a
 * stream with an optional media type and encoding choice, then read through an EMF URI converter
 * once the handler is registered on a resource set. They are read-only, and malformed ones either
 * do not exist or fail when read. Memory URIs let a resource save and reload bytes, with length,
 * time stamp and read-only attributes. MonitoredInputStream reports every byte read to a monitor
 * exactly once, calls done once and stops on cancellation.
 */
package emf.support;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;

import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ContentHandlerImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.Test;

import com.google.common.net.MediaType;

class UriHandlersTest {
	ResourceSet rs = new ResourceSetImpl();
	URIConverter conv = rs.getURIConverter();

	/**
	 * Closes the given stream after reading it to the end, so callers can pass a converter stream
	 * inline.
	 */
	static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	void r1_buildDataUri() throws IOException {
		byte[] b = "a b".getBytes(UTF_8);
		// The default encoding is base64, and toDataString adds the "data:" prefix; the media
		// type's charset is written in lower case.
		assertEquals("data:text/plain;charset=utf-8;base64,YSBi",
				DataUriHandler.fromBytes(b).setMediaType(MediaType.PLAIN_TEXT_UTF_8).toDataString());
		// setBase64(true) selects URL encoding, as its documentation says
		assertEquals(",a+b", DataUriHandler.fromBytes(b).setBase64(true).toEncodedString());
		// A stream source with no media type gives an empty type before ";base64".
		URI u = DataUriHandler.fromStream(new ByteArrayInputStream(b)).toUri();
		assertEquals("data", u.scheme());
		assertEquals(";base64,YSBi", u.opaquePart());
		// Null bytes are refused at once, not when they are encoded.
		assertThrows(NullPointerException.class, () -> DataUriHandler.fromBytes(null));
	}

	@Test
	void r2_readDataUrisThroughEmf() throws IOException {
		// Registering adds the handler to the converter of rs, which is the same object as conv.
		DataUriHandler.register(rs);
		URI u = DataUriHandler.fromBytes("<x/>".getBytes(UTF_8))
				.setMediaType(MediaType.create("text", "xml").withCharset(UTF_8)).toUri();
		assertEquals("<x/>", read(conv.createInputStream(u)));
		assertTrue(conv.exists(u, null));
		// A data URI can only be read, so the write and delete below fail with IOException.
		assertEquals(true, conv.getAttributes(u, null).get(URIConverter.ATTRIBUTE_READ_ONLY));
		// a description needs a content handler, which a standalone converter lacks
		conv.getContentHandlers().add(new ContentHandlerImpl());
		// The keys are the content-type and charset keys that EMF uses in content descriptions,
		// filled here from the URI's media type.
		Map<String, ?> d = conv.contentDescription(u, null);
		assertEquals("text/xml", d.get("org.eclipse.emf.ecore:contentType"));
		assertEquals("UTF-8", d.get("org.eclipse.core.runtime:charset"));
		assertThrows(IOException.class, () -> conv.createOutputStream(u));
		assertThrows(IOException.class, () -> conv.delete(u, null));
	}

	@Test
	void dataUriCharsetQuotingAndMalformedUris() throws IOException {
		DataUriHandler.register(rs);
		// URL encoding and decoding use the media type's charset; a parameter that is not a token
		// is quoted and still parsed
		URI u = DataUriHandler.fromBytes("\u00e9".getBytes(ISO_8859_1)).setBase64(true)
				.setMediaType(MediaType.create("text", "plain").withParameter("title", "a b;c")
						.withCharset(ISO_8859_1)).toUri();
		// The title value holds a space and a semicolon, so it is quoted, and the single
		// ISO-8859-1 byte is percent-encoded as %E9.
		assertEquals("text/plain;title=\"a b;c\";charset=iso-8859-1,%E9", u.opaquePart());
		try (InputStream in = conv.createInputStream(u)) {
			// Percent-decoding gives back the raw byte, not a UTF-8 form of it.
			assertArrayEquals(new byte[] { (byte) 0xE9 }, in.readAllBytes());
		}
		// With no media type and no base64 marker, the data is percent-decoded, so %20 becomes a
		// space.
		assertEquals("x y", read(conv.createInputStream(URI.createURI("data:,x%20y"))));
		URI noComma = URI.createURI("data:text/plain");
		// Without a comma there is no data part, so the URI does not exist and opening it fails
		// with FileNotFoundException.
		assertFalse(conv.exists(noComma, null));
		assertThrows(FileNotFoundException.class, () -> conv.createInputStream(noComma));
		// bad base64 has the right shape, and fails only when read
		URI bad = URI.createURI("data:;base64,@@@");
		assertTrue(conv.exists(bad, null));
		assertThrows(IOException.class, () -> read(conv.createInputStream(bad)));
	}

	@Test
	void r3_memoryUris() throws IOException {
		// After registering, the bytes saved to a memory URI can be fetched again with
		// MemoryUriHandler.getContents for this set.
		MemoryUriHandler.register(rs);
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		URI u = URI.createURI("memory:/m.xmi");
		Resource r = rs.createResource(u);
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName("mem");
		r.getContents().add(p);
		r.save(null);
		byte[] bytes = MemoryUriHandler.getContents(rs, u);
		assertTrue(new String(bytes, UTF_8).contains("name=\"mem\""));
		// Unloading and then loading reads the saved bytes back, giving a package with the same
		// name.
		r.unload();
		r.load(null);
		assertEquals("mem", ((EPackage) r.getContents().get(0)).getName());
		Map<String, ?> a = conv.getAttributes(u, null);
		// The length is a Long equal to the stored byte count, and ResourceSets.getLength reports
		// the same value.
		assertEquals((long) bytes.length, a.get(URIConverter.ATTRIBUTE_LENGTH));
		assertTrue((Long) a.get(URIConverter.ATTRIBUTE_TIME_STAMP) > 0);
		assertEquals(false, a.get(URIConverter.ATTRIBUTE_READ_ONLY));
		assertEquals((long) bytes.length, ResourceSets.getLength(rs, u));
		// Once the URI is marked read-only, saving fails.
		conv.setAttributes(u, Map.of(URIConverter.ATTRIBUTE_READ_ONLY, true), null);
		assertThrows(IOException.class, () -> r.save(null));
		// A memory URI that was never written cannot be opened.
		assertThrows(FileNotFoundException.class, () -> conv.createInputStream(URI.createURI("memory:/none")));
	}

	/**
	 * Records the sum passed to worked and how often done is called; cancellation comes from
	 * BasicMonitor.
	 */
	static class Counter extends BasicMonitor {
		int work, done;

		@Override
		public void worked(int n) {
			work += n;
		}

		@Override
		public void done() {
			done++;
		}
	}

	/**
	 * Wraps ten zero bytes.
	 */
	static MonitoredInputStream stream(Counter c) {
		return new MonitoredInputStream(new ByteArrayInputStream(new byte[10]), c);
	}

	@Test
	void r4_monitoredInputStreamReportsEachByteOnce() throws IOException {
		Counter c = new Counter(), c2 = new Counter();
		try (InputStream in = stream(c)) {
			in.read();
			in.read(new byte[4]);
			in.read(new byte[8], 1, 2);
			in.readAllBytes();
			assertEquals(-1, in.read());
		}
		// Reading 1 + 4 + 2 + 3 bytes in turn gives 10, so neither readAllBytes nor the final read
		// at end of stream counts any byte twice.
		assertEquals(10, c.work);
		assertEquals(1, c.done);
		try (InputStream in = new MonitoredInputStream(new ByteArrayInputStream(new byte[3]),
				BasicMonitor.toIProgressMonitor(c2))) {
			// Asking for 5 bytes when only 3 remain returns 3 and reports 3.
			assertEquals(3, in.read(new byte[5]));
		}
		assertEquals(3, c2.work);
		assertEquals(1, c2.done);
	}

	@Test
	void monitoredInputStreamCancelAndClose() throws IOException {
		Counter c = new Counter();
		InputStream in = stream(c);
		c.setCanceled(true);
		// A cancelled monitor makes the read fail without consuming data: after clearing the flag,
		// all 10 bytes are still read.
		assertThrows(InterruptedIOException.class, () -> in.read(new byte[4]));
		c.setCanceled(false);
		assertEquals(10, in.read(new byte[10]));
		in.close();
		// A second close does not call done again, and reading after close fails.
		in.close();
		assertEquals(1, c.done);
		assertThrows(IOException.class, in::read);
	}
}
