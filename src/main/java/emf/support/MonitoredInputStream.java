package emf.support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Monitor;

/**
 * An input stream that reports its progress through an Eclipse progress monitor.
 *
 */
public class MonitoredInputStream extends FilterInputStream {

	private IProgressMonitor monitor;

	/**
	 * Creates a new monitored input stream.
	 *
	 * @param in
	 *            the input stream to monitor
	 * @param monitor
	 *            monitor to receive progress reports
	 */
	public MonitoredInputStream(final InputStream in, final Monitor monitor) {
		// The monitor is null-checked before conversion, so a null is reported as "monitor" rather
		// than failing inside the adapter.
		this(in, BasicMonitor.toIProgressMonitor(Objects.requireNonNull(monitor, "monitor")));
	}

	/**
	 * Creates a new monitored input stream.
	 *
	 * @param in
	 *            the input stream to monitor
	 * @param monitor
	 *            monitor to receive progress reports
	 */
	public MonitoredInputStream(final InputStream in, final IProgressMonitor monitor) {
		super(Objects.requireNonNull(in, "in"));
		this.monitor = Objects.requireNonNull(monitor, "monitor");
	}

	@Override
	public int read() throws IOException {
		checkNotCanceled();
		final int result = super.read();
		// A single-byte read counts as 1 unit of work. End of stream maps to -1, which reportWork
		// ignores.
		reportWork(result < 0 ? -1 : 1);
		return result;
	}

	@Override
	public int read(final byte[] cbuf) throws IOException {
		checkNotCanceled();
		final int result = in.read(cbuf);
		reportWork(result);
		return result;
	}

	@Override
	public int read(final byte[] cbuf, final int offset, final int length) throws IOException {
		checkNotCanceled();
		final int result = super.read(cbuf, offset, length);
		reportWork(result);
		return result;
	}

	@Override
	public long skip(final long n) throws IOException {
		checkNotCanceled();
		// Skipped bytes are not reported as work.
		return super.skip(n);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// The monitor is cleared after done(), so a second close does not call done() again.
			// Any later read fails with "Closed".
			if (monitor != null) {
				monitor.done();
				monitor = null;
			}
		}
	}

	@Override
	public boolean markSupported() {
		// Without mark support, callers cannot reset and re-read bytes that were already counted
		// as work.
		return false;
	}

	/**
	 * Cancellation throws InterruptedIOException, so callers can tell a cancelled read apart from
	 * a closed stream.
	 */
	private void checkNotCanceled() throws IOException {
		if (monitor == null) {
			throw new IOException("Closed");
		}
		if (monitor.isCanceled()) {
			throw new InterruptedIOException("Canceled");
		}
	}

	private void reportWork(final int result) {
		if (monitor != null && result >= 0) {
			monitor.worked(result);
		}
	}
}
