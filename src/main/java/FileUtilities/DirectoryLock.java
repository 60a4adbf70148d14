/*
 * Locks a directory in two layers: a process-wide set of canonical paths stops a second holder in
 * this JVM, and an OS file lock on the lock file stops other processes. tryLock reserves the path
 * first and gives the reservation back on every failure. release frees the file lock, the channel
 * and the path. The channel stays open while the lock is held, because the file lock lasts only as
 * long as its channel.
 */
package FileUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * An exclusive lock on a directory, held on the file .lock inside it (which names the owner), so
 * that it excludes other processes as well as other holders in this one.
 */
public class DirectoryLock
{
    private static final String LOCK_FILE_NAME = ".lock";

    /**
     * Canonical paths of the directories locked in this process: a file lock alone does not
     * exclude a second holder in the same process.
     */
    private static final Set<String> HELD_DIRECTORIES = new HashSet<String>();

    private final String mKey;
    private final FileChannel mChannel;
    private final FileLock mLock;
    private boolean mReleased = false;

    private DirectoryLock(String key, FileChannel channel, FileLock lock)
    {
        mKey = key;
        mChannel = channel;
        mLock = lock;
    }

    /**
     * Returns the lock, or null while another holder has it.
     * @throws IOException when the lock file cannot be opened, for example when dir is missing
     */
    public static DirectoryLock tryLock(File dir, String owner) throws IOException
    {
        // The canonical form gives different spellings of one directory, such as a relative path
        // or one through a symbolic link, the same key.
        String key = dir.getCanonicalPath();
        synchronized (HELD_DIRECTORIES) {
            if (!HELD_DIRECTORIES.add(key)) {
                return null;
            }
        }
        FileChannel channel = null;
        try {
            channel = FileChannel.open(new File(dir, LOCK_FILE_NAME).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Returns null when another process holds the file; an overlapping lock within this
            // JVM throws OverlappingFileLockException, which the RuntimeException handler below
            // catches.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                forget(key);
                return null;
            }
            // Truncating first stops a shorter owner text from leaving the tail of an earlier,
            // longer one; a null owner is written as "null".
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(String.valueOf(owner).getBytes(StandardCharsets.UTF_8)));
            return new DirectoryLock(key, channel, lock);
        }
        catch (IOException | RuntimeException e) {
            if (channel != null) {
                channel.close();
            }
            forget(key);
            throw e;
        }
    }

    public synchronized void release()
    {
        // A second release returns at once, so it never frees a path that a new holder has
        // reserved since the first release.
        if (mReleased) {
            return;
        }
        mReleased = true;
        try {
            mLock.release();
            mChannel.close();
        }
        catch (IOException e) {
            // the channel is closed either way
        }
        finally {
            // This is in finally, so the path is freed even when releasing or closing throws.
            forget(mKey);
        }
    }

    private static void forget(String key)
    {
        synchronized (HELD_DIRECTORIES) {
            HELD_DIRECTORIES.remove(key);
        }
    }
}
