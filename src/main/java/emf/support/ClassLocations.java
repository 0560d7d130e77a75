/*
 * Locates the class-path root a class was loaded from. It asks the class's own loader for the
 * class's .class resource and cuts the resource path off the end of that URL.
 */
package emf.support;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds where classes were loaded from.
 */
public final class ClassLocations {

	private ClassLocations() {
		super();
	}

	/**
	 * Returns the root of the class-path entry the class was loaded from: {@code file:/.../classes/}
	 * for a class folder, {@code jar:file:/.../x.jar!/} for a jar; {@code null} for a class with
	 * no such entry (JDK classes, arrays, primitives).
	 */
	public static URL getClassPathEntry(Class<?> clazz) {
		ClassLoader loader = clazz.getClassLoader();
		if (clazz.isArray() || clazz.isPrimitive() || (loader == null)) {
			return null;
		}

		String name = clazz.getName().replace('.', '/') + ".class"; //$NON-NLS-1$
		URL url = loader.getResource(name);
		if ((url == null) || !("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol()))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		String location = url.toString();
		try {
			// For a.b.C the resource name is a/b/C.class, so file:/x/classes/a/b/C.class becomes
			// file:/x/classes/ here. A jar URL ending in !/a/b/C.class keeps its !/ root in the
			// same way.
			return new URL(location.substring(0, location.length() - name.length()));
		} catch (MalformedURLException e) {
			return null;
		}
	}

}
