package emf.support;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * A coordinated transaction is used to orchestrate transactions for multiple resources for multiple URIs. */
public interface CoordinatedTransaction extends Transaction2
{
	/**
	 * The registered key that can retrieve the coordinated transaction. */
	String TRANSACTION_COORDINATOR_KEY = "TX_RESOURCE_COORDINATOR";

	/**
	 * Starts a transaction involving changing a resource hosted at the specified URI.
	 * @param [in] uri
	 *      the uri to involve.
	 * @param [in] options
	 *      the custom options.
	 * @return
	 *      the started transaction.
	 */
	Transaction2 startTransaction(URI uri, Map<?, ?> options);

	/**
	 * Returns the coordinated transaction using the options' key.
	 * @param map
	 *      the options in which a coordinator might be resolved.
	 * @return
	 *      the coordinator, if any.
	 */
	static CoordinatedTransaction getCoordinator(Map<?, ?> map)
	{
		// A null options map yields no coordinator.
		if (map != null)
		{
			Object coordinator = map.get(TRANSACTION_COORDINATOR_KEY);
			// A value of any other type under the key is treated as absent rather than as an
			// error.
			if (coordinator instanceof CoordinatedTransaction)
				return (CoordinatedTransaction)coordinator;
		}
		return null;
	}

	/**
	 * Returns the factory registry for this transaction.
	 * @return
	 *      the factory registry
	 */
	TransactionFactory.TransactionFactoryRegistry getFactoryRegistry();
}
