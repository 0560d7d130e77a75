/*
 * Maps a class to a synthetic bundle for the class-path location it was loaded from, using the
 * headers of that location's META-INF/MANIFEST.MF. Bundles are cached per location URL in a
 * concurrent map, so every class from the same location shares one ClassPathBundle, which keeps
 * the class loader of whichever class created it first. A location whose manifest is missing or
 * unreadable yields an empty result.
 */
package emf.support;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OSGi framework-connect helper that represents Java classpath entries
 * that have {@code META-INF/MANIFEST.MF} files as OSGi bundles.
 */
public class ClassPathBundleHelper implements FrameworkUtilHelper {
	private static final Logger logger = LoggerFactory.getLogger(ClassPathBundleHelper.class);
	
	/**
	 * One bundle per resolved location URL; entries are never removed.
	 */
	private final Map<URL, Bundle> bundlesByUrl = new ConcurrentHashMap<>();

	/**
	 * Initializes me.
	 */
	public ClassPathBundleHelper() {
		super();
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {
		URL classPathUrl = ClassLocations.getClassPathEntry(clazz);
		
		// For a class folder without a "plugin.xml", use the folder two levels up
		if ((classPathUrl != null) && "file".equalsIgnoreCase(classPathUrl.getProtocol())) {
			try {
				Path path = Paths.get(classPathUrl.toURI());
				if (!Files.exists(path.resolve("plugin.xml"))) {
					classPathUrl = path.getParent().getParent().toUri().toURL();
				}
			} catch (URISyntaxException | MalformedURLException e) {
				// Ignore: use un-modified URL
			}
		}
		
		if (classPathUrl != null) {		
			try {
				// The manifest is read on every call, before the cache lookup, so a location whose
				// manifest cannot be read returns empty even if a bundle for it is already cached.
				final Map<String, String> manifest = readManifest(classPathUrl);
				
				return Optional.of(bundlesByUrl.computeIfAbsent(classPathUrl, entryURL -> {
					logger.debug("Registering Class-Path entry '{}' as standalone Bundle.", entryURL);
					return new ClassPathBundle(entryURL, manifest, clazz.getClassLoader());
				}));
			} catch (FileNotFoundException e) {
				// Pass
			} catch (IOException | BundleException e) {
				// Other read failures and malformed manifest content are logged; like a missing
				// manifest, they give an empty result.
				logger.warn("Failed to parse Class-Path entry '{}'.", classPathUrl, e);
			}
		}
		
		return Optional.empty();
	}
	
	private Map<String, String> readManifest(URL baseUrl) throws IOException, BundleException {
		// Resolved relative to the location URL, so a directory URL ending in '/' finds the
		// manifest beneath it.
		final URL manifestUrl = new URL(baseUrl, "META-INF/MANIFEST.MF");
		
		logger.trace("Parsing OSGi Manifest file '{}'.", manifestUrl);
		
		try (InputStream manifestStream = manifestUrl.openStream()) {
			// The parsed header table returned here becomes the map that ClassPathBundle consults
			// for its name and version.
			return ManifestElement.parseBundleManifest(manifestStream, null);
		}
	}

}
