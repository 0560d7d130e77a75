/*
 * Forwards every URIHandler operation unchanged to a wrapped handler while also being an
 * AbstractTransaction. A subclass can therefore override only the operations it makes
 * transactional and supply the prepare, commit and rollback hooks.
 */
package emf.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIHandler;

public abstract class DelegatingUriHandler extends AbstractTransaction implements URIHandler {

	/**
	 * Subclasses call this directly to reach the underlying handler without going through their
	 * own overrides.
	 */
	protected final URIHandler handler;

	public DelegatingUriHandler(URIHandler delegate) {
		super();

		// A null delegate fails here with a NullPointerException naming uriHandler, so no
		// forwarding method needs a null check.
		this.handler = Objects.requireNonNull(delegate, "uriHandler"); //$NON-NLS-1$
	}

	@Override
	public boolean canHandle(URI uri) {
		return handler.canHandle(uri);
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		return handler.createInputStream(uri, options);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		return handler.createOutputStream(uri, options);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		handler.delete(uri, options);
	}

	@Override
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
		return handler.contentDescription(uri, options);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		return handler.exists(uri, options);
	}

	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		return handler.getAttributes(uri, options);
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		handler.setAttributes(uri, attributes, options);
	}
}
