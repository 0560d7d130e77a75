/*
 * Keeps handlers in insertion order, keyed by ID, and answers lookups by scanning them in that
 * order, so the first registered match wins.
 */
package emf.support;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import emf.support.UriMapOperation.Handler;
import emf.support.UriMapOperation.HandlerRegistry;

public class DefaultHandlerRegistry extends LinkedHashMap<String, Handler> implements HandlerRegistry {

	private static final long serialVersionUID = 1L;

	@Override
	public List<Handler> findHandlers(final Object source) {
		return values().stream().filter(h -> h.canHandle(source)).collect(Collectors.toList());
	}

	@Override
	public Handler findHandler(final Object source, final String fileName) {
		// Only the file name is lower-cased, so a handler's extension matches only if it is
		// written in lower case.
		final String lowerFileName = fileName.toLowerCase();
		for (final Handler h : values()) {
			final String fileExtension = h.getFileExtension();
			if (lowerFileName.endsWith(fileExtension)) {
				// For "Model.ECORE" and extension "ecore", dot = 11 - 5 - 1 = 5, which is the '.';
				// for "xecore", the character before "ecore" is not a '.', so no match.
				final int dot = lowerFileName.length() - fileExtension.length() - 1;
				if (dot >= 0 && lowerFileName.charAt(dot) == '.') {
					if (h.canHandle(source)) {
						return h;
					}
				}
			}
		}
		return null;
	}

}
