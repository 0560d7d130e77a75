/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.transaction.Transaction;

/**
 * Metadata of a transaction option. Options are not inherited by nested transactions here, so of
 * the constructor's arguments only the option key is kept.
 */
public class BasicTransactionOptionMetadata implements Transaction.OptionMetadata {

	private final Object option;

	/**
	 * EMF's own class keeps isTag, isHereditary, type and defaultValue and answers isTag,
	 * isHereditary, getType and getDefault from them, but this stub drops those arguments.
	 */
	public BasicTransactionOptionMetadata(Object option, boolean isTag, boolean isHereditary, Class<?> type, Object defaultValue) {
		this.option = option;
	}

	@Override
	public Object getOption() {
		return option;
	}
}
