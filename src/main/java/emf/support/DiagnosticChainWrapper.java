package emf.support;

import java.util.Objects;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;

/**
 * Wrapper for a {@link DiagnosticChain} that provides implementations of derived methods
 * by delegation.
 */
public class DiagnosticChainWrapper implements DiagnosticChain {

    protected final DiagnosticChain delegate;

    public DiagnosticChainWrapper(DiagnosticChain diagnostics) {
        delegate = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    @Override
    public void add(Diagnostic diagnostic) {
        delegate.add(diagnostic);
    }

    /**
     * Add all of the children of a (multi-)diagnostic to me, instead of adding the
     * multi-diagnostic itself.
     *
     * @param diagnostic
     *            a (multi-)diagnostic to add to my delegate
     */
    public void addAll(Diagnostic diagnostic) {
        // Each child goes through add, so a subclass override of add also applies here. A
        // diagnostic without children adds nothing.
        for (Diagnostic child : diagnostic.getChildren()) {
            add(child);
        }
    }

    /**
     * A leaf is added as it is. A diagnostic with children adds only its children, and its own
     * message and severity are dropped.
     */
    public void merge(Diagnostic chain) {
        if (chain.getChildren().isEmpty()) {
            add(chain);
        } else {
            addAll(chain);
        }
    }
}
