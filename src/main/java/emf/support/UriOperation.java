/*
 * Declares an operation that runs against one URI, along with the handler, factory and registry
 * types that find operations able to handle a given object.
 */
package emf.support;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;

public abstract class UriOperation extends ResourceSetManager {

	public interface UriOperationFactory {
		UriOperation newOperation();
	}

	public interface OperationHandler {
		String getId();

		String getFileExtension();

		String getDescription();

		boolean canHandle(Object object);

		UriOperationFactory getFactory();

	}

	public interface OperationRegistry extends Map<String, OperationHandler> {

		OperationRegistry DEFAULT = new DefaultOperationRegistry();

		List<OperationHandler> findHandlers(Object object);
	}

	public final void executeQuietly(final URI uri) {
		// Passes no progress monitor to the abstract execute.
		execute(uri, null);
	}

	public abstract void execute(URI uri, IProgressMonitor monitor);

}
