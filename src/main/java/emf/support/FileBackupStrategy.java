/*
 * Takes a backup of a file and later either throws that backup away or moves it back over the
 * original. createBackup gets a target from resolveBackupPath and copies or moves the source
 * there, depending on the options map. copyFile deletes the backup only when no suffix option is
 * set, so a suffixed backup is kept. moveFile moves the backup back over the original. Both read
 * the same option keys as createBackup, and both log any failure without rethrowing it.
 */
package emf.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class FileBackupStrategy implements Transaction2.BackupHandler {

    private static final Logger logger = LoggerFactory.getLogger(FileBackupStrategy.class);

    private static final Marker resourceMarker = MarkerFactory.getMarker("resource");

    @Override
    public Path createBackup(Path source, Map<?, ?> options) throws IOException {
        Path backup = resolveBackupPath(source, options);

        try {
            logger.trace(resourceMarker, "Creating backup file of '{}' as '{}'", source, backup);
            copyOrMove(source, backup, options);
        } catch (NoSuchFileException e) {
            // the file doesn't exist, so we don't have any backup file
            logger.trace(resourceMarker, "The file being backed up does not exist: {}", source);
            // A missing source is not an error; the caller gets null, meaning no backup exists.
            backup = null;
        }

        return backup;
    }

    @Override
    public void copyFile(Path original, Path backedUp, Map<?, ?> options) {
        // Only numbered backups from resolveBackupPath are deleted here; a backup named with an
        // explicit suffix stays on disk.
        if (getBackupSuffix(options) == null) {
            try {
                logger.trace(resourceMarker, "Deleting backup file '{}' of '{}'", backedUp, original);
                Files.delete(backedUp);
            } catch (IOException e) {
                logger.warn(resourceMarker, "Failed to delete backup file: " + backedUp, e);
            }
        }
    }

    @Override
    public void moveFile(Path original, Path backedUp, Map<?, ?> options) {
        try {
            logger.trace(resourceMarker, "Restoring file '{}' from backup file '{}'", original, backedUp);
            // REPLACE_EXISTING overwrites whatever is at the original path with the backed-up
            // content.
            Files.move(backedUp, original, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warn(resourceMarker, "Failed to restore file: " + original, e);
        }
    }

    protected void copyOrMove(Path source, Path backup, Map<?, ?> options) throws IOException {
        // Only the exact value MOVE_METHOD moves the file; any other value copies it and keeps its
        // attributes.
        if (Transaction2.MOVE_METHOD.equals(getBackupMethod(options))) {
            Files.move(source, backup, StandardCopyOption.REPLACE_EXISTING);
        } else { // default is copy
            Files.copy(source, backup,
                    StandardCopyOption.COPY_ATTRIBUTES,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected Path resolveBackupPath(Path source, Map<?, ?> options) {
        Path result;

        // The parent comes from the absolute path, so a bare relative name such as "model.xmi"
        // still resolves to a directory.
        Path sourceDir = source.toAbsolutePath().getParent();
        // A path with no file name, such as a root, yields "" instead of null.
        String fileName = Objects.toString(source.getFileName(), "");
        String suffix = getBackupSuffix(options);

        // With suffix ".bak", "model.xmi" becomes "model.xmi.bak", and any file already there is
        // overwritten by the copy or move.
        if (suffix != null) {
            // just append the suffix to the name
            result = sourceDir.resolve(fileName + suffix);
        } else {
            String extension;

            // default to re-arranging the name so the suffix is before the file extension
            int dot = fileName.lastIndexOf('.');
            if (dot < 0) {
                // no extension at all
                extension = "";
            } else {
                extension = fileName.substring(dot);
                fileName = fileName.substring(0, dot);
            }

            StringBuilder builder = new StringBuilder(256);
            builder.append(fileName).append('-');
            // The length after "name-" is kept so that each try can truncate back to it and put a
            // new counter in place.
            int dashIndex = builder.length();
            int count = 0;

            // Numbers are tried upward until a free name is found: "model.xmi" gives
            // "model-1.xmi", then "model-2.xmi" if the first exists.
            do {
                builder.append(++count);
                builder.append(extension);
                result = sourceDir.resolve(builder.toString());
                builder.setLength(dashIndex);
            } while (Files.exists(result));
        }

        return result;
    }

    protected String getBackupSuffix(Map<?, ?> options) {
        String result = null;

        Object backupSuffix = options.get(Transaction2.BACKUP_SUFFIX_KEY);
        // A non-String value is ignored and treated as no suffix.
        if (backupSuffix instanceof String) {
            result = (String) backupSuffix;
        }

        return result;
    }

    protected String getBackupMethod(Map<?, ?> options) {
        String result = null;

        Object backupMethod = options.get(Transaction2.BACKUP_METHOD_KEY);
        if (backupMethod instanceof String) {
            result = (String) backupMethod;
        }

        // A missing or non-String method falls back to COPY_METHOD.
        return (result == null) ? Transaction2.COPY_METHOD : result;
    }
}
