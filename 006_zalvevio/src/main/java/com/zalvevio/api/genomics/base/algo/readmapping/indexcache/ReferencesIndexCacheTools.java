package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Class keeping track of pre-generated index files for references. When automatically generated reference index files
 * are managed, these can only be deleted if no active mapping is currently using the index.
 */
public final class ReferencesIndexCacheTools {
  /*
   * The DEFAULT_AVAILABLE_SPACE constant is only used as a safety net. It only has effect if all system calls to
   * retrieve the file system usable space fail (i.e. return 0). Set to 50G.
   */
  private static final long DEFAULT_AVAILABLE_SPACE = 50L * 1024L * 1024L * 1024L;

  static final long DEFAULT_MINIMUM_CLEANUP_AGE = TimeUnit.MINUTES.toMillis(1);

  /**
   * The default cache size. Set to 16 GB.
   */
  public static final long DEFAULT_CACHE_SIZE = 16L * 1024L * 1024L * 1024L;

  /**
   * The default smallest allowed available space in the cache folder, given in absolute space.
   */
  public static final long DEFAULT_MIN_FREE_TMP_SIZE = 200L * 1024L * 1024L;


  /**
   * Guarded by synchronizing on the map itself. Holds only shared locks, keyed by File, so two
   * different paths to one file are separate entries.
   */
  private static Map<File, SharedFileLock> sharedFileLocks = new HashMap<File, SharedFileLock>();

  /*
   * The readmapper.properties file is used as a place to store the settings.
   */
  private static final String SETTINGS_FILE =
      ProgramInfo.getSettingsDir() + System.getProperty("file.separator") + "readmapper.properties";

  static final String REFERENCE_CACHE_SIZE_KEY = "referencecachesize";
  static final String REFERENCE_CACHE_LOCATION_KEY = "referencecachelocation";

  /**
   * Files modified within this many milliseconds are kept during cleanup, even when unlocked.
   */
  static long minimumCleanupAge = DEFAULT_MINIMUM_CLEANUP_AGE;

  private static boolean settingsLoaded;
  private static boolean sizeSettingsWasLoaded;
  private static long cacheSizeInBytes;
  private static long minFreeTmpSizeInBytes;
  private static File cacheFolder;

  static {
    resetState();
  }

  /**
   * Resets the state of the class.
   */
  static void resetState() {
    settingsLoaded = false;
    sizeSettingsWasLoaded = false;
    cacheSizeInBytes = DEFAULT_CACHE_SIZE;
    minFreeTmpSizeInBytes = DEFAULT_MIN_FREE_TMP_SIZE;
    cacheFolder = new File(System.getProperty("java.io.tmpdir"));
    minimumCleanupAge = DEFAULT_MINIMUM_CLEANUP_AGE;
  }

  /**
   * Returns the cache folder location.
   */
  public static File getCacheFolder() {
    initCacheFromPropertyFile();
    return cacheFolder;
  }

  /**
   * Get the smallest allowed available space in the cache folder.
   *
   * @return The smallest allowed tmp dir available space.
   */
  public static long getMinFreeTmpSizeInBytes() {
    return minFreeTmpSizeInBytes;
  }

  /**
   * Sets the desired cache size.
   *
   * @param cacheSizeInBytes The size of the largest allowed cache.
   */
  public static void setCacheSizeInBytes(long cacheSizeInBytes) {
    if (!sizeSettingsWasLoaded) {
      // A size loaded from the settings file takes precedence over the given value.
      ReferencesIndexCacheTools.cacheSizeInBytes = cacheSizeInBytes;
    }
  }

  /**
   * Gets the size of the largest allowed cache.
   *
   * @return The largest allowed index cache size in bytes.
   */
  public static long getCacheSizeInBytes() {
    initCacheFromPropertyFile();
    return cacheSizeInBytes;
  }

  /**
   * Initializes a number of parameters from a custom properties file if one exists.
   */
  private static void initCacheFromPropertyFile() {
    if (settingsLoaded) {
      return;
    }
    // Set before loading, so a missing or malformed settings file is not read again on later
    // calls; resetState clears it.
    settingsLoaded = true;
    doInitCacheFromPropertyFile(loadPropertiesFile());
  }

  /**
   * Do the actual cache initialization from the given properties. If properties is null, no initialization will be
   * done.
   *
   * @param properties The properties to use for initialization. May be null.
   */
  static void doInitCacheFromPropertyFile(Properties properties) {
    if (properties == null) {
      return;
    }

    String location = properties.getProperty(REFERENCE_CACHE_LOCATION_KEY);
    if (!Null.isEmpty(location)) {
      File cacheLocationFile = new File(location);
      // A location that does not exist keeps the current folder, by default java.io.tmpdir.
      if (cacheLocationFile.exists()) {
        cacheFolder = cacheLocationFile;
        ClcLogger.Algo.info("Using alternate reference cache folder: " + cacheLocationFile.getPath());
      } else {
        ClcLogger.Algo.info("Alternate reference cache folder doesn't exist: " + cacheLocationFile.getPath());
      }
    }

    String size = properties.getProperty(REFERENCE_CACHE_SIZE_KEY);
    if (size == null) {
      return;
    }

    try {
      cacheSizeInBytes = Long.parseLong(size);
      sizeSettingsWasLoaded = true;
    } catch (NumberFormatException nfe) {
      // sizeSettingsWasLoaded stays false here, so setCacheSizeInBytes can still change the size.
      ClcLogger.Algo.warn("Reference cache properties file '" + REFERENCE_CACHE_SIZE_KEY + "' is not a valid number.");
    }
  }

  private static Properties loadPropertiesFile() {
    try (FileInputStream in = new FileInputStream(SETTINGS_FILE)) {
      Properties p = new Properties();
      p.load(in);
      return p;
    } catch (IOException ignored) {
      // Ignore
    } catch (IllegalArgumentException e) {
      ClcLogger.Algo.warn(
              "Reference cache properties file is malformed. Most likely this is due to paths using backslash rather" +
                      " than forward slash.");
    }
    // A missing or unreadable file gives null, which keeps the defaults.
    return null;
  }

  /**
   * Gets the amount of available space that can be allocated for the reference
   * cache. This is the current free space plus the amount that is currently in
   * use by current cached files.
   *
   * @return The number of bytes available cache space.
   */
  public static long getSystemAvailableCacheSpace() {
    File[] cachedIndexes = getCacheIndexFiles();
    long usedIndexSpace = getUsedIndexFileSpace(cachedIndexes);
    return getCacheFolderUsableSpace() + usedIndexSpace;
  }

  /**
   * Ensures that there is enough space for the extra specified amount.
   * If this means deleting those cache files that haven't been used for the longest time, it will be done.
   *
   * @param additionalSpaceRequired The amount of extra space that needs to be available.
   * @return true if the required space is available (possibly after cleaning some of the reference index cache), false
   *         otherwise.
   */
  public static boolean ensureCacheFolderSpace(final long additionalSpaceRequired) {

    final long usableSpace = getCacheFolderUsableSpace();
    File[] cachedIndexes = getCacheIndexFiles();
    final long usedIndexSpace = getUsedIndexFileSpace(cachedIndexes);

    // Fails without deleting anything when even an emptied cache could not fit the request.
    // Example: a 20 GB request against a 16 GB cache.
    if (additionalSpaceRequired > getCacheSizeInBytes() ||
        (additionalSpaceRequired > (usableSpace + usedIndexSpace))) {
      // In this case, we cannot delete enough to make room for the required extra space
      return false;
    }

    CleanupCondition cleanupCondition = new CleanupCondition() {
      public boolean sufficientSpace(long freedSpace) {
        // Both the disk and the cache quota must fit. Example: usable 2 GB, cached 15 GB, request
        // 3 GB, quota 16 GB: the disk needs 1 GB freed and the quota needs 2 GB, so 2 GB must be
        // freed.
        return (additionalSpaceRequired <= (usableSpace + freedSpace)) &&
            (((usedIndexSpace - freedSpace) + additionalSpaceRequired) <= getCacheSizeInBytes());
      }
    };
    return cleanupExcessSpaceUsage(cleanupCondition, cachedIndexes);
  }

  private static long getCacheFolderUsableSpace() {
    long usableSpace = getCacheFolder().getUsableSpace();
    if (usableSpace > 0) {
      return usableSpace;
    }

    long freeSpace = getCacheFolder().getFreeSpace();
    // With free but no usable space reported, only space freed from the cache counts.
    if (freeSpace > 0) {
      // We have free space according to the JVM, but we don't know how much is available.
      return 0;
    }

    // At this point, neither the java system calls was able to figure out the available space. In this
    // situation we return the default value instead.
    return DEFAULT_AVAILABLE_SPACE;
  }

  /**
   * Check if there is excess tmp space use and deletes some of the older files.
   */
  static boolean cleanupExcessSpaceUsage(CleanupCondition cleanupCondition, File... files) {
    long freedSpace = 0;

    // First pass: files larger than the whole cache are deleted with no lock or age check.
    for (File file : files) {

      // Directly delete huge index files
      long fileSize = file.length();
      if (fileSize > getCacheSizeInBytes()) {
        if (file.delete()) {
          logCacheFileEvent("Removed cached reference index file", file);
          freedSpace += fileSize;
        }
      }
    }

    List<FileWithModificationDate> filesWithDates = new ArrayList<FileWithModificationDate>();

    for (File file : files) {
      filesWithDates.add(new FileWithModificationDate(file, file.lastModified()));
    }

    // Candidates are visited in FileWithModificationDate's natural order.
    Collections.sort(filesWithDates);
    for (FileWithModificationDate fileWithDate : filesWithDates) {
      File file = fileWithDate.getFile();

      // Checked before each file, so deletion stops as soon as enough space is freed.
      if (cleanupCondition.sufficientSpace(freedSpace)) {
        break;
      }
      // An exclusive lock fails while any shared user holds the file, in this JVM or another
      // process. It is released right away and only serves as a check that nobody is using the
      // file.
      Cleanupable cleanupable = lock(file, false);
      if (cleanupable == null) {
        continue; // Ignore file if locked.
      }
      cleanupable.cleanup();

      // File might have been accessed while we were waiting for the lock. Therefore
      // We check the last modified date again.
      if (file.lastModified() + minimumCleanupAge > System.currentTimeMillis()) {
        continue;
      }
      // The length is read before deleting, because afterwards it would be unavailable.
      long fileLength = file.length();
      if (file.delete()) {
        logCacheFileEvent("Removed cached reference index file", file);
        freedSpace += fileLength;
      }
    }
    return cleanupCondition.sufficientSpace(freedSpace);
  }

  /**
   * Check if there is excess tmp space use and deletes some of the older files.
   */
  public static void cleanupExcessTmpSpaceUsage() {
    File[] cachedIndexes = getCacheIndexFiles();

    final long usedIndexSpace = getUsedIndexFileSpace(cachedIndexes);

    // Nothing is deleted while the cache is within its quota.
    if (usedIndexSpace <= getCacheSizeInBytes()) {
      // Is within cache limit anyway; keep everything.
      return;
    }

    CleanupCondition cleanupCondition = new CleanupCondition() {
      public boolean sufficientSpace(long freedSpace) {
        // Only the quota is checked here, not free disk space.
        return (usedIndexSpace - freedSpace) <= getCacheSizeInBytes();
      }
    };
    cleanupExcessSpaceUsage(cleanupCondition, cachedIndexes);
  }

  private static long getUsedIndexFileSpace(File[] cachedIndexes) {
    long usedIndexSpace = 0;
    for (File indexFile : cachedIndexes) {
      usedIndexSpace += indexFile.length();
    }
    return usedIndexSpace;
  }

  private static File[] getCacheIndexFiles() {
    final File cacheFolder = getCacheFolder();
    File[] cachedIndexes = cacheFolder.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        ReferenceIndexFileNameHandler indexFileName = ReferenceIndexFileNameHandler.createHandlerFromFilename(name);
        return indexFileName.isValid();
      }
    });
    return cachedIndexes;
  }

  /**
   * Tries to acquire an exclusive or shared lock on the specified file.
   *
   * @param file The file which we try to lock.
   * @param shared {@code true} if shared, {@code false} if exclusive.
   * @return A {@code Cleanupable} if the lock was acquired, else null.
   */
  public static Cleanupable lock(File file, boolean shared) {
    SharedFileLock fileLock = null;
    try {
      // Lookup and registration share one monitor, so two callers never create separate shared
      // locks for the same file.
      synchronized (sharedFileLocks) {
        fileLock = sharedFileLocks.get(file);
        if (fileLock != null) {
          if (!shared) {
            // An exclusive lock is refused while any shared holder in this JVM exists.
            return null;
          }
          // A later shared user in this JVM reuses the existing OS lock and raises its usage
          // count.
          return fileLock.increaseUsage();
        }

        fileLock = new SharedFileLock(file, shared);
        if (shared) {
          // Only shared locks are registered; exclusive locks are never registered.
          sharedFileLocks.put(file, fileLock);
        }
        return fileLock;
      }
    } catch (Exception e) { // Any locking problem means the lock was not acquired.
      // This includes failures to open the file and locks held elsewhere.
      return null;
    }
  }

  private static final class SharedFileLock implements Cleanupable {
    private final File file;
    private final RandomAccessFile lockFile;
    private FileLock lock = null;
    private int usageCount = 1;

    SharedFileLock(File file, boolean shared) throws IOException {
      this.file = file;
      // On Windows, exclusion comes only from the sharedFileLocks map inside this JVM.
      if (Platform.isWindows()) {
        /*
          No file locking is done on Windows; the file is only opened for reading.
         */
        lockFile = new RandomAccessFile(file, "r");
      } else {
        // A shared lock needs a readable channel and an exclusive lock needs a writable one.
        lockFile = new RandomAccessFile(file, shared ? "r" : "rw");
        FileChannel fc = lockFile.getChannel();
        try {
          // Only the first byte is locked; cooperating users only need to agree on the same
          // region. tryLock returns null when another process holds a conflicting lock.
          lock = fc.tryLock(0, 1, shared); // If shared or not.
        } finally {
          // This also runs when tryLock throws, so the file is closed and an IOException replaces
          // the original exception.
          if (lock == null) {
            lockFile.close();
            throw new IOException("Unable to lock file: " + file);
          }
        }
      }
    }

    public void cleanup() {
      synchronized (sharedFileLocks) {
        // An exclusive lock starts at 1 and is never in the map, so one cleanup releases it.
        usageCount--;
        if (usageCount == 0) {
          // The entry is removed before release, so later callers create a fresh lock.
          sharedFileLocks.remove(file);

          if (lock != null) {
            try {
              lock.release();
            } catch (IOException ignored) {
            }
          }
          try {
            lockFile.close();
          } catch (IOException ignored) {
          }
        }
      }
    }

    SharedFileLock increaseUsage() {
      // Only called from lock while sharedFileLocks is held.
      usageCount++;
      return this;
    }
  }

  interface CleanupCondition {
    /**
     * freedSpace is the total number of bytes deleted so far in this cleanup.
     */
    boolean sufficientSpace(long freedSpace);
  }

  /**
   * Log level of message. Only COMMON messages are logged.
   */
  public enum CacheLogDetailLevel {
    COMMON,
    ALL;
  }

  /**
   * Log an event regarding a cache file.
   * @param file cache file
   */
  public static void logCacheFileEvent(String eventStr, File file) {
    logCacheFileEvent(eventStr, file, CacheLogDetailLevel.COMMON);
  }

  /**
   * Log an event regarding a cache file (behavior modified by detail level).
   * @param file cache file
   */
  public static void logCacheFileEvent(String eventStr, File file, CacheLogDetailLevel detailLevel) {
    // Events at level ALL are never logged.
    if (detailLevel == CacheLogDetailLevel.COMMON) {
      if (file == null) {
        ClcLogger.Algo.info(eventStr);
      } else {
        ClcLogger.Algo.info(eventStr + ": " + file.getName());
      }
    }
  }
}
