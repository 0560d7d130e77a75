package emf.support;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.FileURIHandlerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A {@linkplain URIHandler} covering {@code file:} URIs in a transactional
 * manner.
 *
 */
public class TransactionalFileHandler extends DelegatingUriHandler {

	/**
	 * The logger and marker are shared by every instance; all file-handler output is tagged with
	 * the "resource" marker.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionalFileHandler.class);
	private static final Marker MARKER = MarkerFactory.getMarker("resource");

	/**
	 * A path whose string representation is empty. This is stored in {@link #backupFile}
	 * when the backup policy created no backup.
	 */
	private static final Path EMPTY_PATH = Paths.get(""); //$NON-NLS-1$

	public static final String TEMP_PREFIX = ".tx-"; //$NON-NLS-1$
	public static final String TEMP_SUFFIX = ".tmp"; //$NON-NLS-1$

	/**
	 * On POSIX file systems temporary files get rw-rw-rw- at creation instead of the owner-only
	 * mode Files.createTempFile would use. Elsewhere no attribute is passed, because an
	 * unsupported POSIX attribute would make file creation throw.
	 */
	public static final FileAttribute<?>[] TEMP_ATTRIBUTES = FileSystems.getDefault().supportedFileAttributeViews()
			.contains("posix") //$NON-NLS-1$
					? new FileAttribute<?>[] { PosixFilePermissions
							.asFileAttribute(PosixFilePermissions.fromString("rw-rw-rw-")) } //$NON-NLS-1$
					: new FileAttribute<?>[0];

	/**
	 * Creates one TransactionalFileHandler per URI, bound to the single file URIHandler that also
	 * decides which URIs it can handle.
	 */
	public static class FileHandlerFactory implements TransactionFactory {
		protected final URIHandler uriHandler = new FileURIHandlerImpl();

		public FileHandlerFactory() {
			super();
		}

		@Override
		public boolean canHandle(URI uri) {
			return uriHandler.canHandle(uri);
		}

		@Override
		public Transaction2 createTransaction(URI uri) {
			return new TransactionalFileHandler(uriHandler, uri);
		}

		@Override
		public URIHandler getURIHandler() {
			return uriHandler;
		}
	}

	/**
	 * The one file this handler works on. Operations use this path, not their URI argument, except
	 * when there is no pending step and the call goes straight to the plain handler.
	 */
	protected final Path file;

	protected Path createdDir;
	protected Path tempFile;
	protected Path backupFile;

	/**
	 * The current step in the transaction. When preparing to commit, each step
	 * is asked to prepare itself. If we roll back at any point, each step is
	 * asked to undo itself. Finally, when we commit the transaction, each step
	 * is asked to commit at that point, too.
	 */
	protected BackupStep step;

	/**
	 * A step in the transaction. The API parallels the most of the API of the
	 * {@link URIHandler} but, of course, has the transaction semantics.
	 */
	protected interface BackupStep {

		InputStream openInputStream(Map<?, ?> options) throws IOException;

		boolean exists(Map<?, ?> options);

		Map<String, ?> readAttributes(Map<?, ?> options);

		void prepare(Map<?, ?> options) throws IOException;

		void commit(Map<?, ?> options);

		void rollback(Map<?, ?> options);
	}

	/**
	 * A transaction step for writing into a temporary file whose content
	 * replaces the file when the transaction is prepared.
	 */
	protected class TempOutputStep implements BackupStep {

		final Map<?, ?> options;
		final BackupStep delegate;

		public TempOutputStep(Map<?, ?> options, BackupStep delegate) throws IOException {
			super();

			this.options = options;
			this.delegate = delegate;
		}

		public OutputStream openTempOutputStream() throws IOException {
			// createdDir is shared by all steps of the transaction, so directories are created
			// only once. It must be found before createDirectories runs, or the new directories
			// would count as already existing.
			if (createdDir == null) {
				// Remember where to clean up to in the event of having to
				// roll back the transaction
				createdDir = findExistingParent(file);

				// Create container directories, if necessary
				Files.createDirectories(file.getParent());
			}

			boolean success = false;
			try {
				// Fails early, before any temporary file exists, if the target cannot be written;
				// the target is left unchanged.
				touchFile(file);

				// A later write in the same transaction overwrites the same temporary file rather
				// than creating another.
				if (tempFile != null) {
					// Re-use the temporary file
					URI tempUri = tempUri();
					return handler.createOutputStream(tempUri, options);
				}

				// The temporary file sits in the target's directory, so the move in prepare stays
				// on one file system.
				Path temp = createTempFile(file, file.getParent());
				try {
					URI tempUri = URI.createFileURI(temp.toString());
					OutputStream result = handler.createOutputStream(tempUri, options);
					// success is set before tempFile, so a throwing createOutputStream leaves
					// tempFile null and the new file is deleted below.
					success = true;
					tempFile = temp;
					return result;
				} finally {
					if (!success) {
						try {
							Files.delete(temp);
						} catch (IOException e) {
							LOGGER.warn(MARKER, "Failed to delete a file: " + temp, e); //$NON-NLS-1$
						}
					} else {
						// Delete at exit if it is still there
						temp.toFile().deleteOnExit();
					}
				}
			} finally {
				// This finally also runs on success and acts only when no temporary file was
				// recorded. The rollback then also removes the created directories and rolls back
				// the delegate.
				if (tempFile == null) {
					// Roll back: we aren't going to write to the file
					// in this transaction.
					rollback(options);
				}
			}
		}

		@Override
		public InputStream openInputStream(Map<?, ?> options) throws IOException {
			URI tempUri = tempUri();
			return handler.createInputStream(tempUri, options);
		}

		@Override
		public boolean exists(Map<?, ?> options) {
			URI tempUri = tempUri();
			return handler.exists(tempUri, options);
		}

		@Override
		public Map<String, ?> readAttributes(Map<?, ?> options) {
			URI tempUri = tempUri();
			return handler.getAttributes(tempUri, options);
		}

		/**
		 * Transfer content from {@link #tempFile} to actual {@link #file}
		 * to prepare for commit.
		 */
		@Override
		public void prepare(Map<?, ?> options) throws IOException {
			// Earlier steps are prepared first, so this step's content is written last and wins.
			if (delegate != null) {
				delegate.prepare(options);
			}

			// The backup is taken before the content is replaced. It happens once per transaction,
			// however many steps call it.
			prepareBackup(options);

			if (tempFile != null) {
				// An existing file is overwritten in place, so the file itself and its permissions
				// stay. Only its modification time is taken from the temporary file.
				if (Files.exists(file)) {
					try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.TRUNCATE_EXISTING)) {
						Files.copy(tempFile, out);
					}

					Files.setLastModifiedTime(file, Files.getLastModifiedTime(tempFile));
					Files.delete(tempFile);
				} else {
					Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
				}

				// Cleared so that rollback and deleteTempFile no longer touch a file that has
				// already been moved or deleted.
				tempFile = null; // no longer required
			}
		}

		@Override
		public void commit(Map<?, ?> options) {
			if (delegate != null) {
				delegate.commit(options);
			}

			commitBackup(options);
			// The created directories now stay, so a later rollback must not delete them.
			createdDir = null;
		}

		@Override
		public void rollback(Map<?, ?> options) {
			// Undoes in reverse of prepare: backup, temporary file, created directories, and then
			// the delegate's changes.
			rollbackBackup(options);
			deleteTempFile();

			if (createdDir != null) {
				// Remove the directories created below the existing parent
				Path parent = file;
				// Walks up from the file's parent, deleting each directory until the pre-existing
				// one is reached. It stops at the first directory that cannot be deleted, such as
				// one that still has other content. If the parent already existed, nothing is
				// deleted.
				while (true) {
					parent = parent.getParent();
					if (createdDir.equals(parent)) {
						break;
					}
					try {
						Files.delete(parent);
					} catch (IOException e) {
						LOGGER.warn(MARKER, "Failed to delete a directory: " + parent, e); //$NON-NLS-1$
						break;
					}
				}

				createdDir = null;
			}

			if (delegate != null) {
				delegate.rollback(options);
			}
		}

		/**
		 * Only valid while tempFile is set; the read methods of this step rely on that.
		 */
		protected URI tempUri() {
			return URI.createFileURI(tempFile.toString());
		}

		/**
		 * Checks that the given {@code file} can be written without changing it:
		 * an existing file is opened for appending and its
		 * {@linkplain Files#setLastModifiedTime(Path, FileTime) modification stamp} restored,
		 * a missing file is created and deleted again.
		 *
		 * @param file
		 *            a file to touch back to its unchanged state
		 * @throws IOException
		 *             on failure to touch the file or to roll back its modification stamp
		 */
		protected void touchFile(Path file) throws IOException {
			if (Files.exists(file)) {
				FileTime oldTime = Files.getLastModifiedTime(file);

				try {
					OutputStream dummy = Files.newOutputStream(file, StandardOpenOption.APPEND);
					if (dummy != null) {
						dummy.close();
					}
				} finally {
					Files.setLastModifiedTime(file, oldTime);
				}
			} else {
				try {
					OutputStream dummy = Files.newOutputStream(file, StandardOpenOption.CREATE);
					if (dummy != null) {
						dummy.close();
					}
				} finally {
					Files.delete(file);
				}
			}
		}

		/**
		 * Finds the first directory that already exists on the path to the given {@code file}.
		 *
		 * @return the existing parent, or {@code null} if none exists yet
		 */
		protected Path findExistingParent(Path file) {
			Path result = file.getParent();
			while ((result != null) && !Files.exists(result)) {
				result = result.getParent();
			}
			return result;
		}
	}

	/**
	 * A transaction step for deleting the underlying file upon preparation.
	 */
	protected class DeleteStep implements BackupStep {

		final Map<?, ?> options;

		public DeleteStep(Map<?, ?> options) throws IOException {
			super();

			this.options = options;
		}

		@Override
		public InputStream openInputStream(Map<?, ?> options) throws IOException {
			// File is scheduled for deletion
			throw new FileNotFoundException(file.toString());
		}

		@Override
		public boolean exists(Map<?, ?> options) {
			return false;
		}

		@Override
		public Map<String, ?> readAttributes(Map<?, ?> options) {
			// A new mutable map, because getAttributes adds the "temporaryFile" entry to whatever
			// is returned.
			return new HashMap<>(); // there are none
		}

		@Override
		public void prepare(Map<?, ?> options) throws IOException {
			// Back up our original file in case we roll back
			prepareBackup(options);

			// Runs only after the backup, and a file that is already missing is not an error.
			Files.deleteIfExists(file);
		}

		@Override
		public void commit(Map<?, ?> options) {
			commitBackup(options);
		}

		@Override
		public void rollback(Map<?, ?> options) {
			rollbackBackup(options);
		}
	}

	/**
	 * A transaction step for modifying attributes of a file.
	 */
	protected class AttributeStep implements BackupStep {

		final Map<String, ?> attributes;
		final URI uri;
		final Map<?, ?> options;
		final BackupStep delegate;

		Map<String, ?> savedAttributes;

		public AttributeStep(URI uri, Map<String, ?> attributes, Map<?, ?> options, BackupStep delegate) {
			super();

			this.uri = uri;
			this.attributes = attributes;
			this.options = options;
			this.delegate = delegate;
		}

		@Override
		public InputStream openInputStream(Map<?, ?> options) throws IOException {
			if (delegate == null) {
				return handler.createInputStream(uri, options);
			}

			return delegate.openInputStream(options);
		}

		@Override
		public boolean exists(Map<?, ?> options) {
			if (delegate == null) {
				return handler.exists(uri, options);
			}

			return delegate.exists(options);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Map<String, ?> readAttributes(Map<?, ?> options) {
			Map<String, Object> result;
			if (delegate == null) {
				result = (Map<String, Object>) handler.getAttributes(uri, options);
			} else {
				result = (Map<String, Object>) delegate.readAttributes(options);
			}

			// Overwrite with any modifications made in the transaction
			Set<String> requestedAttributes = (Set<String>) options.get("requestedAttributes"); //$NON-NLS-1$
			if (requestedAttributes == null) {
				result.putAll(attributes);
			} else {
				for (String attribute : requestedAttributes) {
					if (attributes.containsKey(attribute)) {
						result.put(attribute, attributes.get(attribute));
					}
				}
			}

			return result;
		}

		@Override
		public void prepare(Map<?, ?> options) throws IOException {
			if (delegate != null) {
				delegate.prepare(options);
			}

			// Save the original attributes for rollback
			savedAttributes = handler.getAttributes(uri, options);

			handler.setAttributes(uri, attributes, options);
		}

		@Override
		public void commit(Map<?, ?> options) {
			if (delegate != null) {
				delegate.commit(options);
			}

			savedAttributes = null;
		}

		@Override
		public void rollback(Map<?, ?> options) {
			// null when prepare never reached this step or it was already committed; there is then
			// nothing to restore.
			if (savedAttributes != null) {
				try {
					handler.setAttributes(uri, savedAttributes, options);
				} catch (IOException e) {
					LOGGER.warn(MARKER, "Failed to restore attributes", e); //$NON-NLS-1$
				}

				savedAttributes = null;
			}

			if (delegate != null) {
				delegate.rollback(options);
			}
		}
	}

	public TransactionalFileHandler(URIHandler delegate, URI file) {
		super(delegate);

		// Needs a file URI; the factory only creates handlers for URIs its file handler accepts.
		this.file = Paths.get(file.toFileString());
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		LOGGER.trace(MARKER, "createInputStream(): {}", file); //$NON-NLS-1$

		if (step == null) {
			return handler.createInputStream(uri, options);
		}

		return step.openInputStream(options);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		LOGGER.trace(MARKER, "createOutputStream(): {}", file); //$NON-NLS-1$

		// The current step becomes the new step's delegate. step is replaced only after the stream
		// has opened.
		TempOutputStep tempStep = new TempOutputStep(options, step);
		OutputStream result = tempStep.openTempOutputStream();

		step = tempStep;

		return result;
	}

	@Override
	public void delete(URI uri, Map<?, ?> options) throws IOException {
		LOGGER.trace(MARKER, "delete(): {}", file); //$NON-NLS-1$

		// Pending writes or attribute changes are discarded, since the file is to be deleted
		// anyway.
		if (step != null) {
			step.rollback(options);
			step = null;
		}

		step = new DeleteStep(options);
	}

	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		LOGGER.trace(MARKER, "exists(): {}", file); //$NON-NLS-1$

		if (step == null) {
			return handler.exists(uri, options);
		}

		return step.exists(options);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, ?> getAttributes(URI uri, Map<?, ?> options) {
		LOGGER.trace(MARKER, "getAttributes(): {}", file); //$NON-NLS-1$

		Map<String, Object> result;
		if (step == null) {
			result = (Map<String, Object>) handler.getAttributes(uri, options);
		} else {
			result = (Map<String, Object>) step.readAttributes(options);
		}

		// Report the current temporary file (null if there is none)
		Set<String> requestedAttributes = (Set<String>) options.get("requestedAttributes"); //$NON-NLS-1$
		// The value is null when no temporary file is pending.
		if ((requestedAttributes == null) || requestedAttributes.contains(TEMPORARY_FILE_KEY)) {
			result.put(TEMPORARY_FILE_KEY, tempFile);
		}

		return result;
	}

	@Override
	public void setAttributes(URI uri, Map<String, ?> attributes, Map<?, ?> options) throws IOException {
		LOGGER.trace(MARKER, "setAttributes(): {}", file); //$NON-NLS-1$

		// Checked through the pending step, so attributes cannot be set on a file that is
		// scheduled for deletion.
		if (!exists(uri, options)) {
			throw new FileNotFoundException(uri.toString());
		}

		step = new AttributeStep(uri, attributes, options, step);
	}

	//
	// Transaction methods
	//

	@Override
	protected void onPrepare(Map<?, ?> options) throws IOException {
		LOGGER.debug(MARKER, "Preparing change of file: {}", file); //$NON-NLS-1$

		// Delegate
		if (step != null) {
			step.prepare(options);
		}
	}

	@Override
	protected void onCommit(Map<?, ?> options) {
		LOGGER.debug(MARKER, "Commiting change of file: {}", file); //$NON-NLS-1$

		if (step != null) {
			step.commit(options);
			step = null;
		}
	}

	@Override
	protected void onRollback(Map<?, ?> options) {
		LOGGER.debug(MARKER, "Rolling back change of file: {}", file); //$NON-NLS-1$

		if (step != null) {
			step.rollback(options);
			step = null;
		}
	}

	//
	// Utilities
	//

	protected void deleteTempFile() {
		if (tempFile != null) {
			try {
				Files.delete(tempFile);
			} catch (IOException e) {
				LOGGER.warn(MARKER, "Failed to delete a file: " + tempFile, e); //$NON-NLS-1$
			}
			tempFile = null;
		}
	}

	protected void prepareBackup(Map<?, ?> options) throws IOException {
		if (backupFile == null) {
			Path backup = backupPolicy(options).createBackup(file, options);
			// A non-null value marks the backup as done. EMPTY_PATH stands for "attempted, none
			// made", so later steps do not back up again.
			this.backupFile = (backup != null) ? backup : EMPTY_PATH;
		}
	}

	protected void commitBackup(Map<?, ?> options) {
		if (backupFile != null) {
			// Compared by identity: only the EMPTY_PATH sentinel is skipped, not any other empty
			// path a policy might return.
			if (backupFile != EMPTY_PATH) {
				backupPolicy(options).copyFile(file, backupFile, options);
			}
			backupFile = null;
		}
	}

	protected void rollbackBackup(Map<?, ?> options) {
		if (backupFile != null) {
			if (backupFile != EMPTY_PATH) {
				backupPolicy(options).moveFile(file, backupFile, options);
			} else {
				// No backup: the file did not exist before, so remove any that prepare put in place
				try {
					Files.deleteIfExists(file);
				} catch (IOException e) {
					LOGGER.warn(MARKER, "Failed to delete a file: " + file, e); //$NON-NLS-1$
				}
			}
			backupFile = null;
		}
	}

	/**
	 * For example, "model.uml" gives ".tx-model-<random>.uml" and "README" gives
	 * ".tx-README-<random>.tmp". A leading dot, as in ".project", gives an empty base name:
	 * ".tx--<random>.project".
	 */
	protected Path createTempFile(Path seed, Path dir) throws IOException {
		// Keep the file's base name and extension in the temp file name
		String fileName = Objects.toString(seed.getFileName(), ""); //$NON-NLS-1$
		int lastDotPos = fileName.lastIndexOf('.');
		String name;
		String suffix;
		if (lastDotPos < 0) {
			name = fileName;
			suffix = TEMP_SUFFIX;
		} else {
			name = fileName.substring(0, lastDotPos);
			suffix = fileName.substring(lastDotPos);
		}

		return Files.createTempFile(dir, TEMP_PREFIX + name + '-', suffix, TEMP_ATTRIBUTES);
	}

	protected BackupHandler backupPolicy(Map<?, ?> options) {
		// Any value that is not a BackupHandler is ignored, and the default handler is used.
		Object handler = options.get(BACKUP_POLICY_KEY);
		if (handler instanceof BackupHandler) {
			return (BackupHandler) handler;
		} else {
			return BackupHandler.DEFAULT_BACKUP_HANDLER;
		}
	}
}
