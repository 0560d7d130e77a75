/*
 * Loads resource bundles from .properties files only, through a class loader the caller chooses.
 */
package emf.support;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads properties resource bundles.
 */
public final class ResourceBundles {

	/**
	 * One shared control limited to the properties format, so class-based bundles are never looked
	 * up. Locale candidates and fallback follow this control's rules.
	 */
	private static final ResourceBundle.Control PROPERTIES_CONTROL =
			ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private ResourceBundles() {
		super();
	}

	/**
	 * Loads the properties resource bundle through the loader, with the usual locale fallback.
	 *
	 * @throws MissingResourceException
	 *      if there is none.
	 */
	public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
		return ResourceBundle.getBundle(baseName, locale, loader, PROPERTIES_CONTROL);
	}

}
