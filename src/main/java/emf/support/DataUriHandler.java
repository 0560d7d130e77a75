package emf.support;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharSource;
import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

/**
 * A URI handler for data URIs.
 */
public class DataUriHandler extends URIHandlerImpl {

	/**
	 * The scheme of data URIs.
	 */
	public static final String DATA_SCHEME = "data";

	/** 'base64' is used for data URIs */
	private static final String   BASE64_NAME = "base64";
	/**
	 * Guava's standard base64 alphabet with padding, shared by the decoder and the encoder below.
	 */
	private static final BaseEncoding BASE64 = BaseEncoding.base64();
	/** Charset used when the media type specifies none */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Registers the data-URI handler in the given {@code resourceSet}.
	 *
	 * @param resourceSet  the resource set in which to register
	 */
	public static void register(ResourceSet resourceSet) {
		register(resourceSet.getURIConverter());
	}

	/**
	 * Registers the data-URI handler in the given {@code uriConverter}.
	 *
	 * @param uriConverter  the URI converter in which to register
	 */
	public static void register(URIConverter uriConverter) {
		// Insert before the first handler that can already handle data URIs,
		//   or at the end if there is none.
		ListIterator<URIHandler> iter = uriConverter.getURIHandlers().listIterator();
		// A data URI with a media type omitted and empty data (just the comma), used only to probe
		// which registered handlers already claim the data scheme.
		URI dummy = URI.createGenericURI(DATA_SCHEME, ",", null);

		while (iter.hasNext()) {
			URIHandler next = iter.next();

			if (next.canHandle(dummy)) {
				// Step back so that add() inserts before the matching handler. URIConverter uses
				// the first handler whose canHandle is true, so this handler takes precedence over
				// it.
				iter.previous();
				break;
			}
		}

		// If no handler matched, the iterator is at the end and the new handler is appended.
		iter.add(new DataUriHandler());
	}

	/**
	 * Obtains a builder for creating a data URI from binary data as a byte array.
	 *
	 * @param bytes  the bytes of data
	 * @return a builder for creating a data URI
	 */
	public static DataUriBuilder fromBytes(byte[] bytes) {
		Objects.requireNonNull(bytes, "data");
		// The array is wrapped, not copied, so changes made to it before the URI is written show
		// up in the result.
		return fromStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * Obtains a builder for creating a data URI from binary data as an input stream.
	 *
	 * @param stream  the byte data
	 * @return a builder for creating a data URI
	 */
	public static DataUriBuilder fromStream(InputStream stream) {
		Objects.requireNonNull(stream, "data");
		return new DataUriBuilder(stream);
	}

	@Override
	public boolean canHandle(URI uri) {
		// The scheme comparison ignores case, so "DATA:" is handled as well.
		return DATA_SCHEME.equalsIgnoreCase(uri.scheme());
	}

	@Override
	public Map<String, ?> contentDescription(URI uri, Map<?, ?> options) throws IOException {
		Map<String, ?> result = super.contentDescription(uri, options);

		// Only a description the superclass accepted is extended; the shared invalid-description
		// constant is left untouched.
		if (result != ContentHandler.INVALID_CONTENT_DESCRIPTION) {

			@SuppressWarnings("unchecked")
			Map<String, Object> content = (Map<String, Object>) result;
			// A URI without a media type yields null and adds no content type or charset.
			MediaType type = parseMediaType(new UriCursor(uri.opaquePart()));

			if (type != null) {
				// Parameters are left out of the content type; "text/plain;charset=US-ASCII" gives
				// "text/plain".
				content.put(ContentHandler.CONTENT_TYPE_PROPERTY, type.type() + "/" + type.subtype());

				Charset charset = type.charset().orNull();

				if (charset != null) {
					content.put(ContentHandler.CHARSET_PROPERTY, charset.name());
				}
			}
		}

		return result;
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		if (uri.hasOpaquePart()) {
			UriCursor cursor = new UriCursor(uri.opaquePart());
			MediaType type = parseMediaType(cursor);

			if (cursor.hasMore()) {
				cursor.mark();

				// Any parameters were already consumed by parseMediaType, so a following
				// ";base64," selects base64. Any other token after ';' takes the else branch.
				if (cursor.consume(';') && (BASE64_NAME.equals(cursor.readWhile(TOKEN_MATCHER)))) {
					if (cursor.consume(',')) {
						// Decode base64 to bytes
						CharSource source = CharSource.wrap(cursor.remaining());
						// Decoding is lazy, so invalid base64 fails as an IOException when the
						// stream is read, not here.
						return BASE64.decodingSource(source).openStream();
					}
				} else {
					// Rewind to just after the media type so that the comma can be checked.
					cursor.reset();

					if (cursor.consume(',')) {
						// It's not base64. The URI is URL-encoded text
						String charset = charsetOf(type).name();
						String text = URLDecoder.decode(cursor.remaining().toString(), charset);
						return new ByteArrayInputStream(text.getBytes(charset));
					}
				}
			}
		}

		// The URI is malformed
		throw new FileNotFoundException(String.valueOf(uri));
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		if (uri.hasOpaquePart()) {
			UriCursor cursor = new UriCursor(uri.opaquePart());
			// Parsed only to move the cursor past the media type.
			parseMediaType(cursor);

			if (cursor.hasMore()) {
				cursor.mark();

				// A URI exists when it has the shape that createInputStream accepts. The data
				// itself is not decoded, so bad base64 still counts as existing.
				if (cursor.consume(';') && (BASE64_NAME.equals(cursor.readWhile(TOKEN_MATCHER)))) {
					if (cursor.consume(',')) {
						return true;
					}
				} else {
					cursor.reset();
					return cursor.consume(',');
				}
			}
		}

		// If the URI is malformed, then it doesn't exist
		return false;
	}


	@Override
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		Map<String, Object> result = new HashMap<>();

		// Null requested attributes means all attributes. Data URIs always report themselves
		// read-only.
		if (isAllowed(getRequestedAttributes(options), URIConverter.ATTRIBUTE_READ_ONLY)) {
			result.put(URIConverter.ATTRIBUTE_READ_ONLY, true);
		}

		return result;
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		// The content lives in the URI itself, so it can't be written, deleted or have its
		// attributes changed.
		throw new IOException("Readonly URI: " + uri);
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		throw new IOException("Readonly URI: " + uri);
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		throw new IOException("Readonly URI: " + uri);
	}

	protected MediaType parseMediaType(UriCursor cursor) {
		cursor.mark();

		// The media type consists of
		//
		//   media-type = [ type "/" subtype ] *( ";" parameter )
		//   type = TOKEN
		//   subtype = TOKEN
		String type = cursor.readWhile(TOKEN_MATCHER);

		// Both type and subtype are required. "text" alone or "/plain" is not a media type and
		// leaves the cursor where it started.
		if ((type != null) && (cursor.consume('/'))) {
			String subtype = cursor.readWhile(TOKEN_MATCHER);

			if (subtype != null) {
				MediaType result = MediaType.create(type, subtype);

				// On return the cursor sits just after the last complete name=value parameter.
				Multimap<String, String> parameters = parseParameters(cursor);
				if (parameters != null) {
					// Add the parameters to the media type
					result = result.withParameters(parameters);
				}

				return result;
			}
		}

		// The string is not a valid media type
		cursor.reset();
		return null;
	}

	protected Multimap<String, String> parseParameters(UriCursor cursor) {
		Multimap<String, String> result = ArrayListMultimap.create();

		cursor.mark();

		// parameters are [CFWS] ";" [CFWS] parameter-name "=" parameter-value.
		while (cursor.consume(';')) {
			String name;
			String value;

			// Whitespace is skipped after the ';' but not before it.
			cursor.readWhile(WHITESPACE_MATCHER);
			name = cursor.readWhile(TOKEN_MATCHER);
			// A ';' with no name after it ends the list, and the cursor falls back to before that
			// ';'.
			if (name == null) {
				break;
			}

			if (cursor.consume('=')) {
				value = parseParameterValue(cursor);
				if (value != null) {
					result.put(name, value);
					// The mark advances only after a full pair, so a trailing ";base64" (no '=')
					// stays unconsumed for the caller.
					cursor.mark();
				}
			} else {
				break;
			}
		}

		cursor.reset();

		// Returns null rather than an empty map when there are none, so the caller can skip
		// withParameters.
		return result.isEmpty() ? null : result;
	}

	private String parseParameterValue(UriCursor cursor) {
		String result;

		// In a quoted value a backslash escapes any single ASCII character; other characters are
		// read in runs.
		if ('\"' == cursor.peek()) {
			cursor.consume('\"');
			StringBuilder buf = new StringBuilder();

			while ('\"' != cursor.peek()) {
				if ('\\' == cursor.peek()) {
					cursor.consume('\\');
					int next = cursor.readChar(CharMatcher.ascii());
					if (next < 0) {
						return null;
					}

					buf.append((char) next);
				} else {
					String chunk = cursor.readWhile(QUOTED_CHAR_MATCHER);
					if (chunk == null) {
						return null;
					}

					buf.append(chunk);
				}
			}

			result = buf.toString();
			cursor.consume('\"');
		} else {
			// An unquoted value must be a non-empty token, otherwise this returns null.
			result = cursor.readWhile(TOKEN_MATCHER);
		}

		return result;
	}

	protected boolean isAllowed(Set<String> requestedAttributes, String attribute) {
		return (requestedAttributes == null) || requestedAttributes.contains(attribute);
	}

	/**
	 * UTF-8 is used when there is no media type or it has no charset parameter.
	 */
	protected static Charset charsetOf(MediaType type) {
		return (type != null)
				? type.charset().or(UTF_8)
				: UTF_8;
	}

	public static class DataUriBuilder {
		/**
		 * The stream supplying my data; it is closed once the data is written.
		 */
		private final InputStream stream;

		/**
		 * If {@code true}, encode the data using URL percent-encoding. The default
		 * is to use {@code base64} encoding, instead.
		 */
		private boolean useUrlEncoding;

		/**
		 * The mime-type (type, subtype, and parameters) of the data.
		 */
		private MediaType mediaType;

		/**
		 * Initializes me with my backing store.
		 *
		 * @param stream  my stream of bytes to incorporate in the URI
		 */
		public DataUriBuilder(InputStream stream) {
			super();

			this.stream = stream;
		}

		/**
		 * Selects the encoding of the data in the URI: {@code true} for URL
		 * percent-encoding, {@code false} (the default) for base-64 encoding.
		 *
		 * @param urlEncoding whether to use URL percent-encoding
		 * @return me (for fluent API usage)
		 */
		public DataUriBuilder setBase64(boolean urlEncoding) {
			this.useUrlEncoding = urlEncoding;
			return this;
		}

		/**
		 * Set the media-type (type, subtype, and parameters) of the data
		 * that is to be encoded in the data URI.
		 *
		 * @param mediaType the data's media type
		 * @return me (for fluent API usage)
		 */
		public DataUriBuilder setMediaType(MediaType mediaType) {
			this.mediaType = mediaType;
			return this;
		}

		/**
		 * Encodes my data as a URI.
		 *
		 * @return a new URI, encoding my data
		 * @throws IOException on any I/O failure reading the input stream or encoding the URI
		 */
		public URI toUri() throws IOException {
			// The stream is consumed and closed here, so each builder yields its data only once.
			return URI.createGenericURI(DATA_SCHEME, toEncodedString(), null);
		}

		/**
		 * Encodes my data as a <em>data:</em> URI string, including the <em>data:</em> scheme prefix.
		 *
		 * @return a new data URI string
		 * @throws IOException on any I/O failure reading the input stream or encoding the URI
		 */
		public String toDataString() throws IOException {
			StringWriter result = new StringWriter();
			result.append(DATA_SCHEME).append(':');
			writeTo(result);
			return result.toString();
		}

		/**
		 * Encodes my data as the <em>opaque part</em> of a <em>data:</em> URI, without the
		 * scheme prefix.
		 *
		 * @return my data as an opaque part of a data-scheme URI
		 * @throws IOException on any I/O failure reading the input stream or encoding the URI
		 */
		public String toEncodedString() throws IOException {
			StringWriter result = new StringWriter();
			writeTo(result);
			return result.toString();
		}

		/**
		 * Write my data in data-URI format to the given writer.
		 *
		 * @param target
		 *            the string target into which to write
		 * @throws IOException
		 *             on any I/O failure reading my input stream or encoding the URI
		 */
		void writeTo(final StringWriter target) throws IOException {

			try {
				if (mediaType != null) {
					writeMediaType(target, mediaType);
				}

				if (useUrlEncoding) {
					writeUrlEncoded(target);
				} else {
					writeBase64(target);
				}
			} finally {
				// The stream is closed even when encoding fails.
				stream.close();
			}
		}

		void writeMediaType(Writer writer, MediaType mediaType)
				throws IOException {

			writer.write(mediaType.type());
			writer.write('/');
			writer.write(mediaType.subtype());

			Multimap<String, String> parameters = mediaType.parameters();
			if (!parameters.isEmpty()) {
				for (Map.Entry<String, String> next : parameters.entries()) {
					writer.write(';');
					writer.write(next.getKey());
					writer.write('=');

					String value = next.getValue();
					// Values that are not plain tokens are quoted. For example, charset=UTF-8
					// stays bare, while a value containing a space or ';' is quoted.
					writer.write(TOKEN_MATCHER.matchesAllOf(value)
							? value
							: quote(value));
				}
			}
		}

		void writeBase64(Writer target) throws IOException {
			target.write(';');
			target.write(BASE64_NAME);
			target.write(',');

			// Closing the encoding stream writes the final partial group and its padding. Without
			// the close the output would be truncated.
			try (OutputStream encodingStream = BASE64.encodingStream(target)) {
				ByteStreams.copy(stream, encodingStream);
			}
		}

		void writeUrlEncoded(Writer target) throws IOException {
			target.write(',');

			// All the data is buffered in memory before encoding.
			byte[] bytes = ByteStreams.toByteArray(stream);
			String charset = charsetOf(mediaType).name();
			// Bytes that are not valid in the charset are replaced when building the String.
			// URLEncoder writes spaces as '+'.
			target.write(URLEncoder.encode(new String(bytes, charset), charset));
		}
	}

	/**
	 * Printable ASCII without space or the MIME separator characters, as in an RFC 2045 token.
	 */
	private static final CharMatcher TOKEN_MATCHER = CharMatcher.ascii()
			.and(CharMatcher.javaIsoControl().negate())
			.and(CharMatcher.isNot(' '))
			.and(CharMatcher.noneOf("()<>@,;:\\\"/[]?="));
	/**
	 * The characters a quoted value may hold without a backslash. quote() escapes exactly the
	 * excluded ones.
	 */
	private static final CharMatcher QUOTED_CHAR_MATCHER = CharMatcher.ascii()
			.and(CharMatcher.noneOf("\"\\\r"));
	private static final CharMatcher WHITESPACE_MATCHER = CharMatcher.anyOf(" \t\r\n");

	private static final class UriCursor {
		final String text;
		final int length;

		int position = 0;
		/**
		 * A value of -1 means no mark. reset() requires a mark and clears it, so every reset needs
		 * a fresh mark().
		 */
		int mark = -1;

		UriCursor(String text) {
			super();

			this.text = text;
			this.length = text.length();
		}

		public void mark() {
			mark = position;
		}

		public void reset() {
			Preconditions.checkState(mark >= 0);

			position = mark;
			mark = -1;
		}

		String readWhile(CharMatcher matcher) {
			int from = position;
			position = matcher.negate().indexIn(text, from);

			// No match yields null, never an empty string.
			if (position <= from) {
				// No characters matched
				return null;
			}

			return text.substring(from, position);
		}

		int readChar(CharMatcher matcher) {
			if (hasMore()) {
				char next = peek();
				if (matcher.matches(next)) {
					position++;
					return next;
				}
			}

			return -1;
		}

		boolean consume(char c) {
			if (hasMore() && (peek() == c)) {
				position++;
				return true;
			}

			return false;
		}

		CharSequence remaining() {
			CharSequence result;

			if (hasMore()) {
				result = CharBuffer.wrap(text, position, length);
				// Consumes everything, leaving the cursor at the end.
				position += (length - position);
			} else {
				result = "";
			}

			return result;
		}

		char peek() {
			// Throws IllegalStateException at the end of the text.
			Preconditions.checkState(hasMore());
			return text.charAt(position);
		}

		boolean hasMore() {
			return (position >= 0) && (position < length);
		}
	}

	private static String quote(String value) {
		StringBuilder result = new StringBuilder(value.length() + 16).append('\"');

		for (char ch : value.toCharArray()) {
			// Escapes the same characters that QUOTED_CHAR_MATCHER rejects, so parseParameterValue
			// reads the value back unchanged.
			if ((ch == '\r') || (ch == '\\') || (ch == '\"')) {
				result.append('\\');
			}

			result.append(ch);
		}

		return result.append('\"').toString();
	}

}
