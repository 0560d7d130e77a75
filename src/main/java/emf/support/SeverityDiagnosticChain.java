package emf.support;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;

/**
 * Envelope for a {@link DiagnosticChain} that enforces a fixed {@linkplain Diagnostic#getSeverity()
 * severity} level of entries being added.  Entries of another severity are copied, assigned my
 * fixed severity, and then reported to the original chain.
 */
public class SeverityDiagnosticChain extends DiagnosticChainWrapper {
	/**
	 * Diagnostics already at this severity pass through unchanged; all others are copied with it.
	 * The wrapped chain therefore only ever receives this severity.
	 */
	protected final int severity;
	
	private SeverityDiagnosticChain(DiagnosticChain wrapped, int severity) {
		super(wrapped);
		
		this.severity = severity;
	}
	
	/**
	 * Wrap a {@code chain} to enforce entry {@code severity}.
	 * 
	 * @param chain the chain to wrap
	 * @param severity the severity to enforce
	 * @return the severity-enforcing envelope, or {@code null} if there is no {@code chain}
	 */
	public static SeverityDiagnosticChain wrap(DiagnosticChain chain, int severity) {
		// A missing chain stays missing, so optional chains can be wrapped without a null check.
		if (chain == null) {
			return null;
		}
		
		return new SeverityDiagnosticChain(chain, severity);
	}

	@Override
	public void add(Diagnostic diagnostic) {
		if (diagnostic.getSeverity() == severity) {
			super.add(diagnostic);
		} else {
			// Normalize the severity to my own
			Diagnostic copy = DiagnosticFactory.copyDiagnostic(diagnostic, severity);
			
			super.add(copy);
		}
	}

}
