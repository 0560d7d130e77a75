/*
 * Stores transaction factories in list order and answers a URI lookup with the first entry that is
 * a TransactionFactory and accepts the URI, skipping entries of any other type.
 */
package emf.support;

import java.util.ArrayList;

import org.eclipse.emf.common.util.URI;

import emf.support.Transaction2.TransactionFactory;
import emf.support.Transaction2.TransactionFactory.TransactionFactoryRegistry;

public class DefaultFactoryRegistry extends ArrayList<Object> implements TransactionFactoryRegistry {

	private static final long serialVersionUID = 1L;

	public DefaultFactoryRegistry() {
		super();
	}

	public static DefaultFactoryRegistry createDefault() {
		DefaultFactoryRegistry result = new DefaultFactoryRegistry();
		// File handling is added first, so it wins whenever both factories accept a URI.
		result.add(new TransactionalFileHandler.FileHandlerFactory());
		result.add(new ArchiveUriHandler.DefaultArchiveFactory());
		return result;
	}

	@Override
	public TransactionFactory getFactory(URI uri) {
		for (Object next : this) {
			if (next instanceof TransactionFactory) {
				TransactionFactory factory = (TransactionFactory) next;
				if (factory.canHandle(uri)) {
					return factory;
				}
			}
		}

		return null;
	}

}
