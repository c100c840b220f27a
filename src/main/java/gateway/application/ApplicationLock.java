package gateway.application;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allows one running instance per working folder: the instance that holds the lock on the lock
 * file in user.dir. The operating system drops the lock when the process ends, so a crash leaves
 * no stale lock; the file itself is left in place.
 */
public class ApplicationLock {

    public static final String LOCK_FILE_NAME = "gateway.lock";

    private FileChannel channel;
    private FileLock lock;

    /**
     * @return true when this instance holds the lock, false when another one does or the file
     * cannot be opened.
     */
    public boolean lockUserDirectory() {
        if (lock != null) {
            return true;
        }
        File file = new File(System.getProperty("user.dir"), LOCK_FILE_NAME);
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException ex) {
            Logger.getLogger(ApplicationLock.class.getName()).log(Level.WARNING, "Cannot lock {0}: {1}", new Object[]{file, ex});
            lock = null;
        }
        if (lock == null) {
            close();
        }
        return lock != null;
    }

    /**
     * Releases the lock taken by this instance. Does nothing when this instance holds none.
     */
    public void unLockUserDirectory() {
        if (lock == null) {
            return;
        }
        try {
            lock.release();
        } catch (IOException ex) {
            Logger.getLogger(ApplicationLock.class.getName()).log(Level.WARNING, null, ex);
        }
        lock = null;
        close();
    }

    private void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Logger.getLogger(ApplicationLock.class.getName()).log(Level.WARNING, null, ex);
            }
            channel = null;
        }
    }
}
