package emf.support;

import java.util.Objects;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for plug-in extension point
 * registry client implementations.
 */
public abstract class ExtensionPointListener
		implements IRegistryChangeListener, IDisposable {

	private static final Logger LOG = LoggerFactory.getLogger(ExtensionPointListener.class);

	/**
	 * The registry that I monitor.
	 */
	protected final IExtensionRegistry registry;

	/**
	 * The plug-in that hosts the extension point I monitor.
	 */
	protected final String pluginId;

	/**
	 * The extension point that I monitor.
	 */
	protected final String extensionPointId;

	/**
	 * Plug-in ID and extension point ID joined by a dot. For example, "a.b" and "x" give "a.b.x".
	 */
	protected final String qualifiedId;

	/**
	 * My registry listener that, if non-{@code null}, is actively receiving notifications
	 * from my extension point.
	 */
	private IRegistryChangeListener registeredListener;

	/**
	 * Initializes me with the extension {@code registry} that I monitor for changes
	 * to an extension point defined in plug-in {@code pluginId} with the specified
	 * local {@code extensionPointId}.
	 *
	 * @param registry
	 *            the registry in which to listen for extensions to my extension
	 *            point
	 * @param pluginId
	 *            the ID of the plug-in in which my extension point is defined
	 * @param extensionPointId
	 *            the simple ID of my extension point
	 */
	public ExtensionPointListener(IExtensionRegistry registry, String pluginId, String extensionPointId) {
		super();

		// Fails fast on null arguments, naming the parameter in the message.
		this.registry = Objects.requireNonNull(registry, "pluginRegistry"); //$NON-NLS-1$
		this.pluginId = Objects.requireNonNull(pluginId, "pluginID"); //$NON-NLS-1$
		this.extensionPointId = Objects.requireNonNull(extensionPointId, "extensionPointID"); //$NON-NLS-1$
		this.qualifiedId = pluginId + '.' + extensionPointId;
	}

	/**
	 * Reports an {@code error} in processing the extension point defined by the given {@code element}.
	 * <p>
	 * The default implementation just writes the error to the error log.
	 * Subclasses may override.
	 *
	 * @param element
	 *            the erroneous configuration element
	 * @param error
	 *            an error message
	 */
	protected void reportError(IConfigurationElement element, String error) {
		// By default an error is logged without an exception.
		logError(element, error, null);
	}

	/**
	 * Writes a {@code message} about an exception in processing the extension
	 * point defined by the given {@code element} to the log.
	 *
	 * @param element
	 *            the erroneous configuration element
	 * @param message
	 *            an error message
	 * @param exception
	 *            an exception
	 */
	protected void logError(IConfigurationElement element, String message, Throwable exception) {
		// The message identifies the contributing plug-in, the extension point and the element
		// name.
		IExtension extension = element.getDeclaringExtension();
		String fullMessage = NLS.bind(
				"Plugin ''{0}'', extension ''{1}'', element <{2}>: {3}", //$NON-NLS-1$
				new Object[] { extension.getContributor().getName(), extension.getExtensionPointUniqueIdentifier(),
						element.getName(), message });
		LOG.error(fullMessage, exception);
	}

	/**
	 * Writes a warning {@code message} about an exception in processing the extension
	 * point defined by the given {@code element} to the log.
	 *
	 * @param element
	 *            the erroneous configuration element
	 * @param message
	 *            an error message
	 * @param exception
	 *            an exception
	 */
	protected void logWarning(IConfigurationElement element, String message, Throwable exception) {
		IExtension extension = element.getDeclaringExtension();
		String fullMessage = NLS.bind(
				"Plugin ''{0}'', extension ''{1}'', element <{2}>: {3}", //$NON-NLS-1$
				new Object[] { extension.getContributor().getName(), extension.getExtensionPointUniqueIdentifier(),
						element.getName(), message });

		LOG.warn(fullMessage, exception);
	}

	/**
	 * Writes an informational {@code message} about the extension point defined
	 * by the given {@code element}.
	 *
	 * @param element
	 *            the configuration element
	 * @param message
	 *            an information message
	 */
	protected void logInfo(IConfigurationElement element, String message) {
		IExtension extension = element.getDeclaringExtension();
		String fullMessage = NLS.bind(
				"Plugin ''{0}'', extension ''{1}'', element <{2}>: {3}", //$NON-NLS-1$
				new Object[] { extension.getContributor().getName(), extension.getExtensionPointUniqueIdentifier(),
						element.getName(), message });
		LOG.info(fullMessage);
	}

	/**
	 * Handle the supplied configuration elements, if {@code register}.
	 *
	 * @param elements
	 *            the configuration elements
	 * @param register
	 *            {@code true} to handle an addition, {@code false} for a removal
	 */
	protected void handleElements(IConfigurationElement[] elements, boolean register) {
		// Removals (register false) are ignored by default. A subclass must override this to undo
		// contributions, including those removed on dispose.
		if (register) {
			for (IConfigurationElement next : elements) {
				handleElement(next);
			}
		}
	}

	/**
	 * Handle the supplied configuration element.
	 *
	 * @param element
	 *            the configuration element
	 */
	protected abstract void handleElement(IConfigurationElement element);

	/**
	 * Reports an error when a required attribute is missing.
	 *
	 * @param element
	 *            the malformed configuration element
	 * @param attribute
	 *            the name of the missing attribute
	 */
	protected void reportMissingAttribute(IConfigurationElement element, String attribute) {
		reportError(element, NLS.bind("The required attribute ''{0}'' not defined", attribute)); //$NON-NLS-1$
	}

	/**
	 * Initializes me. This registers me to receive notifications from the registry
	 * that I manage of the extension point that I monitor.
	 * <p>
	 * I <em>must</em> be {@linkplain #dispose disposed} after use.
	 */
	public void start() {
		// registeredListener doubles as the started flag, so a second start() does nothing.
		if (registeredListener == null) {
			registeredListener = this;

			// Initial state
			processExtensionPoint(true);

			// Elements that already exist are handled before listening begins. The listener is
			// filtered to pluginId's namespace, and registryChanged narrows further to this
			// extension point.
			registry.addRegistryChangeListener(this, pluginId);
		}
	}

	/**
	 * Disposes me. I can be {@linkplain #start restarted} after a dispose.
	 */
	@Override
	public void dispose() {
		if (registeredListener != null) {
			// Cleared first, so dispose runs its work once and start() can register again
			// afterwards.
			registeredListener = null;
			registry.removeRegistryChangeListener(this);

			// Dispose all contributions
			processExtensionPoint(false);
		}
	}

	@Override
	public void registryChanged(IRegistryChangeEvent event) {
		for (IExtensionDelta delta : event.getExtensionDeltas(pluginId, extensionPointId)) {
			// Every delta kind other than ADDED is handled as a removal.
			boolean register = delta.getKind() == IExtensionDelta.ADDED;
			handleElements(delta.getExtension().getConfigurationElements(), register);
		}
	}

	/**
	 * Handles the existing configuration elements of my extension point, if it exists.
	 */
	private void processExtensionPoint(boolean register) {
		IExtensionPoint point = registry.getExtensionPoint(pluginId, extensionPointId);
		// A missing extension point is not an error. Nothing is handled.
		if (point != null) {
			// Handle current configuration elements
			handleElements(point.getConfigurationElements(), register);
		}
	}

}
