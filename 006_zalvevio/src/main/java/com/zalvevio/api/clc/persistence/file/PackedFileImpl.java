/*
 * Stores serialized Java objects under integer ids in one file made of 16-byte blocks: a 32-byte
 * header, a data area, and a trailing structure section with jump pairs, free block regions and
 * the entry table. Instances are shared per absolute path through a static cache with reference
 * counting, and the last close writes the header and structure back if anything changed. A write
 * serializes and optionally compresses an object in memory, frees its old blocks, then places it
 * in the first large free region or at the end, chaining fragments with jumps that readers follow.
 * A read takes the read lock, streams the blocks back through decompression, and is retried once
 * if the file changed on disk since its structure was loaded. Static helpers convert a file
 * between format versions by copying every entry in parallel into a temporary file, checking
 * content hashes and renaming it over the original.
 */
package com.zalvevio.api.clc.persistence.file;

import com.zalvevio.api.base.io.ObjectInputStream_Clc;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleLong;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.base.util.ZstdNativeLibrariesEnforcer;
import com.zalvevio.api.clc.datatypes.linkeddata.AbstractLinkedDataClcObject;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataClcObjectUtils;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyIoListBlock;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.data.BufferPool;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4FrameOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * PackedFile gives access to (serializable) objects persisted in a file. The
 * objects are added and deleted on demand.
 */
public class PackedFileImpl implements PackedFile {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "PackedFile");
  private static final int FLAG_LAZY_REFERENCE_USER = 0x1;
  
  /**
   * Whether the entry stored in this location is compressed.
   */
  public static final int FLAG_COMPRESSED = 0x2;

  /**
   * Set only on entry 0, when it is a ClcObjectHolder of an AbstractLinkedDataClcObject type. When
   * an existing entry 0 lacks it, opening turns linked data off for the instance. When it is
   * present, the byte-array methods round-trip entries through objects.
   */
  public static final int FLAG_HAS_LINKED_DATA = 0x4;

  /**
   * How many entry records are parsed when the file is opened; the rest stay on disk until first
   * needed. Entry 0 is written first, so it is normally among these.
   */
  private static final int ENTRIES_TO_READ_UP_FRONT = 10;

  /**
   * Every position in the file is a block index, and the byte offset is the index shifted left by
   * BLOCK_SHIFT, so block 5 starts at byte 80.
   */
  private static final int BLOCK_SIZE = 16;
  /**
   * Low bits of a byte count within a block; (x + BLOCK_MASK) & ~BLOCK_MASK rounds x up to whole
   * blocks, e.g. 40 becomes 48.
   */
  private static final int BLOCK_MASK = 16 - 1;
  private static final int BLOCK_SHIFT = Integer.numberOfTrailingZeros(BLOCK_SIZE);

  /**
   * The header fills blocks 0 and 1 (32 bytes), but only the first 16 bytes carry data, so the
   * data area starts at block 2.
   */
  private static final int INITIAL_DATA_BLOCKS = 2;
  /**
   * Minimum size, in blocks, of a free region that findStartPosition will start a write in;
   * smaller gaps stay free until neighbouring frees merge them into a larger region.
   */
  private static final int SMALL_BLOCK_LIMIT = 10;

  /**
   * Process-wide default for the format of files created from now on: KNOWN_VERSION_NUMBER when
   * true, LATEST_VERSION_WITHOUT_COMPRESSION when false. Existing files keep the version in their
   * header.
   */
  private static boolean compressionEnabledForNewFiles = true;

  /**
   * Controls whether overWriteObject strips linked data out of LazyIoListBlock objects and tags
   * entry 0; the constructor turns it off when an existing entry 0 lacks FLAG_HAS_LINKED_DATA.
   */
  private boolean linkedDataEnabled = true;

  /**
   * Remember original name of file
   */
  File fileSrc;
  /**
   * Read lock for lookups and reads; write lock for anything that changes entries, jumps, free
   * regions or fileEnd. The static cache methods lock on the class instead.
   */
  ReentrantReadWriteLock lock;
  /**
   * Shared handle; read-only until beginWrite reopens it in rw mode, and null while closed or when
   * the file was missing at open. Its seek position is shared, so readers take fileLock before
   * using it.
   */
  RandomAccessFile file;
  /**
   * Last-modified time that the loaded structure matches, or -1 until first set. It is compared
   * with the file on disk to detect outside changes, both when a cached instance is reused and
   * after reads.
   */
  long fileModificationTime = -1;
  /**
   * Guards the seek position of the shared handle among readers; a reader that cannot get it at
   * once opens its own handle (see acquireReaderFile).
   */
  Lock fileLock;
  /**
   * True while the handle is opened with mode "r"; actClose writes back only when this is false.
   */
  private boolean isReadOnly = true;

  /**
   * Instance version #
   */
  volatile long version;
  /**
   * Width in bytes of each block index, length and flags value in the structure section: 4 for
   * format versions below 2, 8 otherwise. An entry record is 4 + 3 * blockPointerSize bytes, i.e.
   * 28 with 8-byte pointers.
   */
  int blockPointerSize = 8;

  /**
   * Jump pointers for linked list
   */
  SortedSet<DoubleLong> jumps;
  /**
   * List of free blocks
   */
  SortedSet<DoubleLong> emptyRegions;
  /**
   * Table of entries Sometimes entries represent an allocated id with without content (block == -1)
   */
  Map<Integer, ObjectEntry> entries;
  /**
   * Written entries ordered by start block, built lazily for readNeighborhood; every write, delete
   * or allocation sets it to null so it is rebuilt from the current entries.
   */
  List<ObjectEntry> sortedIds;
  /**
   * Index of each id within sortedIds, built together with it.
   */
  Map<Integer, Integer> id2sortIndex;
  /**
   * Number of entry records still on disk and not yet in entries. Being volatile, it can be tested
   * without locking before ensureEntriesInitialized enters its synchronized block.
   */
  volatile int entriesToLazyLoad;
  /**
   * Byte offset just after the eagerly parsed entry records, where lazyLoadEntries resumes
   * reading.
   */
  long entriesFileOffset;

  /**
   * One row of the entry table. lengthInBytes is the stored length without block padding (the
   * compressed length when FLAG_COMPRESSED is set), and flags is a bit set of FLAG_ values. An id
   * reserved by allocateNewId has all three fields set to -1.
   */
  private static class ObjectEntry {
    private long startBlock;
    private long lengthInBytes;
    private long flags;
    private int id;

    public ObjectEntry(long startBlock, long lengthInBytes, long flags, int id) {
      this.startBlock = startBlock;
      this.lengthInBytes = lengthInBytes;
      this.flags = flags;
      this.id = id;
    }

    public long getStartBlock() {
      return startBlock;
    }

    public long getLengthInBytes() {
      return lengthInBytes;
    }

    public long getFlags() {
      return flags;
    }

    public int getId() {
      return id;
    }

    /**
     * False for ids allocated but never written; such entries occupy no blocks.
     */
    private boolean hasValidStartBlock() {
      return startBlock >= 0;
    }
  }

  /**
   * Entry count from the header; countObjects reports it while records are still waiting to be
   * lazily loaded.
   */
  private int initialEntryCount = 0;

  /**
   * Size of file on disk, in blocks.
   */
  long fileEnd;

  /**
   * Does the file need be written upon close?
   */
  private boolean isDirty;

  /**
   * Highest format version this code reads; a newer file fails with
   * UnknownPackedFileVersionException. Version 4 compresses with Zstd, 3 with LZ4, and 2 stores
   * raw data with 8-byte pointers.
   */
  private static final int KNOWN_VERSION_NUMBER = 4;

  // latest version without compression support
  private static final int LATEST_VERSION_WITHOUT_COMPRESSION = 2;

  // latest version with compression but without Zstd
  private static final int LATEST_VERSION_WITHOUT_ZSTD = 3;

  /**
   * Open and recently closed instances keyed by absolute path, guarded by the class monitor.
   * Insertion order makes cleanUpCache drop the oldest unused entries first.
   */
  private static final Map<String, PackedFileImpl> FILE_TO_PACKED_FILE = new LinkedHashMap<>();

  // Keep a store of a few of the unused open PackedFiles.
  private static final int MAX_UNUSED_FILES_TO_KEEP_AROUND = 5;
  /**
   * An unused kept-around instance is evicted by cleanUpCache once this many milliseconds have
   * passed since its last close.
   */
  private static final long MS_TO_KEEP_AROUND = 2_000;

  /**
   * Fixed at construction. When true, the last close leaves the instance in the cache with a
   * timestamp, so a later open within MS_TO_KEEP_AROUND can skip reparsing if the file is
   * unchanged.
   */
  private final boolean keepAround;
  /**
   * Time of the last close of a keepAround instance; -1 until then.
   */
  private long timeStamp = -1;

  /**
   * Buffer size wrapped around the Zstd decompression stream.
   */
  private static final int ZSTD_BUFFER_SIZE = 65536;

  /**
   * Exclusive upper bound for random ids from createNewId, equal to 2^30 - 1.
   */
  private static final int MAX_ID = 1073741823;

  /**
   * Drops every cached instance with no open references, whatever its age, so the next open
   * reparses the file.
   */
  public synchronized static void clearCache() {
    Iterator<Map.Entry<String, PackedFileImpl>> it = FILE_TO_PACKED_FILE.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, PackedFileImpl> entry = it.next();
      PackedFileImpl packedFile = entry.getValue();
      if (packedFile.refCount.get() == 0) {
        it.remove();
      }
    }
  }

  public synchronized static void setCompressionEnabledForNewFiles(boolean enabled) {
    compressionEnabledForNewFiles = enabled;
  }

  public synchronized static boolean isCompressionEnabledForNewFiles() {
    return compressionEnabledForNewFiles;
  }

  /**
   * Instance usage count
   */
  private AtomicInteger refCount = new AtomicInteger(0);


  /**
   * Compresses a .clc-file using Zstd compression of the individual items in the file,
   * allowing individual data items to be retrieved without decompressing the entire .clc-file
   * @param file The .clc-file to be compressed
   * @param activity Activity used for monitoring progress and enabling stops
   * @throws IOException if there are any problems reading from or writing to the file
   * @throws ClassNotFoundException if reading an object from the .clc-file fails
   * @throws InterruptedException if the activity receives a stop signal
   */
  public static void compressFile(File file, Activity activity) throws IOException, ClassNotFoundException, InterruptedException {
    // Version 4 means each written entry is rewritten with Zstd, except entry 0, which
    // CompressedOutputStream never compresses.
    convertToSpecificFileTypeVersion(file, KNOWN_VERSION_NUMBER, activity);
  }

  public static void decompressFile(File file, Activity activity) throws IOException, ClassNotFoundException, InterruptedException {
    activity.setCurrentActivity("Decompressing " + file.getName());
    // Version 2 has no compression support, so every entry is rewritten as raw serialized bytes.
    convertToSpecificFileTypeVersion(file, LATEST_VERSION_WITHOUT_COMPRESSION, activity);
  }

  /**
   * Rewrites a file in another format version through a temporary file. Entries are copied while
   * the original's read lock is held, so writers through the same instance wait. The copy is then
   * reopened from disk and checked for the same id count and matching hashes of the decompressed
   * bytes before it is swapped in. The swap is refused with an IOException unless this conversion
   * holds the only reference to the original. On interruption the temporary file and its linked
   * folder are deleted.
   */
  private static void convertToSpecificFileTypeVersion(File originalFile, int newVersion, Activity activity) throws IOException, ClassNotFoundException, InterruptedException {
    // Created beside the original, so the final renameTo moves it within one folder.
    File newFile = FileUtil.getTempFile(originalFile.getParentFile(), "conversionTemp", ".tmp");
    PackedFileImpl originalPackedFile = null;
    PackedFileImpl newPackedFile = null;
    boolean hasReadLock = false;
    try {
      originalPackedFile = PackedFileImpl.getPackedFile(originalFile);
      // Holding the read lock blocks writes through this instance while its entries are copied; it
      // is released before the swap, whose close takes the write lock.
      originalPackedFile.lock.readLock().lock();
      hasReadLock = true;
      // keepAround is false, so the temporary file's instance leaves the cache on close; the
      // version argument only takes effect for an empty or missing file.
      newPackedFile = PackedFileImpl.getPackedFile(newFile, false, newVersion);
      newPackedFile.setLinkedDataEnabled(originalPackedFile.isLinkedDataEnabled());
      // The main object is copied first as an object, so that when it carries
      // FLAG_HAS_LINKED_DATA, the byte-array copies below also go through objects in the new file.
      if (originalPackedFile.isLinkedDataStoredInThisFile()) {
        newPackedFile.writeMainObject(originalPackedFile.readMainObject());
      }

      Set<Integer> sourceAllIds = originalPackedFile.getAllIds();
      // Hash of each written entry's decompressed bytes, filled by the copy tasks and checked
      // later by validatePackedFile; placeholder ids get no hash.
      ConcurrentHashMap<Integer, Integer> sourceHashPerId = new ConcurrentHashMap<>();
      AtomicInteger count = new AtomicInteger(0);
      // 80% of the progress goes to copying; the remaining 20% goes to verification below.
      Activity childActivity = activity.getChildActivity(0.8);
      PackedFileImpl originalPackedFileFinal = originalPackedFile;
      PackedFileImpl newPackedFileFinal = newPackedFile;
      // First IOException from any task; tasks that start later see it and return without work.
      AtomicReference<IOException> exception = new AtomicReference<>();
      // Reads and compression of different ids run in parallel; overWriteByteArray compresses
      // before taking the new file's write lock, so only block placement is serialized.
      ExecutorService executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
      // A stop request ends submission; tasks already queued check it themselves.
      for (Integer id : sourceAllIds) {
        try {
          activity.checkStop();
        } catch (InterruptedException interrupted) {
          break;
        }
        executor.submit(() -> {
          try {
            if (exception.get() != null) {
              return;
            }
            activity.checkStop();
            // Ids allocated but never written have no data to read, so their -1 row is put
            // directly into the new file's table.
            if (originalPackedFileFinal.entries.get(id).hasValidStartBlock()) {
              byte[] ba = originalPackedFileFinal.readByteArray(id);
              sourceHashPerId.put(id, Arrays.hashCode(ba));
              // Re-encoded in the new file's format: readByteArray returns decompressed bytes, and
              // overWriteByteArray compresses them if the new version supports it.
              newPackedFileFinal.overWriteByteArray(id, ba);
            } else {
              newPackedFileFinal.entries.put(id, originalPackedFileFinal.entries.get(id));
            }
          } catch (InterruptedException interrupted) {
            return;
          } catch (IOException ioe) {
            exception.compareAndSet(null, ioe);
          }
          // Progress updates come from many threads, so they are serialized on the child activity.
          synchronized (childActivity) {
            childActivity.setProgress(count.incrementAndGet(), sourceAllIds.size());
          }
        });
      }
      executor.shutdown();
      // Blocks until every queued task has finished; the seven-day timeout makes the wait
      // practically unbounded.
      executor.awaitTermination(7, TimeUnit.DAYS);
      originalPackedFile.lock.readLock().unlock();
      hasReadLock = false;

      // Throws InterruptedException if a stop was requested, which the catch below turns into
      // deleting the temporary file.
      activity.checkStop();

      if (exception.get() != null) {
        throw exception.get();
      }

      //  If there is a packedfile instance of the compressed file,
      //  it probably has inconsistent metadata,
      //  which would cause problems
      synchronized (PackedFileImpl.class) {
        // Closing writes the new file's header and structure to disk. The variable is nulled so
        // the finally block does not close it again, which would push the reference count below
        // zero and throw.
        newPackedFile.close();
        newPackedFile = null;
        // One reference is this conversion's own; any other means someone else has the original
        // open, and replacing the file under them is refused.
        if (originalPackedFile.refCount.get() != 1) {
          newFile.delete();
          throw new IOException("File cannot be converted while in use: " + originalFile.getAbsolutePath());
        }

        removeFilesFromCache(newFile);
        // Reopened from disk rather than reused, so the checks below see exactly what was written.
        newPackedFile = PackedFileImpl.getPackedFile(newFile); // make sure that we are prepared to abort
      }
      int destNumberOfIds = newPackedFile.getAllIds().size();
      int sourceNumberOfIds = sourceAllIds.size();
      // Ids allocated without data count on both sides, since both counts come from getAllIds.
      if (sourceNumberOfIds != destNumberOfIds) {
        throw new IOException("Not all entries were copied correctly");
      }
      activity.setCurrentActivity("Verifying");
      // Only ids that had data are verified, by rereading them and comparing hashes.
      validatePackedFile(newPackedFile, activity.getChildActivity(0.2), sourceHashPerId);

      activity.checkStop();

      //  If there is a packedfile instance of the compressed file,
      //  it probably has inconsistent metadata,
      //  which would cause problems
      synchronized (PackedFileImpl.class) {
        newPackedFile.close();
        newPackedFile = null;
        // Checked again because another user may have opened the original during verification,
        // when the class lock was not held.
        if (originalPackedFile.refCount.get() != 1) {
          newFile.delete();
          LinkedDataClcObjectUtils.deleteLinkedFolder(newFile.toPath());
          throw new IOException("File cannot be converted while in use: " + originalFile.getAbsolutePath());
        }
        // This is the last reference, so closing also runs actClose on the original and, without
        // keepAround, drops it from the cache.
        originalPackedFile.close();
        originalPackedFile = null;

        // Both paths leave the cache so a later getPackedFile parses the renamed file afresh; this
        // throws if either is still in use.
        removeFilesFromCache(originalFile, newFile);

        // The original goes first because renameTo may not replace an existing file; if the rename
        // then fails, the converted temporary file is what remains.
        originalFile.delete();
        LinkedDataClcObjectUtils.deleteLinkedFolder(originalFile.toPath());
        boolean renameSucceeded = newFile.renameTo(originalFile);
        if (renameSucceeded) {
          File originalLinkedFolder = LinkedDataClcObjectUtils.getLinkedFolder(originalFile.toPath()).toFile();
          File newLinkedFolder = LinkedDataClcObjectUtils.getLinkedFolder(newFile.toPath()).toFile();
          // A linked folder exists only when linked data was written, so its absence is not a
          // failure.
          if (newLinkedFolder.exists()) {
            renameSucceeded = newLinkedFolder.renameTo(originalLinkedFolder);
          }
        }


        if (!renameSucceeded) {
          throw new IOException("Could not rename file \"" + newFile.getAbsolutePath() + "\" to \"" + originalFile + "\"");
        }
      }
    } catch (InterruptedException e) {
      //  If the thread is interrupted, we must clean up the intermediate file
      if (originalFile.exists() && newFile.exists()) {
        newFile.delete();
        LinkedDataClcObjectUtils.deleteLinkedFolder(newFile.toPath());
      }
      throw e;
    } finally {
      // Each variable is nulled after its explicit close above, so only paths that left early
      // reach these closes.
      if (originalPackedFile != null) {
        originalPackedFile.close();
        if (hasReadLock) {
          originalPackedFile.lock.readLock().unlock();
        }
      }
      if (newPackedFile != null) {
        newPackedFile.close();
      }
    }
  }

  //  Check that all entries in the file are readable, and that they contain the same content as in the source
  private static void validatePackedFile(PackedFileImpl destinationPackedFile, Activity activity, Map<Integer, Integer> sourceFileHashPerId) throws IOException, InterruptedException {
    // Uses the same parallel pattern as the copy: tasks stop early once an error is recorded, and
    // only the first IOException is kept and thrown after all tasks finish.
    AtomicReference<IOException> exception = new AtomicReference<>();
    AtomicInteger count = new AtomicInteger(0);
    ExecutorService executor = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
    for (Map.Entry<Integer, Integer> idAndHash : sourceFileHashPerId.entrySet()) {
      try {
        activity.checkStop();
      } catch (InterruptedException interrupted) {
        break;
      }
      executor.submit(() -> {
        if (exception.get() != null) {
          return;
        }
        try {
          activity.checkStop();
          int id = idAndHash.getKey();
          ObjectEntry newFileEntry = destinationPackedFile.entries.get(id);
          // An entry without a start block means the copy never wrote it.
          if (!newFileEntry.hasValidStartBlock()) {
            exception.compareAndSet(null, new IOException("Entry with id " + id + " does not have a valid starting block"));
          } else {
            try {
              byte[] ba = destinationPackedFile.readByteArray(id);
              int hashOld = idAndHash.getValue();
              // Same measure as during copying, taken over decompressed bytes, so a change of
              // compression does not affect the comparison.
              int hashNew = Arrays.hashCode(ba);
              if (hashOld != hashNew) {
                exception.compareAndSet(null, new IOException("Entry with id " + id + " does not have correct content"));
              }
            } catch (IOException e) {
              exception.compareAndSet(null, e);
            }
          }
          synchronized (activity) {
            activity.setProgress(count.incrementAndGet(), sourceFileHashPerId.size());
          }
        } catch (InterruptedException ignored) {
          //  User wants to stop
        }
      });
    }
    executor.shutdown();
    executor.awaitTermination(7, TimeUnit.DAYS);

    activity.checkStop();

    if (exception.get() != null) {
      throw exception.get();
    }
  }

  /**
   * Refuses to evict an instance that still has references, since a later open would then build a
   * second instance for the same file; unknown paths are ignored.
   */
  private static synchronized void removeFilesFromCache(File... files) {
    for (File file : files) {
      String absolutePath = file.getAbsolutePath();
      PackedFileImpl packedFile = FILE_TO_PACKED_FILE.get(absolutePath);
      if (packedFile != null) {
        if (packedFile.refCount.get() != 0) {
          throw new IllegalStateException("Cannot remove PackedFile from cache if it is in use");
        }
      }
      FILE_TO_PACKED_FILE.remove(absolutePath);
    }
  }

  /**
   * Obtain instance.
   *
   * @param file
   * @return
   * @throws IOException
   */
  public synchronized static PackedFileImpl getPackedFile(File file) throws IOException {
    // Files created through this call get the version chosen by compressionEnabledForNewFiles,
    // while existing files keep theirs. keepAround is false, so the instance leaves the cache on
    // its last close.
    return getPackedFile(file, false, getVersionNumberForNewFiles());
  }

  /**
   * Only a newly created file is affected: it gets version 2, without compression. An existing or
   * cached file keeps its version.
   */
  public synchronized static PackedFileImpl getPackedFileMaximumCompatibility(File file) throws IOException {
    return getPackedFile(file, false, LATEST_VERSION_WITHOUT_COMPRESSION);
  }

  /**
   * Obtain instance with more than one reference. This should be used only for uses that
   * needs to permit a call to getPackedFile().
   *
   * @param file
   * @return
   * @throws IOException
   */
  public synchronized static PackedFileImpl getPackedFileForMultiUse(File file) throws IOException {
    // keepAround is true only for an instance created by this call; a cached instance keeps the
    // setting it was first created with.
    return getPackedFile(file, true, getVersionNumberForNewFiles());
  }

  
  /**
   * Obtain instance to be used for reading only. If the file does not exist an FileNotFoundException is thrown.
   *
   * @param file
   * @return
   * @throws IOException
   */
  public synchronized static PackedFileImpl getPackedFileForReading(File file) throws IOException {
    String absPath = file.getAbsolutePath();
    // A cached instance counts as existing, so a file that is open but not yet on disk can still
    // be opened here.
    PackedFileImpl pf = FILE_TO_PACKED_FILE.get(absPath);
    if (pf == null && !file.exists()) {
      throw new FileNotFoundException("File does not exist: " + absPath);
    }
    return getPackedFile(file, true, getVersionNumberForNewFiles());
  }

  /**
   * Obtain instance.
   *
   * @param file
   * @param keepAround If true a copy of the PackedFileImpl is kept around after the last reference is closed in order to avoid reparsing the file.
   * This is a BAD idea if the file will be deleted.
   * @param packedFileVersionNumber the desired file version number in case we are creating an empty file
   * @return
   * @throws IOException
   * @post returnedValue.isClosed == false
   */
  protected synchronized static PackedFileImpl getPackedFile(File file, boolean keepAround, int packedFileVersionNumber) throws IOException {
    // A cached instance is reused, after a refresh if it is unused; keepAround and the version
    // only matter when a new instance is built.
    PackedFileImpl pf = findInCache(file, keepAround);
    if (pf == null) {
      pf = createNewPackedFileObject(file, keepAround, packedFileVersionNumber);
    }

    // Each successful get must be paired with one close.
    pf.refCount.incrementAndGet();
    return pf;
  }

  private synchronized static PackedFileImpl findInCache(File file, boolean keepAround) throws IOException {
    String absPath = file.getAbsolutePath();
    PackedFileImpl pf = FILE_TO_PACKED_FILE.get(absPath);
    if (pf != null) {
      // May return a replacement instance when the file changed on disk.
      pf = refreshCachedCopyIfNeeded(file, keepAround, absPath, pf);
    }
    return pf;
  }

  private synchronized static PackedFileImpl createNewPackedFileObject(File file, boolean keepAround, int packedFileVersionNumber) throws IOException {
    PackedFileImpl pf;
    pf = new PackedFileImpl(file, keepAround, packedFileVersionNumber);
    // Runs before insertion because the new instance still has refCount 0 and timeStamp -1, so
    // cleanUpCache would otherwise evict it at once.
    cleanUpCache();
    FILE_TO_PACKED_FILE.put(file.getAbsolutePath(), pf);

    return pf;
  }

  /**
   * NOTE: MUST be run in a synchronized context
   */
  private synchronized static void cleanUpCache() {
    // Unused instances idle longer than MS_TO_KEEP_AROUND are removed; of the remaining unused
    // ones, only the newest MAX_UNUSED_FILES_TO_KEEP_AROUND stay. Example: with 7 recently closed
    // unused instances, the 2 earliest in insertion order are removed.
    long now = System.currentTimeMillis();
    List<String> unusedFiles = new ArrayList<>();
    // Remove all files that are unused and timed out.
    // Count how many non-used, non-timed out files remain
    Iterator<Map.Entry<String, PackedFileImpl>> it = FILE_TO_PACKED_FILE.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, PackedFileImpl> entry = it.next();
      PackedFileImpl packedFile = entry.getValue();
      if (packedFile.refCount.get() == 0) {
        if (packedFile.timeStamp < now - MS_TO_KEEP_AROUND) {
          it.remove();
        } else {
          unusedFiles.add(entry.getKey());
        }
      }
    }
    if (MAX_UNUSED_FILES_TO_KEEP_AROUND < unusedFiles.size()) {
      FILE_TO_PACKED_FILE.keySet().removeAll(unusedFiles.subList(0, unusedFiles.size() - MAX_UNUSED_FILES_TO_KEEP_AROUND));
    }
  }

  /**
   * NOTE: MUST be run in a synchronized context
   */
  private synchronized static PackedFileImpl refreshCachedCopyIfNeeded(File file, boolean keepAround, String absPath, PackedFileImpl pf) throws IOException {
    // Only unused instances are checked. One with open references is returned as is, because its
    // handle is open and its structure may hold unsaved changes.
    if (pf.refCount.get() == 0) {
      // check and see if the file has been modified...
      long lastModified = pf.fileSrc.lastModified();
      // The file changed since the last load, so a fresh instance replaces this one in the cache;
      // the default version applies only if the file is now empty.
      if (pf.fileModificationTime != lastModified) {
        pf = new PackedFileImpl(file, keepAround);
        FILE_TO_PACKED_FILE.put(absPath, pf);
      } else {
        // The file is unchanged: the parsed structure is reused, and only the handle, which
        // actClose closed, is reopened read-only.
        pf.initRaf(pf.fileSrc);
      }
    }
    return pf;
  }

  /**
   * Used when a cached copy is rebuilt; the version only matters if the file turns out to be
   * empty.
   */
  private PackedFileImpl(File file, boolean keepAround) throws IOException {
    this(file, keepAround, getVersionNumberForNewFiles());
  }

  /**
   * Initialize
   *
   * @param file
   * @param keepAround
   * @param packedFileVersionNumber the desired file version number in case we are creating an empty file
   * @throws IOException
   */
  private PackedFileImpl(File file, boolean keepAround, int packedFileVersionNumber) throws IOException {
    if (LOGGER.isDebugEnabled()) {
      if (file.exists()) {
        LOGGER.debug(String.format("Opening PackedFile %s of size %,d bytes", file.getAbsolutePath(), file.length()));
      } else {
        LOGGER.debug(String.format("Creating PackedFile %s", file.getAbsolutePath()));
      }
    }
    this.lock = new ReentrantReadWriteLock();
    this.fileLock = new ReentrantLock();
    this.keepAround = keepAround;
    boolean constructionDone = false;
    try {
      this.fileSrc = file;
      this.isDirty = false;
      // Parses the header and structure, or sets up an empty structure for an empty or missing
      // file; the handle stays open read-only.
      this.initAndReadInitialInfo(file, packedFileVersionNumber);
      constructionDone = true;
      // initAndReadInitialInfo always loads entry 0 when it exists, so this check sees it even
      // while other records are still pending.
      ObjectEntry entry = entries.get(0);
      if (entry != null && (entry.getFlags() & FLAG_HAS_LINKED_DATA) == 0) {
        setLinkedDataEnabled(false);
      }
    } finally {
      // On failure the handle opened by initRaf is closed, since no instance will exist to close
      // it later.
      if (constructionDone == false) {
        // init failed, so don't leak RAF
        if (this.file != null) {
          this.file.close();
        }
      }
    }
  }

  /**
   * Loads the on-disk layout: the header at block 0, then a structure section starting at block
   * fileEnd with jump pairs, free regions and entry records, each section padded to whole blocks.
   * Also records the modification time the structure matches. Runs at construction and again from
   * reinitializeIfNeeded, replacing jumps, free regions and entries.
   */
  private void initAndReadInitialInfo(File fileToLoad, int packedFileVersionNumber) throws IOException {
    boolean exists = initRaf(fileToLoad);
    this.fileModificationTime = fileToLoad.lastModified();
    jumps = new TreeSet<>();
    emptyRegions = new TreeSet<>();
    if (fileToLoad.length() == 0) {
      entries = new ConcurrentHashMap<>();
      // For an empty file, version is built with the magic 'C','L','C',0 in the high 32 bits and
      // the requested format version in the low 32 bits, the same layout read from an existing
      // header; data will start at block 2.
      version = 'C';
      version <<= 8;
      version += 'L';
      version <<= 8;
      version += 'C';
      version <<= 8;
      version <<= 32;
      version += packedFileVersionNumber;
      fileEnd = INITIAL_DATA_BLOCKS;
      if (!exists) {
        // A missing file is marked dirty; the header and structure are only written if a later
        // write opens the handle read-write.
        this.isDirty = true;
      }
      return;
    }
    // The whole header is read at once: bytes 0-3 magic, 4-7 version number, 8-9 jump count, 10-11
    // free-region count, 12-15 entry count, all big-endian.
    byte[] info = new byte[INITIAL_DATA_BLOCKS << BLOCK_SHIFT];
    file.seek(0);
    file.readFully(info);
    version = readFromArray(info, 0, 4);
    if (version != (('C' << 24) + ('L' << 16) + ('C' << 8))) {
      IOException e = new IOException("Not a CLC packed file: '" + fileToLoad.getAbsolutePath() + "'");
      LOGGER.debug("Packed file '" + fileToLoad.getAbsolutePath() + "' read " + version + ", expected: " + (('C' << 24) + ('L' << 16) + ('C' << 8))
          + " ('CLC')", e);
      throw e;
    }
    // The magic moves to the high word, matching the layout used for new files.
    version <<= 32;
    int versionNumber = (int) readFromArray(info, 4, 4);
    if (versionNumber > KNOWN_VERSION_NUMBER) {
      throw new UnknownPackedFileVersionException("Unsupported version of CLC file. Version number: " + versionNumber);
    }
    version += versionNumber;
    blockPointerSize = versionNumber < 2 ? 4 : 8;
    int jumpCount = (int) readFromArray(info, 8, 2);
    int emptyCount = (int) readFromArray(info, 10, 2);
    // read entry count
    initialEntryCount = (int) readFromArray(info, 12, 4);
    // Section sizes are rounded up to whole blocks: + binds tighter than &, so this is (count *
    // size + 15) & ~15. With 8-byte pointers, 3 jumps take 48 bytes, 1 free region 16, and 5
    // entries 5 * 28 = 140, rounded to 144, so 208 bytes trail the data.
    int len = jumpCount * 2 * blockPointerSize + BLOCK_SIZE - 1 & ~BLOCK_MASK;
    len += emptyCount * 2 * blockPointerSize + BLOCK_SIZE - 1 & ~BLOCK_MASK;
    int lenWithoutEntries = len;
    len += initialEntryCount * (4 + 3 * blockPointerSize) + BLOCK_SIZE - 1 & ~BLOCK_MASK;
    // Minus binds tighter than >>, so fileEnd is the block where the structure section begins. For
    // a 1,232-byte file with the 208 bytes above, that is (1232 - 208) / 16 = block 64.
    fileEnd = file.length() - len >> BLOCK_SHIFT;

    int entriesToReadUpFront = Math.min(initialEntryCount, ENTRIES_TO_READ_UP_FRONT);
    entriesToLazyLoad = initialEntryCount - entriesToReadUpFront;
    // Only the jumps, the free regions and the first few entry records are read now. Entry records
    // have no padding between them, so the remaining records follow contiguously.
    byte[] data = new byte[lenWithoutEntries + entriesToReadUpFront * (4 + 3 * blockPointerSize)];
    file.seek(fileEnd << BLOCK_SHIFT);
    file.readFully(data);
    entriesFileOffset = file.getFilePointer();
    int offset = 0;

    for (int i = 0; i < jumpCount; i++) {
      long n1 = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      long n2 = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      jumps.add(new DoubleLong(n1, n2));
    }

    // Skips the zero padding after the jump section to reach the block-aligned free-region
    // section.
    offset = offset + (BLOCK_SIZE - 1) & ~BLOCK_MASK;
    for (int i = 0; i < emptyCount; i++) {
      long n1 = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      long n2 = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      emptyRegions.add(new DoubleLong(n1, n2));
    }
    offset = offset + (BLOCK_SIZE - 1) & ~BLOCK_MASK;
    // id -> data for non fragmented entries
    entries = new ConcurrentHashMap<>();

    readEntries(entriesToReadUpFront, data, offset);

    // If entry 0 is not among the first records, everything is loaded now, because the constructor
    // and reads of id 0 rely on entry 0 being present without lazy loading.
    if ((!entries.containsKey(0)) && (0 < entriesToLazyLoad)) {
      // this is an obvious place to load the data for entry 0 (when full)
      lazyLoadEntries();
    }
  }


  private static int getVersionNumberForNewFiles() {
    if (!isCompressionEnabledForNewFiles()) {
      return LATEST_VERSION_WITHOUT_COMPRESSION;
    }
    return KNOWN_VERSION_NUMBER;
  }

  /**
   * Each record is a 4-byte id followed by start block, length and flags, each blockPointerSize
   * bytes wide; a later record with the same id replaces an earlier one in the map.
   */
  private void readEntries(int count, byte[] data, int offset) {
    for (int i = 0; i < count; i++) {
      int id = (int) readFromArray(data, offset, 4);
      offset += 4;
      long startBlock = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      long blockLength = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      long flags = readFromArray(data, offset, blockPointerSize);
      offset += blockPointerSize;
      entries.put(id, new ObjectEntry(startBlock, blockLength, flags, id));
    }
  }

  /**
   * Double-checked: the volatile count is tested without a lock, then again under the entries
   * monitor, so only one thread loads the pending records.
   */
  private void ensureEntriesInitialized() {
    if (0 < entriesToLazyLoad) {
      synchronized (entries) {
        if (0 < entriesToLazyLoad) {
          lazyLoadEntries();
        }
      }
    }
  }

  /**
   * Built only from written entries; rows with start block -1 are left out and so have no index in
   * id2sortIndex.
   */
  private void ensureSortedIdsInitialized() {
    synchronized (entries) {
      if (sortedIds == null) {
        sortedIds = entries.values().stream().filter(ObjectEntry::hasValidStartBlock).
            sorted(Comparator.comparingLong(ObjectEntry::getStartBlock)).collect(Collectors.toList());
        id2sortIndex = new HashMap<>();
        for (int i = 0; i < sortedIds.size(); i++) {
          id2sortIndex.put(sortedIds.get(i).getId(), i);
        }
      }
    }
  }

  /**
   * Reads every pending record in one go from entriesFileOffset through the shared handle, holding
   * fileLock so concurrent readers do not move its seek position mid-read. I/O failures are
   * rethrown unchecked because ensureEntriesInitialized is also reached from methods such as
   * allocateNewId that declare no IOException.
   */
  private void lazyLoadEntries() {
    byte[] data = new byte[entriesToLazyLoad * (4 + 3 * blockPointerSize)];
    fileLock.lock();
    try {
      file.seek(entriesFileOffset);
      file.readFully(data);
    } catch (IOException e) {
      throw new PersistenceExceptionUnchecked("Failed to lazy-load .clc-file structure information", e);
    } finally {
      fileLock.unlock();
    }
    readEntries(entriesToLazyLoad, data, 0);
    // Cleared only after the records are in the map, so a concurrent unlocked check keeps seeing
    // work pending until they are there.
    entriesToLazyLoad = 0;
  }

  /**
   * Try and open the internal RAF if it hasn't been opened already.
   *
   * @param fileToOpen
   * @return False if RAF not opened
   */
  private boolean initRaf(File fileToOpen) {
    // A missing file leaves the handle null; beginWrite later opens it read-write, which creates
    // the file.
    if (this.file == null) {
      try {
        this.file = new RandomAccessFile(fileToOpen, "r");
        this.isReadOnly = true;
      } catch (FileNotFoundException e) {
        // if we cannot open the raf at this point, it is opened later when needed
      }
    }
    return this.file != null;
  }

  @Override
  public Object readObject(int id) throws IOException, ClassNotFoundException {
    // Retried once with a reloaded structure if the file changed on disk around the read.
    return ensureStructureIsUpdated(() -> attemptReadObject(id));
  }

  private Object attemptReadObject(int id) throws NoSuchPackedFileEntryException, IOException, ClassNotFoundException {
    lock.readLock().lock();
    try {
      // Entry 0 is always loaded at open, so reading the main object never triggers lazy loading.
      if (id != 0) {
        ensureEntriesInitialized();
      }
      ObjectEntry entry = entries.get(id);

      checkEntry(id, entry);

      // Closing this stream closes the wrapped PackedInputStream, which gives back the reader
      // handle and the pooled buffer.
      try (ObjectInputStream is = new ObjectInputStream_Clc(
          getDecompressedInputStream(entry)
      )) {
        final Object o = is.readObject();
        if (o instanceof LazyIoListBlock) {
          //  If this file contains a LinkedData holder, we must store the
          //  absolute path for the PackedFile container.
          //  Otherwise, the relative path would be used, which would
          //  make it impossible to load external data
          LinkedDataClcObjectUtils.readLinkedDataAndUpdateObject(fileSrc, o);
        }
        return o;
      } catch (IllegalStateException e) {
        throw new IOException(e);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * The raw stream reads the entry's stored length from its blocks, following jumps. It is
   * decompressed only when the file format supports compression and the entry's own flag is set;
   * version 4 files use Zstd, version 3 LZ4.
   */
  private InputStream getDecompressedInputStream(ObjectEntry entry) throws IOException {
    PackedInputStream packedInputStream = new PackedInputStream(
        entry.getStartBlock(),
        (int) entry.getLengthInBytes()
    );
    if (isCompressionEnabledInThisFile() && (entry.getFlags() & FLAG_COMPRESSED) != 0) {
      if (useZstdCompression()) {
        ZstdInputStreamNoFinalizer zstdInputStream = ZstdNativeLibrariesEnforcer.createInputStreamNoFinalizer(packedInputStream);
        return new BufferedInputStream(zstdInputStream, ZSTD_BUFFER_SIZE);
      } else {
        return new LZ4FrameInputStream(packedInputStream);
      }
    }
    return packedInputStream;
  }

  /**
   * Separates an unknown id from one reserved by allocateNewId but never written.
   */
  private void checkEntry(int id, ObjectEntry entry) throws NoSuchPackedFileEntryException {
    if (entry == null) {
      throw new NoSuchPackedFileEntryException("Failed to lazy-load data at entry " + id +
          " from file " + fileSrc.getAbsolutePath() + ". This entry is not allocated in the file.");
    }
    if (entry.getStartBlock() < 0) {
      throw new NoSuchPackedFileEntryException("Failed to lazy-load data at entry " + id +
          " from file " + fileSrc.getAbsolutePath() + ". This entry has been allocated, but not yet written.");
    }
  }

  /**
   * tryLock lets one reader use the shared handle while concurrent readers, or reads after the
   * handle was closed, open a private read-only handle instead of waiting. The same handle must be
   * passed back to releaseReaderFile.
   */
  private RandomAccessFile acquireReaderFile() throws IOException {
    // use the shared file if it is free, otherwise open a separate reader
    if (file != null && fileLock.tryLock()) {
      return file;
    } else {
      return new RandomAccessFile(fileSrc, "r");
    }
  }

  private void releaseReaderFile(RandomAccessFile raf) {
    // Identity shows which kind was handed out: the shared handle only has its lock released,
    // while a private one is closed.
    if (raf == file) {
      fileLock.unlock();
    } else {
      try {
        raf.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  public int addObject(Object object) throws IOException {
    // The write lock is held across picking the id and writing, so no other thread can claim the
    // same id in between; overWriteObject reacquires it reentrantly.
    lock.writeLock().lock();
    try {
      ensureEntriesInitialized();
      int id = createNewId();
      this.overWriteObject(id, object);
      return id;
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void overWriteObject(int id, Object object) throws IOException {
    // Serialization and compression happen before the write lock is taken, so readers and other
    // writers are not blocked by this work; the whole result is kept in memory.
    CompressedOutputStream dataExtractorStream = new CompressedOutputStream(id);
    ObjectOutputStream os = new ObjectOutputStream(dataExtractorStream);
    os.writeObject(object);
    os.close();

    lock.writeLock().lock();
    try {
      // Switches the handle to read-write before any block is written.
      beginWrite();
    int flags = 0;

      ensureEntriesInitialized();
      // Frees the old blocks first, so a rewrite may reuse the space the previous version
      // occupied.
      this.deleteObject(id);
      // Passing null deletes the id and stores nothing.
      if (object == null) {
        return;
      }

      // mark that we are performing an operation that will affect the contents of the file
      this.isDirty = true;

      // The first free region of at least SMALL_BLOCK_LIMIT blocks, or the end of the data area.
      long position = findStartPosition();

      // Linked data is taken out of the object, the object is serialized again without it, and the
      // finally block puts the linked data back, so the caller's object ends up unchanged even if
      // this step fails.
      if (this.isLinkedDataEnabled() && object instanceof LazyIoListBlock) {
        // NB Check if we need to store data to a linked file
        byte[] linkedData = null;
        try {
          linkedData = LinkedDataClcObjectUtils.removeLinkedDataFromObject(fileSrc, object);
          if (linkedData != null) {
            // NB Update data extracted above
            dataExtractorStream = new CompressedOutputStream(id);
            ObjectOutputStream os2 = new ObjectOutputStream(dataExtractorStream);
            os2.writeObject(object);
            os2.close();
          }
        } finally {
          if (linkedData != null) {
            LinkedDataClcObjectUtils.restoreLinkedDataInObject(object, linkedData);
          }
        }
      }
    // Closing pads the last block, moves fileEnd if the data grew past it, and marks the written
    // blocks as used.
    PackedOutputStream outputStream = new PackedOutputStream(position);
      dataExtractorStream.writeToStream(outputStream);
    outputStream.close();
    
    if (this.isLinkedDataEnabled()) {
      if (object instanceof ClcObjectHolder) {
        ClcObjectHolder holder = (ClcObjectHolder) object;
        // Only entry 0 can carry FLAG_HAS_LINKED_DATA, and only when it holds a linked-data type;
        // this flag drives isLinkedDataStoredInThisFile on later opens.
        if (id == 0 && AbstractLinkedDataClcObject.class.isAssignableFrom(holder.getType())) {
          flags |= FLAG_HAS_LINKED_DATA;
        }
      }
    }

      // True only when the bytes were actually compressed, which never happens for id 0 or in
      // files of version 2 or below.
      if (dataExtractorStream.isCompressed()) {
      flags |= FLAG_COMPRESSED;
    }
    

    // Stores the length without padding, which is the byte count readers will stream back.
    entries.put(id, new ObjectEntry(position, outputStream.getLengthWithoutPadding(), flags, id));
    // Invalidates the neighborhood ordering so it is rebuilt on next use.
    sortedIds = null;
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public void deleteObject(int id) throws IOException {
    // TODO allow deleting without reading all metadata? However, it may be hard to do this with the current file structure
    // 1) You need to know which entries are affected to relocate them properly
    // 2) TBD What to do if the array of entries gets over SMALL_BLOCK_LIMIT? Can *something* be done here?
    lock.writeLock().lock();
    // Frees every block of the entry, fragment by fragment, and removes its row. The instance is
    // marked dirty even when the id is unknown, so the structure is rewritten on close.
    try {
      beginWrite();

      ensureEntriesInitialized();
      ObjectEntry deleted = entries.get(id);

      // mark that we are performing an operation that will affect the contents of the file
      this.isDirty = true;

      // Unknown ids are ignored. Placeholders from allocateNewId have length -1, so the loop below
      // frees nothing for them and only the table row is removed.
      if (deleted == null) {
        // nothing to delete
        return;
      }
      // Each pass frees blocks up to the next jump, or to the end of the data, then follows the
      // jump. Example: 100 bytes from block 10 need 7 blocks. With a jump (13, 40), the first pass
      // frees [10,13) and drops the jump; the next continues at 40 with 52 bytes left and frees
      // [40,44).
      long position = deleted.getStartBlock();
      long length = (long) deleted.getLengthInBytes();
      long remainingBlocks;
      while (length > 0) {
        DoubleLong jump = null;
        // The jump ordered right after this position; it belongs to this object only if its source
        // block lies before the end of the blocks still to free.
        SortedSet<DoubleLong> nextJumps = jumps.tailSet(new DoubleLong(position, Long.MAX_VALUE));
        if (!nextJumps.isEmpty()) {
          jump = nextJumps.first();
        }
        remainingBlocks = (length + BLOCK_SIZE - 1) >> BLOCK_SHIFT;
        if (jump != null) {
          long b = jump.n1 - position;
          if (b < remainingBlocks) {
            remainingBlocks = b;
            // remove jump: it is not needed anymore
            jumps.remove(jump);
          }
        }
        addEmptyRegion(position, position + remainingBlocks);
        // When the jump was not taken, the rest of the length is freed in full, so the loop ends
        // and the changed position is never used.
        if (jump != null) {
          position = jump.n2;
        }
        length -= remainingBlocks << BLOCK_SHIFT;
      }
      this.entries.remove(id);
      sortedIds = null;
    } finally {
      lock.writeLock().unlock();
    }
  }

  @Override
  public Object readMainObject() throws IOException, ClassNotFoundException {
    return readObject(0);
  }

  @Override
  public void writeMainObject(Object object) throws IOException {
    // Entry 0 is the main object; CompressedOutputStream keeps it uncompressed.
    this.overWriteObject(0, object);
  }

  /**
   *
   * Updates file size if needed, and updates object information
   */
  @Override
  public void close() throws IOException {
    // Only the last close writes back and releases the handle.
    PackedFileImpl.decrementRefContAndClose(this);
  }

  /**
   * Only used internally, assumes ref count of this instance is 1.
   * @throws IOException If dirty update fails
   * @pre refCount == 1
   */
  private void actClose() throws IOException {
    // Expects no other reference to exist. Writes back only if something changed and the handle
    // was opened read-write: the file is first cut to the data area, then the header and the
    // structure, which starts at fileEnd, are rewritten.
    lock.writeLock().lock();
    try {
      if (this.isDirty && !this.isReadOnly) {
        LOGGER.trace("PackedFile.actClose of {}, isDirty, writing {} bytes", fileSrc.getAbsolutePath(), fileEnd << BLOCK_SHIFT);
        // Truncating drops the old structure section, which may have been longer than the new one.
        file.setLength((fileEnd << BLOCK_SHIFT));
        saveInitialData();
        saveStructureData();
      }
      try {
        if (file != null) {
          file.close();
        }
      } catch (IOException ignored) {
        // Probably due to the funny Windows file sharing semantics, this close may fail
        // With the fixed delete policy, this should just mean that the file may remain a bit longer than suspected
        LOGGER.warn("Unable to close file: " + fileSrc.getAbsolutePath(), ignored);
      }

      // Records the time of this instance's own write, so the change is not later taken for an
      // outside modification and does not trigger a reload.
      if (this.fileModificationTime == -1 || this.isDirty) {
        this.fileModificationTime = fileSrc.lastModified();
      }
      this.isDirty = false;
      // A later reuse of the cached instance reopens the handle through initRaf.
      this.file = null;
    } finally {
      LOGGER.trace("PackedFile.actClose of {}, length is {}", fileSrc.getAbsolutePath(), fileSrc.length());
      lock.writeLock().unlock();
    }
  }

  /**
   * Runs under the class monitor, so cache removal cannot interleave with getPackedFile, which
   * locks the class too. The compare-and-set loop never goes below zero, so an extra close throws
   * IllegalStateException instead of corrupting the count.
   */
  private static synchronized void decrementRefContAndClose(PackedFileImpl pf) throws IOException {
    int oldCount;
    do {
      oldCount = pf.refCount.get();
      if (oldCount == 0) {
        throw new IllegalStateException("cannot make reference count negative");
      }
    } while (!pf.refCount.compareAndSet(oldCount, oldCount - 1));
    if (oldCount == 1) {
      pf.actClose();
      // Without keepAround the instance leaves the cache; with it, the close time starts the
      // MS_TO_KEEP_AROUND window used by cleanUpCache.
      if (!pf.keepAround) {
        FILE_TO_PACKED_FILE.remove(pf.fileSrc.getAbsolutePath());
      } else {
        pf.timeStamp = System.currentTimeMillis();
      }
    }
  }

  @Override
  public int allocateNewId() {
    lock.writeLock().lock();
    try {
      ensureEntriesInitialized();
      int res = createNewId();
      // Reserves the id without data: start, length and flags are -1, and readers report it as
      // allocated but not yet written.
      this.entries.put(res, new ObjectEntry(-1, -1, -1, res));
      sortedIds = null;
      return res;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * The caller must hold the write lock and have all entries loaded, or an id still on disk could
   * be handed out again. Id 0 is kept for the main object and rejected, so results fall in 1 to
   * MAX_ID - 1.
   */
  private int createNewId() {
    int id;
    // make sure id randomly picked has not already been used
    do {
      id = RandomTools.getRandom().nextInt(MAX_ID);
    } while (id == 0 || this.entries.get(id) != null);
    return id;
  }

  /**
   * Writes the full 32-byte header at offset 0; bytes 16 to 31 stay zero.
   */
  private void saveInitialData() throws IOException {
    byte[] info = new byte[INITIAL_DATA_BLOCKS << BLOCK_SHIFT];
    this.writeInitialDataToArray(info);
    file.seek(0);
    file.write(info);
  }

  /**
   * Writes the structure at the end of the data area in the order initAndReadInitialInfo expects:
   * jumps, free regions, then entries, each section zero-padded to whole blocks. The header counts
   * come from the same collections, so the two agree.
   */
  private void saveStructureData() throws IOException {
    file.seek(fileEnd << BLOCK_SHIFT);
    int len = this.jumps.size() * 2 * blockPointerSize;
    // (len + 15) & ~15 rounds up: 3 jumps with 8-byte pointers take 48 bytes, and no jumps give an
    // empty array.
    byte[] data = new byte[len + (BLOCK_SIZE - 1) & ~BLOCK_MASK];
    writeToArray(data, 0, this.jumps, blockPointerSize);
    file.write(data);
    len = this.emptyRegions.size() * 2 * blockPointerSize;
    data = new byte[len + (BLOCK_SIZE - 1) & ~BLOCK_MASK];
    writeToArray(data, 0, this.emptyRegions, blockPointerSize);
    file.write(data);
    len = this.entries.size() * (4 + 3 * blockPointerSize);
    data = new byte[len + (BLOCK_SIZE - 1) & ~BLOCK_MASK];
    writeToArray(data, 0, this.entries, blockPointerSize);
    file.write(data);
  }
  
  /**
   * Big Endian
   * @param array
   * @param start
   * @param bytes
   * @return
   */
  private static long readFromArray(byte[] array, int start, int bytes) {
    // Most significant byte first. Example: the bytes 0x01 0x02 read as 0x0102 = 258.
    long res = 0;
    for (int i = 0; i < bytes; i++) {
      res <<= 8;
      res |= array[start + i] & 255;
    }
    return res;
  }
  
  /**
   * Big Endian
   * @param array
   * @param start
   * @param bytes
   * @param value
   */
  private static void writeToArray(byte[] array, int start, int bytes, long value) {
    // Fills from the last byte backwards and keeps only the low bytes of value; writing 258 in 2
    // bytes gives 0x01 0x02.
    for (int i = bytes - 1; i >= 0; i--) {
      array[start + i] = (byte) (value & 255);
      value >>= 8;
    }
  }
  
  /**
   * Mirrors what initAndReadInitialInfo reads: the magic from the high word of version, the format
   * number from the low word, then the counts of jumps, free regions and entries.
   */
  private void writeInitialDataToArray(byte[] info) {
    int start = 0;
    writeToArray(info, start, 4, (int) (version >> 32));
    start += 4;
    writeToArray(info, start, 4, (int) (version & 0xffffFFFFL));
    start += 4;
    writeToArray(info, start, 2, jumps.size());
    start += 2;
    writeToArray(info, start, 2, emptyRegions.size());
    start += 2;
    writeToArray(info, start, 4, entries.size());
  }
  
  /**
   * Each pair becomes two blockPointerSize fields, first n1 then n2.
   */
  private static void writeToArray(byte[] array, int start, Collection<DoubleLong> data, int blockPointerSize) {
    Iterator<DoubleLong> iterator = data.iterator();
    DoubleLong di;
    while (iterator.hasNext()) {
      di = iterator.next();
      writeToArray(array, start, blockPointerSize, di.n1);
      start += blockPointerSize;
      writeToArray(array, start, blockPointerSize, di.n2);
      start += blockPointerSize;
    }
  }
  
  /**
   * Entry 0 goes first so that it is among the ENTRIES_TO_READ_UP_FRONT records parsed when the
   * file is opened; the loop then skips it.
   */
  private static void writeToArray(byte[] array, int start, Map<Integer, ObjectEntry> data, int blockPointerSize) {
    ObjectEntry entryZero = data.get(0);
    if (entryZero != null) {
      writeToArray(array, start, 4, 0);
      start += 4;
      
      writeToArray(array, start, blockPointerSize, entryZero.getStartBlock());
      start += blockPointerSize;
      
      writeToArray(array, start, blockPointerSize, entryZero.getLengthInBytes());
      start += blockPointerSize;
      
      writeToArray(array, start, blockPointerSize, entryZero.getFlags());
      start += blockPointerSize;
    }
    for (Map.Entry<Integer, ObjectEntry> entry : data.entrySet()) {
      ObjectEntry di = entry.getValue();
      int id = di.getId();
      if (id == 0) {
        continue;
      }
      writeToArray(array, start, 4, id);
      start += 4;
      
      writeToArray(array, start, blockPointerSize, di.getStartBlock());
      start += blockPointerSize;
      
      writeToArray(array, start, blockPointerSize, di.getLengthInBytes());
      start += blockPointerSize;
      
      writeToArray(array, start, blockPointerSize, di.getFlags());
      start += blockPointerSize;
    }
  }

  /**
   * Returns the start of the first free region, in set order, spanning at least SMALL_BLOCK_LIMIT
   * blocks, or fileEnd to append. Example: with free regions [4,7) and [20,35), the 3-block gap is
   * skipped and 20 is returned.
   */
  private long findStartPosition() throws IOException {
    Iterator<DoubleLong> i = emptyRegions.iterator();
    DoubleLong di;
    while (i.hasNext()) {
      //find first position where enough space is available and return the available start
      di = i.next();
      if (di.n2 - di.n1 >= SMALL_BLOCK_LIMIT) {
        return di.n1;
      }
    }
    return fileEnd;
  }

  /**
   * Frees the blocks [start, end), merging them with a free region that starts at end and one that
   * ends at start; if the merged region reaches fileEnd, the data area shrinks instead. Example:
   * with [5,8) and [12,20) free and fileEnd 20, freeing [8,12) yields [5,20), so fileEnd becomes 5
   * and no region is stored.
   */
  private void addEmptyRegion(long start, long end) throws IOException {
    DoubleLong tmp = new DoubleLong(start, end);
    SortedSet<DoubleLong> regions;
    regions = emptyRegions.tailSet(tmp);
    if (!regions.isEmpty()) {
      DoubleLong region = regions.first();
      if (region.n1 == tmp.n2) {
        emptyRegions.remove(region);
        tmp.n2 = region.n2;
      }
    }
    regions = emptyRegions.headSet(tmp);
    if (!regions.isEmpty()) {
      DoubleLong region = regions.last();
      if (region.n2 == tmp.n1) {
        emptyRegions.remove(region);
        tmp.n1 = region.n1;
      }
    }
    if (tmp.n2 == fileEnd) {
      // shrink to remove empty region at end of file
      fileEnd = tmp.n1;
      emptyRegions.remove(tmp);
    } else {
      emptyRegions.add(tmp);
    }
  }

  /**
   * Marks [start, end) as used by cutting it out of the free region found after it and the one
   * found before it, keeping any leftover on either side; only one region per side is trimmed.
   * Example: writing [10,17) into free region [10,30) leaves [17,30).
   */
  private void removeEmptyRegion(long start, long end) {
    DoubleLong tmp = new DoubleLong(start, end);
    SortedSet<DoubleLong> regions;
    regions = emptyRegions.tailSet(tmp);
    if (!regions.isEmpty()) {
      DoubleLong region = regions.first();
      if (region.n1 < tmp.n2) {
        emptyRegions.remove(region);
        if (tmp.n2 < region.n2) {
          emptyRegions.add(new DoubleLong(tmp.n2, region.n2));
        }
      }
    }
    regions = emptyRegions.headSet(tmp);
    if (!regions.isEmpty()) {
      DoubleLong region = regions.last();
      if (region.n2 > tmp.n1) {
        emptyRegions.remove(region);
        if (tmp.n1 > region.n1) {
          emptyRegions.add(new DoubleLong(region.n1, tmp.n1));
        }
      }
    }
  }

  /**
   * Streams one object's bytes starting at a block and continuing at each jump destination in
   * turn. position is the block holding the next byte. The pooled buffer is filled only up to the
   * next jump or the end of the object, so a refill happens exactly where a jump must be taken.
   */
  private class PackedInputStream extends InputStream {
    private final RandomAccessFile raf;
    private long position;
    private int length;
    private long nextJump;
    private long nextDestination;

    private BufferPool.Buffer bufferPoolHandle;
    private byte[] buffer;
    private int bufferPtr;
    private int bufferEnd;

    /**
     * The reader handle is acquired and the first buffer filled here; close must be called to give
     * both back.
     */
    public PackedInputStream(long position, int length) throws IOException {
      this.raf = PackedFileImpl.this.acquireReaderFile();
      this.bufferPoolHandle = BufferPool.get();
      this.buffer = this.bufferPoolHandle.getBytes();
      this.setPosition(position);
      this.length = length;
      this.readBytes();
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        // The null check makes a second close a no-op.
        if (bufferPoolHandle != null) {
          PackedFileImpl.this.releaseReaderFile(raf);
          bufferPoolHandle.release();
          this.bufferPoolHandle = null;
        }
      }
    }

    @Override
    public int read() throws IOException {
      if (length == 0) {
        return -1;
      }
      length -= 1;
      int res = 255 & buffer[bufferPtr];
      bufferPtr++;
      // position advances whenever bufferPtr reaches a multiple of the block size, that is, when
      // one block of the current fill has been used up.
      if ((bufferPtr & BLOCK_MASK) == 0) {
        position += 1;
        if (bufferPtr == bufferEnd) {
          this.endOfBuffer();
        }
      }
      return res;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {// unchecked offset + len
      if (length == 0) {
        return -1;
      }
      // Never returns more than the bytes left in the object; copies buffer by buffer, refilling
      // in between.
      int toBeRead = Math.min(length, len);
      int read = 0;
      int readHere;
      while (read < toBeRead) {
        readHere = Math.min(toBeRead - read, bufferEnd - bufferPtr);
        length -= readHere;
        System.arraycopy(buffer, bufferPtr, b, off + read, readHere);
        int modBefore = bufferPtr & BLOCK_MASK;
        bufferPtr += readHere;

        // Counts the block boundaries this copy crossed. Example: starting 10 bytes into a block
        // and copying 40 bytes crosses (10 + 40) >> 4 = 3 boundaries.
        position += modBefore + readHere >> BLOCK_SHIFT;

        if (bufferPtr == bufferEnd) {
          this.endOfBuffer();
        }
        read += readHere;
      }
      return toBeRead;
    }

    private void endOfBuffer() throws IOException {
      // A refill at the jump's source block continues at its destination; otherwise reading
      // carries on in sequence.
      if (nextJump != -1 && position == nextJump) {
        this.setPosition(nextDestination);
      }
      this.readBytes();
    }

    private void setPosition(long position) throws IOException {
      this.position = position;
      raf.seek(position << BLOCK_SHIFT);
      this.setNextJump();
    }

    private void setNextJump() {
      nextJump = -1;
      // Only one jump is tracked at a time, the one ordered right after the current block, and it
      // is recomputed after every seek.
      SortedSet<DoubleLong> remainingJumps = jumps.tailSet(new DoubleLong(position, Long.MAX_VALUE));
      if (remainingJumps.size() > 0) {
        DoubleLong di = remainingJumps.first();
        nextJump = di.n1;
        nextDestination = di.n2;
      }
    }

    /**
     * Stops the fill at the next jump source and at the end of the object. Example: at block 10
     * with a jump from block 13, at most (13 - 10) << 4 = 48 bytes are read, however large the
     * buffer is.
     */
    private void readBytes() throws IOException {
      bufferPtr = 0;
      bufferEnd = buffer.length;
      if (nextJump != -1) {
        long room = nextJump - position << BLOCK_SHIFT;
        if (room < bufferEnd) {
          bufferEnd = (int) room;
        }
      }
      if (length < bufferEnd) {
        bufferEnd = length;
      }
      raf.readFully(buffer, 0, bufferEnd);
    }
  }

  /**
   * Writes one object's bytes into free space starting at a given block. When the free region
   * being filled ends, it flushes, marks the filled blocks as used, moves to the next start
   * position and records a jump from the old block to the new one. close pads the last block with
   * zeros.
   */
  private class PackedOutputStream extends OutputStream {
    private long startPosition;
    private long position;
    private int length;
    private long nextJump;
    /**
     * Jump created when a region runs out, added to jumps only once another byte is written, so an
     * object that ends exactly at the end of a region leaves no jump.
     */
    private DoubleLong addJump = null;

    private BufferPool.Buffer bufferPoolHandle;
    private byte[] buffer;
    private int bufferPtr;

    /**
     * Zero bytes added by close, subtracted in getLengthWithoutPadding.
     */
    private int padding;

    public PackedOutputStream(long position) throws IOException {
      this.bufferPoolHandle = BufferPool.get();
      this.buffer = this.bufferPoolHandle.getBytes();
      this.startPosition = position;
      this.setPosition(position);
      this.length = 0;
    }

    public int getLengthWithoutPadding() {
      return length - padding;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      int srcSpace, bufferSpace, writeHere;
      long beforeJumpSpace;
      int written = 0;
      while (written < len) {
        // The pending jump becomes real now that data continues past it, and the new fragment
        // starts at its destination.
        if (addJump != null) {
          jumps.add(addJump);
          startPosition = addJump.n2;
          addJump = null;
        }
        srcSpace = len - written;
        bufferSpace = buffer.length - bufferPtr;
        // Bytes that still fit in the current free region: whole blocks up to nextJump minus what
        // the current block already holds. A nextJump of -1, or one behind position, means no
        // limit, as when appending at the end of the file.
        beforeJumpSpace = nextJump < position ? Long.MAX_VALUE : (nextJump - position << BLOCK_SHIFT) - (length & BLOCK_MASK);
        writeHere = srcSpace;
        if (bufferSpace < writeHere) {
          writeHere = bufferSpace;
        }
        if (beforeJumpSpace < writeHere) {
          writeHere = (int) beforeJumpSpace;
        }
        int modBefore = length & BLOCK_MASK;
        this.checkSize(writeHere);
        length += writeHere;
        System.arraycopy(b, off + written, buffer, bufferPtr, writeHere);
        bufferPtr += writeHere;
        // Advances position by the block boundaries crossed, using the same calculation as
        // PackedInputStream.read.
        position += modBefore + writeHere >> BLOCK_SHIFT;
        // Jumps and flushes happen only on block boundaries, so each fragment covers whole blocks.
        if ((length & BLOCK_MASK) == 0) {
          if (nextJump != -1 && position == nextJump) {
            this.writeBuffer();
            // The blocks of the finished fragment are taken out of the free regions before
            // findStartPosition picks the next place, so the same space is not handed out again.
            PackedFileImpl.this.removeEmptyRegion(startPosition, position);
            long oldPosition = position;
            this.setPosition(PackedFileImpl.this.findStartPosition());
            addJump = new DoubleLong(oldPosition, position);
          } else if (bufferPtr == buffer.length) {
            this.writeBuffer();
          }
        }
        written += writeHere;
      }
    }

    @Override
    public void write(int b) throws IOException {
      if (addJump != null) {
        jumps.add(addJump);
        startPosition = addJump.n2;
        addJump = null;
      }
      this.checkSize(1); // if this throws an exception, no data will have been written in the file
      length += 1;
      buffer[bufferPtr] = (byte) b;
      bufferPtr++;
      if ((length & BLOCK_MASK) == 0) {
        position += 1;
        if (nextJump != -1 && position == nextJump) {
          this.writeBuffer();
          PackedFileImpl.this.removeEmptyRegion(startPosition, position);
          long oldPosition = position;
          this.setPosition(PackedFileImpl.this.findStartPosition());
          addJump = new DoubleLong(oldPosition, position);
        } else if (bufferPtr == buffer.length) {
          this.writeBuffer();
        }
      }
    }

    @Override
    public void close() throws IOException {
      try {
        padding = 0;
        // Example: 50 bytes leave 2 bytes in the last block, so 14 zeros are written and padding
        // becomes 14.
        while ((length & BLOCK_MASK) != 0) {
          //fill up block with zeroes
          this.write(0);
          padding++;
        }
        this.writeBuffer();
        // Appending at the end moves fileEnd forward; writing inside a free region leaves it
        // unchanged.
        PackedFileImpl.this.fileEnd = Math.max(PackedFileImpl.this.fileEnd, position);
        PackedFileImpl.this.removeEmptyRegion(startPosition, position);
        super.close();
      } finally {
        this.bufferPoolHandle.release();
      }
    }

    private void setPosition(long position) throws IOException {
      this.position = position;
      bufferPtr = 0;
      file.seek(position << BLOCK_SHIFT);
      this.setNextJump();
    }

    private void setNextJump() {
      nextJump = -1;
      // The first free region in the tail set from (position, 0); its end is where this fragment
      // must stop.
      SortedSet<DoubleLong> set = emptyRegions.tailSet(new DoubleLong(position, 0));
      if (!set.isEmpty()) {
        DoubleLong di = set.first();
        nextJump = di.n2;
      }
    }

    private void writeBuffer() throws IOException {
      try {
        // bufferPtr is reset even on failure, so the same bytes are not written twice.
        file.write(buffer, 0, bufferPtr);
      } finally {
        bufferPtr = 0;
      }
    }

    /**
     * Keeps the total length within int range, since entry lengths are read back through an int;
     * going over throws PackedFileOutOfSpaceException before anything is buffered.
     */
    private void checkSize(int byteCount) throws IOException {
      final long newLength = (long) length + byteCount;
      if (newLength > Integer.MAX_VALUE) {
        throw new PackedFileOutOfSpaceException();
      }
    }
  }
  
  /**
   * Collects a whole serialized object in memory, compressing it as it arrives when the file
   * format supports compression and the id is not 0. close must run before writeToStream so a
   * compressor emits its final frame.
   */
  private class CompressedOutputStream extends OutputStream {
    private byte[] oneByte = new byte[1];

    private final ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    private OutputStream compressedStream = null;

    private CompressionState compressionState;

    public CompressedOutputStream(int objId) {
      // the main object (id 0) is never compressed
      if (objId != 0 && PackedFileImpl.this.isCompressionEnabledInThisFile()){
        compressionState = CompressionState.COMPRESSION_ON;
      } else {
        compressionState = CompressionState.NO_COMPRESSION;
      }
    }

    public boolean isCompressed() {
      return compressionState == CompressionState.COMPRESSION_ON;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
      try {
        switch (compressionState) {
          case COMPRESSION_ON:
            // Created on the first write: version 4 files use Zstd, version 3 files LZ4 frames
            // with 256 KB blocks.
            if (compressedStream == null) {
              if (PackedFileImpl.this.useZstdCompression()) {
                ZstdOutputStreamNoFinalizer zstdOutputStream = ZstdNativeLibrariesEnforcer.createOutputStreamNoFinalizer(resultStream);
                compressedStream = zstdOutputStream;
              } else {
                compressedStream = new LZ4FrameOutputStream(resultStream, LZ4FrameOutputStream.BLOCKSIZE.SIZE_256KB);
              }
            }
            compressedStream.write(data, offset, length);
            break;
          case NO_COMPRESSION:
            resultStream.write(data, offset, length);
            break;
        }
      } catch (OutOfMemoryError e) {
        // Write to intermediate stream failed.
        // This is a sign that there is a large amount of data being written in a single stream.
        throw new PackedFileOutOfSpaceException();
      }
    }

    @Override
    public void write(int b) throws IOException {
      oneByte[0] = (byte) b;
      write(oneByte, 0, 1);
    }

    @Override
    public void close() throws IOException {
      if (compressionState == CompressionState.COMPRESSION_ON) {
        compressedStream.close();
      } else {
        resultStream.close();
      }
    }

    /**
     * Copies the buffered, possibly compressed, bytes to the output; nothing is read from disk.
     */
    void writeToStream(OutputStream output) throws IOException {
      resultStream.writeTo(output);
    }
  }

  public enum CompressionState {
    NO_COMPRESSION,
    COMPRESSION_ON,
  }

  /**
   * Same shape as IoClassFunction but without ClassNotFoundException, so
   * ensureStructureIsUpdatedProxy can take byte-level reads that cannot throw it.
   */
  @FunctionalInterface
  private interface IoFunction<R> extends IoClassFunction<R> {
    @Override
    R apply() throws IOException;
  }

  @FunctionalInterface
  private interface IoClassFunction<R> {
    R apply() throws IOException, ClassNotFoundException;
  }

  @Override
  public String toString() {
    return "PackedFileImpl [fileSrc=" + fileSrc + ", fileModificationTime=" + fileModificationTime + ", version=" + version + ", refCount=" + refCount + "]";
  }

  /**
   * Versions 3 and 4 support per-entry compression; version 2 and below never compress.
   */
  public boolean isCompressionEnabledInThisFile() {
    return getPackedFileVersion() > LATEST_VERSION_WITHOUT_COMPRESSION;
  }
  /**
   * Only version 4 uses Zstd; version 3 files use LZ4 for both reading and writing.
   */
  public boolean useZstdCompression() {
    return getPackedFileVersion() > LATEST_VERSION_WITHOUT_ZSTD;
  }

  /**
   * The low 32 bits of version hold the format number; the int cast already drops the magic in the
   * high word.
   */
  private int getPackedFileVersion() {
    return (int)version & 0xffffFFFF;
  }

  private static boolean isObjectCompressed(ObjectEntry entry) {
    return (entry.getFlags() & FLAG_COMPRESSED) > 0;
  }

  /**
   * Older formats report false without loading the entries.
   */
  public boolean isObjectCompressed(int id) {
    if (!isCompressionEnabledInThisFile()) {
      return false;
    }
    lock.readLock().lock();
    try {
      ensureEntriesInitialized();
      return isObjectCompressed(entries.get(id));
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Avoids lazy loading: while records are pending it returns the header count, which also
   * includes ids allocated without data.
   */
  public long countObjects() {
    if (entriesToLazyLoad > 0) {
      return initialEntryCount;
    } else {
      return entries.size();
    }
  }

  public long countCompressedObjects() {
    if (!isCompressionEnabledInThisFile()) {
      return 0;
    }
    lock.readLock().lock();
    try {
      ensureEntriesInitialized();
      return entries.values().stream().filter(PackedFileImpl::isObjectCompressed).count();
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Returns a copy, so callers may iterate while the file changes; it includes ids allocated but
   * never written.
   */
  public Set<Integer> getAllIds() {
    lock.readLock().lock();
    try {
      ensureEntriesInitialized();
      return new HashSet<>(entries.keySet());
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Sizes are stored lengths, compressed where the entry is compressed, and -1 for ids allocated
   * without data.
   */
  public Map<Integer, Long> getIdToSize() {
    lock.readLock().lock();
    try {
      ensureEntriesInitialized();
      HashMap<Integer, Long> res = new HashMap<>();
      for (ObjectEntry oe : entries.values()) {
        res.put(oe.id, oe.lengthInBytes);
      }
      return res;
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Reads the contents of the entry with the given id, plus as many entries stored near it, until
   * approximately maxSize bytes has been read
   */
  public Map<Integer, TransportObjectByteArray> readNeighborhood(int id, long maxSize) throws IOException {
    return ensureStructureIsUpdatedProxy(() -> attemptReadNeighborhood(id, maxSize));
  }

  /**
   * Grows outward from the requested entry through sortedIds, taking one neighbour before and one
   * after per round while the running total stays below maxSize; each side stops at its first
   * entry that would not fit. The requested entry is always included. Example: with maxSize 1000,
   * a 400-byte target, a 300-byte previous and a 500-byte next, the previous is added (700), the
   * next would reach 1200, and only the previous side continues.
   */
  private Map<Integer, TransportObjectByteArray> attemptReadNeighborhood(int id, long maxSize) throws IOException {
    long readSoFar = 0;
    Map<Integer, TransportObjectByteArray> res = new HashMap<>();
    lock.readLock().lock();
    try {
      if (id != 0) {
        ensureEntriesInitialized();
        ensureSortedIdsInitialized();
      }

      // The read lock is reentrant, so readObjectByteArray can take it again on this thread.
      TransportObjectByteArray value = this.readObjectByteArray(id);
      res.put(id, value);
      readSoFar += value.getData().length;

      int index = id2sortIndex.get(id);
      int prevIndex = index - 1;
      int nextIndex = index + 1;
      while (prevIndex >= 0 || nextIndex < sortedIds.size()) {
        if (prevIndex >= 0) {
          ObjectEntry prevEntry = sortedIds.get(prevIndex);
          // The check uses the stored length, but the sum adds the bytes actually returned, which
          // differ when linked data is serialized again.
          if (prevEntry.getLengthInBytes() + readSoFar < maxSize) {
            int prevId = prevEntry.getId();
            TransportObjectByteArray prevValue = attemptReadObjectByteArray(prevId);
            readSoFar += prevValue.getData().length;
            res.put(prevId, prevValue);
            prevIndex--;
          } else {
            prevIndex = -1;
          }
        }
        if (nextIndex < sortedIds.size()) {
          ObjectEntry nextEntry = sortedIds.get(nextIndex);
          if (nextEntry.getLengthInBytes() + readSoFar < maxSize) {
            int nextId = nextEntry.getId();
            TransportObjectByteArray nextValue = attemptReadObjectByteArray(nextId);
            readSoFar += nextValue.getData().length;
            res.put(nextId, nextValue);
            nextIndex++;
          } else {
            nextIndex = sortedIds.size();
          }
        }
      }
      return res;
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public byte[] readByteArray(int id) throws IOException {
    return ensureStructureIsUpdatedProxy(() -> attemptReadByteArray(id));
  }

  /**
   * Returns the decompressed bytes of one entry. When entry 0 of the file carries linked data, the
   * object is read with its linked data restored and serialized again; if that fails for any
   * reason, the stored bytes are returned instead.
   */
  private byte[] attemptReadByteArray(int id) throws NoSuchPackedFileEntryException, IOException {
    if (isLinkedDataStoredInThisFile()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2_000_000);
      try {
        Object object = this.attemptReadObject(id);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        return baos.toByteArray();
      } catch (Exception e) {
        LOGGER.debug("Fallback to byte array");
      }
    }

    lock.readLock().lock();
    try {
      if (id != 0) {
        ensureEntriesInitialized();
      }
      ObjectEntry entry = entries.get(id);

      checkEntry(id, entry);

      try (InputStream is = getDecompressedInputStream(entry)) {
        if (isObjectCompressed(entry)) {
          // The decompressed size is not stored, so compressed data is read to the end of the
          // stream; uncompressed data is read as exactly the stored length.
          return is.readAllBytes();
        } else {
          return IOUtils.toByteArray(is, entry.lengthInBytes);
        }
      } catch (IllegalStateException e) {
        throw new IOException(e);
      }
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * In case the object has compressed data, the compressed data is returned instead
   */
  @Override
  public TransportObjectByteArray readObjectByteArray(int id) throws IOException {
    return ensureStructureIsUpdatedProxy(() -> attemptReadObjectByteArray(id));
  }

  /**
   * Like attemptReadByteArray, except that compressed entries are returned still compressed,
   * tagged Zstd or LZ4 according to the file version, for the receiver to decompress; the
   * linked-data path always returns uncompressed bytes.
   */
  private TransportObjectByteArray attemptReadObjectByteArray(int id) throws NoSuchPackedFileEntryException, IOException {
    if (isLinkedDataStoredInThisFile()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(2_000_000);
      try {
        Object object = this.attemptReadObject(id);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        TransportObjectByteArray result = new TransportObjectByteArray();
        result.setCompressionType(TransportObjectByteArray.TransportCompressionType.NO_COMPRESSION);
        result.setData(baos.toByteArray());
        return result;
      } catch (Exception e) {
        LOGGER.debug("Fallback to byte array");
      }
    }

    lock.readLock().lock();
    try {
      if (id != 0) {
        ensureEntriesInitialized();
      }
      ObjectEntry entry = entries.get(id);
      checkEntry(id, entry);

      try (InputStream is = new PackedInputStream(entry.getStartBlock(), (int) entry.getLengthInBytes())) {
        TransportObjectByteArray result = new TransportObjectByteArray();
        boolean compressed = isObjectCompressed(entry);
        if (compressed) {
          result.setCompressionType(useZstdCompression() ?
              TransportObjectByteArray.TransportCompressionType.COMPRESSION_ZSTD :
              TransportObjectByteArray.TransportCompressionType.COMPRESSION_LZ4);
        } else {
          result.setCompressionType(TransportObjectByteArray.TransportCompressionType.NO_COMPRESSION);
        }
        result.setData(IOUtils.toByteArray(is, entry.lengthInBytes));
        return result;
      } catch (IllegalStateException e) {
        throw new IOException(e);
      }
    } finally {
      lock.readLock().unlock();
    }
    
  }

  @Override
  public void overWriteByteArray(int id, byte[] object) throws IOException {
    // In a linked-data file the bytes are deserialized and stored through overWriteObject, so the
    // linked data is split out again; on failure the raw bytes are stored as given.
    if (isLinkedDataStoredInThisFile()) {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(object));
      try {
        this.overWriteObject(id, ois.readObject());
        return;
      } catch (Exception e) {
        LOGGER.debug("Fallback to byte array");
      }
    }
    // Compressed in memory before the write lock is taken, which lets conversions call this from
    // several threads at once.
    CompressedOutputStream dataExtractorStream = new CompressedOutputStream(id);
    dataExtractorStream.write(object);
    dataExtractorStream.close();

    lock.writeLock().lock();
    try {
      beginWrite();

      ensureEntriesInitialized();
      this.deleteObject(id);
      if (object == null) {
        return;
      }

      // Same placement and bookkeeping as overWriteObject, without the linked-data flag.
      long position = findStartPosition();
      PackedOutputStream outputStream = new PackedOutputStream(position);
      dataExtractorStream.writeToStream(outputStream);
      outputStream.close();

      long flags = 0;
      if (dataExtractorStream.isCompressed()) {
        flags |= FLAG_COMPRESSED;
      }

      entries.put(id, new ObjectEntry(position, outputStream.getLengthWithoutPadding(), flags, id));
      sortedIds = null;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Checking the modification date of the file every single time could be quite expensive.
   * So instead we assume that the change will most likely have been caused by an external program
   * writing to the file. Let's do a reload and try again... However, this means that the read
   * function may run twice. We need to ensure that this has no side effects if it ever throws exceptions,
   * but that should be likely anyway.
   * @param func any read function
   * @return whatever the read function returns
   * @throws IOException
   */
  private <R> R ensureStructureIsUpdatedProxy(IoFunction<R> func) throws IOException {
    try {
      return ensureStructureIsUpdated(func);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Recieved ClassNotFoundException from method that should not throw that exception", e);
    }
  }

  /**
   * Runs func, then compares the modification time the structure was loaded for with the file's
   * current time. If the structure was reloaded, func runs again and its result or exception is
   * final, replacing even a successful first result. Otherwise any exception from the first run is
   * rethrown unchanged.
   */
  private <R> R ensureStructureIsUpdated(IoClassFunction<R> func) throws IOException, ClassNotFoundException {
    R data = null;
    Exception exceptionFromFirstRead = null;
    long fileModificationTimeBeforeRead = this.fileModificationTime;
    try {
      data = func.apply();
    } catch (IOException | ClassNotFoundException | RuntimeException e) {
      exceptionFromFirstRead = e;
    }
    boolean reinitializedEntries = reinitializeIfNeeded(fileModificationTimeBeforeRead);
    if (reinitializedEntries) {
      data = func.apply();
    } else {
      // we did not perform reinitialization:
      // throw any exception from the original read
      if (exceptionFromFirstRead instanceof IOException) {
        throw ((IOException) exceptionFromFirstRead);
      } else if (exceptionFromFirstRead instanceof ClassNotFoundException) {
        throw ((ClassNotFoundException) exceptionFromFirstRead);
      } else if (exceptionFromFirstRead instanceof RuntimeException) {
        throw ((RuntimeException) exceptionFromFirstRead);
      }
    }
    return data;
  }

  /**
   * @return true if data structure info was reloaded
   * @throws IOException
   */
  private boolean reinitializeIfNeeded(long fileModificationTimeBeforeRead) throws IOException {
    boolean reinitialized = false;
    // A dirty instance holds unsaved changes in memory, so it never reloads from disk.
    if (!isDirty) {
      long fileModificationTimeAfterRead = this.fileSrc.lastModified();
      if (fileModificationTimeBeforeRead != fileModificationTimeAfterRead) {
        lock.writeLock().lock();
        try {
          // Checked again under the write lock so only one thread reloads; a thread that finds the
          // reload already done still reports true and retries its read.
          if (this.fileModificationTime != this.fileSrc.lastModified()) {
            // Passes the current format version in case the file is now empty.
            initAndReadInitialInfo(this.fileSrc, getPackedFileVersion());
          }
          reinitialized = true;
        } finally {
          lock.writeLock().unlock();
        }
      }
    }
    return reinitialized;
  }

  /**
   * Moves the file on disk and re-keys a cached instance to the new path, holding the instance's
   * write lock so no read or write runs through it during the move. If the atomic move fails, a
   * plain move that replaces an existing target is tried. If that fails too, the exception
   * propagates and the source key is still removed from the cache.
   */
  public synchronized static void move(File source, File target) throws IOException {
    PackedFileImpl cachedPf = FILE_TO_PACKED_FILE.get(source.getAbsolutePath());
    if (cachedPf != null) {
      cachedPf.lock.writeLock().lock();
    }
    boolean renameSuccessful = false;
    try {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
      renameSuccessful = true;
    } catch (IOException e) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      renameSuccessful = true;
    } finally {
      if (cachedPf != null) {
        if (renameSuccessful) {
          // Private reader handles and later reopenings use fileSrc, so they follow the file to
          // its new path.
          cachedPf.fileSrc = target;
          FILE_TO_PACKED_FILE.put(target.getAbsolutePath(), cachedPf);
        }
        cachedPf.lock.writeLock().unlock();
      }
      FILE_TO_PACKED_FILE.remove(source.getAbsolutePath());
    }
  }

  @Override
  public boolean isLinkedDataEnabled() {
    return this.linkedDataEnabled;
  }

  @Override
  public void setLinkedDataEnabled(boolean linkedDataEnabled) {
    this.linkedDataEnabled = linkedDataEnabled;
  }

  /**
   * Decided by entry 0's flag alone, so it is false for a file without a main object.
   */
  private boolean isLinkedDataStoredInThisFile() {
    ObjectEntry main = entries.get(0);
    return main != null && (main.getFlags() & FLAG_HAS_LINKED_DATA) != 0;
  }

  /**
   * Reopens the handle in rw mode on the first write, creating the file if it is missing; setting
   * isReadOnly to false is what later lets actClose write the structure back. Callers hold the
   * write lock, which keeps out the read-locked readers of the handle.
   */
  private void beginWrite() throws IOException {
    if (this.isReadOnly) {
      if (this.file != null) {
        this.file.close();
        this.file = null;
      }
      this.file = new RandomAccessFile(this.fileSrc, "rw");
      this.isReadOnly = false;
    }
  }
}
