package emf.support;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIHandler;

/**
 * A context for making a set of changes to a resource.
 */
public interface Transaction2
{
	/**
	 * This key is used to store/retrieve the {@link BackupHandler backup policy}. */
	String BACKUP_POLICY_KEY = "BACKUP_POLICY";

	/**
	 *This key is used to store/retrieve the {@link String backup suffix}. */
	String BACKUP_SUFFIX_KEY = "BACKUP_SUFFIX";

	/**
	 *This key is used to store/retrieve the {@link String method} used for backing up a file. */
	String BACKUP_METHOD_KEY = "BACKUP_METHOD";

	/**
	 * Literal for backup method that copies the file. */
	String COPY_METHOD = "COPY";

	/**
	 * Literal for backup method that moves file. */
	String MOVE_METHOD = "MOVE";

	/** This key is used to store/retrieve the temporary file used to save data. */
	String TEMPORARY_FILE_KEY = "temporaryFile";


	/**
	 * Possible states of the transaction. */
	enum TransactionState
	{
		/**
		 * The transaction is active. */
		ACTIVE,

		/**
		 * The transaction is in the process of preparing. */
		PREPARING,

		/**
		 * The transaction is prepared. */
		PREPARED,

		/**
		 * The transaction is in the process of committing the changes. */
		COMMITTING,

		/**
		 * The transaction is committed. */
		COMMITTED,

		/**
		 * The transaction is in the process of rolling back the changes. */
		ROLLING_BACK,

		/**
		 * The transaction was rolled back. */
		ROLLED_BACK,
	}


	/** The state of this transaction */
	TransactionState getState();

	/**
	 * Prepares the transaction for committing the changes.
	 *
	 * @exception IOException
	 *      if the changes cannot be prepared.
	 */
	void prepare(Map<?, ?> options) throws IOException;

	/**
	 * Commits the transaction.
	 */
	void commit(Map<?, ?> options);

	/**
	 * Ends the transaction.
	 * It should be called after call to {@link #prepare(Map)} or {@link #commit(Map)} methods have finished.
	 *
	 * @return
	 *      {@code true} if successfully ended; {@code false} otherwise
	 * @see #prepare(Map)
	 * @see #commit(Map)
	 */
	boolean end(Map<?, ?> options);


	/**
	 * A handler for managing backups. */
	interface BackupHandler
	{
		/**
		 * The default instance. */
		BackupHandler DEFAULT_BACKUP_HANDLER = new FileBackupStrategy();

		/**
		 * Only backup creation declares IOException. The options map may carry the backup policy,
		 * suffix and method keys defined above.
		 */
		Path createBackup(Path file, Map<?,?> options) throws IOException;

		/**
		 * Copy and move declare no checked exception, so a failure cannot be reported to callers
		 * through IOException.
		 */
		void copyFile(Path source, Path target, Map<?,?> options);

		void moveFile(Path source, Path target, Map<?,?> options);
	}

	/**
	 * Factory for creating transactions for URIs that can be handled. */
	interface TransactionFactory 
	{

		/**
		 * Returns whether this can handle the specified URI.
		 * @param uri
		 *      the uri to check.
		 * @return
		 *      {@code true} if the URI is handled; {@code false} otherwise.
		 */
		boolean canHandle(URI uri);

		/**
		 * Starts a transaction for changing a resource hosted at the specified URI.
		 * @param uri
		 *      the uri to check.
		 * @return
		 *      the started transaction.
		 */
		Transaction2 createTransaction(URI uri);

		/**
		 * The URI handler through which resources handled by this factory are read and written.
		 */
		URIHandler getURIHandler();

		/**
		 * Registry of transaction factories. */
		interface TransactionFactoryRegistry extends List<Object>
		{
			/**
			 * The default registry.
			 */
			TransactionFactoryRegistry DEFAULT_FACTORY_REGISTRY = DefaultFactoryRegistry.createDefault();

			/**
			 * Returns the factory registered for the URI.
			 * @param uri
			 *      the URI to lookup.
			 * @return
			 *      the factory for the URI.
			 */
			TransactionFactory getFactory(URI uri);
		}
	}
}
