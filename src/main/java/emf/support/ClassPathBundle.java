/*
 * Presents one class-path location as a running OSGi bundle without a framework: a single object
 * serves as both the Bundle and its own BundleContext, so getBundleContext, getBundle and
 * getBundles all hand back this instance. Its identity comes from the supplied manifest header
 * map, from which the symbolic name and version are parsed on first request and then kept in
 * fields. Entries and resources are found by resolving paths against the base URL and probing each
 * one by opening it. Lifecycle, installation and service registration throw
 * UnsupportedOperationException, listener calls do nothing, and service lookups report no
 * services.
 */
package emf.support;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual "bundle" representing an entry of the Java class-path, described by its
 * OSGi manifest headers, so that OSGi functionality can be used outside an OSGi framework.
 */
class ClassPathBundle implements Bundle, BundleContext {
	private static final Logger logger = LoggerFactory.getLogger(ClassPathBundle.class);
	
	/**
	 * Location against which every entry path is resolved; an empty path yields this URL itself.
	 */
	protected final URL baseUrl;
	/**
	 * Raw manifest headers keyed by header name; only Bundle-SymbolicName and Bundle-Version are
	 * read from it here.
	 */
	protected final Map<String, String> headers;
	/**
	 * Loader that serves loadClass; resource and entry lookups do not go through it.
	 */
	protected final ClassLoader classLoader; 
	
	/**
	 * Filled lazily by getSymbolicName and getVersion; they stay null while the header is absent,
	 * so each such call parses again.
	 */
	protected String symbolicName;
	protected Version version;
	
	public ClassPathBundle(URL baseUrl, Map<String, String> headers, ClassLoader classLoader) {
		this.baseUrl = baseUrl;
		this.headers = headers;
		this.classLoader = classLoader;
	}
	
	//
	// Bundle implementation
	//

	@Override
	public int compareTo(Bundle o) {
		return compareBundles(o);
	}
	
	public int compareBundles(Bundle otherBundle) {
		// Stub implementation for sake of Comparable
		return 0;
	}

	@Override
	public int getState() {
		// Always reports ACTIVE, since this bundle has no lifecycle to pass through.
		return Bundle.ACTIVE;
	}

	@Override
	public void start(int options) throws BundleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() throws BundleException {
		// Delegates to start(int), so this form throws UnsupportedOperationException as well;
		// stop(), update() and installBundle(String) follow the same pattern.
		start(0);
	}

	@Override
	public void stop(int options) throws BundleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() throws BundleException {
		stop(0);
	}

	@Override
	public void update(InputStream in) throws BundleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void update() throws BundleException {
		update(null);
	}

	@Override
	public void uninstall() throws BundleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Dictionary<String, String> getHeaders() {
		return new Hashtable<>();
	}

	@Override
	public long getBundleId() {
		return -1L;
	}

	@Override
	public String getLocation() {
		return null;
	}

	@Override
	public ServiceReference<?>[] getRegisteredServices() {
		return new ServiceReference<?>[0];
	}

	@Override
	public ServiceReference<?>[] getServicesInUse() {
		return new ServiceReference<?>[0];
	}

	@Override
	public boolean hasPermission(Object permission) {
		return false;
	}

	@Override
	public URL getResource(String name) {
		// Resolves against the base URL only, through getEntry, rather than asking the class
		// loader.
		return getEntry(name);
	}

	@Override
	public Dictionary<String, String> getHeaders(String locale) {
		return new Hashtable<>();
	}

	@Override
	public String getSymbolicName() {
		if (symbolicName == null) {
			// Only the first element is used, and its value is the part before any attributes or
			// directives, so a header such as "com.example.model;singleton:=true" yields
			// "com.example.model".
			ManifestElement[] elements = parseHeader(Constants.BUNDLE_SYMBOLICNAME);
			if (elements != null) {
				symbolicName = elements[0].getValue();
			}
		}
		
		return symbolicName;
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return classLoader.loadClass(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		URL result = getEntry(name);
		// Yields at most one URL, since an entry either exists at the one resolved location or
		// not.
		return (result != null) ? Collections.enumeration(Collections.singleton(result)) : Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<String> getEntryPaths(String path) {
		return Collections.emptyEnumeration();
	}

	@Override
	public URL getEntry(String path) {
		// Leading slashes are dropped so the path resolves relative to the base URL instead of
		// replacing its whole path; "/META-INF/MANIFEST.MF" becomes "META-INF/MANIFEST.MF", while
		// "/" or "" becomes empty and returns the base URL itself.
		String relativePath = stripLeadingSlashes(Objects.requireNonNull(path, "path"));		
		if (relativePath.length() > 0) {
			try {
				final URL url = new URL(baseUrl, relativePath);
				
				try {
					final URLConnection connection = url.openConnection();
					// Existence is probed by opening the entry's stream, which is closed again. A
					// missing entry (FileNotFoundException) returns null silently; any other I/O
					// failure is logged and also returns null.
					connection.getInputStream().close();
					
					return url;
				} catch (FileNotFoundException e) {
					// Pass
				} catch (IOException e) {
					logger.warn("Failed to connect entry URL '{}'.", url, e);
				}	
			} catch (MalformedURLException e) {
				// Programmer error
				throw new IllegalArgumentException(path, e);
			}
		} else {
			return baseUrl;
		}
		
		return null;
	}

	@Override
	public long getLastModified() {
		try {
			// Last-modified time of the base location as its URL connection reports it; a failure
			// to connect is logged and 0 is returned.
			return baseUrl.openConnection().getLastModified();
		} catch (IOException e) {
			logger.warn("Failed to connect base URL '{}'.", baseUrl, e);
			return 0L;
		}
	}

	@Override
	public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
		return Collections.emptyEnumeration();
	}

	@Override
	public BundleContext getBundleContext() {
		// The bundle is its own context, so going from bundle to context and back always gives
		// this same object.
		return this;
	}

	@Override
	public Map<X509Certificate, List<X509Certificate>> getSignerCertificates(int signersType) {
		return Collections.emptyMap();
	}

	@Override
	public Version getVersion() {
		if (version == null) {
			ManifestElement[] elements = parseHeader(Constants.BUNDLE_VERSION);
			if (elements != null) {
				// Version.parseVersion throws IllegalArgumentException for a malformed version
				// string, and that propagates to the caller without being cached.
				version = Version.parseVersion(elements[0].getValue());
			}
		}
		
		return version;
	}

	@Override
	public <A> A adapt(Class<A> type) {
		// Any type this class implements, such as Bundle or BundleContext, adapts to this
		// instance; every other type gives null.
		return type.isInstance(this) ? type.cast(this) : null;
	}

	@Override
	public File getDataFile(String filename) {
		return null;
	}

	//
	// BundleContext implementation
	//

	@Override
	public String getProperty(String key) {
		return null;
	}

	@Override
	public Bundle getBundle() {
		return this;
	}

	@Override
	public Bundle installBundle(String location, InputStream input) throws BundleException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle installBundle(String location) throws BundleException {
		return installBundle(location, null);
	}

	@Override
	public Bundle getBundle(long id) {
		return null;
	}

	@Override
	public Bundle[] getBundles() {
		// The only bundle visible through this context is this one.
		return new Bundle[] { this };
	}

	@Override
	public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
		// Pass
	}

	@Override
	public void addServiceListener(ServiceListener listener) {
		// Pass
	}

	@Override
	public void removeServiceListener(ServiceListener listener) {
		// Pass
	}

	@Override
	public void addBundleListener(BundleListener listener) {
		// Pass
	}

	@Override
	public void removeBundleListener(BundleListener listener) {
		// Pass
	}

	@Override
	public void addFrameworkListener(FrameworkListener listener) {
		// Pass
	}

	@Override
	public void removeFrameworkListener(FrameworkListener listener) {
		// Pass
	}

	@Override
	public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory, Dictionary<String, ?> properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// Never actually has a service
		return null;
	}

	@Override
	public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// Never actually has a service
		return null;
	}

	@Override
	public ServiceReference<?> getServiceReference(String clazz) {
		// Never actually has a service
		return null;
	}

	@Override
	public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
		// Never actually has a service
		return null;
	}

	@Override
	public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
		// Never actually has a service
		return Collections.emptySet();
	}

	@Override
	public <S> S getService(ServiceReference<S> reference) {
		// Never actually has a service
		return null;
	}

	@Override
	public boolean ungetService(ServiceReference<?> reference) {
		return false;
	}

	@Override
	public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
		// Never actually has a service
		return null;
	}

	@Override
	public Filter createFilter(String filter) throws InvalidSyntaxException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBundle(String location) {
		return null;
	}
	
	//
	// Utilities
	//
	
	private ManifestElement[] parseHeader(String headerName) {
		try {
			// When the header is missing from the map the parse yields null, which the callers
			// check before using the first element.
			return ManifestElement.parseHeader(headerName, headers.get(headerName));
		} catch (BundleException e) {
			// Parse failures become unchecked, so getSymbolicName and getVersion throw
			// IllegalStateException on a malformed header instead of declaring BundleException.
			throw new IllegalStateException("Failed to parse manifest header '" + headerName + "'.", e);
		}
	}
	
	private String stripLeadingSlashes(String path) {
		int firstNotSlash = 0;
		int n = path.length();
		// Counts leading '/' characters; for "//a/b" the loop stops at 2 and "a/b" is returned,
		// and a path made only of slashes returns an empty string.
		while (firstNotSlash < n && path.charAt(firstNotSlash) == '/') {
			firstNotSlash++;
		}
		
		return (firstNotSlash > 0) ? path.substring(firstNotSlash) : path;
	}
	
}
