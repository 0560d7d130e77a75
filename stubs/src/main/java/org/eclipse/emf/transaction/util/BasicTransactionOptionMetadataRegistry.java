/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.transaction.Transaction;

/**
 * Registry of transaction option metadata, keyed by option.
 */
public class BasicTransactionOptionMetadataRegistry implements Transaction.OptionMetadata.Registry {

	private final Map<Object, Transaction.OptionMetadata> metadata = new ConcurrentHashMap<>();

	public void register(Transaction.OptionMetadata optionMetadata) {
		metadata.put(optionMetadata.getOption(), optionMetadata);
	}

	@Override
	public Transaction.OptionMetadata getOptionMetadata(Object option) {
		return metadata.get(option);
	}
}
