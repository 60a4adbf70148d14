/*
 * Static helpers that list files under a directory, either one level deep or recursively,
 * optionally through a FileFilter built from a case-insensitive file name regex or from a
 * directory name regex. The date-sorted listings look one level deep and order entries by
 * last-modified time. The cleanup and most-recent methods build on them to delete the oldest
 * matches beyond a keep count or to return only the newest ones. A directory that cannot be listed
 * gives an empty result rather than an error, because each null from File.listFiles becomes an
 * empty array or list.
 */
package FileUtilities;

import com.syrobex.lib.logging.DebugManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ListFiles {
    /**
     * Recursively collects regular files only; directories are walked but never added themselves.
     * A directory that is empty or cannot be listed returns Collections.emptyList(), which cannot
     * be modified.
     */
    public static List<File> getAllFiles(File parentDirectory) {
        final File[] files = parentDirectory.listFiles();
        if(null == files || files.length < 1){
            return Collections.emptyList();
        }
        final List<File> fileList = new ArrayList<>(files.length);
        for (File file : files) {
            if (file.isDirectory()) {
                fileList.addAll(getAllFiles(file));
            } else {
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Same as the three-argument form with skipDirectories false, so every child is listed before
     * the filter is checked.
     */
    public static List<String> listAllFiles(File parent, FileFilter filter) {
        return listAllFiles(parent, filter, false);
    }

    /**
     * Returns absolute paths. A null filter accepts everything. Otherwise the filter is checked on
     * every entry in both branches, so a directory is only descended into when the filter accepts
     * it. Recursion uses the two-argument overload, so deeper levels always list all children and
     * then filter them.
     */
    public static List<String> listAllFiles(File parent, FileFilter filter, boolean skipDirectories) {
        final List<String> collection = new ArrayList<>();

        File[] list = null;
        if (skipDirectories && null != filter) {
            list = parent.listFiles(filter);
        } else {
            list = parent.listFiles();
        }
        if (null == list) {
            return collection;
        }

        for (int i = 0; i < list.length; i++) {
            if (null == filter || filter.accept(list[i])) {
                if (list[i].isFile()) {
                    collection.add(list[i].getAbsolutePath());
                } else if (list[i].isDirectory()) {
                    collection.addAll(listAllFiles(list[i], filter));
                }
            }
        }

        return collection;
    }

    /**
     * Lists only one level under each given directory and concatenates the results in array order.
     * An entry that cannot be listed is skipped. The array itself must be non-null.
     */
    public static File[] listFiles(File dir[],FilenameFilter filter) {
        final List<File> collection = new ArrayList<>();

        for (int i = 0; i < dir.length; i++) {

            final File[] list = dir[i].listFiles(filter);
            if(list != null) {
                collection.addAll(Arrays.asList(list));
            }
        }
        return collection.toArray(new File[collection.size()]);
    }

    /**
     * FileFilter variant of the method above, with the same one-level, skip-on-null behaviour.
     */
    public static File[] listFiles(File dir[], FileFilter filter) {
        final List<File> collection = new ArrayList<>();

        for(int i = 0; i < dir.length; i++) {

            final File[] list = dir[i].listFiles(filter);
            if (list != null) {
                collection.addAll(Arrays.asList(list));
            }
        }

        return collection.toArray(new File[collection.size()]);
    }
    /**
     * Non-recursive; the matching children of folder are returned in whatever order listFiles
     * gives them.
     */
    public static List<File> filterByExtension(File folder, String extension) {

        List<File> result = new ArrayList<>();
        File[] children = folder.listFiles(createFileFilterByExtension(extension));
        if (null == children) {
            return result;
        }
        for (File child : children) {
            result.add(child);
        }
        return result;
    }

    /**
     * The extension is inserted as regex text, so "txt" gives ".*\.txt$", which matches
     * "Report.TXT" because the pattern is case-insensitive; regex metacharacters in extension keep
     * their regex meaning.
     */
    public static FileFilter createFileFilterByExtension(String extension) {
        return createFileFilter(".*\\." + extension + "$");
    }

    private ListFiles() {
        // static utility class
    }

    /**
     * The pattern is compiled once and shared by every accept call. matches() requires the whole
     * name to match, and directories are always rejected.
     */
    public static FileFilter createFileFilter(final String fileNameRegEx) {
        final Pattern nameRegExPattern = Pattern.compile(fileNameRegEx, Pattern.CASE_INSENSITIVE);
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                final Matcher nameMatcher = nameRegExPattern.matcher(file.getName());
                return file.isFile() && nameMatcher.matches();
            }
        };
    }

    /**
     * Unlike createFileFilter, the match is case-sensitive, the regex is recompiled on every call,
     * and only directories are accepted.
     */
    public static FileFilter createDirectoryFilter(final String matchRegEx) {
        return new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.getName().matches(matchRegEx);
            }
        };
    }

    public static File[] listDateSortedFiles(File searchRoot, String fileNameRegEx, final boolean ascending) {
        return listDateSortedFiles(searchRoot, createFileFilter(fileNameRegEx), ascending);
    }

    /**
     * Lists only the direct children of searchRoot. Multiplying by -1 reverses the order, so
     * ascending puts the oldest first and descending the newest first; entries with equal times
     * keep their listing order because Arrays.sort on objects is stable.
     */
    public static File[] listDateSortedFiles(File searchRoot, FileFilter filter, final boolean ascending) {
        final File[] listOfFiles = listFiles(new File[] {searchRoot}, filter);
        final int ascendingFactor = ascending ? 1 : -1;
        Arrays.sort(listOfFiles, new Comparator<File>() {

            @Override
            public int compare(File file1, File file2) {
                return ascendingFactor * (new Long(file1.lastModified())).compareTo(file2.lastModified());
            }
        });
        return listOfFiles;
    }

    /**
     * With a null filter every file under directory is considered recursively; otherwise files
     * come from the filtered recursive listing. Each file is then kept only if
     * FileOperations.fileOlderThanXminutes accepts it.
     */
    public static Vector<File> listFilesOlderThanXminutes(String directory, final long minutes, FileFilter filter) {
        List<File> result = null;
        if (null != filter) {
            result = getFilteredFiles(directory, filter);
        } else {
            result = getAllFiles(new File(directory));
        }

        result = result.stream().filter(f -> FileOperations.fileOlderThanXminutes(f, minutes))
                                    .collect(Collectors.toList());
        return new Vector<>(result);
    }

    /**
     * Removes files to limit number to "keep", starting with the oldest.
     *
     * @param searchRoot The folder to be searched
     * @param matchRegEx Java regular expression to identify the file
     * @param keep The number of files to keep in the folder
     */
    public static void cleanUpOldFiles(File searchRoot, String matchRegEx, int keep) {
        // Oldest first, so the front of the array holds the files to delete.
        final File[] listOfFiles = listDateSortedFiles(searchRoot, matchRegEx, true);
        // For example, 5 matches with keep 2 give toDelete 3, which removes indices 0 to 2. If
        // keep is at least the count, toDelete is zero or negative and nothing is deleted.
        final int toDelete = listOfFiles.length - keep;
        for (int i = 0; i < toDelete; i++) {
            listOfFiles[i].delete();
        }
    }

    /**
     * Removes sub-directories, starting with the oldest, to limit the remaining number of folders to "keep".
     *
     * @param searchRoot The folder to be searched
     * @param matchRegEx Java regular expression to identify the folder
     * @param keep The number of folders to keep in the searchRoot directory
     */
    public static void cleanUpOldDirectories(File searchRoot, String matchRegEx, int keep) {
        final File[] listOfFiles = listDateSortedFiles(searchRoot, createDirectoryFilter(matchRegEx), true);

        // Same arithmetic as cleanUpOldFiles, applied to matching subdirectories ordered oldest
        // first.
        int toDelete = listOfFiles != null ? listOfFiles.length - keep : 0;
        for (int i = 0; i < toDelete; i++) {

                FileOperations.removeDirectory(listOfFiles[i]);
        }
    }

    public static List<File> findMostRecentFiles(File searchPath, String fileRegularExpression, int maxFileReturn) {

        // Sorted newest first, so truncating keeps the most recent files.
        final File[] mostRecentFiles = listDateSortedFiles(searchPath, fileRegularExpression, false);
        if (mostRecentFiles.length > maxFileReturn) {
            DebugManager.getDefault().printTrace("ListFiles: findMostRecentFiles() found more files than the max number " +
                                                 "of files to return, file list has been truncated:");
            // Logs every file beyond the limit before truncating, so the trace shows what was
            // dropped.
            for (int i = maxFileReturn; i < mostRecentFiles.length; i++) {
                DebugManager.getDefault().printTrace("   Skipping: " + mostRecentFiles[i].getAbsolutePath());
            }
            // Both returns are fixed-size lists backed by an array.
            return Arrays.asList(Arrays.copyOf(mostRecentFiles, maxFileReturn));
        }

        return Arrays.asList(mostRecentFiles);
    }

    /**
     * skipDirectories true makes the listing use parent.listFiles(filter); the paths are turned
     * back into File objects.
     */
    private static List<File> getFilteredFiles(String directory, FileFilter customFilter) {
        return listAllFiles(new File(directory), customFilter, true).stream()
                                                                  .map(p -> new File(p))
                                                                  .collect(Collectors.toList());
    }
}
