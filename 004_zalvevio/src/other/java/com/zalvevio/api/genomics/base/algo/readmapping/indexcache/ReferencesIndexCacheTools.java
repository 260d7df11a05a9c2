/*
 * Manages the on-disk cache of reference index files through static state. Settings are read
 * lazily, once, from readmapper.properties in the settings directory, and the cache folder
 * defaults to the Java temporary directory. Space checks count bytes held by existing index files
 * as reclaimable. Cleanup deletes oversized files first and then the least recently modified ones
 * until a condition on freed bytes holds; it skips files that lock cannot take and files modified
 * too recently.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleReference;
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
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class ReferencesIndexCacheTools
{
    /**
     * Assumed free space, 50 GiB, used when the cache folder reports neither usable nor free
     * space.
     */
    private static final long DEFAULT_AVAILABLE_SPACE = 50L * 1024L * 1024L * 1024L;

    /**
     * Files modified more recently than this, one minute by default, are not deleted by the
     * age-ordered cleanup.
     */
    static final long DEFAULT_MINIMUM_CLEANUP_AGE = TimeUnit.MINUTES.toMillis(1);
    public static final long DEFAULT_CACHE_SIZE = 16L * 1024L * 1024L * 1024L;
    public static final long DEFAULT_MIN_FREE_TMP_SIZE = 200L * 1024L * 1024L;
    private static final String SETTINGS_FILE = ProgramInfo.getSettingsDir() + System.getProperty("file.separator") + "readmapper.properties";

    static long minimumCleanupAge = DEFAULT_MINIMUM_CLEANUP_AGE;

    /**
     * Set before the file is read, so a missing or unreadable file is not retried until
     * resetState.
     */
    private static boolean settingsLoaded;
    /**
     * True once the properties file supplied a valid size; from then on setCacheSizeInBytes has no
     * effect.
     */
    private static boolean sizeSettingsWasLoaded;
    private static long cacheSizeInBytes;
    private static long minFreeTmpSizeInBytes;
    private static File cacheFolder;
    
    static
    {
        resetState();
    }

    /**
     * Restores every static setting to its default and marks the settings unread, so the next
     * getter reloads the file.
     */
    static void resetState()
    {
        settingsLoaded = false;
        sizeSettingsWasLoaded = false;
        cacheSizeInBytes = DEFAULT_CACHE_SIZE;;
        minFreeTmpSizeInBytes = DEFAULT_MIN_FREE_TMP_SIZE;
        cacheFolder = new File(System.getProperty("java.io.tmpdir"));
        minimumCleanupAge = DEFAULT_MINIMUM_CLEANUP_AGE;
    }

    public static File getCacheFolder()
    {
        initCacheFromPropertyFile();
        return ReferencesIndexCacheTools.cacheFolder;
    }

    public static long getMinFreeTmpSizeInBytes()
    {
        return ReferencesIndexCacheTools.minFreeTmpSizeInBytes;
    }
    
    /**
     * Does not trigger loading: a value set before the first load is overwritten if the file
     * supplies a size, and a value set after such a load is ignored.
     */
    public static void setCacheSizeInBytes(final long cacheSizeInBytes)
    {
        if (!sizeSettingsWasLoaded)
        {
            ReferencesIndexCacheTools.cacheSizeInBytes = cacheSizeInBytes;
        }
    }

    public static long getCacheSizeInBytes()
    {
        initCacheFromPropertyFile();
        return ReferencesIndexCacheTools.cacheSizeInBytes;
    }

    private static void initCacheFromPropertyFile()
    {
        if (settingsLoaded)
        {
            return;
        }

        settingsLoaded = true;
        doInitCacheFromPropertyFile(loadPropertiesFile());
    }

    /**
     * A null Properties leaves the defaults. The folder is taken only if it exists, and an
     * unparsable size is logged and leaves the current size and flag unchanged.
     */
    static void doInitCacheFromPropertyFile(Properties props)
    {
        if (props == null)
        {
            return;
        }

        String cacheFolderName = props.getProperty("referencecachelocation");
        if(!Null.isEmpty(cacheFolderName))
        {
            File folder = new File(cacheFolderName);
            if (folder.exists())
            {
                ReferencesIndexCacheTools.cacheFolder = folder;
                ClcLogger.Algo.info("Using alternate reference cache folder: " + folder.getPath());
            }
            else
            {
                ClcLogger.Algo.info("Alternate reference cache folder doesn't exist: " + folder.getPath());
            }
        }
        String cacheSize = props.getProperty("referencecachesize");
        if (cacheSize == null)
        {
            return;
        }
        try
        {
            ReferencesIndexCacheTools.cacheSizeInBytes = Long.parseLong(cacheSize);
            sizeSettingsWasLoaded = true;
        }
        catch (NumberFormatException e)
        {
            ClcLogger.Algo.warn("Reference cache properties file 'referencecachesize' is not a valid number.");
        }
    }

    /**
     * A missing or unreadable file returns null silently, while a malformed escape such as a
     * backslash path is logged and also returns null.
     */
    private static Properties loadPropertiesFile()
    {
        try (FileInputStream settings = new FileInputStream(SETTINGS_FILE))
        {
            Properties props = new Properties();
            props.load(settings);
            return props;
        }
        catch (IOException e)
        {
            // Not a problem
        }
        catch (IllegalArgumentException e)
        {
            ClcLogger.Algo.warn("Reference cache properties file is malformed. Most likely this is due to paths using backslash rather than forward slash.");
        }
        return null;
    }

    /**
     * Existing index files count as reclaimable: e.g. 10 GiB usable plus 4 GiB of index files
     * gives 14 GiB.
     */
    public static long getSystemAvailableCacheSpace()
    {
        final File[] indexFiles = getCacheIndexFiles();
        final long usedCacheSpace = getUsedIndexFileSpace(indexFiles);
        return getCacheFolderUsableSpace() + usedCacheSpace;
    }
    
    public static boolean ensureCacheFolderSpace(long systemAvailableCacheSpaceRequired)
    {
        final long systemAvailableSpace = getCacheFolderUsableSpace();
        final File[] indexFiles = getCacheIndexFiles();
        final long usedCacheSpace = getUsedIndexFileSpace(indexFiles);
        // Fails without deleting anything when the request exceeds the cache limit or all
        // reclaimable space.
        if (systemAvailableCacheSpaceRequired > getCacheSizeInBytes() || systemAvailableCacheSpaceRequired > systemAvailableSpace + usedCacheSpace)
        {
            return false;
        }
        
        // Stops once the freed bytes cover both the disk shortfall and the limit: needing 6 GiB
        // with 2 usable, 15 used and a limit of 16, the disk needs 4 freed and 15 - f + 6 <= 16
        // needs 5, so 5 GiB are freed.
        return cleanupExcessSpaceUsage((long alreadyFreedBytes) -> systemAvailableCacheSpaceRequired <= systemAvailableSpace + alreadyFreedBytes && usedCacheSpace - alreadyFreedBytes + systemAvailableCacheSpaceRequired <= getCacheSizeInBytes(), indexFiles);
    }

    /**
     * A positive usable space is returned as is; zero usable with positive free space gives 0;
     * both zero is treated as unknown and gets the default.
     */
    private static long getCacheFolderUsableSpace()
    {
        long systemAvailableSpace = getCacheFolder().getUsableSpace();
        if(systemAvailableSpace > 0)
        {
            return systemAvailableSpace;
        }
        else if(getCacheFolder().getFreeSpace() > 0)
        {
            return 0;
        }
        else
        {
            return DEFAULT_AVAILABLE_SPACE;
        }
    }
    
    static boolean cleanupExcessSpaceUsage(CleanupCondition conditionForSufficientFreedSpace, File... indexFiles)
    {
        long freedBytes = 0;
        for(File file : indexFiles)
        {
            final long fileSize = file.length();
            // In this first pass, only files larger than the whole cache limit are deleted,
            // without a lock probe or an age check.
            if(fileSize <= getCacheSizeInBytes())
            {
                continue;
            }
            if(file.delete())
            {
                logCacheFileEvent("Removed cached reference index file", file);
                freedBytes += fileSize;
            }
        }
        final List<FileWithModificationDate> filesWithDates = new ArrayList<>();
        for(File file: indexFiles)
        {
            filesWithDates.add(new FileWithModificationDate(file, file.lastModified()));
        }
        Collections.sort(filesWithDates);
        for(FileWithModificationDate fileWithDate : filesWithDates)
        {
            final File file = fileWithDate.getFile();
            // The condition is checked before each file, so nothing more is deleted once enough
            // has been freed.
            if(conditionForSufficientFreedSpace.sufficientSpace(freedBytes))
            {
                return true;
            }
            Cleanupable l = lock(file);
            if(l == null) continue;
            // The lock is released at once: it only probes that no other holder has the file, and
            // files that cannot be locked are skipped.
            l.cleanup();
            if(file.lastModified() + minimumCleanupAge <= System.currentTimeMillis())
            {
                final long fileSize = file.length();
                if(file.delete())
                {
                    logCacheFileEvent("Removed cached reference index file", file);
                    freedBytes += fileSize;
                }
            }
        }
        return conditionForSufficientFreedSpace.sufficientSpace(freedBytes);
    }

    /**
     * Does nothing while the index files fit the limit; otherwise it frees at least the excess,
     * e.g. 18 GiB used with a 16 GiB limit needs 2 GiB freed.
     */
    public static void cleanupExcessTmpSpaceUsage()
    {
        final File[] indexFiles = getCacheIndexFiles();
        final long usedCacheSpace = getUsedIndexFileSpace(indexFiles);
        if(usedCacheSpace <= getCacheSizeInBytes())
        {
            return;
        }
        cleanupExcessSpaceUsage((long alreadyFreedBytes) -> usedCacheSpace - alreadyFreedBytes <= getCacheSizeInBytes(), indexFiles);
    }
    
    private static long getUsedIndexFileSpace(File[] indexFiles)
    {
        long usedSpace = 0L;
        for(File file : indexFiles)
        {
            usedSpace += file.length();
        }
        return usedSpace;
    }
    
    private static File[] getCacheIndexFiles()
    {
        return getCacheFolder().listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return ReferenceIndexFileNameHandler.createHandlerFromFilename(name).isValid();
            }
        });
    }
    
    /**
     * Returns null when the file cannot be opened or locked; otherwise the caller must call
     * cleanup on the result to release the lock and close the file.
     */
    public static Cleanupable lock(final File file) 
    {
        final SingleReference<FileLock> lock = SingleReference.withNull();
        final SingleReference<RandomAccessFile> lockFile = SingleReference.withNull();
        try
        {
            // On Windows the file is only opened read-only, without taking a lock
            if (Platform.isWindows())
            {
                lockFile.r = new RandomAccessFile(file, "r");
            }
            else
            {
                lockFile.r = new RandomAccessFile(file, "rw");
                final FileChannel channel = lockFile.r.getChannel();
                // tryLock returns null when another program holds the lock, and the file is then
                // closed; a lock already held in this JVM throws and is caught below.
                lock.r = channel.tryLock();
                if (lock.r == null)
                {
                    lockFile.r.close();
                    lockFile.r = null;
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }
        // On Windows a file that opened successfully counts as locked, though no lock is held.
        if (lockFile.r == null && lock.r == null)
        {
            return null;
        }
        return new Cleanupable()
        {
            @Override
            public void cleanup()
            {
                if (lock.r != null)
                {
                    try
                    {
                        lock.r.release();
                    }
                    catch (IOException e) { }
                }
                if (lockFile.r != null)
                {
                    try
                    {
                        lockFile.r.close();
                    }
                    catch (IOException e) { }
                }
            }
        };
    }
    /**
     * Only COMMON events are logged; logCacheFileEvent drops ALL events.
     */
    public enum CacheLogDetailLevel { COMMON, ALL }

    interface CleanupCondition
    {
        boolean sufficientSpace(long alreadyFreedBytes);
    }

    public static void logCacheFileEvent(String message, File indexFile)
    {
        logCacheFileEvent(message, indexFile, CacheLogDetailLevel.COMMON);
    }
    
    public static void logCacheFileEvent(String message, File indexFile, CacheLogDetailLevel detailLevel)
    {
        if(detailLevel == CacheLogDetailLevel.COMMON)
        {
            ClcLogger.Algo.info(message + ": " + indexFile.getName());
        }
    }
}
