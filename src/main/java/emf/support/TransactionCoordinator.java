/*
 * Coordinates one resource I/O transaction per URI. startTransaction creates a sub-transaction on
 * first use through the registry's matching factory and keeps it in an insertion-ordered map.
 * prepare, commit and end on the coordinator then run the same phase on each sub-transaction in
 * that order. Callers reach the coordinator through the options map under
 * TRANSACTION_COORDINATOR_KEY, where register stores it.
 */
package emf.support;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import emf.support.Transaction2.TransactionFactory.TransactionFactoryRegistry;

public class TransactionCoordinator extends AbstractTransaction implements CoordinatedTransaction {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionCoordinator.class);
	private static final Marker MARKER = MarkerFactory.getMarker("resource"); //$NON-NLS-1$

	protected final TransactionFactoryRegistry registry;
	protected final Map<URI, Transaction2> transactions;

	protected TransactionCoordinator(TransactionFactoryRegistry resourceFactoryRegistry) {
		super();

		this.transactions = new LinkedHashMap<>();
		this.registry = Objects.requireNonNull(resourceFactoryRegistry, "resourceFactoryRegistry"); //$NON-NLS-1$
	}

	public static TransactionCoordinator getOrCreate(Map<?, ?> options) {
		CoordinatedTransaction running = CoordinatedTransaction.getCoordinator(options);
		// An existing coordinator is reused only if it is a TransactionCoordinator; any other, or
		// none, is replaced by a new one on the default registry.
		return running instanceof TransactionCoordinator ? (TransactionCoordinator) running : register(options, TransactionFactoryRegistry.DEFAULT_FACTORY_REGISTRY);
	}

	public static TransactionCoordinator register(Map<?, ?> options, TransactionFactoryRegistry registry) {
		// The cast assumes the caller's options map is modifiable; put on an unmodifiable map
		// throws UnsupportedOperationException.
		@SuppressWarnings("unchecked")
		Map<Object, Object> modifiableOptions = (Map<Object, Object>) options;
		TransactionCoordinator result = new TransactionCoordinator(registry);
		modifiableOptions.put(TRANSACTION_COORDINATOR_KEY, result);

		return result;
	}

	@Override
	public TransactionFactoryRegistry getFactoryRegistry() {
		return registry;
	}

	@Override
	public Transaction2 startTransaction(URI uri, Map<?, ?> options) {
		for (;;) {
			Transaction2 result = transactions.get(uri);
			if (result != null) {
				return result;
			}

			result = createTransaction(uri, options);
			if (result == null) {
				return null;
			}

			// putIfAbsent returns null when the new transaction was stored; otherwise the loop
			// repeats and returns the mapped one. A URI with no factory yields null and is never
			// recorded.
			if (transactions.putIfAbsent(uri, result) == null) {
				return result;
			}
		}
	}

	protected Transaction2 createTransaction(URI uri, Map<?, ?> options) {
		TransactionFactory factory = registry.getFactory(uri);
		return (factory != null) ? factory.createTransaction(uri) : null;
	}

	@Override
	protected void onPrepare(Map<?, ?> options) throws IOException {
		LOGGER.debug(MARKER, "Preparing resource I/O transaction to commit"); //$NON-NLS-1$

		for (Transaction2 subTransaction : transactions.values()) {
			subTransaction.prepare(options);
		}

		LOGGER.debug(MARKER, "Prepared resource I/O transaction"); //$NON-NLS-1$
	}

	@Override
	protected void onCommit(Map<?, ?> options) {
		LOGGER.debug(MARKER, "Committing resource I/O transaction"); //$NON-NLS-1$

		for (Transaction2 subTransaction : transactions.values()) {
			subTransaction.commit(options);
		}

		LOGGER.debug(MARKER, "Committed resource I/O transaction"); //$NON-NLS-1$
	}

	@Override
	protected void onRollback(Map<?, ?> options) {
		LOGGER.debug(MARKER, "Rolling back resource I/O transaction"); //$NON-NLS-1$

		for (Transaction2 subTransaction : transactions.values()) {
			// end serves as rollback here; an AbstractTransaction sub-transaction that is already
			// committed or rolled back returns false and stays unchanged.
			subTransaction.end(options);
		}

		LOGGER.debug(MARKER, "Rolled back resource I/O transaction"); //$NON-NLS-1$
	}
}
