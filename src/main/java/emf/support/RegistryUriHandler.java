/*
 * Routes each URIHandler call by URI. When the options carry a coordinator, its transaction for
 * the URI handles the call if that transaction is itself a URIHandler. Otherwise the call goes to
 * the plain handler of the registry's matching factory. Writes, deletes and attribute changes
 * under a coordinator fail with an IOException unless they get a transactional handler; reads fall
 * back to the plain handler.
 */
package emf.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIHandler;

import emf.support.Transaction2.TransactionFactory;
import emf.support.Transaction2.TransactionFactory.TransactionFactoryRegistry;

public class RegistryUriHandler implements URIHandler {

	protected final TransactionFactoryRegistry registry;

	public RegistryUriHandler() {
		this(TransactionFactoryRegistry.DEFAULT_FACTORY_REGISTRY);
	}

	public RegistryUriHandler(TransactionFactoryRegistry resourceFactoryRegistry) {
		super();

		this.registry = Objects.requireNonNull(resourceFactoryRegistry, "resourceFactoryRegistry"); //$NON-NLS-1$
	}

	public TransactionFactoryRegistry getRegistry() {
		return registry;
	}

	@Override
	public boolean canHandle(URI uri) {
		// Only the registry is asked, so no transaction is started by this check.
		return registry.getFactory(uri) != null;
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		// This is read-only access, so doesn't need to be included in a transaction,
		// but may be to get the files that are part of it
		URIHandler handler = resolveHandler(uri, options, false);
		return handler.createInputStream(uri, options);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		URIHandler handler = resolveHandler(uri, options, true);
		// resolveHandler returns null only for a write while a coordinator is present but yields
		// no URIHandler transaction; that null becomes an IOException before anything is written.
		requireTransactional(uri, handler);
		return handler.createOutputStream(uri, options);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		URIHandler handler = resolveHandler(uri, options, true);
		requireTransactional(uri, handler);
		handler.delete(uri, options);
	}

	@Override
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
		// As above, read-only access
		URIHandler handler = resolveHandler(uri, options, false);
		return handler.contentDescription(uri, options);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		URIHandler handler = resolveHandler(uri, options, false);
		return handler.exists(uri, options);
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		URIHandler handler = resolveHandler(uri, options, false);
		return handler.getAttributes(uri, options);
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		URIHandler handler = resolveHandler(uri, options, true);
		requireTransactional(uri, handler);
		handler.setAttributes(uri, attributes, options);
	}

	protected URIHandler resolveHandler(URI uri, Map<?, ?> options, boolean requireTransactional) {
		CoordinatedTransaction coordinator = CoordinatedTransaction.getCoordinator(options);
		if (coordinator != null) {
			// For a TransactionCoordinator, this returns the transaction already mapped to the URI
			// or creates and records one, so reads enlist the URI too.
			Transaction2 transaction = coordinator.startTransaction(uri, options);
			if (transaction instanceof URIHandler) {
				return (URIHandler) transaction;
			} else if (requireTransactional) {
				return null;
			}
		}

		TransactionFactory factory = registry.getFactory(uri);
		if (factory != null) {
			return factory.getURIHandler();
		}

		// Reached when no factory accepts the URI, which canHandle returning false predicts.
		throw new IllegalArgumentException("Unsupported URI: " + uri); //$NON-NLS-1$
	}

	private void requireTransactional(URI uri, URIHandler handler) throws IOException {
		if (handler == null) {
			throw new IOException("Non-transactional URI: " + uri); //$NON-NLS-1$
		}
	}
}
