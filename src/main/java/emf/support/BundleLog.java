/*
 * Forwards Eclipse status objects to SLF4J, then to any registered listeners. Each status goes to
 * a logger named after the status's plug-in ID, at a level chosen by its severity, with a code
 * prefix when the code is nonzero. After SLF4J, every listener gets the status and the bundle's
 * symbolic name.
 */
package emf.support;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log of a bundle that reports to SLF4J loggers. Loggers used
 * are obtained using {@link LoggerFactory#getLogger(String)} for the status's plug-in ID.
 */
class BundleLog implements ILog {

    /**
     * A copy-on-write set lets listeners be added or removed while log is iterating them, without
     * locking, and ignores duplicate registrations.
     */
    private final Set<ILogListener> listeners = new CopyOnWriteArraySet<>();

    protected final Bundle bundle;

    public BundleLog(Bundle bundle) {
        super();
        this.bundle = bundle;
    }

    @Override
    public void addLogListener(ILogListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLogListener(ILogListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void log(IStatus status) {
        Logger logger = getSlf4jLogger(status);
        String message = formatStatus(status);

        // OK maps to debug, INFO to info, WARNING to warn, and both ERROR and CANCEL to error; any
        // other severity value writes nothing to SLF4J, but listeners are still notified below.
        switch (status.getSeverity()) {
            case IStatus.OK:
                logger.debug(message, status.getException());
                break;
            case IStatus.INFO:
                logger.info(message, status.getException());
                break;
            case IStatus.WARNING:
                logger.warn(message, status.getException());
                break;
            case IStatus.ERROR:
            case IStatus.CANCEL:
                logger.error(message, status.getException());
                break;
        }

        // Report to listeners
        if (!listeners.isEmpty()) {
            Bundle bundle = getBundle();
            // Without a bundle, listeners receive a null identifier rather than failing.
            String bundleId = bundle != null ? bundle.getSymbolicName() : null;
            for (ILogListener next : listeners) {
                next.logging(status, bundleId);
            }
        }
    }

    protected Logger getSlf4jLogger(IStatus status) {
        return LoggerFactory.getLogger(status.getPlugin());
    }

    protected String formatStatus(IStatus status) {
        // A zero code yields the bare message; for example code 42 with message "x" gives
        // "[Code=42]: x", and MessageFormat applies locale number grouping, so 1234 may appear as
        // "1,234".
        if (status.getCode() != 0) {
            return MessageFormat.format("[Code={0}]: {1}", status.getCode(), status.getMessage());
        } else {
            return status.getMessage();
        }
    }
}
