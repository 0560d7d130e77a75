/*
 * Exposes a single shared EMFPlugin instance with no delegate resource locators. Its plugin
 * resource locator is the CommonEclipsePlugin most recently constructed, held in a static field,
 * and is null until one is constructed.
 */
package net.dalvavo.emf.common;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

public final class CommonPlugin extends EMFPlugin {

    public static final CommonPlugin INSTANCE = new CommonPlugin();

    /**
     * Written only by the CommonEclipsePlugin constructor; read by both getters.
     */
    private static CommonEclipsePlugin eclipsePlugin;

    public CommonPlugin() {
        // The empty array means this plugin delegates no resource lookups to other locators.
        super(new ResourceLocator[] {});
    }
    
    public ResourceLocator getPluginResourceLocator() {
        return eclipsePlugin;
    }
    
    public static CommonEclipsePlugin getEclipsePlugin() {
        return eclipsePlugin;
    }
    
    public static class CommonEclipsePlugin extends EclipsePlugin {

        public CommonEclipsePlugin() {
            CommonPlugin.eclipsePlugin = this;
        }
    }
}
