package emf.support;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ArchiveURIHandlerImpl;

/**
 * A transaction on archive resources that delegates to a subordinate URI handler.
 */
public class ArchiveUriHandler extends DelegatingUriHandler {

    /**
     * Transaction factory that creates {@link ArchiveUriHandler}s wrapping a
     * {@link TransactionalArchiveUriHandler}.
     */
    public static class DefaultArchiveFactory implements Transaction2.TransactionFactory {

        /**
         * One transactional handler per factory; every transaction it creates delegates to this
         * same instance.
         */
        protected final URIHandler transactionalHandler = new TransactionalArchiveUriHandler();
        protected final URIHandler archiveHandler = new ArchiveURIHandlerImpl();

        @Override
        public boolean canHandle(URI uri) {
            return transactionalHandler.canHandle(uri);
        }

        @Override
        public Transaction2 createTransaction(URI uri) {
            return new ArchiveUriHandler(transactionalHandler);
        }

        /**
         * Plain access uses a non-transactional archive handler, while transactions wrap the
         * transactional one.
         */
        @Override
        public URIHandler getURIHandler() {
            return archiveHandler;
        }
    }

    public ArchiveUriHandler(URIHandler subordinate) {
        super(subordinate);
    }

    @Override
    protected void onPrepare(Map<?, ?> options) throws IOException {
        // nothing to do
    }

    @Override
    protected void onCommit(Map<?, ?> options) {
        // nothing to do
    }

    @Override
    protected void onRollback(Map<?, ?> options) {
        // nothing to do
    }
}
