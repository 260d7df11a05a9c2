/*
 * Hands out Lock objects that pair an in-process read/write lock with an operating-system lock on
 * a sibling ".lock" file, so that threads in this JVM and other processes both coordinate access
 * to one file. getFileLock keeps one ReentrantFileChannel and one ReentrantReadWriteLock per
 * absolute path in two static maps, and wraps them in a new ExtendedFileLock on each call. lock()
 * takes the in-process lock before the file lock, and unlock() releases them in reverse order. The
 * OS lock is held from the first acquire in this process until the last release, tracked by a
 * reference count.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

public class IdMapLockUtils {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "IdMapLockUtils");
    /**
     * Keyed by the absolute path of the guarded file, not of the lock file; entries are never
     * removed, so a channel object stays here for every path ever locked.
     */
    private static Map<String, ReentrantFileChannel> channelMap = new HashMap<String, ReentrantFileChannel>();

    // Each lock file (e.g. idmap.lock) must be locked by in-process locks
    // to ensure mutual exclusion of competing shared and exclusive locks.
    private static Map<String, ReadWriteLock> rwlocks = new HashMap<String, ReadWriteLock>();

    /**
     * Synchronized on the class so both HashMaps are read and filled as one step. Two calls for
     * the same path share one channel and one read/write lock, though each gets its own
     * ExtendedFileLock. Example: for /data/idmap the lock file is /data/idmap.lock. The shared
     * flag picks read or write mode for later lock() and unlock() calls.
     */
    static synchronized Lock getFileLock(File f, boolean shared) {
        ReentrantFileChannel ch = channelMap.get(f.getAbsolutePath());

        if (ch == null) {
            // If f has no parent, File(null, name) resolves the lock file name on its own,
            // relative to the working directory.
            File lockFile = new File(f.getParent(), f.getName() + ".lock");
            ch = new ReentrantFileChannel(lockFile);
            channelMap.put(f.getAbsolutePath(), ch);
        }
        
        ReadWriteLock rwLock = rwlocks.get(f.getAbsolutePath());
        if (rwLock == null) {
            rwLock = new ReentrantReadWriteLock();
            rwlocks.put(f.getAbsolutePath(), rwLock);                    
        }

        Lock lock = new ExtendedFileLock(ch, rwLock, shared);
        return lock;
    }

    // this is a reentrant shared or exclusive file lock
    private static class ReentrantFileChannel {

        File lockFile;
        FileLock fl;
        boolean shared;
        /**
         * Holders in this process across shared and exclusive use; the OS lock is taken only when
         * this is 0 and released only when it drops back to 0.
         */
        int referenceCount = 0;
        private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReentrantFileChannel.class);
        /**
         * Keeps lock failures from being logged more than once per channel object.
         */
        boolean errorMessageWritten = false;

        public ReentrantFileChannel(File lockFile) {
            this.lockFile = lockFile;
        }

        /**
         * Only the first holder opens the file and takes a shared OS lock; later holders just
         * raise the count. The count is raised even when locking throws, so each call must be
         * matched by one release().
         */
        public synchronized void lockShared() {
            FileChannel ch = null;
            try {
                if (referenceCount == 0) {
                    RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                    ch = raf.getChannel();
                    // Locks the whole range from 0 to Long.MAX_VALUE; the channel stays reachable
                    // through fl and is closed in release().
                    fl = ch.lock(0, Long.MAX_VALUE, true); // shared = true
                    shared = true;
                }
            } catch (Exception e) {
                if (!errorMessageWritten) {
                    LOGGER.warn("Could not lock file {}: {}", lockFile.getAbsolutePath(), e.getMessage());
                    LOGGER.warn("", e);
                    errorMessageWritten = true;
                }
                // ch is set only once the file opened, so only then is the channel closed and the
                // lock file deleted; fl keeps its prior value, null at count 0, so release() skips
                // the OS release.
                if (ch != null) {
                    try {
                        ch.close();
                        lockFile.delete();
                    } catch (IOException e1) {
                        LOGGER.warn("", e1);
                    }
                }
            }
            referenceCount++;
        }

        /**
         * At count 0 takes an exclusive OS lock. When already held exclusively, only the count
         * rises. When held shared, it releases the shared lock, closes its channel and locks a new
         * channel exclusively, logging a warning; no OS lock is held between those steps.
         */
        public synchronized void lockExclusive() {
            FileChannel ch = null;
            try {

                if (referenceCount == 0) {
                    RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                    ch = raf.getChannel();
                    fl = ch.lock(0, Long.MAX_VALUE, false);// shared = false
                    shared = false;
                } else if (shared) {
                    LOGGER.warn("WARNING: released shared file lock to acquire exclusive lock. NOT SAFE!");
                    fl.release();
                    fl.channel().close();
                    RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                    ch = raf.getChannel();
                    fl = ch.lock(0, Long.MAX_VALUE, false);// shared = false
                    shared = false;
                }
            } catch (Exception e) {
                if (!errorMessageWritten) {
                    LOGGER.warn("Could not lock file {}: {}", lockFile.getAbsolutePath(), e.getMessage());
                    LOGGER.warn("", e);
                    errorMessageWritten = true;
                }
                if (ch != null) {
                    try {
                        ch.close();
                        lockFile.delete();
                    } catch (IOException e1) {
                        LOGGER.warn("", e1);
                    }
                }
            }
            referenceCount++;
        }

        /**
         * Decrements first; at zero it releases the OS lock, closes its channel and clears fl so
         * the next acquire reopens the file. A release with no matching acquire drives the count
         * below zero and throws IllegalStateException, leaving the count negative.
         */
        public synchronized void release() throws IOException {
            referenceCount--;
            if (referenceCount == 0 && fl != null) {
                fl.release();
                fl.channel().close();
                fl = null;
            } else if (referenceCount < 0) {
                throw new IllegalStateException("Reference count < 0");
            }
        }
    }

    private static class ExtendedFileLock implements Lock {

        private final ReentrantFileChannel ch;
        private final ReadWriteLock rwLock;
        final boolean shared;

        public ExtendedFileLock(ReentrantFileChannel ch, ReadWriteLock rwLock, boolean shared) {
            this.ch = ch;
            this.rwLock = rwLock;
            this.shared = shared;
        }

        @Override
        public void lock() {
            // The in-process lock comes first, so readers and writers in this JVM already exclude
            // each other before the file channel is touched; the file lock then only has to
            // arbitrate with other processes.
            if (shared) {
                rwLock.readLock().lock();
                ch.lockShared();
            } else {
                rwLock.writeLock().lock();
                ch.lockExclusive();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
        }

        @Override
        public Condition newCondition() {
            throw new IllegalArgumentException("Not implemented");
        }

        @Override
        public boolean tryLock() {
            return false;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return false;
        }

        /**
         * Releases in reverse order of lock(); an IOException from the file release is logged and
         * the in-process lock is still released.
         */
        @Override
        public void unlock() {
            try {
                ch.release();
            } catch (IOException e) {
                IdMapLockUtils.LOGGER.error("", e);
            }
            if (shared) {
                rwLock.readLock().unlock();
            } else {
                rwLock.writeLock().unlock();
            }
        }
    }
}
