/*
 * Checks bundle-style services for classes that run as plain class-path entries, with no OSGi
 * framework started. Each test builds class folders or jars under a temporary directory, holding a
 * copy of a class next to a manifest or properties. The helpers then load that copy through a new
 * child-first loader, so the copy's location decides what FrameworkUtil, the EMF plug-in helper
 * and CommonPlugin report. Other tests drive an extension-point listener on a private registry and
 * the override-key remapper on the global factory registry. Log output is read back by swapping
 * System.err while a lambda runs.
 */
package emf.support;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

import net.dalvavo.emf.common.CommonPlugin;
import net.dalvavo.emf.common.auxiliary.AuxiliaryFactory;

class OutsideOsgiTest {
	/**
	 * JUnit gives each test method a fresh directory, so folders built by one test never show up
	 * in another.
	 */
	@TempDir Path tmp;

	/**
	 * Empty on purpose: only its class file matters, copied into a temporary entry and loaded
	 * again from there.
	 */
	public static class Probe {}

	/**
	 * Assigns the inherited helper in the constructor, so a Plug loaded from a jar reads its name,
	 * base URL and strings through a PluginBundleHelper built for that instance.
	 */
	public static class Plug extends EMFPlugin.EclipsePlugin {
		public Plug() { helper = new PluginBundleHelper(this); }
	}

	/**
	 * Tests derive other bundles by replacing "o.probe"; o1 expects the name without the
	 * ";singleton:=true" directive and the version 1.2.3.
	 */
	static final String MF = "Manifest-Version: 1.0\nBundle-SymbolicName: o.probe;singleton:=true\nBundle-Version: 1.2.3\n";

	static Path write(Path p, String s) throws Exception {
		// Files.writeString does not create parent folders, so paths such as
		// proj/META-INF/MANIFEST.MF would fail without this.
		Files.createDirectories(p.getParent());
		return Files.writeString(p, s);
	}

	static byte[] bytes(Class<?> c) throws Exception {
		// Reads the class file as a resource of its own loader; for example Probe becomes
		// emf/support/OutsideOsgiTest$Probe.class.
		return c.getClassLoader().getResourceAsStream(c.getName().replace('.', '/') + ".class").readAllBytes();
	}

	static Path putClass(Path folder, Class<?> c) throws Exception {
		// The file goes under the package path, because a URLClassLoader rooted at folder looks
		// classes up there.
		Path p = folder.resolve(c.getName().replace('.', '/') + ".class");
		Files.createDirectories(p.getParent());
		return Files.write(p, bytes(c));
	}

	/** Loads c afresh, child-first (class and resources), from the given class-path entry. */
	static Class<?> load(Class<?> c, Path entry) throws Exception {
		// The parent is the test's loader, so EMF, OSGi and JUnit classes stay shared and only c
		// is defined a second time.
		return new URLClassLoader(new URL[] {entry.toUri().toURL()}, OutsideOsgiTest.class.getClassLoader()) {
			@Override
			public URL getResource(String n) {
				// The entry is searched before the parent, so a manifest or properties file in the
				// copy wins over one with the same name on the test class path.
				URL u = findResource(n);
				return u != null ? u : super.getResource(n);
			}

			@Override
			protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
				// Every other name is delegated as usual; c is not, because the parent would
				// return the original class from the test output.
				if (!n.equals(c.getName())) return super.loadClass(n, r);
				// Takes the same per-name lock and checks findLoadedClass as ClassLoader.loadClass
				// does, so a repeated request returns the class already defined instead of
				// defining it twice.
				synchronized (getClassLoadingLock(n)) {
					Class<?> k = findLoadedClass(n);
					return k != null ? k : findClass(n);
				}
			}
		}.loadClass(c.getName());
	}

	static String captureErr(Runnable r) {
		// The old stream is restored in finally, so a failing assertion inside r still leaves
		// System.err in place for later tests.
		PrintStream old = System.err;
		OutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try { r.run(); } finally { System.setErr(old); }
		return out.toString();
	}

	/**
	 * Expects the bundle root to be the project folder, with getEntry resolving paths against it,
	 * null for a missing path, and the same Bundle object on a second lookup.
	 */
	@Test
	void o1_classPathEntryWithManifestIsABundle() throws Exception {
		// class folder proj/target/classes: the manifest is looked for two levels up
		Path proj = tmp.resolve("proj"), classes = proj.resolve("target/classes");
		putClass(classes, Probe.class);
		write(proj.resolve("META-INF/MANIFEST.MF"), MF);
		// Gives getEntry a real file to resolve.
		write(proj.resolve("about.txt"), "x");
		Class<?> c = load(Probe.class, classes);

		Bundle b = FrameworkUtil.getBundle(c);
		assertEquals("o.probe", b.getSymbolicName());
		assertEquals(new Version(1, 2, 3), b.getVersion());
		// proj exists as a folder, so its URI ends in "/", which the root entry must match.
		assertEquals(proj.toUri().toURL().toString(), b.getEntry("/").toString());
		assertEquals(proj.resolve("about.txt").toUri().toURL(), b.getEntry("/about.txt"));
		assertNull(b.getEntry("missing.txt"));
		// The bundle hands back the copy c, not the Probe class already known to the test's
		// loader.
		assertSame(c, b.loadClass(c.getName()));
		assertSame(b, FrameworkUtil.getBundle(c));
	}

	@Test
	void o1_rules_entriesWithoutManifestOrWithPluginXml() throws Exception {
		Path bare = tmp.resolve("bare/target/classes");
		putClass(bare, Probe.class);
		// Two levels above bare/target/classes is the folder bare, which has no manifest, so no
		// bundle is found.
		assertNull(FrameworkUtil.getBundle(load(Probe.class, bare)));
		// A JDK class has no manifest next to its entry, so no bundle is expected for it either.
		assertNull(FrameworkUtil.getBundle(String.class));

		// a class folder with a plugin.xml is the bundle root itself
		Path plugin = tmp.resolve("plugin/bin");
		putClass(plugin, Probe.class);
		// The plugin.xml makes plugin/bin the root; two levels up would be tmp itself, which holds
		// no manifest.
		write(plugin.resolve("plugin.xml"), "<plugin/>");
		write(plugin.resolve("META-INF/MANIFEST.MF"), MF.replace("o.probe", "o.plugin"));
		assertEquals("o.plugin", FrameworkUtil.getBundle(load(Probe.class, plugin)).getSymbolicName());

		// a manifest that does not parse gives no bundle
		Path bad = tmp.resolve("bad/target/classes");
		putClass(bad, Probe.class);
		// The header lacks the colon of "Name: value", so the manifest cannot be parsed, and the
		// test expects null rather than an exception.
		write(tmp.resolve("bad/META-INF/MANIFEST.MF"), "Bundle-SymbolicName o.bad\n");
		assertNull(FrameworkUtil.getBundle(load(Probe.class, bad)));
	}

	@Test
	void o2_pluginBundleHelperInACallersPlugin() throws Exception {
		Path jar = tmp.resolve("o2.jar");
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(jar))) {
			// Map.of has no fixed order, which does not matter here since entries are found by
			// name.
			Map<String, byte[]> entries = Map.of("META-INF/MANIFEST.MF", MF.replace("o.probe", "o2.plug").getBytes(),
					"plugin.properties", "greet=Hello\nonly=Base\n".getBytes(), "plugin_de.properties", "greet=Hallo\n".getBytes(),
					Plug.class.getName().replace('.', '/') + ".class", bytes(Plug.class));
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
			}
		}
		Locale locale = Locale.getDefault();
		// German is the default locale so getString reads plugin_de.properties; the old default
		// returns in finally, as the setting is global.
		Locale.setDefault(Locale.GERMAN);
		try {
			// Instantiated from the jar's copy, so the helper sees the jar as the plug-in's
			// location.
			EMFPlugin.EclipsePlugin p = (EMFPlugin.EclipsePlugin) load(Plug.class, jar).getConstructor().newInstance();
			assertEquals("jar:" + jar.toUri().toURL() + "!/", p.getBaseURL().toString());
			assertEquals("o2.plug", p.getSymbolicName());
			// "greet" comes from the German file, "only" falls back to the base file, and
			// getString with false skips translation and reads "Hello" from the base file.
			assertEquals("Hallo", p.getString("greet"));
			assertEquals("Base", p.getString("only"));
			assertEquals("Hello", p.getString("greet", false));

			String err = captureErr(() -> {
				p.log("careful");
				p.log(new Status(IStatus.ERROR, "o2.other", 7, "broken", null));
			});
			// A plain message is written as a warning under the plug-in's own name, while a status
			// keeps its own plug-in id and code, as in "ERROR o2.other - [Code=7]: broken".
			assertTrue(err.contains("WARN o2.plug - careful"), err);
			assertTrue(err.contains("ERROR o2.other - [Code=7]: broken"), err);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Listens to extension point "things" of "o3.host" and records "+name" for added elements,
	 * "-name" for removed ones and "!message" for errors, in a blocking queue that tests can wait
	 * on.
	 */
	static class Things extends ExtensionPointListener {
		final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

		Things(IExtensionRegistry registry) { super(registry, "o3.host", "things"); }

		@Override
		protected void handleElements(IConfigurationElement[] elements, boolean register) {
			// An element without a name is recorded as "+null" or "-null"; super still runs
			// afterwards so the default per-element handling takes place.
			for (IConfigurationElement e : elements) seen.add((register ? "+" : "-") + e.getAttribute("name"));
			super.handleElements(elements, register);
		}

		@Override
		protected void handleElement(IConfigurationElement element) {
			// The test expects this report to arrive in reportError as "The required attribute
			// 'name' not defined".
			if (element.getAttribute("name") == null) reportMissingAttribute(element, "name");
		}

		@Override
		protected void reportError(IConfigurationElement element, String error) {
			// Recorded before super runs, so the queue holds the error whatever super does with
			// it.
			seen.add("!" + error);
			super.reportError(element, error);
		}

		/**
		 * Gives null after ten seconds, so a missing event fails the assertion instead of blocking
		 * the test.
		 */
		String next() throws InterruptedException { return seen.poll(10, TimeUnit.SECONDS); }
	}

	static void contribute(IExtensionRegistry r, Object key, String id, String xml) {
		// The xml is wrapped in a plugin element and added without persisting, with id as both
		// contributor and contribution name; key must be the token given to createRegistry or the
		// contribution is refused.
		assertTrue(r.addContribution(new ByteArrayInputStream(("<plugin>" + xml + "</plugin>").getBytes()),
				ContributorFactorySimple.createContributor(id), false, id, null, key));
	}

	@Test
	void o3_extensionPointListener() throws Exception {
		Object key = new Object();
		// One object serves as master and user token, so contribute, removeExtension and stop all
		// accept it.
		IExtensionRegistry r = RegistryFactory.createRegistry(null, key, key);
		contribute(r, key, "o3.host", "<extension-point id='things' name='T'/><extension point='o3.host.things'><thing name='a'/></extension>");
		Things l = new Things(r);
		l.start();
		// No waiting here: the extension that exists before start is reported during start itself.
		assertEquals("+a", l.seen.poll());

		// The second thing has no name, so it is recorded as "+null" and followed by the
		// missing-attribute error.
		contribute(r, key, "o3.other", "<extension id='more' point='o3.host.things'><thing name='b'/><thing/></extension>");
		assertEquals("+b", l.next());
		assertEquals("+null", l.next());
		assertEquals("!The required attribute 'name' not defined", l.next());

		// Removal reports both elements again with "-" and no further error.
		assertTrue(r.removeExtension(r.getExtension("o3.other.more"), key));
		assertEquals("-b", l.next());
		assertEquals("-null", l.next());

		l.dispose();
		// dispose reports the remaining extension as removed and nothing more.
		assertEquals("-a", l.seen.poll());
		assertNull(l.seen.poll());
		r.stop(key);
	}

	@Test
	void o3_rules_errorsNameContributorExtensionPointAndElement() throws Exception {
		Object key = new Object();
		IExtensionRegistry r = RegistryFactory.createRegistry(null, key, key);
		contribute(r, key, "o3.host", "<extension-point id='things' name='T'/><extension point='o3.host.things'><thing/></extension>");
		Things l = new Things(r);
		String err = captureErr(l::start);
		// Because Things.reportError calls super, the default report reaches System.err and names
		// contributor, extension point and element.
		assertTrue(err.contains("Plugin 'o3.host', extension 'o3.host.things', element <thing>: The required attribute 'name' not defined"), err);
		l.dispose();
		r.stop(key);
	}

	@Test
	void o4_overrideKeysReplacePlainKeys() {
		// Two distinct factories, so assertSame can tell whether the "override:" entry replaced
		// the plain one.
		Resource.Factory plain = new XMIResourceFactoryImpl(), override = new XMIResourceFactoryImpl();
		Map<String, Object> ext = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
		Map<String, Object> prot = Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap();
		ext.put("o4", plain);
		ext.put("override:o4", override);
		prot.put("override:o4p", override);
		try {
			OverrideKeyRemapper.rekeyRegistries();
			assertSame(override, ext.get("o4"));
			assertSame(override, prot.get("o4p"));
			assertFalse(ext.containsKey("override:o4") || prot.containsKey("override:o4p"));
		} finally {
			ext.remove("o4");
			prot.remove("o4p");
		}
	}

	@Test
	void o4_rules_nullAndPlainKeysStay() {
		// "override:a" maps to 3 and replaces a=1, while b keeps 2; expected states this result.
		Map<String, Integer> map = new HashMap<>(Map.of("a", 1, "b", 2, "override:a", 3)), expected = new HashMap<>(Map.of("a", 3, "b", 2));
		// Map.of refuses null keys, so the null entry is added through HashMap.put to check that
		// it stays.
		map.put(null, 4);
		expected.put(null, 4);
		OverrideKeyRemapper.rekeyMap(map, OverrideKeyRemapper.STRIP_PREFIX);
		assertEquals(expected, map);
	}

	@Test
	void o5_commonPluginIsTheLibrarysLocatorAndLog() throws Exception {
		CommonPlugin plugin = CommonPlugin.INSTANCE;
		// CommonPlugin.INSTANCE is the validator's resource locator, and with no plug-in running
		// it has no plug-in resource locator.
		assertSame(plugin, AuxiliaryValidator.INSTANCE.getResourceLocator());
		assertNull(plugin.getPluginResourceLocator());
		assertEquals("net.dalvavo.emf.common", plugin.getSymbolicName());
		// the validator's messages need no key of this locator
		Diagnostic d = Diagnostician.INSTANCE.validate(AuxiliaryFactory.INSTANCE.createFeaturePath());
		assertEquals(Diagnostic.ERROR, d.getSeverity());
		// Each child message must be finished text, not a key of the "_UI_" form.
		d.getChildren().forEach(c -> assertFalse(c.getMessage().startsWith("_UI_"), c.getMessage()));
		assertTrue(captureErr(() -> plugin.log("o5 note")).contains("o5 note"));
	}
}
