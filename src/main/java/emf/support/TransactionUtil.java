package emf.support;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for working with transactions, including variants of the {@link TransactionalEditingDomain#runExclusive(Runnable)}
 * API and of command stack execution that return values from the executions.
 */
public class TransactionUtil {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionUtil.class);

    /**
     * Key of the transaction option that suppresses alerts.
     */
    public static String suppressAlertOption = "suppress_alert";

    /**
     * Create a {@code Command} that computes a result value. The non-{@code null} result supplied by the {@code supplier}
     * is obtained from the command's implementation of the {@link Command#getResult()} method, overriding the
     * default implementation.
     *
     * @param domain
     *            the transactional editing domain in which the command may be executed
     * @param supplier
     *            provides a value that I am to return as my result
     * @return the command
     */
    public static RecordingCommand createResultCommand(TransactionalEditingDomain domain, Supplier<?> supplier) {

        // The supplier runs in doExecute. A null value leaves the result field as it was, so the
        // superclass result applies unless an earlier execution stored a value.
        return new RecordingCommand(domain) {
            private Collection<?> result;

            @Override
            protected void doExecute() {
                Object resultValue = supplier.get();
                if (resultValue != null) {
                    // getResult must return a collection, so the single value is wrapped in a
                    // one-element list.
                    this.result = Collections.singletonList(resultValue);
                }
            }

            @Override
            public Collection<?> getResult() {
                return (result != null) ? result : super.getResult();
            }
        };
    }

    //
    // Exclusive execution
    //

    /**
     * Variant of the {@link TransactionalEditingDomain#runExclusive(Runnable)} method that returns a value.
     * The code is executed exclusively, like {@link TransactionalEditingDomain#runExclusive(Runnable)}, and the value that the {@code task} computes is
     * returned.
     *
     * @param <V>
     *            the task result type
     * @param domain
     *            a transactional editing domain
     * @param task
     *            a callable task to run exclusively
     * @return the task's result, as computed
     * @throws InterruptedException
     *             if execution is interrupted
     * @throws ExecutionException
     *             if exclusive execution failed
     */
    public static <V> V executeExclusive(TransactionalEditingDomain domain, Callable<V> task)
            throws InterruptedException, ExecutionException {

        // Use unwrapping Future to flatten the execution exceptions
        Future<V> result = new UnwrappingFuture<>(task);
        // The future itself is the exclusive runnable. Failures of the task are captured in the
        // future instead of escaping runExclusive.
        domain.runExclusive((Runnable) result);

        // runExclusive has already run the task on this thread, so get does not wait. It rethrows
        // unchecked failures directly and leaves only checked ones wrapped.
        return result.get();
    }

    /**
     * Variant of the {@link TransactionalEditingDomain#runExclusive(Runnable)} method that returns a value.
     * The {@code task} code is executed exclusively, like {@link TransactionalEditingDomain#runExclusive(Runnable)}, and the value that the {@code task} computes is
     * returned.
     *
     * @param <V>
     *            the task result type
     * @param domain
     *            a transactional editing domain
     * @param task
     *            a task to run exclusively
     * @return the task's result, as computed
     * @throws InterruptedException
     *             if execution is interrupted
     */
    public static <V> V getExclusive(TransactionalEditingDomain domain, Supplier<V> task)
            throws InterruptedException {

        // Answers null if the supplier returned null.
        ResultRunnable<V> result = new ResultRunnable<>(task);
        domain.runExclusive(result);

        return result.getResult();
    }

    /**
     * Variant of the {@link TransactionalEditingDomain#runExclusive(Runnable)} method that returns a value.
     * The {@code task} code is executed exclusively, like {@link TransactionalEditingDomain#runExclusive(Runnable)}, and the value that the {@code task} computes is
     * returned. If execution is interrupted, then a {@link CancellationException} is thrown instead of {@link InterruptedException}.
     *
     * @param <V>
     *            the task result type
     * @param domain
     *            a transactional editing domain
     * @param task
     *            a task to run exclusively
     * @return the task's result, as computed
     * @throws CancellationException
     *             if execution is interrupted
     */
    public static <V> V getExclusiveOrCancel(TransactionalEditingDomain domain, Supplier<V> task)
            throws CancellationException {

        ResultRunnable<V> result = new ResultRunnable<>(task);
        try {
            domain.runExclusive(result);
            return result.getResult();
        } catch (InterruptedException e) {
            LOG.debug("Interrupted", e);
            // CancellationException has no cause constructor, so the cause is attached with
            // initCause. The cast is needed because initCause returns Throwable.
            throw (CancellationException) new CancellationException(e.getMessage()).initCause(e);
        }
    }

    /**
     * Variant of the {@link TransactionalEditingDomain#runExclusive(Runnable)} method that converts
     * a thread interruption into a {@link CancellationException}. The {@code task} code is executed exclusively, like {@link TransactionalEditingDomain#runExclusive(Runnable)}. If execution is
     * interrupted, then a {@link CancellationException} is thrown instead of {@link InterruptedException}.
     *
     * @param domain
     *            a transactional editing domain
     * @param task
     *            a runnable task to run exclusively
     * @throws CancellationException
     *             if execution is interrupted
     */
    public static void runExclusiveOrCancel(TransactionalEditingDomain domain, Runnable task)
            throws CancellationException {

        try {
            domain.runExclusive(task);
        } catch (InterruptedException e) {
            LOG.debug("Interrupted", e);
            throw (CancellationException) new CancellationException(e.getMessage()).initCause(e);
        }
    }

    //
    // Exclusive execution of future tasks
    //

    /**
     * Run a task exclusively via {@link TransactionalEditingDomain#runExclusive(Runnable)}.
     * If the {@code domain} is {@code null} or has no command stack, then the task is cancelled instead.
     *
     * @param <V>
     *            the task result type
     * @param domain
     *            a transactional editing domain to run the task
     * @param task
     *            a callable task to run
     * @return a {@link Future} representing the {@code task}
     * @throws InterruptedException
     *             if obtaining the R/W lock is interrupted
     */
    public static <V> Future<V> submitCallable(TransactionalEditingDomain domain, Callable<V> task)
            throws InterruptedException {

        // The FutureTask turns exceptions of the callable into an ExecutionException from get.
        return submitTask(domain, new FutureTask<>(task));
    }

    /**
     * Run a task exclusively via {@link TransactionalEditingDomain#runExclusive(Runnable)}.
     * If the {@code domain} is {@code null} or has no command stack, then the task is cancelled instead.
     *
     * @param domain
     *            a transactional editing domain to run the task
     * @param task
     *            a runnable task to run
     * @return a {@link Future} representing the {@code task}
     * @throws InterruptedException
     *             if obtaining the R/W lock is interrupted
     */
    public static Future<Object> submitRunnable(TransactionalEditingDomain domain, Runnable task)
            throws InterruptedException {

        // The future's value is always null for a runnable.
        return submitTask(domain, new FutureTask<>(task, null));
    }

    /**
     * Run a {@code task} exclusively in the {@code domain}, or cancel it if the
     * domain is either {@code null} or has no command stack.
     *
     * @param <V>
     *            the task result type
     * @param domain
     *            a transactional editing domain to run the task
     * @param task
     *            a task to run
     * @return the {@code task}
     * @throws InterruptedException
     *             if obtaining the R/W lock is interrupted
     */
    static <V> Future<V> submitTask(TransactionalEditingDomain domain, FutureTask<V> task)
            throws InterruptedException {

        // A null domain or a missing command stack cancels the task without running it, so get on
        // the returned future throws CancellationException.
        if (domain == null || domain.getCommandStack() == null) {
            task.cancel(false);
        } else {
            // The task runs synchronously, so the returned future is already done. A task failure
            // surfaces only from its get.
            domain.runExclusive(task);
        }

        return task;
    }

    //
    // Command execution
    //

    /**
     * Execute a {@code callable} on a command stack. If the {@code callable} throws an exception, then the
     * transaction is aborted. The result of the command execution is the value, if
     * any, computed by execution of the {@code callable}.
     *
     * @param <V>
     *            the type of value returned by the {@code callable}
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param callable
     *            the task to execute with the domain's command stack
     * @return the result computed by the {@code callable}
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     * @throws ExecutionException
     *             if the transaction aborts
     */
    public static <V> V executeCallable(TransactionalEditingDomain domain, Callable<V> callable)
            throws RollbackException, InterruptedException, ExecutionException {

        // An empty options map gives the command stack's default transaction behaviour.
        return executeCallableWithOptions(domain, callable, Collections.emptyMap());
    }

    /**
     * Execute a command stack operation with additional {@code options}. If the {@code callable}
     * throws an exception, then the transaction is aborted. The result of the
     * command execution is the value, if any, computed by the {@code callable}.
     *
     * @param <V>
     *            the type of value returned by the {@code callable}
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param callable
     *            the task to execute with the domain's command stack
     * @param options
     *            a set of options for the transaction
     * @return the result computed by the {@code callable}
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     * @throws ExecutionException
     *             if the transaction aborts
     */
    public static <V> V executeCallableWithOptions(TransactionalEditingDomain domain, Callable<V> callable,
            Map<Object, Object> options)
            throws RollbackException, InterruptedException, ExecutionException {

        // If the callable fails, doExecute aborts the transaction and the commit throws
        // RollbackException. handleRollback then rethrows the callable's own failure, or returns
        // the rollback to be thrown.
        RunWritableCommand<V> command = new RunWritableCommand<>(domain, callable);
        try {
            ((TransactionalCommandStack) domain.getCommandStack()).execute(command, options);

            // Success returns the callable's value, which may be null. An unchecked failure is
            // rethrown as it was thrown.
            return command.get();
        } catch (RollbackException e) {
            throw command.handleRollback(e);
        }
    }

    /**
     * Execute a {@code supplier} on a command stack, returning the result computed by the {@code supplier}.
     *
     * @param <V>
     *            the type of value returned by the {@code supplier}
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param supplier
     *            the task to execute with the domain's command stack
     * @return the result computed by the {@code supplier}
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     * @throws ExecutionException
     *             declared only; a supplier cannot throw checked exceptions
     */
    public static <V> V executeSupplier(TransactionalEditingDomain domain, Supplier<V> supplier)
            throws InterruptedException, ExecutionException, RollbackException {

        return executeSupplierWithOptions(domain, supplier, Collections.emptyMap());
    }

    /**
     * Execute a command stack operation with additional {@code options}. If the {@code supplier}
     * throws an exception, then the transaction is aborted. The result of the
     * command execution is the value, if any, computed by the {@code supplier}.
     *
     * @param <V>
     *            the type of value returned by the {@code supplier}
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param supplier
     *            the task to execute with the domain's command stack
     * @param options
     *            a set of options for the transaction
     * @return the result computed by the {@code supplier}
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     */
    public static <V> V executeSupplierWithOptions(TransactionalEditingDomain domain, Supplier<V> supplier,
            Map<Object, Object> options)
            throws InterruptedException, RollbackException {

        try {
            // A supplier can only fail with unchecked exceptions, which get rethrows directly, so
            // ExecutionException cannot occur here.
            return executeCallableWithOptions(domain, supplier::get, options);
        } catch (ExecutionException e) {
            // Won't happen with a supplier, which cannot throw checked exceptions
            throw new AssertionError(e.getCause());
        }
    }

    /**
     * Execute a {@code runnable} on a command stack. If the {@code runnable} throws an exception, then the
     * transaction is aborted.
     *
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param runnable
     *            the task to execute with the domain's command stack
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     */
    public static void executeRunnable(TransactionalEditingDomain domain, Runnable runnable)
            throws RollbackException, InterruptedException {

        executeRunnableWithOptions(domain, runnable, Collections.emptyMap());
    }

    /**
     * Execute a {@code runnable} with additional {@code options}. If the {@code runnable} throws
     * an exception, then the transaction is aborted.
     *
     * @param domain
     *            the editing domain on which to execute a transaction
     * @param runnable
     *            the task to execute with the domain's command stack
     * @param options
     *            a set of options for the transaction
     * @throws RollbackException
     *             if the transaction was rolled back during commit
     * @throws InterruptedException
     *             if thread execution is interrupted
     */
    public static void executeRunnableWithOptions(TransactionalEditingDomain domain, Runnable runnable,
            Map<Object, Object> options)
            throws RollbackException, InterruptedException {

        try {
            // The runnable is adapted to a callable that always yields null.
            executeCallableWithOptions(domain, () -> {
                runnable.run();
                return null;
            }, options);
        } catch (ExecutionException e) {
            // Won't happen with a runnable, which cannot throw checked exceptions
            throw new AssertionError(e.getCause());
        }
    }

    /**
     * Query whether the given {@code domain}, in its current state, allows writable transactions to be
     * started. Note that the result is advisory and may be rendered inaccurate at any time by changes
     * in another thread.
     *
     * @param domain
     *            a domain
     *
     * @return {@code true} if there is no active transaction or it is not read-only
     */
    public static boolean isWritable(TransactionalEditingDomain domain) {
        // The cast requires the domain to implement InternalTransactionalEditingDomain.
        Transaction active = ((InternalTransactionalEditingDomain) domain).getActiveTransaction();
        return (active == null) || !active.isReadOnly();
    }

    /**
     * Obtain the internal cause of a {@code rollbackException}, if any. If the rollback is a
     * cancellation or a constraint violation, or has no cause, then return {@code null}.
     *
     * @param rollbackException
     *            an exception resulting from rollback of a transaction
     * @return the rollback cause, if any, else {@code null}
     */
    public static Throwable getRollbackCause(RollbackException rollbackException) {
        Throwable result = null;

        // A cancellation has no cause, even when its status carries an exception. A constraint
        // violation is checked next and also yields null.
        if (!isCancellation(rollbackException)) {
            IStatus status = rollbackException.getStatus();
            if (status != null) {
                if (!isConstraintViolation(status)) {
                    result = status.getException();
                }
            }
        }

        return result;
    }

    /**
     * Query whether a throwable result of a transaction represents cancellation, which is an
     * {@link OperationCanceledException} or a rollback with {@link IStatus#CANCEL} status.
     *
     * @param throwable
     *            a throwable
     * @return whether it represents cancellation
     *
     * @see #findCancelStatus(Throwable)
     */
    public static boolean isCancellation(Throwable throwable) {
        return findCancelStatus(throwable) != null;
    }

    /**
     * Find status in the throwable tree that signifies cancellation, like an
     * {@link OperationCanceledException}.
     *
     * @param throwable
     *            a throwable
     * @return the cancellation status, or {@code null} if none
     *
     * @see IStatus#CANCEL
     */
    public static IStatus findCancelStatus(Throwable throwable) {
        if (throwable instanceof OperationCanceledException) {
            return Status.CANCEL_STATUS;
        } else if (throwable instanceof RollbackException) {
            IStatus status = ((RollbackException) throwable).getStatus();
            if ((status != null) && (status.getSeverity() == IStatus.CANCEL)) {
                return status;
            } else {
                // A status that is not a cancellation is searched through its exception, so a
                // rollback nested in another rollback is found. A null throwable reaches the final
                // return and gives null.
                return (status != null) ? findCancelStatus(status.getException()) : null;
            }
        }
        return null;
    }

    /**
     * Query whether a rollback exception is due to a constraint validation failure.
     *
     * @param rollbackException
     *            the potentially constraint-violation rollback exception
     *
     * @return whether it represents a constraint validation rejection
     */
    public static boolean hasConstraintViolation(RollbackException rollbackException) {
        // A rollback without status fails here, because isConstraintViolation needs a non-null
        // status.
        return isConstraintViolation(rollbackException.getStatus());
    }

    /**
     * Query whether a status is an {@link IConstraintStatus} or a multi-status containing one, at any depth.
     * A {@code false} result does <em>not</em> mean that the status is not an error.
     *
     * @param status
     *            the potentially constraint-violating status
     * @return whether the status contains a constraint violation
     */
    public static boolean isConstraintViolation(IStatus status) {
        // The status must not be null: null fails the instanceof test and then isMultiStatus.
        if (status instanceof IConstraintStatus) {
            return true;
        } else if (status.isMultiStatus()) {
            for (IStatus child : status.getChildren()) {
                if (isConstraintViolation(child)) {
                    return true;
                }
            }
        }

        // Something else entirely
        return false;
    }

    //
    // Nested types
    //

    /**
     * A {@link FutureTask} variant that rethrows interruptions, runtime exceptions and errors
     * of its task directly.
     *
     * @see #executeExclusive(TransactionalEditingDomain, Callable)
     */
    static class UnwrappingFuture<V> extends FutureTask<V> {

        public UnwrappingFuture(Callable<V> task) {
            super(task);
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            try {
                return super.get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // A task that threw InterruptedException rethrows it as such, so callers see the
                // interruption and not an ExecutionException.
                if (cause instanceof InterruptedException) {
                    throw (InterruptedException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }

                // Only checked exceptions other than InterruptedException remain wrapped.
                throw e;
            }
        }
    }

    /**
     * A runnable that computes a result value.
     */
    static class ResultRunnable<V> implements RunnableWithResult<V> {
        private final Supplier<V> supplier;

        private V result;
        /**
         * The status is recorded for callers of getStatus only; getResult does not consult it.
         */
        private IStatus status;

        public ResultRunnable(Supplier<V> supplier) {
            this.supplier = Objects.requireNonNull(supplier, "supplier");
        }

        @Override
        public void run() {
            result = supplier.get();
        }

        public V getResult() {
            return result;
        }

        @Override
        public void setStatus(IStatus status) {
            this.status = status;
        }

        public IStatus getStatus() {
            return status;
        }
    }

    /**
     * A recording command that can execute a {@code callable} and propagate its results.
     *
     * @param <V>
     *            the command result type
     */
    static class RunWritableCommand<V> extends RecordingCommand {

        /**
         * Sentinel that marks a command not yet executed. A null error means success, so the
         * sentinel cannot be null.
         */
        private static final Throwable NOT_DONE = new IllegalStateException();

        private final InternalTransactionalEditingDomain editingDomain;
        private final Callable<V> callable;

        private V result;
        private Throwable error = NOT_DONE;

        public RunWritableCommand(TransactionalEditingDomain domain, Callable<V> callable) {
            super(domain, "RunWritable");

            // The cast requires the internal domain type, whose active transaction doExecute
            // aborts on failure.
            this.editingDomain = (InternalTransactionalEditingDomain) domain;
            this.callable = Objects.requireNonNull(callable, "callable");
        }

        /**
         * Obtain the outcome of my execution.
         *
         * @return the result computed by execution of my {@code callable}
         */
        public V get() throws InterruptedException, ExecutionException {
            // Assertions run only with -ea. Without them, get on an unexecuted command throws the
            // sentinel itself, an IllegalStateException.
            assert error != NOT_DONE : "must be done";

            if (error == null) {
                return result;
            } else if (error instanceof InterruptedException) {
                throw (InterruptedException) error;
            } else if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else if (error instanceof Error) {
                throw (Error) error;
            } else {
                throw new ExecutionException(error);
            }
        }

        /**
         * Handle a {@link RollbackException} from commit of my transaction, rethrowing the error of
         * my {@code callable} if the rollback was an internal cancellation.
         *
         * @param rollbackException
         *            the rollback exception to handle
         *
         * @return the exception
         *
         * @throws InterruptedException
         *             if the thread is interrupted
         * @throws ExecutionException
         *             if wrapping an internal cancellation
         */
        public RollbackException handleRollback(RollbackException rollbackException)
                throws InterruptedException, ExecutionException {

            // If the callable never ran, the rollback did not come from it and is returned as it
            // is.
            if (error != NOT_DONE) {
                IStatus status = rollbackException.getStatus();

                // This identity test matches only the same instance that doExecute aborts with, so
                // another cancel status is returned unchanged. On a match, get rethrows the
                // callable's failure and never returns.
                if (status == Status.CANCEL_STATUS) {
                    LOG.debug("A transaction has rolled back", rollbackException);

                    // Throw the error-based result
                    get();
                }
            }

            return rollbackException;
        }

        @Override
        protected void doExecute() {
            try {
                result = callable.call();
                // The error is cleared only after call returns, so a throwing callable leaves its
                // own exception recorded.
                error = null;
            } catch (Throwable t) {
                // Every throwable, errors included, is recorded and aborts the active transaction,
                // so the commit rolls back with CANCEL_STATUS and the changes are discarded. An
                // active transaction must exist while doExecute runs.
                error = t;

                // Ensure that a transaction is not committed
                editingDomain.getActiveTransaction().abort(Status.CANCEL_STATUS);
            }
        }
    }
}
