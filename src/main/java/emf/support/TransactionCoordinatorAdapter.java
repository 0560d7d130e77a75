/*
 * An EMF adapter that, once attached to a ResourceSet, puts its registry-backed URI handler in
 * front of the set's URI converter handlers and takes it out again on detach. startTransaction
 * calls TransactionCoordinator.register with the options and the registry; commitTransaction takes
 * the stored transaction out of the options and runs prepare, commit and end in that order, while
 * endTransaction only ends it. The options map is the shared state, so the same mutable map must
 * pass through start and then commit or end.
 */
package emf.support;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class TransactionCoordinatorAdapter extends AdapterImpl
{
	private final RegistryUriHandler uriHandler;

	/**
	 * Create an adapter that uses the default resource factory registry.
	 */
	public TransactionCoordinatorAdapter()
	{
		this(Transaction2.TransactionFactory.TransactionFactoryRegistry.DEFAULT_FACTORY_REGISTRY);
	}

	public TransactionCoordinatorAdapter(Transaction2.TransactionFactory.TransactionFactoryRegistry resourceFactoryRegistry)
	{
		Objects.requireNonNull(resourceFactoryRegistry, "resourceFactoryRegistry");

		uriHandler = new RegistryUriHandler(resourceFactoryRegistry);
	}

	public static TransactionCoordinatorAdapter getCoordinator(ResourceSet resourceSet)
	{
		Adapter adapter = EcoreUtil.getAdapter(resourceSet.eAdapters(), TransactionCoordinatorAdapter.class);
		return adapter instanceof TransactionCoordinatorAdapter ? (TransactionCoordinatorAdapter)adapter: null;
	}

	public void startTransaction(Map<?, ?> options)
	{
		// Rejects a second start on the same options map while a value is still stored under the
		// coordinator key.
		if (options.get(CoordinatedTransaction.TRANSACTION_COORDINATOR_KEY) != null)
		{
			throw new IllegalStateException("A transaction has already been started");
		}
		TransactionCoordinator.register(options, uriHandler.getRegistry());
	}

	public void commitTransaction(Map<?, ?> options) throws IOException
	{
		// Throws IllegalStateException when nothing was started; the entry leaves the map before
		// prepare, so a failed commit cannot be retried from the same map.
		Transaction2 transaction = removeTransaction(options, true);
		try
		{
			transaction.prepare(options);
			transaction.commit(options);
		}
		finally
		{
			// Runs even when prepare throws IOException or commit fails; its boolean result is
			// ignored.
			transaction.end(options);
		}
	}

	public boolean endTransaction(Map<?, ?> options)
	{
		Transaction2 transaction = removeTransaction(options, false);
		if (transaction != null)
		{
			transaction.end(options);
			return true;
		}
		return false;
	}

	@Override
	public boolean isAdapterForType(Object type)
	{
		// Matching on the class itself is what lets getCoordinator find this adapter through
		// EcoreUtil.getAdapter.
		return type == TransactionCoordinatorAdapter.class;
	}

	@Override
	public void setTarget(Notifier notifier)
	{
		super.setTarget(notifier);
		if (notifier instanceof ResourceSet)
		{
			URIConverter uriConverter = ((ResourceSet)notifier).getURIConverter();
			if (uriConverter != null)
			{
				// Index 0 makes the converter consult this handler before all others.
				uriConverter.getURIHandlers().add(0, uriHandler);
			}
		}
	}

	@Override
	public void unsetTarget(Notifier notifier)
	{
		super.unsetTarget(notifier);
		if (notifier instanceof ResourceSet)
		{
			URIConverter uriConverter = ((ResourceSet)notifier).getURIConverter();
			if (uriConverter != null)
			{
				uriConverter.getURIHandlers().remove(uriHandler);
			}
		}
	}

	/** Removes the registered transaction */
	Transaction2 removeTransaction(Map<?, ?> options, boolean errorIfNone)
	{
		// Map.remove requires a mutable map; a value that is not a Transaction2 is still removed
		// but counts as no transaction.
		Object txParticipant = options.remove(CoordinatedTransaction.TRANSACTION_COORDINATOR_KEY);
		if (txParticipant instanceof Transaction2)
			return (Transaction2)txParticipant;
		if (errorIfNone)
			throw new IllegalStateException("No transaction has been started");
		return null;
	}
}
