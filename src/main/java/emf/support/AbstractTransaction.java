/*
 * Runs a one-way state machine for a two-phase transaction. prepare moves ACTIVE through PREPARING
 * to PREPARED, and commit moves PREPARED through COMMITTING to COMMITTED. end rolls back from any
 * other state. Subclasses supply the work in the three hooks, each of which runs between two state
 * changes.
 */
package emf.support;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractTransaction implements Transaction2 {

	private TransactionState state = TransactionState.ACTIVE;

	public AbstractTransaction() {
		super();
	}

	@Override
	public TransactionState getState() {
		return state;
	}

	@Override
	public void prepare(Map<?, ?> options) throws IOException {
		checkActive();

		state = TransactionState.PREPARING;

		onPrepare(options);

		state = TransactionState.PREPARED;
	}

	@Override
	public void commit(Map<?, ?> options) {
		if (state != TransactionState.PREPARED) {
			throw new IllegalStateException("must be prepared"); //$NON-NLS-1$
		}

		state = TransactionState.COMMITTING;

		onCommit(options);

		state = TransactionState.COMMITTED;
	}

	@Override
	public boolean end(Map<?, ?> options) {
		// If a hook throws, the state stays at PREPARING or COMMITTING; end treats that as still
		// open and rolls it back.
		if ((state == TransactionState.COMMITTED) || (state == TransactionState.ROLLED_BACK)) {
			return false;
		}

		state = TransactionState.ROLLING_BACK;

		onRollback(options);

		state = TransactionState.ROLLED_BACK;

		return true;
	}

	protected abstract void onPrepare(Map<?, ?> options) throws IOException;

	protected abstract void onCommit(Map<?, ?> options);

	protected abstract void onRollback(Map<?, ?> options);

	//
	// Utilities
	//

	void checkActive() {
		if (state != TransactionState.ACTIVE) {
			throw new IllegalStateException("must be active"); //$NON-NLS-1$
		}
	}
}
