/*
 * Hands out Lock objects per file that join an in-process ReentrantReadWriteLock with an
 * operating-system lock on a sibling lock file. Both parts are kept in static maps keyed by
 * absolute path, created on first request and only ever added to here. Each lock call takes the
 * in-process lock first and the file lock second, and unlock releases them in the reverse order.
 * ReentrantFileChannel counts its holders, so the first holder opens the channel and takes the
 * file lock, and only the last release closes it.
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
    private static Map<String, ReentrantFileChannel> channelMap = new HashMap<>();
    private static Map<String, ReadWriteLock> rwlocks = new HashMap<>();

    /**
     * Returns a lock combining an in-process read/write lock with a file lock on
     * a ".lock" file next to the given file.
     */
    static synchronized Lock getFileLock(File file, boolean shared) {
        ReentrantFileChannel channel = channelMap.get(file.getAbsolutePath());
        if (channel == null) {
            // For a file named data the lock file is data.lock in the same directory.
            File lockFile = new File(file.getParent(), file.getName() + ".lock");
            channel = new ReentrantFileChannel(lockFile);
            channelMap.put(file.getAbsolutePath(), channel);
        }
        ReadWriteLock lock = rwlocks.get(file.getAbsolutePath());
        if (lock == null) {
            lock = new ReentrantReadWriteLock();
            rwlocks.put(file.getAbsolutePath(), lock);
        }
        // Each call returns a new wrapper, but every wrapper for a path shares that path's channel
        // and read/write lock.
        return new ExtendedFileLock(channel, lock, shared);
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
            // Threads of this process are ordered by the read/write lock before the file lock is
            // touched; the file lock covers other processes.
            if (shared) {
                rwLock.readLock().lock();
                ch.lockShared();
                return;
            }
            rwLock.writeLock().lock();
            ch.lockExclusive();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {}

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

        @Override
        public void unlock() {
            // If releasing the file side fails, the error is logged and the in-process lock is
            // still unlocked.
            try {
                ch.release();
            } catch (IOException e) {
                IdMapLockUtils.LOGGER.error("", e);
            }
            if (shared) {
                rwLock.readLock().unlock();
                return;
            }
            rwLock.writeLock().unlock();
        }
    }

    private static class ReentrantFileChannel {
        File lockFile;
        FileLock fl;
        boolean shared;
        /**
         * Number of lock calls not yet released; a file lock is only held while it is above zero.
         */
        int referenceCount = 0;
        private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReentrantFileChannel.class);
        /**
         * Set after the first failure, so later failures on this channel are not logged again.
         */
        boolean errorMessageWritten = false;

        public ReentrantFileChannel(File lockFile) {
            this.lockFile = lockFile;
        }

        public synchronized void lockShared() {
            FileChannel channel = null;
            try {
                // Only the first holder opens the channel and locks the whole range, 0 to
                // Long.MAX_VALUE, in shared mode; later holders only raise the count.
                if (referenceCount == 0) {
                    channel = new RandomAccessFile(lockFile, "rw").getChannel();
                    fl = channel.lock(0L, Long.MAX_VALUE, true);
                    shared = true;
                }
            } catch (Exception e) {
                // On failure the channel is closed and the lock file deleted, yet the count still
                // rises, so the caller's later release keeps it balanced.
                if (!errorMessageWritten) {
                    LOGGER.warn("Could not lock file {}: {}", lockFile.getName(), e.getMessage());
                    LOGGER.warn("", e);
                    errorMessageWritten = true;
                }
                if (channel != null) {
                    try {
                        channel.close();
                        lockFile.delete();
                    } catch (IOException e1) {
                        LOGGER.warn("", e1);
                    }
                }
            }
            referenceCount++;
        }

        public synchronized void lockExclusive() {
            FileChannel channel = null;
            try {
                // The first holder takes the whole range in exclusive mode.
                if (referenceCount == 0) {
                    channel = new RandomAccessFile(lockFile, "rw").getChannel();
                    fl = channel.lock(0L, Long.MAX_VALUE, false);
                    shared = false;
                } else if (shared) {
                    LOGGER.warn("WARNING: released shared file lock to acquire exclusive lock. NOT SAFE!");
                    fl.release();
                    fl.channel().close();
                    channel = new RandomAccessFile(lockFile, "rw").getChannel();
                    fl = channel.lock(0L, Long.MAX_VALUE, false);
                    shared = false;
                }
            } catch (Exception e) {
                if (!errorMessageWritten) {
                    LOGGER.warn("Could not lock file {}: {}", lockFile.getName(), e.getMessage());
                    LOGGER.warn("", e);
                    errorMessageWritten = true;
                }
                if (channel != null) {
                    try {
                        channel.close();
                        lockFile.delete();
                    } catch (IOException e1) {
                        LOGGER.warn("", e1);
                    }
                }
            }
            referenceCount++;
        }

        public synchronized void release() throws IOException {
            // At zero the file lock is released and its channel closed, and fl is cleared so the
            // next lock call opens a new channel.
            referenceCount--;
            if (referenceCount == 0 && fl != null) {
                fl.release();
                fl.channel().close();
                fl = null;
                return;
            }
            // The count has already been lowered when a release without a matching lock is
            // detected.
            if (referenceCount < 0) {
                throw new IllegalStateException("Reference count < 0");
            }
        }
    }
}
