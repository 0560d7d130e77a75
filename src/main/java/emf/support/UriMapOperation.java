package emf.support;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

/**
 * An operation that runs on a URI together with an options map.
 */
public abstract class UriMapOperation extends AbstractResourceOperation {

	/**
	 * A factory of EMF resource operations.
	 *
	 */
	public interface UriMapOperationFactory {

		/**
		 * Obtains a new EMF resource operation.
		 *
		 * @return a new resource processor (not {@code null})
		 */
		UriMapOperation newOperation();
	}

	/**
	 * An EMF resource handler composed of a factory of EMF resource processors for the file extensions that it handles
	 * and some general metadata.
	 *
	 */
	public interface Handler {

		/**
		 * Obtains the symbolic identifier of this handler.
		 *
		 * @return this handler's symbolic ID (not {@code null})
		 */
		String getId();

		/**
		 * Obtains the file extension (without its leading dot) on which this handler can operate.
		 *
		 * @return this handler's file extension (not {@code null}).
		 */
		String getFileExtension();

		/**
		 * Obtains a human readable description of this handler and the processors that it creates.
		 *
		 * @return this handler's description (not {@code null})
		 */
		String getDescription();

		/**
		 * Obtains whether the processors created by this handler can handle the given resource.
		 *
		 * @param source
		 *            an object
		 * @return {@code true} if this handler can operate on {@code source}; else {@code false}
		 */
		boolean canHandle(Object source);

		/**
		 * Obtains a factory of EMF resource operations handled by this handler.
		 *
		 * @return this handler's processor factory
		 */
		UriMapOperationFactory getFactory();

	}

	/**
	 * A registry of EMF resource handlers keyed by handler ID.
	 *
	 */
	public interface HandlerRegistry extends Map<String, Handler> {

		/**
		 * A single mutable LinkedHashMap shared by all users, with no synchronization.
		 */
		HandlerRegistry DEFAULT = new DefaultHandlerRegistry();

		/**
		 * Finds the handlers that can handle the given {@code source}.
		 *
		 * @param source
		 *            the source resource (maybe {@code null}) for which to look up handlers
		 * @return the matching handlers (maybe empty)
		 */
		List<Handler> findHandlers(Object source);

		/**
		 * Finds the first handler whose file extension matches the given file name and that can handle the given
		 * {@code source}.
		 *
		 * @param source
		 *            the source resource (maybe {@code null}) for which to look up a handler
		 * @param fileName
		 *            a file name (should not be {@code null})
		 * @return the first matching handler (maybe {@code null})
		 */
		Handler findHandler(Object source, String fileName);

		/**
		 * Finds the first handler whose file extension matches the name of the given file and that can handle the
		 * given {@code source}.
		 *
		 * @param source
		 *            the source resource or {@code null}
		 * @param file
		 *            the file for which to look up an operation (should not be {@code null})
		 * @return the first matching handler or {@code null}
		 */
		default Handler findHandler(final Object source, final File file) {
			// Only the last name segment of the path is matched.
			return findHandler(source, file.getName());
		}
	}

	public final void execute(final URI uri, final Map<?, ?> options) {
		// Runs without progress reporting, so implementations must accept a null monitor.
		execute(uri, options, null);
	}

	public abstract void execute(URI uri, Map<?, ?> options, IProgressMonitor monitor);

}
