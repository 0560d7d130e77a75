package emf.support;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;

/**
 * An exception signalling that an URI cannot be handled, further specification of which may not be appropriate.
 *
 */
public class UnsupportedUriException extends IOException {

	private static final long serialVersionUID = 8628025271834202684L;

	/**
	 * The URI and content type are kept for callers that handle the failure. The content type may
	 * be null.
	 */
	private final URI uri;

	private final String contentType;

	/**
	 * Creates a new resource creation failed exception for the given URI.
	 *
	 * @param message
	 *            the detail message
	 * @param uri
	 *            the URI
	 * @param contentType
	 *            the intended content type
	 */
	public UnsupportedUriException(final String message, final URI uri, final String contentType) {
		super(message);
		this.uri = uri;
		this.contentType = contentType;
	}

	/**
	 * Obtains the failed URI.
	 *
	 * @return the failed URI
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Obtains the intended content type.
	 *
	 * @return the intended content type
	 */
	public String getContentType() {
		return contentType;
	}
}
