/*
 * An archive URI handler whose archives can rewrite their enclosing archive as part of a
 * coordinated transaction. Each write, delete or time-stamp change first asks isTransactional,
 * which needs a coordinator in the options that has a factory for the innermost nested URI. If
 * either is absent, the inherited archive behaviour runs. Otherwise rewriteArchive copies the
 * current archive to a temporary file and streams its entries into a new archive written through
 * createOutputStream on the nested URL. Along the way it drops the targeted entry or changes its
 * time stamp, and for a write it opens a new entry for the caller.
 */
package emf.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ArchiveURIHandlerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class TransactionalArchiveUriHandler extends ArchiveURIHandlerImpl {

    private static final Logger logger = LoggerFactory.getLogger(TransactionalArchiveUriHandler.class);

    private static final Marker resourceMarker = MarkerFactory.getMarker("resource");

    @Override
    protected Archive createArchive(URI uri, Map<?, ?> options) {
        return new TransactionalArchive(uri, options);
    }

    protected class TransactionalArchive extends Archive {

        public TransactionalArchive(URI uri, Map<?, ?> options) {
            super(uri, options);
        }

        protected boolean isTransactional() throws IOException {
            // transactional only if a coordinator has a factory for the nested URI
            CoordinatedTransaction transaction = CoordinatedTransaction.getCoordinator(options);
            // Without a coordinator in the options nothing is transactional, whatever the URI.
            boolean result = (transaction != null);
            if (result) {
                URI nested = resolveNestedUri();
                if (nested != null) {
                    result = transaction.getFactoryRegistry().getFactory(nested) != null;
                } else {
                    result = false;
                }
            }

            return result;
        }

        protected URI resolveNestedUri() throws IOException {
            URI result = URI.createURI(getNestedURL());

            // resolve archives nested in archives
            if (TransactionalArchiveUriHandler.this.canHandle(result)) {
                // An archive nested in an archive is unwrapped again, so the URI returned is never
                // one this handler can handle.
                return new TransactionalArchive(result, options).resolveNestedUri();
            }

            return result;
        }

        protected boolean hasTemporaryFileAttribute() throws IOException {
            URI nestedUri = resolveNestedUri();
            URIConverter converter = TransactionalArchiveUriHandler.this.getURIConverter(options);
            if ((nestedUri == null) || (converter == null)) {
                // With no nested URI or converter the attribute is taken as present, which makes
                // useZipFile false.
                return true;
            }

            Map<Object, Object> newOptions = new HashMap<>(options);
            // Only the temporary-file attribute is requested; a non-null value for it in the
            // result means it is set.
            newOptions.put(URIConverter.OPTION_REQUESTED_ATTRIBUTES, Collections.singleton(Transaction2.TEMPORARY_FILE_KEY));
            return converter.getAttributes(nestedUri, newOptions).get(Transaction2.TEMPORARY_FILE_KEY) != null;
        }

        protected boolean useZipFile() {
            try {
                return !hasTemporaryFileAttribute();
            } catch (IOException e) {
                // If the attribute cannot be read, no zip file is used.
                return false;
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if (isTransactional()) {
                logger.trace(resourceMarker, "Performing transactional getOutputStream(): {}", urlString);
                // The stream returned is already positioned inside a freshly opened entry; closing
                // it finishes the rebuilt archive.
                return rewriteArchive(false, URIConverter.NULL_TIME_STAMP);
            } else {
                return super.getOutputStream();
            }
        }

        @Override
        public void delete() throws IOException {
            if (isTransactional()) {
                logger.trace(resourceMarker, "Performing transactional delete(): {}", urlString);
                // The stream is closed at once because a delete writes no entry content.
                rewriteArchive(true, URIConverter.NULL_TIME_STAMP).close();
            } else {
                super.delete();
            }
        }

        @Override
        public void setTimeStamp(long timeStamp) throws IOException {
            if (isTransactional()) {
                logger.trace(resourceMarker, "Performing transactional setTimeStamp(): {}", urlString);
                // The archive is rebuilt with the matched entry kept but re-stamped, then closed
                // straight away.
                rewriteArchive(false, timeStamp).close();
            } else {
                super.setTimeStamp(timeStamp);
            }
        }

        private OutputStream rewriteArchive(boolean delete, long setTimeStamp)
                throws IOException {

            final String nestedURL = getNestedURL();
            File tempArchive = null;
            InputStream orig = null;
            OutputStream result = null;

            try {
                // get the current archive (the input to the transaction)
                try (InputStream inputStream = createInputStream(nestedURL)) {
                    // The temporary copy is deleted in the finally block; deleteOnExit only covers
                    // a JVM exit before that.
                    tempArchive = File.createTempFile("Archive", "zip");
                    tempArchive.deleteOnExit();
                    Files.copy(inputStream, tempArchive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Only an archive that could not be opened is passed over; a failure while
                    // copying it is thrown, so the archive is not rebuilt without its entries.
                    if (tempArchive != null) {
                        throw e;
                    }
                }

                // create new archive OutputStream (to replace the existing one)
                result = createOutputStream(nestedURL);

                // create new original archive InputStream (to copy entries from)
                try {
                    // With no temporary copy, in stays null and no old entries are carried over,
                    // so the new archive starts empty.
                    orig = (tempArchive == null) ? null : new FileInputStream(tempArchive);
                } catch (@SuppressWarnings("unused") IOException e) {
                    // orig is null
                }

                // first, copy the original archive entries to the new one
                OutputStream out = result;
                InputStream in = orig;
                // For "archive:file:/a.zip!/m.xmi" with nestedURL "file:/a.zip", end is the index
                // just after ".zip", and end + 2 skips "!/", so the entry name is "m.xmi" and
                // start is -1. A second "!/" would make start mark a deeper nesting level.
                int end = urlString.indexOf(nestedURL) + nestedURL.length();
                int start = urlString.indexOf("!/", end + 2);
                byte[] buffer = new byte[4096];
                boolean entryFound = false;
                ZipOutputStream zipOut;
                ZipEntry entry = null;
                // Each pass handles one "!/" segment of the URL, from the outermost archive
                // inward.
                do {
                    String entryName = start < 0 ? URI.decode(urlString.substring(end + 2))
                            : URI.decode(urlString.substring(end + 2, start));

                    zipOut = null;

                    // extract each entry in the current archive and put it in our new archive
                    ZipInputStream zipIn = in == null ? null : new ZipInputStream(in);
                    in = zipIn;
                    while (zipIn != null && zipIn.available() >= 0) {
                        ZipEntry zipEntry = zipIn.getNextEntry();
                        if (zipEntry == null) {
                            break;
                        }

                        // entryFound is only set for a match on the last segment, so a matching
                        // name at an outer level does not count as finding the target.
                        boolean isDeletedEntry = entryName.equals(zipEntry.getName());
                        if (!entryFound) {
                            entryFound = isDeletedEntry && start < 0;
                        }

                        // A matched entry is dropped unless a time stamp is being set, so a write
                        // replaces it and a delete removes it.
                        if (setTimeStamp != URIConverter.NULL_TIME_STAMP || !isDeletedEntry) {
                            if (zipOut == null) {
                                // The zip stream is created lazily and becomes out, so a later
                                // level writes inside this one.
                                zipOut = new ZipOutputStream(out);
                                out = zipOut;
                            }

                            // Need to call setTime() before call to putNextEntry
                            if (setTimeStamp != URIConverter.NULL_TIME_STAMP && isDeletedEntry && start < 0) {
                                // Only the final target entry gets the new time; other entries
                                // keep their own.
                                zipEntry.setTime(setTimeStamp);
                            }
                            zipOut.putNextEntry(zipEntry);

                            int count;
                            while ((count = zipIn.read(buffer, 0, buffer.length)) > -1) {
                                zipOut.write(buffer, 0, count);
                            }
                        }
                    }

                    // The next segment begins where the previous one ended.
                    end = start;
                    start = urlString.indexOf("!/", end + 2);

                    // For a delete or time-stamp change on the last segment no new entry is
                    // opened, and a target that was never seen is an error.
                    if ((delete || setTimeStamp != URIConverter.NULL_TIME_STAMP) && end < 0) {
                        if (!entryFound) {
                            throw new IOException("Archive entry not found " + urlString);
                        }
                        entry = null;
                        break;
                    } else {
                        // For a write, a fresh entry with the segment name is opened for the
                        // caller to fill.
                        entry = new ZipEntry(entryName);
                        if (zipOut == null) {
                            zipOut = new ZipOutputStream(out);
                            out = zipOut;
                        }

                        // start the entry in the new archive
                        zipOut.putNextEntry(entry);
                    }
                } while (end > 0);

                // Clearing result keeps the finally block from closing the stream being returned;
                // on an exception it is still set and gets closed.
                result = null;
                OutputStream finalOut = zipOut == null ? out : zipOut;
                // For a write, the stream goes through yield with the opened entry; for a delete
                // or time-stamp change the bare stream is returned, and the caller closes it.
                return (entry == null) ? finalOut : this.yield(entry, finalOut);
            } finally {
                if (result != null) {
                    result.close();
                }
                // The old input and the temporary copy are released on every path, since all their
                // entries have already been written out.
                if (orig != null) {
                    orig.close();
                }
                if (tempArchive != null) {
                    tempArchive.delete();
                }
            }
        }
    }
}
