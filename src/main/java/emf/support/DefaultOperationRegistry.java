/*
 * Keeps operation handlers in insertion order, keyed by ID.
 */
package emf.support;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import emf.support.UriOperation.OperationHandler;
import emf.support.UriOperation.OperationRegistry;

public class DefaultOperationRegistry extends LinkedHashMap<String, OperationHandler> implements OperationRegistry {

	private static final long serialVersionUID = 1L;

	@Override
	public List<OperationHandler> findHandlers(final Object object) {
		// Returns a new list of every handler that accepts the object, in registration order; the
		// list is empty if none accepts it.
		return values().stream().filter(h -> h.canHandle(object)).collect(Collectors.toList());
	}
}
