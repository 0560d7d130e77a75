/*
 * Tests the static helpers of TransactionUtil and the LockingEditingDomain on a dynamic Node class
 * with a name, containment kids, plain refs and firstRefs, which is annotated as a subset of refs.
 * Each test gets a new domain whose resource r holds a, with b as a child of a. The tests run
 * changes and reads through the helpers and check results, thrown exceptions, rollback, undo and
 * redo. They also check what the rollback helpers find in failed transactions, how the validator
 * option is used, the undo of containment moves, and the cache adapter listener.
 */
package emf.support;

import static emf.support.TransactionUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.*;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.internal.ITransactionLock;
import org.eclipse.emf.transaction.util.Lock;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.junit.jupiter.api.Test;

/** Jobs T2-T7 on a LockingEditingDomain and a small dynamic model: Node (name, kids, refs, firstRefs subsets refs). */
class TransactionDomainTest {
	static final EcoreFactory F = EcoreFactory.eINSTANCE;
	static final EClass NODE = F.createEClass();
	static final EAttribute NAME = F.createEAttribute();
	/**
	 * ref adds each reference to NODE as it is created, so these run before the static block and
	 * come before name in the feature list.
	 */
	static final EReference KIDS = ref("kids", true), REFS = ref("refs", false), FIRST = ref("firstRefs", false);
	static {
		EPackage p = F.createEPackage();
		p.setName("t");
		p.setNsURI("urn:t");
		p.getEClassifiers().add(NODE);
		NODE.setName("Node");
		NAME.setName("name");
		NAME.setEType(EcorePackage.Literals.ESTRING);
		NODE.getEStructuralFeatures().add(NAME);
		EAnnotation subsets = F.createEAnnotation();
		// The "subsets" annotation points firstRefs at refs.
		subsets.setSource("subsets");
		subsets.getReferences().add(REFS);
		FIRST.getEAnnotations().add(subsets);
	}

	/**
	 * Instance fields, so every test starts from the same a-contains-b state.
	 */
	final TransactionalEditingDomain d = new LockingEditingDomain.Factory().createEditingDomain();
	final Resource r = new ResourceImpl();
	final EObject a = node("a"), b = node("b");
	{
		d.getResourceSet().getResources().add(r);
		r.getContents().add(a);
		list(a, KIDS).add(b);
	}

	static EReference ref(String name, boolean containment) {
		EReference ref = F.createEReference();
		ref.setName(name);
		ref.setEType(NODE);
		ref.setUpperBound(-1);
		// All three are many-valued and typed Node; only kids contains.
		ref.setContainment(containment);
		NODE.getEStructuralFeatures().add(ref);
		return ref;
	}

	static EObject node(String name) {
		EObject result = EcoreUtil.create(NODE);
		result.eSet(NAME, name);
		return result;
	}

	@SuppressWarnings("unchecked")
	static EList<EObject> list(EObject o, EStructuralFeature f) {
		return (EList<EObject>) o.eGet(f);
	}

	/**
	 * An error status that is also an IConstraintStatus, the form the constraint checks look for;
	 * its other members are not used by these tests.
	 */
	static class Violation extends Status implements IConstraintStatus {
		Violation() {
			super(IStatus.ERROR, "t", "violated");
		}

		public IModelConstraint getConstraint() {
			return null;
		}

		public EObject getTarget() {
			return null;
		}

		public Set<?> getResultLocus() {
			return null;
		}
	}

	static Map<Object, Object> validating(TransactionValidator v) {
		return Map.of(TransactionValidator.validatorOptionKey, v);
	}

	/** A rename of {@code a} that the validator answers with {@code status}. */
	RollbackException rejected(IStatus status) {
		// The validator answers every transaction with status, whatever changed; the test expects
		// the rename to "r" to end in a RollbackException.
		return assertThrows(RollbackException.class, () -> executeRunnableWithOptions(d, () -> a.eSet(NAME, "r"), validating((t, n) -> status)));
	}

	@Test
	void t2_changeInWriteTransactionAndGetValue() throws Exception {
		assertEquals("x", executeCallable(d, () -> {
			a.eSet(NAME, "x");
			return "x";
		}));
		CommandStack stack = d.getCommandStack();
		// The committed change went onto the command stack, so undo and redo work on it.
		stack.undo();
		assertEquals("a", a.eGet(NAME));
		stack.redo();
		assertEquals("x", a.eGet(NAME));

		IOException io = new IOException();
		ExecutionException e = assertThrows(ExecutionException.class, () -> executeCallable(d, () -> {
			a.eSet(NAME, "y");
			throw io;
		}));
		// A checked exception arrives wrapped in ExecutionException with the same cause, while an
		// unchecked one is rethrown as it is.
		assertSame(io, e.getCause());
		assertThrows(UnsupportedOperationException.class, () -> executeSupplier(d, () -> {
			list(a, KIDS).clear();
			throw new UnsupportedOperationException();
		}));
		IStatus error = new Status(IStatus.ERROR, "t", "no");
		assertSame(error, rejected(error).getStatus());
		// The failed and rejected transactions were rolled back, so name and kids keep their last
		// committed values.
		assertEquals("x", a.eGet(NAME));
		assertEquals(List.of(b), list(a, KIDS));
		// the rolled back commands left nothing to undo
		stack.undo();
		assertEquals("a", a.eGet(NAME));
	}

	@Test
	void t3_readUnderExclusiveAccess() throws Exception {
		assertEquals("a", executeExclusive(d, () -> a.eGet(NAME)));
		assertEquals("a", getExclusive(d, () -> a.eGet(NAME)));
		assertEquals("a", getExclusiveOrCancel(d, () -> a.eGet(NAME)));
		assertEquals("a", submitCallable(d, () -> a.eGet(NAME)).get());
		// The interrupt is set just before the call that must notice it: the action is not run and
		// CancellationException is thrown instead.
		Thread.currentThread().interrupt();
		assertThrows(CancellationException.class, () -> runExclusiveOrCancel(d, () -> fail()));
		ExecutionException e = assertThrows(ExecutionException.class, () -> submitRunnable(d, () -> a.eSet(NAME, "w")).get());
		// The submitted task gets no write access, so the write fails and the
		// IllegalStateException comes back as cause.
		assertInstanceOf(IllegalStateException.class, e.getCause());
	}

	@Test
	void t4_inspectWhyTransactionFailed() throws Exception {
		IOException io = new IOException();
		RollbackException error = rejected(new Status(IStatus.ERROR, "t", "e", io));
		// An error status that carries an exception gives that exception as the rollback cause.
		assertSame(io, getRollbackCause(error));
		assertFalse(isCancellation(error) || hasConstraintViolation(error));

		RollbackException violation = rejected(new MultiStatus("t", 0, new IStatus[] { new Violation() }, "m", io));
		assertTrue(hasConstraintViolation(violation));
		// A constraint violation gives no cause, even though the MultiStatus carries io.
		assertNull(getRollbackCause(violation));

		RollbackException cancel = rejected(new Status(IStatus.CANCEL, "t", "c", io));
		assertSame(cancel.getStatus(), findCancelStatus(cancel));
		assertNull(getRollbackCause(cancel));
		assertEquals("a", a.eGet(NAME));

		assertTrue(isWritable(d));
		// Inside runExclusive only reads are allowed, so the domain is not writable.
		d.runExclusive(() -> assertFalse(isWritable(d)));
		Command c = createResultCommand(d, () -> a.eGet(NAME));
		((TransactionalCommandStack) d.getCommandStack()).execute(c, null);
		// The command's result is a list holding the callable's value.
		assertEquals(List.of("a"), c.getResult());
	}

	@Test
	void t5_lockingDomainUndoesContainmentReversalAndSubsetOrder() throws Exception {
		EObject c = node("c");
		list(b, KIDS).add(c);
		// a contains b, b contains c, and a refers to b then c.
		list(a, REFS).addAll(List.of(b, c));
		Transaction[] t = new Transaction[1];
		executeRunnable(d, () -> {
			t[0] = ((InternalTransactionalEditingDomain) d).getActiveTransaction();
			// c leaves b for a before b goes under c, reversing the containment of b and c.
			list(a, KIDS).add(c);
			list(c, KIDS).add(b);
			list(a, REFS).move(0, c);
		});
		ChangeDescription change = t[0].getChangeDescription();
		assertInstanceOf(ContainmentOrderChangeDescription.class, change);
		// The domain's change description records the refs reorder as a list change and no list
		// change for kids.
		assertTrue(change.getObjectChanges().get(a).stream().anyMatch(f -> f.getFeature() == REFS && f instanceof ListFeatureChange));
		assertFalse(change.getObjectChanges().get(a).stream().anyMatch(f -> f.getFeature() == KIDS && f instanceof ListFeatureChange));

		// Two rounds show that undo and redo can be repeated.
		for (int i = 0; i < 2; i++) {
			d.getCommandStack().undo();
			assertEquals(List.of(b), list(a, KIDS));
			assertEquals(List.of(c), list(b, KIDS));
			assertEquals(List.of(b, c), list(a, REFS));
			d.getCommandStack().redo();
			assertEquals(List.of(c), list(a, KIDS));
			assertEquals(List.of(b), list(c, KIDS));
			assertEquals(List.of(c, b), list(a, REFS));
		}
	}

	@Test
	void t6_transactionValidatorOption() throws Exception {
		// The validator rejects the transaction when any notification sets the value "bad".
		Map<Object, Object> options = validating((t, n) -> n.stream().anyMatch(x -> "bad".equals(x.getNewValue()))
				? new Status(IStatus.ERROR, "t", "bad name") : Status.OK_STATUS);
		executeRunnableWithOptions(d, () -> a.eSet(NAME, "good"), options);
		assertEquals("good", a.eGet(NAME));
		RollbackException e = assertThrows(RollbackException.class, () -> executeRunnableWithOptions(d, () -> a.eSet(NAME, "bad"), options));
		assertEquals("bad name", e.getStatus().getMessage());
		assertEquals("good", a.eGet(NAME));
	}

	@Test
	void t7_detachedObjectLosesCacheAdapterAfterCommit() throws Exception {
		// Adding the listener puts a ResourceSetCacheAdapter on the resource set.
		d.addResourceSetListener(new CacheAdapterListener());
		CacheAdapter cache = CacheAdapter.getCacheAdapter(d.getResourceSet());
		assertInstanceOf(ResourceSetCacheAdapter.class, cache);
		// as UML elements do, the objects carry the cache adapter
		cache.adapt(a);
		cache.adapt(b);
		executeRunnable(d, () -> {
			list(a, KIDS).remove(b);
			// b keeps the adapter until the transaction ends.
			assertTrue(b.eAdapters().contains(cache));
		});
		// After commit b is in no resource and has lost the adapter, while a stays attached and
		// keeps it.
		assertFalse(b.eAdapters().contains(cache));
		assertTrue(a.eAdapters().contains(cache));
	}

	// Rules and error paths the jobs rest on

	@Test
	void lockingDomainLocksThroughItsOwnLocks() throws Exception {
		List<Object> taken = new ArrayList<>();
		// Records every lock acquired through the domain's newLock.
		LockingEditingDomain own = new LockingEditingDomain(new ComposedAdapterFactory()) {
			@Override
			protected ITransactionLock newLock() {
				return new Lock() {
					@Override
					public void acquire() throws InterruptedException {
						super.acquire();
						taken.add(this);
					}
				};
			}
		};
		executeRunnable(own, () -> own.getResourceSet().getResources().add(new ResourceImpl()));
		// A HashSet counts distinct locks, since one lock may be acquired more than once.
		assertEquals(2, new HashSet<>(taken).size());
		taken.clear();
		own.runExclusive(() -> {});
		// An exclusive read takes a single lock.
		assertEquals(1, taken.size());
		assertEquals(1, own.getResourceSet().getResources().size());
	}

	@Test
	void failuresOfTasksComeBackAsThrown() throws Exception {
		assertThrows(IllegalStateException.class, () -> executeExclusive(d, () -> {
			throw new IllegalStateException();
		}));
		assertInstanceOf(IOException.class, assertThrows(ExecutionException.class, () -> executeExclusive(d, () -> {
			// executeExclusive rethrows unchecked exceptions and InterruptedException as they are
			// and wraps checked ones in ExecutionException.
			throw new IOException();
		})).getCause());
		assertThrows(InterruptedException.class, () -> executeExclusive(d, () -> {
			throw new InterruptedException();
		}));
		assertThrows(InterruptedException.class, () -> executeCallable(d, () -> {
			a.eSet(NAME, "i");
			throw new InterruptedException();
		}));
		assertThrows(AssertionError.class, () -> executeRunnable(d, () -> {
			list(a, KIDS).clear();
			throw new AssertionError();
		}));
		// Both failed write transactions were rolled back.
		assertEquals("a", a.eGet(NAME));
		assertEquals(List.of(b), list(a, KIDS));
		// With no domain the task is not run and the future comes back cancelled.
		assertTrue(submitRunnable(null, () -> fail()).isCancelled());
		// an option that holds no TransactionValidator is not asked
		executeRunnableWithOptions(d, () -> a.eSet(NAME, "n"), Map.of(TransactionValidator.validatorOptionKey, "no validator"));
		assertEquals("n", a.eGet(NAME));
	}

	@Test
	void cancelAndConstraintStatusesAreFoundNested() {
		assertSame(Status.CANCEL_STATUS, findCancelStatus(new OperationCanceledException()));
		// A cancel status inside a RollbackException that is itself the exception of an error
		// status is still found.
		RollbackException cancel = new RollbackException(new Status(IStatus.CANCEL, "t", "c"));
		RollbackException outer = new RollbackException(new Status(IStatus.ERROR, "t", "e", cancel));
		assertSame(cancel.getStatus(), findCancelStatus(outer));
		assertNull(getRollbackCause(outer));
		assertNull(findCancelStatus(new RollbackException(Status.OK_STATUS)));
		// The Violation sits two MultiStatus levels down, after an OK child, and is still found.
		IStatus violation = new MultiStatus("t", 0, new IStatus[] { Status.OK_STATUS,
				new MultiStatus("t", 0, new IStatus[] { new Violation() }, "inner", null) }, "outer", null);
		assertTrue(isConstraintViolation(violation));
		assertFalse(isConstraintViolation(new MultiStatus("t", 0, new IStatus[] { Status.OK_STATUS }, "m", null)));
		// A null result gives an empty list.
		assertEquals(List.of(), createResultCommand(d, () -> null).getResult());
	}

	@Test
	void cacheListenerKeepsMovedObjectsAndLeavesWhenRemoved() throws Exception {
		CacheAdapterListener listener = new CacheAdapterListener();
		d.addResourceSetListener(listener);
		CacheAdapter cache = CacheAdapter.getCacheAdapter(d.getResourceSet());
		cache.adapt(a);
		cache.adapt(b);
		executeRunnable(d, () -> {
			list(a, KIDS).remove(b);
			// b is still in a resource at commit, so it keeps the adapter.
			r.getContents().add(b);
		});
		assertTrue(b.eAdapters().contains(cache));
		d.removeResourceSetListener(listener);
		// Removing the listener also takes the cache adapter off the resource set.
		assertNull(CacheAdapter.getCacheAdapter(d.getResourceSet()));
	}
}
