/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.transaction.util.BasicTransactionOptionMetadataRegistry;

/**
 * A transaction on an editing domain's resource set.
 */
public interface Transaction {

	/**
	 * A read-only transaction refuses model changes. A write transaction is read-only too once it
	 * has committed, while its post-commit listeners run.
	 */
	boolean isReadOnly();

	/**
	 * @return the options the transaction was started with, never null
	 */
	Map<?, ?> getOptions();

	/**
	 * @return the changes of a committed root write transaction, else null
	 */
	ChangeDescription getChangeDescription();

	/**
	 * Ends the transaction. A write transaction that was aborted, or whose changes the domain's
	 * validator answers with ERROR or CANCEL, is rolled back.
	 *
	 * @throws RollbackException
	 *             with the abort or validation status, after rolling back
	 */
	void commit() throws RollbackException;

	/**
	 * Metadata of a transaction option.
	 */
	interface OptionMetadata {

		Object getOption();

		interface Registry {

			Registry INSTANCE = new BasicTransactionOptionMetadataRegistry();

			OptionMetadata getOptionMetadata(Object option);
		}
	}
}
