/*
 * Keeps a persistent map from string keys to relative paths, split by key hash across serialized
 * bucket files named "<n>.bucket" in one directory, with the bucket count stored as decimal text
 * in cap.txt. get, put, remove, containerMoved, removeContainer and pruneDeletedElements each lock
 * cap.txt before any bucket file and call checkCapacity first, so the in-memory capacity follows
 * the file; if the file yields no capacity, the current value is written back after the cap.txt
 * lock is released. put doubles the capacity when one bucket grows past the size limit and
 * removeContainer halves it when few entries remain, both through setCapacity, which rehashes
 * every old bucket and then rewrites cap.txt. get first tries an unlocked read and only locks when
 * that misses.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * Implements a map from Unique identifiers to file paths.
 */
public class IdMapFileSynchronized implements IdMap {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "IdMap");

    /**
     * Entry limit per bucket: put doubles the capacity once one bucket holds more than this, and
     * removeContainer halves it when all buckets together hold under a quarter of capacity times
     * this.
     */
    static final int DEFAULT_MAX_BUCKET_SIZE = 100;

    /**
     * Upper bound for doubling in put; 32768 is 2 to the 15th, so capacity stays a power of two up
     * to it.
     */
    static final int MAX_CAPACITY = 32768;

    /**
     * Bucket count used when the directory does not exist, the floor for readCapacity's fallback,
     * and the size above which containerMoved and removeContainer visit only bucket files present
     * on disk.
     */
    static final int DEFAULT_CAPACITY = 16;

    /**
     * Number of read or write attempts per bucket file, with a 200 ms pause after each failure.
     */
    static final int MAX_IO_TRIES = 3;

    private final File dir;

    private final File capFile;

    /**
     * Number of buckets, kept a power of two by setCapacity so getBucketNumber can mask with
     * capacity - 1; checkCapacity overwrites it from cap.txt when the file disagrees.
     */
    private int capacity;

    /**
     * Selects bucket files by their .bucket suffix; getBucketFromFileName parses the numeric
     * prefix.
     */
    final FilenameFilter filter = (File dir1, String name) -> name.endsWith(".bucket");

    /**
     * Returns true only when cap.txt yields 0 (missing, unreadable or holding 0) while capacity is
     * nonzero, telling the caller to write capacity back once its lock is released; a differing
     * nonzero file value is adopted and logged.
     */
    private boolean checkCapacity() {
        int cap = readFromCapFile();
        if (cap == 0 && capacity != 0) {
            return true;
        }
        if (capacity != cap) {
            LOGGER.info("cap file changed! new capacity: " + cap);
            capacity = cap;
        }
        return false;
    }

    private void writeCapacity(int cap) {
        BufferedWriter w = null;
        // Holds the cap.txt write lock for the whole write; the file is replaced by the decimal
        // capacity with no newline, which readFromCapFile parses from the first line.
        Lock capacityWriteLock = IdMapLockUtils.getFileLock(capFile, false);
        capacityWriteLock.lock();
        try {
            w = new BufferedWriter(new FileWriter(capFile));
            w.write("" + cap);
        } catch (IOException e) {
            LOGGER.error("Error writing to " + capFile.getAbsolutePath(), e);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            capacityWriteLock.unlock();
        }
    }

    /**
     * Returns the parsed first line of cap.txt, or 0 when the file is missing, empty, not a number
     * or fails to read, so callers treat 0 as no stored capacity.
     */
    private int readFromCapFile() {
        if (capFile.exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(capFile));
                int cap = Integer.parseInt(r.readLine());
                r.close();
                r = null;
                return cap;
            } catch (NumberFormatException | IOException e) {
                LOGGER.error("", e);
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }
        } else {
            // A missing cap.txt is logged as an error only when the directory already holds other
            // files; an empty or unlistable directory, or one holding only cap.txt.lock or
            // .clcinfo, is taken as a fresh map.
            boolean error = true;
            try {
                File parentFile = capFile.getAbsoluteFile().getParentFile();
                // When the map directory itself is a missing .idmapdir2, its parent is inspected
                // instead.
                if (!parentFile.exists() && parentFile.getName().equals(".idmapdir2")) {
                    parentFile = parentFile.getAbsoluteFile().getParentFile();
                }
                String[] list = parentFile.list();
                if (list == null || list.length == 0) {
                    error = false;
                } else {
                    if (list.length == 1 && (list[0].equals("cap.txt.lock") || list[0].equals(".clcinfo"))) {
                        // a size of 1 with a name of cap.txt.lock is probably the first capacity file.
                        // print no error.
                        error = false;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("", e);
            }

            if (error) {
                LOGGER.error(getClass().getName() + ": could not read " + capFile.getAbsolutePath());
            }

        }
        return 0;
    }

    /**
     * Falls back from cap.txt to the highest bucket number found on disk, at least
     * DEFAULT_CAPACITY; e.g. files up to 20.bucket give 20, which the constructor's setCapacity
     * rounds up to 32.
     */
    private int readCapacity() {
        int cap = readFromCapFile();
        if (cap != 0) {
            return cap;
        }
        int max = DEFAULT_CAPACITY;
        String list[] = dir.list(filter);
        if (null != list) {
            for (String elem : list) {
                try {
                    int bucket = getBucketFromFileName(elem);
                    max = Math.max(max, bucket);
                } catch (NumberFormatException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return max;
    }

    public IdMapFileSynchronized(File dir) {
        this.dir = dir;
        this.capFile = new File(dir, "cap.txt");
        int cap = readCapacity();
        // setCapacity here only rounds the value, since the field is still 0, so no rehash or
        // cap.txt write happens; a missing directory starts at DEFAULT_CAPACITY without touching
        // disk.
        if (dir.exists()) {
            setCapacity(cap);
        } else {
            this.capacity = DEFAULT_CAPACITY;
        }
    }

    /**
     * Reports false if cap.txt or any of 0.bucket to 3.bucket exists but is not writable; files
     * that do not exist count as writable, and higher buckets are not checked.
     */
    @Override
    public boolean canWrite() {
        if (capFile.exists()) {
            if (!capFile.canWrite()) {
                return false;
            }
        }
        // check the first 4 bucket files
        for (int bucketNumber = 0; bucketNumber < 4; bucketNumber++) {
            File f = new File(dir, bucketNumber + ".bucket");
            if (f.exists()) {
                if (!f.canWrite()) {
                    return false;
                }
            }
        }
        return true;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Mixes high bits of the key's hashCode into the low bits, since getBucketNumber keeps only
     * the low bits through its mask.
     */
    private static int newHash(int h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    int getBucketNumber(Object key) {
        if (key == null) {
            return 0;
        }
        int hash = newHash(key.hashCode());
        // Acts as a modulo only because capacity is a power of two; with capacity 16 the mask is
        // 15 and the bucket is the low four bits of the mixed hash. A null key always maps to
        // bucket 0.
        int bucket = hash & (capacity - 1);
        return bucket;
    }

    public int getCapacity() {
        // Reads the field under the cap.txt read lock but does not call checkCapacity, so it
        // returns the last value this instance saw.
        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        capacityReadLock.lock();
        try {
            return capacity;
        } finally {
            capacityReadLock.unlock();
        }
    }

    /**
     * Sets the capacity.
     * 
     * Acquire capacity write lock before calling!
     * 
     */
    protected void setCapacity(int initialCapacity) {
        // Rounds the request up to a power of two, e.g. 20 becomes 32 and any value of 1 or less
        // becomes 1. The field is set before rehash so getBucketNumber already uses the new mask;
        // rehash and the cap.txt write run only when a previous nonzero capacity differs.
        int oldCapacity = capacity;
        capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }
        if (oldCapacity != 0 && oldCapacity != capacity) {
            Lock capacityWriteLock = IdMapLockUtils.getFileLock(capFile, false);
            capacityWriteLock.lock();
            try {
                rehash(oldCapacity);
                writeCapacity(capacity);
            } finally {
                capacityWriteLock.unlock();
            }
        }
    }

    protected int getMaxBucketSize() {
        return DEFAULT_MAX_BUCKET_SIZE;
    }

    protected int getMaxCapacity() {
        return MAX_CAPACITY;
    }

    /**
     * Visits every bucket index below capacity, including ones with no file; entries whose path
     * fails existsPredicate are removed and only changed buckets are rewritten.
     */
    public void pruneDeletedElements(Activity progress, Predicate<String> existsPredicate) {
        // the write lock on the cap file protects the capacity while all buckets are scanned
        Lock capLock = IdMapLockUtils.getFileLock(capFile, false);
        capLock.lock();
        boolean writeCap = false;
        try {
            writeCap = this.checkCapacity();
            for (int bucket = 0; bucket < capacity; bucket++) {

                // update progress for every bucket
                if (progress != null) {
                    // Progress is reported as buckets done out of capacity, then completed with
                    // 1.0 after the locks are released.
                    progress.setProgress(bucket, capacity);
                }

                Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
                fileLock.lock();

                try {
                    Map<String, String> map = readMap(bucket);

                    boolean changed = false;
                    final Collection<String> values = map.values();

                    // remove all elements that don't exist
                    for (Iterator<String> it = values.iterator(); it.hasNext();) {
                        String relPath = it.next();
                        if (!existsPredicate.test(relPath)) {
                            // Removing through the values view's iterator drops the whole entry
                            // from the map.
                            it.remove();
                            changed = true;
                        }
                    }

                    if (changed) {
                        writeMap(bucket, map);
                    }
                } finally {
                    fileLock.unlock();
                }
            }
        } finally {
            capLock.unlock();
            // cap.txt is rewritten only after its lock is released, since writeCapacity takes that
            // lock itself.
            if (writeCap) {
                writeCapacity(capacity);
            }
        }
        if (progress != null) {
            progress.setProgress(1.0);
        }
    }

    /**
     * Moves each entry of the old bucket range to its bucket under the new capacity. The source
     * bucket starts as an empty map so it keeps only keys that still hash to it, while other
     * targets are loaded from disk and merged; e.g. growing 16 to 32, keys in bucket 4 stay in 4
     * or move to 20, and shrinking 32 to 16 sends bucket 20 to 4 and deletes 20.bucket as an empty
     * map.
     */
    private void rehash(int oldCapacity) {
        for (int bucket = 0; bucket < oldCapacity; bucket++) {
            Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
            fileLock.lock();
            try {
                Map<String, String> map = readMap(bucket);

                // put back current bucket

                Map<Integer, Map<String, String>> newBuckets = new HashMap<>();
                newBuckets.put(bucket, new HashMap<>());
                for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    int thisBucket = getBucketNumber(key);
                    Map<String, String> bucketMap = newBuckets.get(thisBucket);
                    if (bucketMap == null) {
                        // Each target is read once and cached in newBuckets, so several keys
                        // moving to the same bucket are written together.
                        bucketMap = readMap(thisBucket);
                        newBuckets.put(thisBucket, bucketMap);
                    }
                    bucketMap.put(key, value);
                }
                for (Map.Entry<Integer, Map<String, String>> entry : newBuckets.entrySet()) {
                    writeMap(entry.getKey(), entry.getValue());
                }
            } finally {
                fileLock.unlock();
            }
        }
    }

    /**
     * Locked read used by every read-modify-write path. A missing file yields an empty map; after
     * MAX_IO_TRIES failed deserializations the file is deleted as corrupt and an empty map is
     * returned, so its entries drop out of the map.
     */
    private Map<String, String> readMapFromDisk(int bucket) {
        Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), true);
        fileLock.lock();
        try {
            File f = new File(dir, bucket + ".bucket");
            if (!f.exists()) {
                LOGGER.trace("Bucket {} did not exist.", bucket);
                return new HashMap<>();
            }
            Exception lastException = null;
            int retry = 0;
            while (retry < MAX_IO_TRIES) {
                retry++;
                try (FileInputStream fis = new FileInputStream(f);
                        ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> res = (Map<String, String>) is.readObject();
                    LOGGER.trace("Read bucket {} from disk.", bucket);
                    return res;
                } catch (Exception e) {
                    lastException = e;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        LOGGER.error("", e1);
                    }
                }
            }
            LOGGER.error("Could not read from bucket " + bucket + ", file: " + f.getAbsolutePath() + " " + lastException.getMessage());
            LOGGER.error("Bucket " + bucket + " assumed corrupt");
            if (!f.delete()) {
                LOGGER.error("Could not delete bucket " + bucket + ", file: " + f.getAbsolutePath());
            } else {
                LOGGER.error("Bucket " + bucket + " deleted. file: " + f.getAbsolutePath());
            }
            return new HashMap<>();
        } finally {
            if (fileLock != null) {
                fileLock.unlock();
            }
        }
    }

    /**
     * Single attempt without a lock, used by get; any failure, including a missing bucket file,
     * returns null so get falls back to the locked read.
     */
    private Map<String, String> readMapFromDiskOptimistic(int bucket) {
        File f = getBucketFile(bucket);
        try (FileInputStream fis = new FileInputStream(f);
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));) {
            @SuppressWarnings("unchecked")
            Map<String, String> res = (Map<String, String>) is.readObject();
            return res;
        } catch (Exception e) {
            // unlocked read failed; the caller falls back to a locked read
        }
        return null;
    }

    Map<String, String> readMap(int bucket) {
        return readMapFromDisk(bucket);
    }

    private File getBucketFile(int bucket) {
        return new File(dir, bucket + ".bucket");
    }

    /**
     * An empty map deletes the bucket file instead of writing it; if that delete fails, the empty
     * map is serialized instead.
     */
    void writeMap(int bucket, Map<String, String> map) {
        // needs exclusive lock on bucket file
        Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
        fileLock.lock();
        try {
            ObjectOutputStream os = null;
            File f = new File(dir, bucket + ".bucket");

            if (map.size() == 0) { // delete bucket file of empty map
                if (!f.exists() || f.delete()) {
                    return; // shortcut return before try catch block
                }
            }

            int retry = 0;
            Exception lastException = null;
            while (retry < MAX_IO_TRIES) {
                retry++;
                try {
                    // The stream opened on the file replaces its contents; a failed attempt waits
                    // 200 ms and retries up to MAX_IO_TRIES, then only logs, so the caller gets no
                    // sign of the failure.
                    f.createNewFile();
                    os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));

                    os.writeObject(map);
                    return;

                } catch (Exception e) {
                    lastException = e;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        LOGGER.error("", e1);
                    }
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                            LOGGER.trace("Wrote bucket {} to disk", bucket);
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
            LOGGER.error("Could not write to bucket " + bucket + ", file: " + f.getAbsolutePath() + " " + lastException.getMessage(), lastException);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Rewrites every stored path equal to oldPath or below it to start with newPath instead,
     * holding the cap.txt read lock throughout.
     */
    @Override
    public void containerMoved(String oldPath, String newPath) {
        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        capacityReadLock.lock();
        boolean writeCap = this.checkCapacity();
        // read capacity only if it changed to be safe. (Perhaps a bucket was
        // purged)
        try {

            // with many buckets, only scan the bucket files that exist on disk

            if (capacity > DEFAULT_CAPACITY) {
                // Above DEFAULT_CAPACITY only bucket files present on disk are visited, skipping
                // numbers at or above capacity and names that don't parse; smaller maps try every
                // index, where a missing file reads as an empty map and nothing is written.
                String[] bucketFiles = dir.list(filter);
                if (bucketFiles != null) {
                    for (String s : bucketFiles) {
                        try {
                            int bucket = getBucketFromFileName(s);
                            if (bucket < capacity) {
                                containerMovedBucket(bucket, oldPath, newPath);
                            }
                        } catch (IOException | NumberFormatException ioe) {
                            /* ignore errors */
                        }
                    }
                }

            } else {
                for (int bucket = 0; bucket < capacity; bucket++) {
                    try {
                        containerMovedBucket(bucket, oldPath, newPath);
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }
        } finally {
            capacityReadLock.unlock();
            if (writeCap) {
                writeCapacity(capacity);
            }
        }

    }

    /**
     * Parses the text before the first dot, e.g. 17.bucket gives 17; a name like x.bucket throws
     * NumberFormatException, which callers catch.
     */
    private int getBucketFromFileName(String filename) throws NumberFormatException {
        String parseString = filename.substring(0, filename.indexOf('.'));
        int bucket = Integer.parseInt(parseString);
        return bucket;
    }

    // get write lock for bucket
    private void containerMovedBucket(int bucket, String oldPath, String newPath) throws IOException {

        Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
        fileLock.lock();
        try {
            Map<String, String> map = readMap(bucket);
            boolean changed = false;
            for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                String path = entry.getValue();

                // Matches only whole path segments: with oldPath a/b, both a/b and a/b/c match and
                // a/b/c becomes newPath + /c, while a/bc is left alone.
                if (path.startsWith(oldPath)) {
                    boolean match;
                    if (path.length() == oldPath.length()) {
                        match = true;
                    } else {
                        match = path.charAt(oldPath.length()) == '/';
                    }
                    if (match) {
                        changed = true;
                        String newPathValue = newPath + path.substring(oldPath.length());
                        entry.setValue(newPathValue);
                    }
                }
            }
            if (changed) {
                writeMap(bucket, map);
            }
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Deletes every entry whose path is the given path or lies under it, using the same segment
     * rule as containerMovedBucket, returns the removed keys and may then halve the capacity.
     */
    @Override
    public List<String> removeContainer(String path) {
        int newCapacity = 0;
        List<String> toBeRemoved = new ArrayList<>();
        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        capacityReadLock.lock();
        boolean writeCap = this.checkCapacity(); // read capacity only if it changed to be safe. (Perhaps a bucket was purged)
        try {
            int size = 0;

            if (capacity > DEFAULT_CAPACITY) {
                String[] bucketFiles = dir.list(filter);
                if (bucketFiles != null) {
                    for (String s : bucketFiles) {
                        try {
                            int bucket = getBucketFromFileName(s);
                            if (bucket < capacity) {
                                size += removeContainerFromBucket(bucket, path, toBeRemoved);
                            }
                        } catch (IOException | ClassNotFoundException ioe) {
                            LOGGER.error("", ioe);
                        } catch (NumberFormatException e) {
                            // no need to log this error.
                        }
                    }
                } else {
                    LOGGER.warn("Failed to list " + dir + " while attempting to delete " + path);
                }
            } else {
                for (int bucket = 0; bucket < capacity; bucket++) {
                    try {
                        size += removeContainerFromBucket(bucket, path, toBeRemoved);
                    } catch (IOException | ClassNotFoundException e) {
                        LOGGER.error("", e);
                    }
                }
            }
            // Shrinks when the entries left fall below a quarter of full load; e.g. capacity 32
            // gives 32 * 100 / 4 = 800, so fewer than 800 remaining entries plan a capacity of 16.
            // At capacity 1 the plan is 0, which means no change.
            if (size < getCapacity() * getMaxBucketSize() / 4) { // 25 percent
                newCapacity = getCapacity() / 2;
            }
        } finally {
            capacityReadLock.unlock();
            if (writeCap) {
                writeCapacity(capacity);
            }
        }

        // The shrink runs under the cap.txt write lock after the read lock is released, and
        // setCapacity rehashes all old buckets into the lower half.
        if (newCapacity != 0) {

            Lock capacityWriteLock = IdMapLockUtils.getFileLock(capFile, false);
            capacityWriteLock.lock();
            try {
                if (newCapacity < capacity) { // check for (newCapacity <
                    // capacity) is needed because
                    // capacity may have
                    // changed from
                    // the previous unlocked read!
                    setCapacity(newCapacity);
                }
            } finally {
                capacityWriteLock.unlock();
            }
        }
        LOGGER.trace("IdMapFileSynchronized.removeContainer({}) => {}", path, toBeRemoved);
        return toBeRemoved;
    }

    /**
     * Returns how many entries the bucket still holds after removal, which removeContainer sums to
     * decide on shrinking; the file is rewritten only when something was removed.
     */
    private int removeContainerFromBucket(int bucket, String path, List<String> removedIds) throws IOException, ClassNotFoundException {
        LOGGER.trace("IdMapFileSynchronized.removeContainerFromBucket({}, {}, {})", bucket, path, removedIds);
        Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
        fileLock.lock();
        try {
            Map<String, String> map = readMap(bucket);

            int sizeBefore = map.size();
            for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                final String relPath = entry.getValue();
                if (relPath.startsWith(path)) {
                    boolean remove;
                    if (relPath.length() == path.length()) {
                        remove = true;
                    } else {
                        remove = relPath.charAt(path.length()) == '/';
                    }

                    if (remove) {
                        it.remove();
                        removedIds.add(entry.getKey());
                    }
                }
            }

            if (map.size() != sizeBefore) {
                writeMap(bucket, map);
            }

            return map.size();
        } finally {
            fileLock.unlock();
        }
    }

    @Override
    public String get(String key) {

        LOGGER.trace("IdMapFileSynchronized.get({})", key);

        // The fast path uses the capacity this instance last saw and takes no locks; a hit returns
        // at once, while a miss or a missing or unreadable bucket falls through to the locked
        // lookup.
        if (capacity != 0) {
            // check the most often used reading in loading a few items. This
            // does not lock / synchronize the bucket file. But when we do it
            // this way we risk reading an earlier version.

            // If the item we search for has changed path we would find the old
            // path and return it whereas it is deleted, in new position or
            // perhaps moved out of our reach in share mode.If it were deleted
            // we might even show a wrong item in not share mode!

            // This will however never happen in share mode, since containers
            // move under locks and failing...

            int bucket = getBucketNumber(key);
            Map<String, String> map = readMapFromDiskOptimistic(bucket);
            if (map != null) {
                String res = map.get(key);
                if (res != null) {
                    // Usually we end here.
                    return res;
                }
            }
        }

        // we end up here if capacity changed (or bucket read error cause map is
        // null), or if item just changed.

        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        // The slow path rereads cap.txt first, so a capacity changed by another writer is picked
        // up before the bucket is recomputed; an absent key returns null.
        capacityReadLock.lock();
        boolean writeCap = this.checkCapacity(); // read capacity only if it
        // changed to be safe.
        try {

            // just search the bucket

            int bucket = getBucketNumber(key);
            Map<String, String> map = readMap(bucket);
            final String res = map.get(key);
            LOGGER.trace("IdMapFileSynchronized.get({})=> {}", key, res);
            return res;

        } finally {
            capacityReadLock.unlock();
            if (writeCap) {
                writeCapacity(capacity);
            }
        }
    }

    /**
     * Read-modify-writes the key's bucket under the cap.txt read lock and the bucket's write lock,
     * replacing any earlier value for the key.
     */
    @Override
    public void put(String key, String value) {
        LOGGER.trace("IdMapFileSynchronized.put({}, {})", key, value);
        Map<String, String> map = null;
        int newCapacity = 0;
        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        capacityReadLock.lock();
        boolean writeCap = this.checkCapacity(); // read capacity only if it changed to be safe.

        // The bucket is computed after checkCapacity so it uses the capacity just read from
        // cap.txt.
        int bucket = getBucketNumber(key);
        try {
            Lock fileLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
            fileLock.lock();
            try {
                map = readMap(bucket);
                map.put(key, value);
                writeMap(bucket, map);
            } finally {
                fileLock.unlock();
            }
            // A bucket above DEFAULT_MAX_BUCKET_SIZE entries doubles capacity, e.g. 101 entries at
            // capacity 16 plans 32, until MAX_CAPACITY is reached; the doubling itself happens
            // later under the write lock.
            if (map.size() > getMaxBucketSize() && capacity < getMaxCapacity()) {
                newCapacity = capacity * 2;
            }
        } finally {
            capacityReadLock.unlock();
            if (writeCap) {
                writeCapacity(capacity);
            }
        }

        if (newCapacity > 0) {

            Lock capacityWriteLock = IdMapLockUtils.getFileLock(capFile, false);
            capacityWriteLock.lock();
            try {
                // Capacity is rechecked under the write lock because another caller may have grown
                // it after the read lock was released; setCapacity then rehashes and rewrites
                // cap.txt.
                if (capacity < newCapacity) { // check for (capacity <
                    // newCapacity) is needed because
                    // capacity may have
                    // changed from the earlier read!
                    setCapacity(newCapacity);
                }
            } finally {
                capacityWriteLock.unlock();
            }
        }
    }

    /**
     * Returns the removed value or null; the bucket file is rewritten only when the key was
     * present, and removal never changes the capacity.
     */
    @Override
    public String remove(String key) {
        LOGGER.trace("IdMapFileSynchronized.remove({})", key);
        Lock capacityReadLock = IdMapLockUtils.getFileLock(capFile, true);
        String s;
        capacityReadLock.lock();
        final boolean writeCap = this.checkCapacity(); // read capacity only if it changed to be safe.
        try {
            int bucket = getBucketNumber(key);

            Lock bucketLock = IdMapLockUtils.getFileLock(getBucketFile(bucket), false);
            bucketLock.lock();
            try {
                Map<String, String> map = readMap(bucket);
                String o = map.remove(key);
                if (o != null) {
                    writeMap(bucket, map);
                }
                s = o;
            } finally {
                bucketLock.unlock();
            }
        } finally {
            capacityReadLock.unlock();
            if (writeCap) {
                writeCapacity(capacity);
            }
        }
        return s;
    }
}
