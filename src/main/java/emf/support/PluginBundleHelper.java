package emf.support;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Locale;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.common.EMFPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Helper for Eclipse plug-ins that changes the {@link #getString(String, boolean)} behaviour
 * to look up the {@code plugin} resource bundle directly at the plug-in's base URL.
 */
public class PluginBundleHelper extends EMFPlugin.InternalHelper {
	private final Class<?> bundleClass;
	private Bundle bundle;
	private ILog log;
	
	/**
	 * Initializes me as a {@code plugin}'s helper.
	 * @param plugin a plug-in
	 */
	public PluginBundleHelper(Plugin plugin) {
		super(plugin);
		
		this.bundleClass = plugin.getClass();
	}
	
	/**
	 * Initializes me using an arbitrary {@code bundleClass}.
	 * @param plugin a plug-in to which I provide helper services
	 * @param bundleClass an arbitrary class in the plug-in's Bundle
	 */
	public PluginBundleHelper(Plugin plugin, Class<?> bundleClass) {
		super(plugin);
		
		this.bundleClass = bundleClass;
	}

	/**
	 * {@inheritDoc}
	 * This implementation caches the {@linkplain #findBundle() Bundle} discovered.
	 * @see #findBundle()
	 */
	@Override
	protected Bundle getBundle() {
		// Looked up lazily and cached. A null result is not cached, so the lookup repeats.
		if (bundle == null) {
			bundle = findBundle();
		}
		
		return bundle;
	}
	
	/**
	 * {@inheritDoc}
	 * This implementation loads the {@code plugin} resource bundle from the
	 * plug-in's base URL.
	 */
	@Override
	public String getString(String key, boolean translate) {
		// Loaded once, with the default locale at the first call. Later changes of the default
		// locale are ignored.
		if (resourceBundle == null) {
			resourceBundle = ResourceBundles.getBundle("plugin", Locale.getDefault(), createResourceClassLoader());
		}
		
		return super.getString(key, translate);
	}
	
	@Override
	protected ILog getLog() {
		if (log == null) {
			// The log binds to whatever bundle getBundle returns at its first use.
			log = new BundleLog(getBundle());
		}
		
		return log;
	}
	
	/**
	 * Discover the {@link Bundle} containing my {@link #bundleClass}.
	 * @return my bundle
	 */
	Bundle findBundle() {
		return FrameworkUtil.getBundle(bundleClass);
	}
	
	/**
	 * Creates a class loader that finds resources only at my base URL, without a parent.
	 * @return the resource class loader
	 */
	ClassLoader createResourceClassLoader() {
		// The null parent plus the overrides below skip all delegation. Only resources under the
		// base URL are found, so a "plugin" bundle elsewhere on the class path cannot shadow this
		// one.
		return new URLClassLoader(new URL[] {getBaseURL()}, null) {
			@Override
			public URL getResource(String name) {
				return findResource(name);
			}
			
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				return findResources(name);
			}
		};
	}

}
