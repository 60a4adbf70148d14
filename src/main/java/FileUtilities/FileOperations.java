/*
 * Small file-system helpers: an age test on the last-modified time, a recursive delete that does
 * not follow symbolic links, and a rename that falls back to a move that replaces the target.
 */
package FileUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File system operations.
 */
public class FileOperations {

    private FileOperations() {
    }

    /**
     * @return true when the file was last modified more than the given number of minutes ago
     */
    public static boolean fileOlderThanXminutes(File file, long minutes) {
        // Five minutes is 300000 ms. A missing file has lastModified 0, so it counts as older than
        // any practical limit.
        return System.currentTimeMillis() - file.lastModified() > minutes * 60L * 1000L;
    }

    /**
     * Deletes the directory and everything below it (a plain file is deleted too). Symbolic links
     * are deleted, not followed.
     *
     * @return true when nothing of it remains
     */
    public static boolean removeDirectory(File directory) {
        if (directory == null) {
            return false;
        }
        if (directory.isDirectory() && !Files.isSymbolicLink(directory.toPath())) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Failures on children are ignored here; they show up when the parent's own
                    // delete fails.
                    removeDirectory(child);
                }
            }
        }
        // A path that is already gone counts as removed.
        return directory.delete() || !directory.exists();
    }

    /**
     * Renames the source to the target, replacing an existing target.
     *
     * @return true when the source now has the target's name
     */
    public static boolean forceRename(File source, File target) {
        if (source.renameTo(target)) {
            return true;
        }
        try {
            // Reached when renameTo fails, for example where it will not overwrite an existing
            // target.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
