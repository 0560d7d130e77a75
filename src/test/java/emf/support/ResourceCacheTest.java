/*
 * Tests ResourceCache, which keeps values loaded for a URI and a requested type per resource set.
 * text is the loader: it counts its calls in loads, so a test can tell a cache hit from a reload,
 * and reads the bytes behind the URI. The tests cover data URIs built from bytes or a stream, file
 * URIs, eviction, dispose, finding the cache from an object, and reloading when another type is
 * asked for.
 */
package emf.support;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceCacheTest {
	ResourceSet rs = new ResourceSetImpl();
	/**
	 * The cache is attached to rs; dispose later removes it from rs.eAdapters().
	 */
	ResourceCache cache = ResourceCache.forResourceSet(rs);
	int loads;

	String text(ResourceSet set, URI uri) throws IOException {
		// Counted only when the cache actually calls the loader.
		loads++;
		return new String(ResourceCache.readBytes(set, uri), UTF_8);
	}

	@Test
	void t8_resourceCache(@TempDir Path dir) throws IOException {
		assertSame(cache, ResourceCache.forResourceSet(rs));
		// The bytes become a "data" URI, so no file is needed to read them back.
		URI u = cache.getUriFromBytes("hi".getBytes(UTF_8));
		assertEquals("data", u.scheme());
		assertEquals("hi", cache.load(u, String.class, this::text));
		assertEquals("hi", cache.load(u, String.class, this::text));
		// The second load was served from the cache, so the loader ran once.
		assertEquals(1, loads);
		cache.evict(u);
		assertEquals("hi", cache.load(u, String.class, this::text));
		assertEquals(2, loads);
		try (InputStream in = cache.openStream(cache.getUriFromStream(new ByteArrayInputStream(new byte[] { 1, 2 })))) {
			assertArrayEquals(new byte[] { 1, 2 }, in.readAllBytes());
		}
		Path f = Files.writeString(dir.resolve("f.txt"), "file");
		assertEquals("file", new String(cache.readBytes(cache.getUriFromFile(f.toFile())), UTF_8));
		cache.dispose();
		assertFalse(rs.eAdapters().contains(cache));
		assertNotSame(cache, ResourceCache.forResourceSet(rs));
	}

	@Test
	void cacheLookupAndTypes() throws IOException {
		// an object in a resource of the set finds the set's cache; one outside any set finds none
		Resource r = new ResourceImpl(URI.createURI("memory:/r"));
		EObject o = EcoreFactory.eINSTANCE.createEObject();
		r.getContents().add(o);
		// The resource is not in any set yet, so there is no set whose cache could be found.
		assertNull(ResourceCache.forResourceSet(o));
		rs.getResources().add(r);
		assertSame(cache, ResourceCache.forResourceSet(o));
		URI u = cache.getUriFromBytes("7".getBytes(UTF_8));
		cache.load(u, String.class, this::text);
		// a value cached under another type is loaded again; a loader giving another type gives null
		assertEquals(7, cache.load(u, Integer.class, (s, x) -> Integer.valueOf(text(s, x))));
		assertEquals(2, loads);
		assertNull(cache.load(u, Long.class, (s, x) -> null));
		// The Integer is now cached, so no loader is needed.
		assertEquals(7, cache.load(u, Integer.class, null));
	}
}
