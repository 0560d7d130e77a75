/*
 * A transactional editing domain that replaces the superclass's private transaction and write
 * locks with locks from newLock(), records changes with ListChangeRecorder, and validates commits
 * through TransactionValidator.DelegatingValidator. The two private lock fields are located once
 * by reflection when the class loads. Each constructor runs the superclass constructor first and
 * then overwrites both fields. The nested Factory builds domains over a ComposedAdapterFactory
 * drawn from the global descriptor registry, then calls mapResourceSet so the domain can be found
 * from its resource set.
 */
package emf.support;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionChangeRecorder;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.emf.transaction.internal.ITransactionLock;
import org.eclipse.emf.transaction.util.Lock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockingEditingDomain extends TransactionalEditingDomainImpl {

	private static final Logger log = LoggerFactory.getLogger(LockingEditingDomain.class);

	/**
	 * These field handles are made accessible once and are shared by every instance.
	 */
	private static final Field transactionLockField;
	private static final Field writeLockField;

	static {
		transactionLockField = lookupField("transactionLock");
		writeLockField = lookupField("writeLock");
	}

	/**
	 * A failed lookup, whether the field is absent or access is denied, becomes an AssertionError.
	 * Because the lookup runs in the static initializer, that error fails class initialization and
	 * the class cannot be used at all.
	 */
	static Field lookupField(String name) {
		try {
			// doPrivileged lets setAccessible run with this code's own permissions under a
			// security manager, whatever permissions its callers hold.
			return AccessController.doPrivileged((PrivilegedExceptionAction<Field>) () -> {
				Field result = TransactionalEditingDomainImpl.class.getDeclaredField(name);
				result.setAccessible(true);
				return result;
			});
		} catch (Exception e) {
			throw new AssertionError(e.getMessage(), e);
		}
	}

	//
	// Nested types
	//

	public static class Factory extends FactoryImpl {

		@Override
		public synchronized TransactionalEditingDomain createEditingDomain() {
			LockingEditingDomain result = new LockingEditingDomain(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE));
			mapResourceSet(result);
			return result;
		}

		@Override
		public synchronized TransactionalEditingDomain createEditingDomain(ResourceSet rs) {
			LockingEditingDomain result = new LockingEditingDomain(new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE), rs);
			mapResourceSet(result);
			return result;
		}
	}

	//
	// Constructors
	//

	{
		// Each write commit is validated by a DelegatingValidator, so the validator_delegate option is asked.
		setValidatorFactory(TransactionValidator.DelegatingValidator::new);
	}

	public LockingEditingDomain(AdapterFactory adapterFactory, TransactionalCommandStack stack, ResourceSet resourceSet) {
		super(adapterFactory, stack, resourceSet);

		initLocks();
	}

	public LockingEditingDomain(AdapterFactory adapterFactory, TransactionalCommandStack stack) {
		super(adapterFactory, stack);

		initLocks();
	}

	public LockingEditingDomain(AdapterFactory adapterFactory, ResourceSet resourceSet) {
		super(adapterFactory, resourceSet);

		initLocks();
	}

	public LockingEditingDomain(AdapterFactory adapterFactory) {
		super(adapterFactory);

		initLocks();
	}

	//
	// Overrides
	//

	@Override
	protected TransactionChangeRecorder createChangeRecorder(ResourceSet rset) {
		// The superclass calls this to build its recorder, which is how list feature changes and
		// containment-order handling get installed.
		return new ListChangeRecorder(this, rset);
	}

	//
	// Transaction locking
	//

	private void initLocks() {
		try {
			// This runs after the superclass constructor, so the locks that constructor left in
			// these fields are replaced here. Each field receives its own object from newLock().
			transactionLockField.set(this, newLock());
			writeLockField.set(this, newLock());
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Non-fatal: the default locks remain in place
			log.warn("Failed to change transaction lock", e); //$NON-NLS-1$
		}
	}

	/**
	 * Subclasses can override this to supply another ITransactionLock. It is called once for each
	 * of the two lock fields, so it must return a new object per call to keep the two locks
	 * independent.
	 */
	protected ITransactionLock newLock() {
		return new Lock();
	}
}
