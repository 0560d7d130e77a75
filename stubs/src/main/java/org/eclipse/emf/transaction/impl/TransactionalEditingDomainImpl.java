/*
 * Stand-in for EMF Transaction (org.eclipse.emf.transaction 1.4+), written from this project's
 * callers; it holds only what they use. See README.md, "Stand-ins".
 */
package org.eclipse.emf.transaction.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.internal.ITransactionLock;
import org.eclipse.emf.transaction.util.Lock;

/**
 * The transactional editing domain. Every transaction holds the transaction lock, a write
 * transaction the write lock as well, both taken through the fields below whatever they hold.
 */
public class TransactionalEditingDomainImpl extends AdapterFactoryEditingDomain implements InternalTransactionalEditingDomain {

	private ITransactionLock transactionLock = new Lock();
	private ITransactionLock writeLock = new Lock();

	final TransactionChangeRecorder recorder;
	final List<ResourceSetListenerImpl> listeners = new CopyOnWriteArrayList<>();
	ValidatorFactory validatorFactory = ReadWriteValidatorImpl::new;

	private volatile TransactionImpl activeTransaction;

	/**
	 * Makes the validator that a root write transaction asks at its commit.
	 */
	@FunctionalInterface
	public interface ValidatorFactory {
		ReadWriteValidatorImpl createReadWriteValidator();
	}

	/**
	 * Makes domains, each known to emf.edit's AdapterFactoryEditingDomain.getEditingDomainFor for
	 * the objects of its resource set.
	 */
	public static class FactoryImpl {

		public TransactionalEditingDomain createEditingDomain() {
			TransactionalEditingDomain result = new TransactionalEditingDomainImpl(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE));
			mapResourceSet(result);
			return result;
		}

		public TransactionalEditingDomain createEditingDomain(ResourceSet rset) {
			TransactionalEditingDomain result = new TransactionalEditingDomainImpl(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), rset);
			mapResourceSet(result);
			return result;
		}

		public void mapResourceSet(TransactionalEditingDomain domain) {
			class Provider extends AdapterImpl implements IEditingDomainProvider {
				@Override
				public EditingDomain getEditingDomain() {
					return domain;
				}

				@Override
				public boolean isAdapterForType(Object type) {
					return type == IEditingDomainProvider.class;
				}
			}
			domain.getResourceSet().eAdapters().add(new Provider());
		}
	}

	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory) {
		this(adapterFactory, new TransactionalCommandStack());
	}

	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, TransactionalCommandStack stack) {
		super(adapterFactory, stack);
		stack.setEditingDomain(this);
		recorder = createChangeRecorder(getResourceSet());
	}

	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, ResourceSet resourceSet) {
		this(adapterFactory, new TransactionalCommandStack(), resourceSet);
	}

	public TransactionalEditingDomainImpl(AdapterFactory adapterFactory, TransactionalCommandStack stack, ResourceSet resourceSet) {
		super(adapterFactory, stack, resourceSet);
		stack.setEditingDomain(this);
		recorder = createChangeRecorder(getResourceSet());
	}

	/**
	 * Called once, from the constructor.
	 */
	protected TransactionChangeRecorder createChangeRecorder(ResourceSet rset) {
		return new TransactionChangeRecorder(this, rset);
	}

	public void setValidatorFactory(ValidatorFactory validatorFactory) {
		this.validatorFactory = validatorFactory;
	}

	@Override
	public InternalTransaction getActiveTransaction() {
		return activeTransaction;
	}

	@Override
	public TransactionImpl startTransaction(boolean readOnly, Map<?, ?> options) throws InterruptedException {
		// The write lock is only taken under the transaction lock, so the two cannot deadlock
		transactionLock.acquire();
		if (!readOnly) {
			try {
				writeLock.acquire();
			} catch (InterruptedException e) {
				transactionLock.release();
				throw e;
			}
		}
		// With the lock held, an active transaction is this thread's own: the new one nests in it
		TransactionImpl result = new TransactionImpl(this, activeTransaction, !readOnly, options);
		if ((result.parent != null) && result.parent.isReadOnly() && !readOnly) {
			release(result);
			throw new IllegalStateException("Cannot start a write transaction in a read-only one"); //$NON-NLS-1$
		}
		if ((result.parent == null) && !readOnly) {
			recorder.beginRecording(Collections.singleton(getResourceSet()));
		}
		activeTransaction = result;
		return result;
	}

	void close(TransactionImpl transaction) {
		activeTransaction = transaction.parent;
		release(transaction);
	}

	private void release(TransactionImpl transaction) {
		if (transaction.write) {
			writeLock.release();
		}
		transactionLock.release();
	}

	@Override
	public Object runExclusive(Runnable read) throws InterruptedException {
		TransactionImpl transaction = startTransaction(true, null);
		try {
			read.run();
		} finally {
			close(transaction);
		}
		if (read instanceof RunnableWithResult) {
			((RunnableWithResult<?>) read).setStatus(Status.OK_STATUS);
			return ((RunnableWithResult<?>) read).getResult();
		}
		return null;
	}

	@Override
	public void addResourceSetListener(ResourceSetListenerImpl listener) {
		listeners.add(listener);
		listener.setTarget(this);
	}

	@Override
	public void removeResourceSetListener(ResourceSetListenerImpl listener) {
		listeners.remove(listener);
		listener.unsetTarget(this);
	}
}
