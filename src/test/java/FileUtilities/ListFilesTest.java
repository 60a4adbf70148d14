/*
 * Checks ListFiles on a temporary folder. The file() helper gives each file an age by setting its
 * last-modified time back by whole hours. The checks cover recursive listing, extension filters,
 * listing by age, and the clean-up that keeps only the newest matching files or directories.
 */
package FileUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListFilesTest {

    /**
     * One hour in milliseconds; the long literal makes hoursOld * HOUR a long multiplication.
     */
    private static final long HOUR = 3600 * 1000L;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void listsFilesRecursivelyAndByExtension() throws Exception {
        File root = mTemp.getRoot();
        file(root, "a.TXT", 0);
        file(new File(root, "sub"), "b.txt", 0);
        file(new File(root, "sub"), "c.dat", 2);

        // a.TXT, sub/b.txt and sub/c.dat: three files in all.
        assertEquals(3, ListFiles.getAllFiles(root).size());
        assertEquals(1, ListFiles.filterByExtension(root, "txt").size());
        // A file filter also decides which directories are descended into: none here.
        assertEquals(1, ListFiles.listAllFiles(root, ListFiles.createFileFilterByExtension("txt")).size());
        List<String> old = ListFiles.listFilesOlderThanXminutes(root.getPath(), 60, null).stream()
            .map(File::getName).collect(Collectors.toList());
        // Only c.dat is two hours old. The others are zero hours old, so a 60-minute limit keeps
        // just c.dat.
        assertEquals(List.of("c.dat"), old);
        // a folder that is not there has no files, with a filter too
        assertEquals(0, ListFiles.listFilesOlderThanXminutes(new File(root, "missing").getPath(), 60,
            ListFiles.createFileFilterByExtension("txt")).size());
    }

    @Test
    public void cleanUpKeepsTheNewestEntries() throws Exception {
        File root = mTemp.getRoot();
        for (int i = 0; i < 4; i++) {
            // log0 to log3 are 4, 3, 2 and 1 hours old, and dir0 to dir3 the same, so a higher
            // index means newer.
            file(root, "log" + i, 4 - i);
            File dir = new File(root, "dir" + i);
            file(dir, "inside", 0);
            // The directory's time is set after the file inside it is made, because creating that
            // file would move the directory's time back to now.
            dir.setLastModified(System.currentTimeMillis() - (4 - i) * HOUR);
        }
        ListFiles.cleanUpOldFiles(root, "log\\d", 2);
        ListFiles.cleanUpOldDirectories(root, "dir\\d", 1);
        String[] left = root.list();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] {"dir3", "log2", "log3"}, left);
        assertEquals("log3", ListFiles.findMostRecentFiles(root, "log\\d", 1).get(0).getName());
    }

    private static File file(File dir, String name, int hoursOld) throws Exception {
        // mkdirs lets a file be made in a subdirectory that does not exist yet, such as sub.
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - hoursOld * HOUR);
        return file;
    }
}
