/*
 * Caches the objects behind lazy references in three tiers and tracks per-thread memory
 * reservations. Non-dirty objects read from persistence are held through soft references, dirty
 * objects are held strongly, and dirty child objects can be spilled to temp files through a
 * buffered file manager and read back on demand. fetchLazyObject searches the tiers in that order.
 * It starts a read under the cache monitor, waits for it outside the monitor, and installs the
 * result afterwards. setLazyObject makes an object dirty and wakes a cleanup thread, which calls
 * evict to shrink the tiers against the working sets and CACHE_SIZE. Dirty entries are grouped
 * under shared weak-reference holders bucketed by the identity hash of their gc root, and a daemon
 * thread discards a root's entries once that root is collected. The key registry has to stay in
 * step with the four maps, which checkConsistency verifies.
 */
package com.zalvevio.api.free.datatypes.lazyreference.cache;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.PersistenceIntegrityException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Futures;
import com.zalvevio.api.base.util.OutOfDiskSpaceException;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.DeleterThreadProcess;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCacheSnapshot;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.RootLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyCacheKey;
import com.zalvevio.api.free.datatypes.lazyreference.cache.lazycachekey.LazyCacheKeyRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.ReferenceQueue;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Obtained through getInstance. Cache state is guarded by the instance monitor, while the
 * reservation ledger is guarded separately by reservedMemoryLock, so reservation calls never block
 * on cache work.
 */
public final class GlobalLazyReferenceCache implements LazyReferenceCache {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, GlobalLazyReferenceCache.class);

	/**
	 * One mebibyte, 1048576 bytes. The size constants below are expressed in multiples of it.
	 */
	private static final int MEGA = 1024 * 1024;

	/**
	 * Working space kept back from the heap before AVAIL is computed.
	 */
	private static final int WB_SIZE = 100 * MEGA;

	// Lower bound for the cache size.
	private static final int MIN_CACHE_SIZE = 25 * MEGA;

	/**
	 * The system property is read in mebibytes, so the default 1024 caps the cache at 1 GiB. A
	 * non-numeric value makes Long.parseLong throw during class initialisation.
	 */
	private static final long MAX_CACHE_SIZE = getLongSystemProperty("lazy_ref_max_cache_size", 1024) * MEGA;

	/**
	 * Runtime.maxMemory, the heap limit the JVM will try to use.
	 */
	private static final long HEAP_SPACE = Runtime.getRuntime().maxMemory();

	/**
	 * Fraction of AVAIL used for CACHE_SIZE. The line below is the fraction used for
	 * MAX_RESERVABLE.
	 */
	private static final double CACHE_OF_AVAIL = getDoubleSystemProperty("lazy_ref_cache_of_avail", 0.25);
	private static final double RESERVABLE_OF_AVAIL = getDoubleSystemProperty("lazy_ref_reservable_of_avail", 0.5);

	private static GlobalLazyReferenceCache instance = null;

	/**
	 * Heap minus WB_SIZE, but never below 150 MiB. For example, a 4096 MiB heap gives 3996 MiB,
	 * and a 200 MiB heap is raised to 150 MiB.
	 */
	private static final long AVAIL = Math.max(150L * MEGA, HEAP_SPACE - WB_SIZE);
	/**
	 * Takes the fraction of AVAIL and clamps it between 25 MiB and MAX_CACHE_SIZE. With AVAIL 3996
	 * MiB and the default 0.25 this gives 999 MiB. With AVAIL 150 MiB it gives 37.5 MiB.
	 */
	private static final long CACHE_SIZE = Math.max(MIN_CACHE_SIZE, Math.min(MAX_CACHE_SIZE, (long)(AVAIL*CACHE_OF_AVAIL)));
	private static final long MAX_L2_SIZE = 10 * MEGA;
	/**
	 * Half of AVAIL by default, with no upper cap. For AVAIL 3996 MiB this is 1998 MiB.
	 */
	private static final long MAX_RESERVABLE = Math.max(MIN_CACHE_SIZE, (long)(AVAIL * RESERVABLE_OF_AVAIL));
	/**
	 * What is left of AVAIL after the cache, the L2 buffer and the reservable memory, counted in 5
	 * MiB slots and clamped to 1..25. With a 512 MiB heap: AVAIL 412, cache 103, reservable 206,
	 * so 412-103-10-206 = 93 MiB, which gives 18 slots. A negative remainder still yields 1.
	 */
	private static final int L2_WRITE_BEHIND_SLOTS = Math.max(1, Math.min((int)((AVAIL - CACHE_SIZE - MAX_L2_SIZE - MAX_RESERVABLE) / (5 * MEGA)), 25));

	/**
	 * Passed to the dirty working set. The cleanup thread also waits for the larger of the two
	 * timeouts, in milliseconds, between evict calls (1000 and 20000 by default).
	 */
	private static final long DIRTY_WORKING_SET_TIMEOUT = getLongSystemProperty("lazy_ref_dirty_working_set_timeout", 1000);
	private static final long NON_DIRTY_WORKING_SET_TIMEOUT = getLongSystemProperty("lazy_ref_non_dirty_working_set_timeout", 20000);

	/**
	 * When a temp-file write or read fails and free space on the temp dir is below this 5 MiB, the
	 * failure is rethrown as OutOfDiskSpaceException.
	 */
	private static final int MIN_DISK_SPACE = 5 * MEGA;

	/**
	 * Access-ordered, so iteration starts at the least recently used key. evict removes that first
	 * key, which makes non-dirty eviction LRU.
	 */
	private final Map<LazyCacheKey, LazyCacheSoftReference> nonDirtyObjects = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Persistence reads in flight. Concurrent fetchers of one key wait on the same Future instead
	 * of starting a second read.
	 */
	private final Map<LazyCacheKey, Future<Object>> nonDirtyObjectsBeingRead = new LinkedHashMap<>();
	/**
	 * The GC enqueues cleared non-dirty soft references here. The non-dirty cleanup thread drains
	 * it.
	 */
	private final ReferenceQueue<Object> nonDirtyReferenceQueue = new ReferenceQueue<>();
	/**
	 * Strongly held dirty values, both top-level and child. A key is never in both this map and
	 * tmpFiles, which discardDirty asserts.
	 */
	private final Map<LazyCacheKey, LazyCacheValue> dirtyObjects = new LinkedHashMap<>();
	/**
	 * Temp-file reads in flight, shared by concurrent fetchers the same way as
	 * nonDirtyObjectsBeingRead.
	 */
	private final Map<LazyCacheKey, Future<Object>> tmpFilesBeingRead = new LinkedHashMap<>();
	/**
	 * Keys whose dirty object is a LazyReferenceUser or ClcObjectContainer. updateIdsOnLazyRef
	 * uses it to decide whether to descend into a child's own children.
	 */
	private final Set<LazyCacheKey> canHaveLazyChildren = new HashSet<>();
	/**
	 * Access-ordered key set of the in-memory dirty values that are not top-level. Its first key
	 * is the least recently used child, which is the next one spilled to disk. Values are always
	 * null.
	 */
	private final Map<LazyCacheKey, Void> dirtyChildObjectKeys = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Keys whose dirty object currently lives only in a temp file, each mapped to the holder of
	 * its gc root's weak reference.
	 */
	private final Map<LazyCacheKey, SingleReference<LazyCacheWeakReference>> tmpFiles = new LinkedHashMap<>();

	private final WorkingSet dirtyWorkingSet = new WorkingSet(DIRTY_WORKING_SET_TIMEOUT);
	private final WorkingSet nonDirtyWorkingSet = new WorkingSet(NON_DIRTY_WORKING_SET_TIMEOUT);
	private File tmpDir;
	private FileLock tmpDirLock;
	/**
	 * Monitor used by setLazyObject to wake the working-set cleanup thread early.
	 */
	private final Object evictTriggerObject;
	private final BufferedCacheFileManager cfm;
	/**
	 * Sum of EstimateSize over the dirty values that are not top-level only. Top-level values are
	 * never added.
	 */
	private long estimatedDirtySize = 0;
	/**
	 * Sum of EstimateSize over the soft references in nonDirtyObjects, kept in step by addNonDirty
	 * and nonDirtyRemoved.
	 */
	private long estimatedNonDirtySize = 0;
	private int mediaWrites = 0;
	private int mediaReads = 0;
	private int nonDirtyEvictions = 0;
	private int insertions = 0;
	private DeleterThreadProcess delProcess = null;
	private Logger logger = ClcLogger.getLogger(ClcLogger.Persistence, "LazyReferenceCache");

	/**
	 * Guards reservedAndAllocated, totalReserved and totalAllocated. Waiters in reserveMemory are
	 * woken through it.
	 */
	private final Object reservedMemoryLock = new Object();
	/**
	 * One entry per reserving thread. n1 holds the bytes reserved and n2 the bytes allocated out
	 * of that reservation.
	 */
	private final Map<Thread, DoubleLong> reservedAndAllocated = new LinkedHashMap<>();
	private long totalReserved;
	private long totalAllocated;
	/**
	 * Set once the orphan-directory deleter thread ends, including on early return or exception.
	 */
	private AtomicBoolean deleterThreadFinished = new AtomicBoolean(false);
	/**
	 * Maps lazy references to cache keys. Its size must equal the entries of nonDirtyObjects,
	 * dirtyObjects, tmpFiles and nonDirtyObjectsBeingRead together.
	 */
	private LazyCacheKeyRegistry keyRegistry = new LazyCacheKeyRegistry();
	/**
	 * The GC enqueues cleared weak references to gc roots here, and the dirty cleanup thread turns
	 * them into discards.
	 */
	private final ReferenceQueue<Object> dirtyObjectReferenceQueue = new ReferenceQueue<>();

	/**
	 * Buckets keyed by System.identityHashCode of a gc root. A bucket is a list because distinct
	 * roots can share an identity hash, so each holder is matched by comparing its referent with
	 * ==.
	 */
	private final Map<Integer, List<SingleReference<LazyCacheWeakReference>>> sharedTopWeakRefs = new HashMap<>();

	@Override
	public long getMaxReservable() {
		return MAX_RESERVABLE;
	}

	@Override
	public Long getReservedMemory() {
		// Returns null when the current thread holds no reservation, otherwise the bytes it
		// reserved (not what remains unallocated).
		synchronized(reservedMemoryLock){
			final Thread thread = Thread.currentThread();
			final DoubleLong d = reservedAndAllocated.get(thread);
			if(d == null){
				return null;
			}else{
				return d.n1;
			}
		}
	}

	@Override
	public void reserveMemory(long bytes) throws InterruptedException{
		if(bytes < 0){
			throw new IllegalArgumentException("Cannot reserve a negative amount of bytes");
		}
		if(getMaxReservable() < bytes){
			throw new IllegalArgumentException("Cannot reserve more than "+getMaxReservable()+" bytes");
		}
		synchronized(reservedMemoryLock){
			final Thread thread = Thread.currentThread();
			if(reservedAndAllocated.containsKey(thread)){
				throw new IllegalArgumentException("Cannot extend previous reservation");
			}
			// Reclaims the reservations of threads that died without unreserving before the
			// capacity is checked.
			purgeDeadThreads();
			while(getMaxReservable() < totalReserved + bytes){
				// Waits with a timeout because dead threads never call notifyAll, so their
				// reservations are reclaimed only by the purge after each wake-up.
				reservedMemoryLock.wait(5000);
				purgeDeadThreads();
			}
			final DoubleLong prev = new DoubleLong(bytes, 0);
			reservedAndAllocated.put(thread, prev);
			totalReserved += bytes;
		}
	}

	/**
	 * Caller must hold reservedMemoryLock. Removal goes through the iterator so the key-set walk
	 * does not fail with ConcurrentModificationException.
	 */
	private void purgeDeadThreads(){
		final Iterator<Thread> it = reservedAndAllocated.keySet().iterator();
		while(it.hasNext()){
			final Thread thread = it.next();
			if(!thread.isAlive()){
				logger.info("Releasing memory reserved by dead thread {}", thread.getName());
				final DoubleLong d = reservedAndAllocated.get(thread);
				it.remove();
				totalReserved -= d.n1;
				totalAllocated -= d.n2;
			}
		}
	}

	@Override
	public void allocateMemory(long bytes) {
		if(bytes < 0){
			throw new IllegalArgumentException("Cannot allocate a negative amount of bytes");
		}
		synchronized(reservedMemoryLock){
			final Thread thread = Thread.currentThread();
			final DoubleLong prev = reservedAndAllocated.get(thread);
			if(prev == null){
				throw new IllegalStateException("Cannot allocate when nothing is reserved");
			}else if(prev.n1 - prev.n2 < bytes){
				throw new IllegalArgumentException("Cannot allocate more than reserved");
			}else{
				prev.n2 += bytes;
				totalAllocated += bytes;
			}
		}
	}

	@Override
	public void releaseMemory(long bytes){
		if(bytes < 0){
			throw new IllegalArgumentException("Cannot release a negative amount of bytes");
		}
		synchronized(reservedMemoryLock){
			final Thread thread = Thread.currentThread();
			final DoubleLong prev = reservedAndAllocated.get(thread);
			if(prev == null){
				throw new IllegalStateException("Cannot release when nothing is reserved or allocated");
			}else if(prev.n2 < bytes){
				throw new IllegalArgumentException("Cannot release more than allocated");
			}else{
				prev.n2 -=bytes;
				totalAllocated -= bytes;
			}
		}
	}

	@Override
	public void unreserveMemory(long bytes){
		if(bytes < 0){
			throw new IllegalArgumentException("Cannot unreserve a negative amount of bytes");
		}
		synchronized(reservedMemoryLock){
			final Thread thread = Thread.currentThread();
			final DoubleLong prev = reservedAndAllocated.get(thread);
			if(prev == null){
				throw new IllegalStateException("Cannot unreserve when nothing is reserved");
			}else if(prev.n1 < bytes){
				throw new IllegalArgumentException("Cannot unreserve more than reserved");
			}else if(prev.n1 - bytes < prev.n2){
				throw new IllegalArgumentException("Cannot unreserve below allocation level");
			}else{
				prev.n1 -= bytes;
				totalReserved -= bytes;
				if(prev.n1 == 0){
					reservedAndAllocated.remove(thread);
				}
				// Wakes every thread waiting in reserveMemory so each can recheck the freed
				// capacity.
				reservedMemoryLock.notifyAll();
			}
		}
	}

	@Override
	public synchronized int getDirtyObjectsInTmpFiles() {
		return tmpFiles.size();
	}

	@Override
	public synchronized long getTmpFileSize() {
		return getCfm().bytesInFiles();
	}

	@Override
	public synchronized int getTmpFileCount() {
		return getCfm().fileCount();
	}

	@Override
	public long getReserved(){
		synchronized(reservedMemoryLock){
			return totalReserved;
		}
	}

	@Override
	public long getAllocated(){
		synchronized(reservedMemoryLock){
			return totalAllocated;
		}
	}

	@Override
	public synchronized int getInsertions(){
		return insertions;
	}

	@Override
	public synchronized int getSerializations(){
		return getCfm().serializationCount();
	}

	@Override
	public synchronized int getDeserializations(){
		return getCfm().deserializationCount();
	}

	@Override
	public synchronized int getTmpFileWrites(){
		return getCfm().writeCount();
	}

	@Override
	public synchronized int getTmpFileReads(){
		return getCfm().readCount();
	}

	@Override
	public synchronized int getNonDirtyEvictions(){
		return nonDirtyEvictions;
	}

	@Override
	public synchronized int getDirtyObjects(){
		// Counts dirty objects both in memory and spilled to temp files.
		return dirtyObjects.size() + tmpFiles.size();
	}

	@Override
	public synchronized LazyReferenceCacheSnapshot getDirtySnapshot(){
		// HashMap copies of the two maps taken under the monitor. The keys and values themselves
		// are shared with the live cache.
		return new LazyReferenceCacheSnapshotImpl(new HashMap<>(dirtyObjects), new HashMap<>(tmpFiles));
	}

	@Override
	public synchronized int getMediaWrites(){
		return mediaWrites;
	}

	@Override
	public synchronized int getMediaReads(){
		return mediaReads;
	}

	@Override
	public synchronized long getDirtyEstimatedSize(){
		return estimatedDirtySize;
	}

	@Override
	public synchronized int getTopReferenceEntries(){
		return sharedTopWeakRefs.size();
	}

	@Override
	public long getMaxCacheSize() {
		return CACHE_SIZE;
	}

	@Override
	public synchronized long getCalculatedSize(){
		long est = 0;
		for(final LazyCacheValue val : dirtyObjects.values()){
			final Object obj = val.getObject();
			est += EstimateSize.of(obj);
		}
		return est;
	}

	public synchronized Collection<LazyCacheKey> getDirtyObjectKeys(){
		return new ArrayList<>(dirtyObjects.keySet());
	}

	public synchronized Collection<LazyCacheKey> getTmpFileKeys(){
		return new ArrayList<>(tmpFiles.keySet());
	}

	@Override
	public synchronized int getNumberOfCachedObjects() {
		// Includes in-flight persistence reads because their keys are already registered, which
		// lets the registry comparison match. Those reads are subtracted from the returned count.
		final int size = nonDirtyObjects.size() + dirtyObjects.size() + tmpFiles.size() + nonDirtyObjectsBeingRead.size();

		if(size != keyRegistry.getSize()) {
			logger.warn("LazyCacheKeyRegistry size mismatch, {} != {}", size, keyRegistry.getSize());
		}

		return size - nonDirtyObjectsBeingRead.size();
	}

	@Override
	public synchronized int getDirtyObjectsInMemory(){
		return dirtyObjects.size();
	}

	@Override
	public synchronized int getDirtyChildObjectsInMemory(){
		return dirtyChildObjectKeys.size();
	}

	@Override
	public synchronized int getNonDirtyObjects(){
		return nonDirtyObjects.size();
	}

	@Override
	public synchronized long getNonDirtyEstimatedSize() {
		return estimatedNonDirtySize;
	}

	@Override
	public synchronized <T> boolean isCached(final LazyReference<T> lazyReference) {
		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		return nonDirtyObjects.containsKey(key) || dirtyObjects.containsKey(key) || tmpFiles.containsKey(key);
	}

	private BufferedCacheFileManager getCfm(){
		return cfm;
	}

	private Map<LazyCacheKey, SingleReference<LazyCacheWeakReference>> getTmpFiles(){
		return tmpFiles;
	}

	/**
	 * Lists the older prefixed directories before creating this one, so the new directory is never
	 * among those to delete. It then creates a uniquely named directory and holds a lock file
	 * inside it. A live owner is recognised by that lock, so the deleter below skips any directory
	 * whose lock cannot be taken.
	 */
	private void setUpTmpDir(){
		final String tmpDirPrefix = "CLC_tmp_lazy-";
		final File globalTmp = FileUtil.getTempRootFolder();
		// Accepts only directories whose names carry the shared prefix.
		final File[] toBeDeleted = globalTmp.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File arg0, String arg1) {
				if(arg1.startsWith(tmpDirPrefix) && arg0.isDirectory()){
					return true;
				}
				return false;
			}
		});
		final String tmpDirName = tmpDirPrefix + LazyReference.getNewUniqueId();
		tmpDir = new File(globalTmp, tmpDirName);
		tmpDir.deleteOnExit();
		try {
			Files.createDirectory(tmpDir.toPath());
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		final File lockFile = new File(tmpDir, "lock");
		lockFile.deleteOnExit();
		// A null lock is only logged. The directory is still used.
		tmpDirLock = FileUtil.lock(lockFile);
		if(tmpDirLock == null){
			logger.warn("Could not achieve lock in {}", tmpDir.getAbsolutePath());
		}

		// Also: touch our files so we are not clobbered:
		Timer tmpDirTouchTimer;
		// Daemon timer, so it never keeps the JVM alive. It refreshes the modification time of
		// every plain file in the temp dir once per TOUCH_INTERVAL_MS.
		tmpDirTouchTimer = new Timer("GlobalLazyRef tmpToucher", true);
		tmpDirTouchTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if( tmpDir.exists() && tmpDir.isDirectory() ) {
						for( final File file : tmpDir.listFiles() ) {
							if( file.exists() && !file.isDirectory() ) {
								try {
									FileUtils.touch(file);
								} catch (final IOException e) {
									// Not fatal, but logged.
									logger.warn("GlobalLazyReferenceCache: Could not touch temporary file "+file.getAbsolutePath(), e);
								}
							}
						}
					}
				} catch( final Exception e ) {
					// Errors while touching the temporary files must not stop the timer.
					logger.error("GlobalLazyReferenceCache: Failed to complete touching temporary files", e);
				}
			}
		}, FileUtil.TemporaryFileManager.TOUCH_INTERVAL_MS, FileUtil.TemporaryFileManager.TOUCH_INTERVAL_MS );

		// Removes directories left by other cache instances. It first counts their files for
		// progress reporting, then deletes the files and directory of every directory whose lock
		// it can obtain.
		final Thread deleter = new Thread() {
			@Override
			public void run() {
				try {
					int totalNumberOfOldFilesToBeDeleted = 0;
					if(delProcess != null) {
						delProcess.setTotalNumberOfFilesToBeDeleted(totalNumberOfOldFilesToBeDeleted);
					}
					for (int i = 0; i < toBeDeleted.length; i++ ){
						final File dir = toBeDeleted[i];
						final String[] content = dir.list();
						if( content != null ) {
							totalNumberOfOldFilesToBeDeleted += content.length;
						}
					}

					if(delProcess != null) {
						delProcess.setTotalNumberOfFilesToBeDeleted(totalNumberOfOldFilesToBeDeleted);
					}

					for (int i = 0; i < toBeDeleted.length; i++) {
						final File dir = toBeDeleted[i];
						// Obtaining the lock means no running instance holds it, so the directory
						// is treated as orphaned.
						final FileLock lock = FileUtil.lock(new File(dir, "lock"));
						if(lock != null){
							try {
								// The lock is only a probe, so it is released and its channel
								// closed before the files are deleted.
								lock.release();
								lock.channel().close();
							} catch (final IOException e) {
								LOGGER.error("Problem releasing lock " + lock, e);
							}
							final File[] files = dir.listFiles();
							if(files == null){
								logger.warn("could not delete {}", dir.getAbsolutePath());
								continue;
							}
							for(final File f : files) {
								// Stops as soon as the progress process reports it is done. The
								// finally block still marks the thread finished.
								if ( delProcess != null && delProcess.isDone() ){
									//terminate process early (but still clean up thread safely)
									return;
								}
								if(!f.isDirectory()){
									final boolean success = f.delete();
									if(delProcess != null) {
										delProcess.filesDeleted(1);
										delProcess.setTotalNumberOfFilesToBeDeleted(totalNumberOfOldFilesToBeDeleted);
									}
									if(!success){
										logger.warn("could not delete {}", f.getAbsolutePath());
									}
								}
							}
							FileUtil.deleteDirectory(dir);
						} else {
							// Could not get lock.
							if(delProcess != null) {
								// A locked directory is left in place, but its files are counted
								// as processed so the progress total still adds up.
								delProcess.filesDeleted(dir.list().length);
							}
						}
					}
				} finally {
					deleterThreadFinished.set(true);
					if(delProcess != null) {
						delProcess.doStop();
					}
				}
			}
		};
		// Setting skip_lazytmp_cleanup to "true" leaves orphaned directories in place. Any other
		// value starts the deleter as a daemon thread.
		final String start_gc4ever = System.getProperty("skip_lazytmp_cleanup", "false");
		if( start_gc4ever == null || !start_gc4ever.equals("true")){
			deleter.setDaemon(true);
			deleter.start();
		} else {
			logger.info("Skipped cleanup of orphan data in lazy temp.");
		}
	}

	@Override
	public void printCacheInformation(final boolean logToStdErr) {
		final String cacheInformation = 
				"\nAvailable heap space: " + HEAP_SPACE + " bytes" +
				"\nMax cache size:       " + CACHE_SIZE + " bytes" +
				"\nMax reservable:       " + MAX_RESERVABLE + " bytes" +
				"\nWB working space:     " + (HEAP_SPACE - CACHE_SIZE) + " bytes" +
				"\nWrite behind queue:   " + L2_WRITE_BEHIND_SLOTS + " slots" +
				"\nTemp dir: " + tmpDir.getAbsolutePath();

		logger.info(cacheInformation);

		if (logToStdErr) {
			System.err.println(cacheInformation);
		}
		long freeSpace = 0L;
		try{
			// Any failure here is reduced to a warning, so printing never throws for a disk-space
			// lookup.
			freeSpace = FileUtil.getFreeSpace(tmpDir.getAbsolutePath());
			final String freeSpaceInformation = String.format("Free (tmp) disk space %s",
					StringTools.humanReadableSizeFromBytes(freeSpace));
			logger.info(freeSpaceInformation);
			if (logToStdErr) {
				System.err.println(freeSpaceInformation);
			}
		}
		catch(final Exception e){
			final String warningMessage = "We are not able to calculate free disk space. This is a harmless warning message, it does not impact performance of the software.";
			logger.warn(warningMessage);
			if (logToStdErr) {
				System.err.println(warningMessage);
			}
		}
	}

	/**
	 * setUpTmpDir must run before the file manager is built, because the manager is given tmpDir.
	 * The three daemon threads are started last, once every field they use is set.
	 */
	protected GlobalLazyReferenceCache() {
		resetGlobalObjId();
		setUpTmpDir();
		cfm = new BufferedCacheFileManager(tmpDir, L2_WRITE_BEHIND_SLOTS, MAX_L2_SIZE);

		evictTriggerObject = new Object();

		// Runs evict whenever setLazyObject notifies evictTriggerObject, or after the longer
		// working-set timeout. Interrupts are swallowed and the loop never exits.
		final Thread workingSetCleanupThread = new Thread() {
			@Override
			public void run(){
				while(true){
					try {
						synchronized(evictTriggerObject){
							evictTriggerObject.wait(Math.max(NON_DIRTY_WORKING_SET_TIMEOUT, DIRTY_WORKING_SET_TIMEOUT));
						}
					} catch (final InterruptedException e) {}
					evict();
				}
			}
		};

		final Thread nonDirtyObjectCleanUpThread = new Thread() {
			@Override
			public void run() {
				while(true){
					try{
						// Blocks until the GC enqueues a cleared soft reference, then drains
						// everything else already queued under a single acquisition of the cache
						// monitor.
						LazyCacheSoftReference sr = (LazyCacheSoftReference)nonDirtyReferenceQueue.remove();
						synchronized(GlobalLazyReferenceCache.this){
							do{
								final LazyCacheKey lookUpKey = keyRegistry.getKey(sr.getLazyReferenceIdentifier());
								final LazyCacheSoftReference current = nonDirtyObjects.get(lookUpKey);
								// Removes the entry only if the map still holds this exact
								// reference. A newer soft reference stored for the same key must
								// not be dropped because an older one was cleared.
								if(current == sr){
									removeNonDirty(lookUpKey);
								}
								sr = (LazyCacheSoftReference)nonDirtyReferenceQueue.poll();
							}while(sr != null);
						}
					}catch(final InterruptedException e){}
				}
			}
		};

		final Thread dirtyObjectCleanUpThread = new Thread() {
			@Override
			public void run() {
				while(true){
					try{
						// Each weak reference enqueued here is passed to discardTopLevelDirty with
						// weakRefsCleared set. Entries whose holder has meanwhile been repointed
						// to a live root are kept.
						LazyCacheWeakReference wr = (LazyCacheWeakReference)dirtyObjectReferenceQueue.remove();
						synchronized(GlobalLazyReferenceCache.this){
							do{
								discardTopLevelDirty(wr, true);
								wr = (LazyCacheWeakReference)dirtyObjectReferenceQueue.poll();
							} while(wr != null);
						}
					}catch(final InterruptedException e){}
				}
			}
		};

		// Set thread structure:
		workingSetCleanupThread.setName("LazyRefCleanup (working sets)");
		workingSetCleanupThread.setPriority(ClcProcess.getThreadPriority());
		workingSetCleanupThread.setDaemon(true);
		workingSetCleanupThread.start();

		nonDirtyObjectCleanUpThread.setName("LazyRefCleanup (non-dirty)");
		// Both reference-queue threads run at maximum priority. The working-set thread uses the
		// priority from ClcProcess.
		nonDirtyObjectCleanUpThread.setPriority(Thread.MAX_PRIORITY);
		nonDirtyObjectCleanUpThread.setDaemon(true);
		nonDirtyObjectCleanUpThread.start();

		dirtyObjectCleanUpThread.setName("LazyRefCleanup (dirty)");
		dirtyObjectCleanUpThread.setPriority(Thread.MAX_PRIORITY);
		dirtyObjectCleanUpThread.setDaemon(true);
		dirtyObjectCleanUpThread.start();
	}

	/**
	 * Synchronized on the class, not the instance, so singleton creation never contends with the
	 * cache monitor.
	 */
	public synchronized static GlobalLazyReferenceCache getInstance(){
		if(instance == null){
			instance = new GlobalLazyReferenceCache();
		}
		return instance;
	}

	/**
	 * Checks eagerly that the main object and its parent container exist and throws
	 * PersistenceIntegrityException otherwise. The container fetch itself is wrapped in a Future
	 * from Futures.deferred, which fetchLazyObject resolves outside the cache monitor.
	 */
	private Future<Object> readFromMedia(final LazyReference<?> lazyReference){
		final PersistenceElement main = lazyReference.getMainObject();
		if(main == null){
			throw new PersistenceIntegrityException("Object not found in cache: main == null");
		}else{
			final PersistenceContainer container = main.getParent();
			if(container == null){
				throw new PersistenceIntegrityException("Object not found in cache: no parent on main (" + main.getName() + ") - "+System.identityHashCode(lazyReference.getGcRoot(null))+", "+lazyReference.getId());
			}

			return Futures.deferred( new Source<Object>(){
				@Override
				public Object get(){
					return container.fetchLazyObject(lazyReference);
				}} );
		}
	}

	private void allocateNewId(LazyReference<?> lazyReference) {
		allocateNewId(lazyReference, lazyReference.getMainObject());

	}

	/**
	 * A reference whose main object has no parent container gets the next value of globalObjId.
	 * Otherwise the parent container allocates the id, and an IOException there is wrapped as
	 * PersistenceExceptionUnchecked.
	 */
	private void allocateNewId(LazyReference<?> lazyReference, PersistenceElement main){
		logger.trace("ENTRY: allocateNewId({}, {})", lazyReference, main);
		final int allocatedId;


		if( main == null || main.getParent() == null ) {
			allocatedId = globalObjId.getAndIncrement();
		} else {
			try {
				allocatedId = main.getParent().allocateObjectId(main, null);
			} catch (final IOException e) {
				throw new PersistenceExceptionUnchecked("Failed to allocate new ID from persistence", e);
			}
		}

		// The registry is updated while the reference still carries its old id, and only for a
		// reference that already has a non-zero id and is registered. setId runs afterwards.
		if(lazyReference.getId() != 0 && keyRegistry.contains(lazyReference)) {
			keyRegistry.updateObjectId(lazyReference, allocatedId);
		}
		lazyReference.setId(allocatedId);

		logger.trace("EXIT: allocateNewId({}, {})", lazyReference, main);
	}

	/**
	 * Counter for ids of references without a persistence parent. After resetGlobalObjId it starts
	 * at 1024^3 = 1073741824.
	 */
	private AtomicInteger globalObjId = new AtomicInteger(0);
	@Override
	public void resetGlobalObjId() {
		globalObjId.set(1024 * 1024 * 1024);
	}

	@Override
	public <T> T fetchLazyObject(final LazyReference<T> lazyReference) throws PersistenceExceptionUnchecked {
		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		Object res = null;

		// In order to avoid lock order inversion between this lock and lazy ref locks, we acquire them one by one.
		Future<Object> tmpFileHandle = null;
		Future<Object> persistenceHandle = null;

		synchronized(this){
			// entry/exit bracket the critical section so any re-entry from the same thread fails
			// loudly.
			entry();
			try{
				LazyCacheSoftReference softRef = nonDirtyObjects.get(key);
				if(softRef != null){

					// The fetch is recorded in the working set even when the referent turns out to
					// be cleared, and the next lines then undo it.
					nonDirtyWorkingSet.noteFetched(key);

					res = softRef.get();
					// The GC cleared the soft reference, so the stale entry and its working-set
					// membership are dropped before the other tiers are searched.
					if(res == null){
						removeNonDirty(key);
						nonDirtyWorkingSet.remove(key);
					}
				}

				if(res == null){
					final LazyCacheValue value = dirtyObjects.get(key);
					if(value != null){
						keyRegistry.putKey(key);
						// The result is ignored. The get only moves the key to the
						// most-recently-used end of the access-ordered child set, which postpones
						// its spill to disk.
						dirtyChildObjectKeys.get(key);
						dirtyWorkingSet.noteFetched(key);
						res = value.getObject();
					}
				}

				// Check whether the object is in tmp files, possibly being read already.
				if(res == null){

					if(tmpFilesBeingRead.containsKey(key)){
						// In tmp files and being read (i.e. in handle map);
						tmpFileHandle = tmpFilesBeingRead.get(key);
						dirtyWorkingSet.noteFetched(key);
					}else if(tmpFiles.containsKey(key)){
						// In cache files.
						tmpFileHandle = getCfm().getTempFileReadHandle(key);
						tmpFilesBeingRead.put(key, tmpFileHandle);
						dirtyWorkingSet.noteFetched(key);
					}
				}

				if(res == null && tmpFileHandle == null){
					if(nonDirtyObjectsBeingRead.containsKey(key)){
						persistenceHandle = nonDirtyObjectsBeingRead.get(key);
					}else{
						// readFromMedia may throw here, before anything is recorded. Otherwise the
						// key is registered, so the registry count includes in-flight reads, as
						// checkConsistency expects.
						persistenceHandle = readFromMedia(lazyReference);
						nonDirtyObjectsBeingRead.put(key, persistenceHandle);
						keyRegistry.putKey(key);
					}
					
					nonDirtyWorkingSet.noteFetched(key);
				}
			}finally{
				exit();
			}
		}

		if(tmpFileHandle != null){
			// Returns null if the thread was interrupted while waiting. The interrupt flag is
			// restored.
			res = invokeTmpFileHandle(tmpFileHandle);
			synchronized(this){
				entry();
				try{
					// Several fetchers may share one handle. Only the first to come back finds it
					// still registered and moves the object, and the others just return what they
					// read.
					if(tmpFilesBeingRead.get(key) == tmpFileHandle){
						tmpFilesBeingRead.remove(key);

						final SingleReference<LazyCacheWeakReference> sharedTopWeakRef = tmpFiles.get(key);
						tmpFiles.remove(key);

						if(res != null){
							if(lazyReference instanceof RootLazyReference){
								throw new AssertionError("Top-level object has been written to cache tmp files");
							}
							if(res instanceof LazyReferenceUser){
								lazyReference.setAsParentOnLazyChildren((LazyReferenceUser)res);
							}
							// Marked hasTmpFile so a later eviction can reuse the existing file
							// instead of serialising again. setLazyObject replaces such a value
							// with a fresh one and deletes the file, so a file that is still
							// present matches the object.
							final LazyCacheValue value = new LazyCacheValue(res, sharedTopWeakRef, true);
							dirtyObjects.put(key, value);
							if(!value.isTopLevel()){
								estimatedDirtySize += EstimateSize.of(value);
								dirtyChildObjectKeys.put(key, null);
							}
						}
					}
				}
				finally{
					exit();
				}
			}
		}

		if(persistenceHandle != null){
			try{
				// The finally block unregisters the handle even if the read throws, so the next
				// fetch of the key starts a fresh read instead of rethrowing the old failure.
				res = invokePersistenceHandle(persistenceHandle);
			}
			finally{
				synchronized(this){
					entry();
					try{
						if(nonDirtyObjectsBeingRead.get(key) == persistenceHandle){
							nonDirtyObjectsBeingRead.remove(key);

							// Counts every completed read, failed ones included. A null result
							// also unregisters the key, because no entry will hold it.
							mediaReads++;
							if(res != null){
								addNonDirty(key, new LazyCacheSoftReference(lazyReference, res, nonDirtyReferenceQueue));
							}else{
								keyRegistry.removeCacheKey(key);
							}
						}
					}finally{
						exit();
					}
				}
			}
		}


		synchronized (this){
			// Runs on every fetch, whatever the outcome, before the result is checked.
			evict();

			if(res == null){
				final PersistenceElement pe = lazyReference.getMainObject();

				if(Thread.currentThread().isInterrupted()) {
					throw new PersistenceIntegrityException("Object not found in cache for lazy ref " + lazyReference.getClass()+
							". This might have been caused by the thread being interrupted. "+
							"Main object: " + (pe == null ? null : pe.getName()) + 
							". Key: " + key);
				}
				else {
					throw new PersistenceIntegrityException("Object not found in cache for lazy ref " + lazyReference.getClass() +". "+
							"Main object: " + (pe == null ? null : pe.getName()) + 
							". Key: " + key);
				}
			}

			@SuppressWarnings("unchecked")
			final T result = (T)res;
			return result;
		}
	}	



	@Override
	public synchronized void evictAll() {
		nonDirtyObjects.clear();
		nonDirtyWorkingSet.clear();
		estimatedNonDirtySize = 0;

		dirtyObjects.clear();
		dirtyWorkingSet.clear();
		estimatedDirtySize = 0;
		canHaveLazyChildren.clear();

		dirtyChildObjectKeys.clear();
		getCfm().clear();
		tmpFiles.clear();

		sharedTopWeakRefs.clear();

		keyRegistry.clear();
	}




	/**
	 * Java monitors are reentrant, so synchronized alone would let the same thread re-enter a
	 * half-updated section. The flag turns such re-entry into an AssertionError.
	 */
	private boolean reentrancyFlag;
	private void entry(){
		if(reentrancyFlag){
			throw new AssertionError("Reentrant!");
		}
		reentrancyFlag = true;
	}
	private void exit(){
		reentrancyFlag = false;
	}

	@Override
	public <T> void setLazyObject(LazyReference<T> lazyReference, T object) throws PersistenceExceptionUnchecked {
		setLazyObject(lazyReference, object, null);
	}

	/**
	 * gcRoot is derived from the object when the caller gives none, and a null object only clears
	 * existing state. Whatever tier held the key before is cleared first, so the key ends up only
	 * in dirtyObjects.
	 */
	private <T> void setLazyObject(LazyReference<T> lazyReference, T object, Object gcRoot) throws PersistenceExceptionUnchecked {
		// A zero id means the reference was never assigned one, so it gets an id before its key is
		// looked up.
		if (lazyReference.getId() == 0){
			allocateNewId(lazyReference);
		}

		if(gcRoot == null && object != null){
			gcRoot = lazyReference.getGcRoot(object);
		}

		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		synchronized(this){
			entry();
			try{
				insertions++;

				if(dirtyObjects.containsKey(key)){
					final LazyCacheValue value = dirtyObjects.remove(key);
					if(!value.isTopLevel()){
						estimatedDirtySize -= EstimateSize.of(value);
						dirtyChildObjectKeys.remove(key);
					}

					// A file left from an earlier spill no longer matches the new object, so it is
					// deleted.
					if(value.hasTmpFile){
						getCfm().delete(key);
					}

					canHaveLazyChildren.remove(key);
				}else if(nonDirtyObjects.containsKey(key)){
					removeNonDirty(key);
				}else{
					if(tmpFiles.containsKey(key)){
						deleteTempFile(key);
					}
					canHaveLazyChildren.remove(key);
				}

				// Recorded even for a null object, so a clear also counts as recent activity in
				// the dirty working set.
				dirtyWorkingSet.noteSet(key, object);

				if(object != null){
					// Binds the key to its gc root's shared holder, creating the holder if needed.
					// When that root is later collected, this entry is discarded with the rest of
					// the root's entries.
					final LazyCacheValue value = new LazyCacheValue(object, getSharedTopWeakRef(key, gcRoot), false);
					dirtyObjects.put(key, value);
					keyRegistry.putKey(key);


					// Only objects that may hold nested lazy references are recorded, because
					// updateIdsOnLazyRef checks this set before checking out a child.
					if(object instanceof LazyReferenceUser || object instanceof ClcObjectContainer){
						canHaveLazyChildren.add(key);
					}
					if(!value.isTopLevel()){
						dirtyChildObjectKeys.put(key, null);
						estimatedDirtySize += EstimateSize.of(value);
					}
				}
			}finally{
				exit();
			}
		}

		// Runs after the cache monitor is released. The cleanup thread then evicts on its own, so
		// the caller does not pay for spilling.
		synchronized (evictTriggerObject) {
			evictTriggerObject.notify();
		}
	}

	/**
	 * A no-op when the key has no temp file. Otherwise both the file and the tmpFiles entry go.
	 */
	private void deleteTempFile(LazyCacheKey key){
		if(getTmpFiles().containsKey(key)){
			getCfm().delete(key);
			getTmpFiles().remove(key);
		}
	}

	/**
	 * The key is registered in tmpFiles before the write, or its old file is deleted first if it
	 * already had one. If the write throws a RuntimeException and less than 5 MiB is free, it
	 * becomes OutOfDiskSpaceException. For example, 3 MiB free gives OutOfDiskSpaceException and
	 * 100 MiB free rethrows the original. If free space cannot be read, the original exception is
	 * rethrown.
	 */
	private void writeToTempFile(LazyCacheKey key, Object object, int estSize, SingleReference<LazyCacheWeakReference> sharedTopWeakRef){
		if(tmpFiles.containsKey(key)){
			getCfm().delete(key);
		}else{
			tmpFiles.put(key, sharedTopWeakRef);
		}

		try{
			getCfm().writeToTempFile(key, object, estSize);
		}catch(final RuntimeException e){
			// Rather primitive check for running out of disk space.
			long free = -1;
			try{
				free = FileUtil.getFreeSpace(tmpDir.getAbsolutePath());
			}catch(final Exception e2){
				logger.warn("Could not get free disk space: ", e2);
				throw e;
			}

			final String message = "Free disk space on " + tmpDir.getAbsolutePath() + ": " + StringTools.getCountString(free, "byte", NumberFormat.getIntegerInstance());

			if(free < MIN_DISK_SPACE){
				throw new OutOfDiskSpaceException(message, e);
			}else{
				throw e;
			}
		}
	}

	/**
	 * Reads a spilled object without registering a handle and without removing the tmpFiles entry.
	 * It returns null when the key is not spilled. Callers hold the cache monitor, so the read
	 * completes while the lock is held.
	 */
	private Object getFromTempFile(LazyCacheKey key) {
		final Future<Object> readHandle;
		if(tmpFilesBeingRead.containsKey(key)){
			readHandle = tmpFilesBeingRead.get(key);
		}else if(tmpFiles.containsKey(key)){
			readHandle = getCfm().getTempFileReadHandle(key);
		}else{
			return null;
		}
		return invokeTmpFileHandle(readHandle);
	}

	/**
	 * Invokes the tmp file read handle and deals with interruptions and exceptions. Does not acquire a lock.
	 * @param handle    the tmp file read handle.
	 * @return The object read, or null if the thread was interrupted.
	 */
	private Object invokeTmpFileHandle(final Future<Object> handle){
		try {
			return handle.get();
		} catch (final ExecutionException e) {
			// The cause is unwrapped so callers see the original exception. Only runtime causes go
			// through the same free-space check as writeToTempFile.
			final Throwable t = e.getCause();
			if(t instanceof RuntimeException){
				long free = -1;
				try{
					free = FileUtil.getFreeSpace(tmpDir.getAbsolutePath());
				}catch(final Exception e2){
					logger.warn("Could not get free disk space: ", e2);
					throw (RuntimeException)t;
				}

				final String message = "Free disk space on " + tmpDir.getAbsolutePath() + ": " + StringTools.getCountString(free, "byte", NumberFormat.getIntegerInstance());

				if(free < MIN_DISK_SPACE){
					throw new OutOfDiskSpaceException(message, e);
				}else{
					throw (RuntimeException)t;
				}
			}else{
				throw new PersistenceExceptionUnchecked(t);
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Invokes the persistence read handle and deals with interruptions and exceptions. Does not acquire a lock, unless the handle.get() gets locks in the meanwhile.
	 * @param handle a Future object of Object class, should be the persistence read handle.
	 * @return The object read, or null if the thread was interrupted.
	 */
	private Object invokePersistenceHandle(final Future<Object> handle){

		try{
			return handle.get();
		}catch(final ExecutionException e){
			// Unlike the temp-file path there is no disk check here. A checked cause is wrapped
			// together with its ExecutionException.
			final Throwable t = e.getCause();
			if(t instanceof RuntimeException){
				throw (RuntimeException)t;
			}else{
				throw new PersistenceExceptionUnchecked(e);
			}
		}catch(final InterruptedException e){
			Thread.currentThread().interrupt();
			return null;
		}
	}



	@Override
	public synchronized int objectsInMemory() {
		return nonDirtyObjects.size() + dirtyObjects.size();
	}

	/**
	 * True when either tier holds more than its working set, or when the two size estimates
	 * together exceed CACHE_SIZE.
	 */
	private synchronized boolean evictCheck() {
		return evictNonDirty() || evictDirty() || CACHE_SIZE < estimatedNonDirtySize + estimatedDirtySize;
	}

	private boolean evictNonDirty() {
		// && binds tighter than ||, and >> binds tighter than <. The second case therefore needs
		// some dirty children and non-dirty data above a quarter of the cache. With CACHE_SIZE 999
		// MiB that threshold is about 249.75 MiB.
		return nonDirtyWorkingSet.size() < nonDirtyObjects.size() || 0 < estimatedDirtySize && CACHE_SIZE >> 2 < estimatedNonDirtySize;
	}

	private boolean evictDirty() {
		// Only dirty children count. Top-level dirty values are never spilled.
		return dirtyWorkingSet.size() < dirtyChildObjectKeys.size();
	}

	/**
	 * Prunes both working sets, then removes one entry per loop pass while evictCheck holds.
	 * Non-dirty entries go first, least recently used first. A dirty child is spilled only when
	 * the dirty working set is exceeded, or when only the total size is over and no non-dirty
	 * entries remain. In that last case a single child is spilled and the method returns.
	 */
	private void evict() throws PersistenceExceptionUnchecked {
		synchronized(this){
			dirtyWorkingSet.prune();
			nonDirtyWorkingSet.prune();

			while(evictCheck()){
				entry();
				final boolean evictDirty = evictDirty();
				final boolean evictNonDirty = evictNonDirty();
				try{
					// Non-dirty objects are evicted before dirty objects.
					if(evictNonDirty || !evictDirty && 0 < nonDirtyObjects.size()){
						// First key of the access-ordered map, which is the least recently used
						// entry.
						final LazyCacheKey key = nonDirtyObjects.keySet().iterator().next();
						removeNonDirty(key);
						continue;
					}
					if(evictDirty || !evictNonDirty && 0 < dirtyChildObjectKeys.size()){
						final Iterator<LazyCacheKey> it = dirtyChildObjectKeys.keySet().iterator();
						final LazyCacheKey key = it.next();

						final LazyCacheValue value = dirtyObjects.get(key);

						// Measured before removal, because the same amount is subtracted now and
						// added back if the write fails.
						final int estSize = EstimateSize.of(value);
						dirtyObjects.remove(key);
						it.remove();
						estimatedDirtySize -= estSize;
						// The existing file still matches the object, so only the tmpFiles entry
						// is restored and nothing is written.
						if(value.hasTmpFile){
							tmpFiles.put(key, value.sharedTopWeakRef);
						}else{
							final Object object = value.getObject();
							try{
								writeToTempFile(key, object, estSize, value.sharedTopWeakRef);
							}catch(final ConcurrentModificationException e){
								dirtyObjects.put(key, value);
								dirtyChildObjectKeys.put(key, null);
								estimatedDirtySize += estSize;
								deleteTempFile(key);
							}
						}
					}
					if(evictDirty || evictNonDirty){
						continue;
					}
				}finally{
					exit();
				}
				// Reached only when neither tier exceeded its working set, so a size-only trigger
				// spills at most one dirty child per call.
				return;
			}
		}
	}

	@Override
	public synchronized void evictAllDirtyChildrenToDisk(){
		final Iterator<LazyCacheKey> it = dirtyChildObjectKeys.keySet().iterator();
		while(it.hasNext()){
			final LazyCacheKey key = it.next();
			final LazyCacheValue value = dirtyObjects.remove(key);
			final int estSize = EstimateSize.of(value);
			it.remove();
			estimatedDirtySize -= estSize;
			if(value.hasTmpFile){
				tmpFiles.put(key, value.sharedTopWeakRef);
			}else{
				final Object object = value.getObject();
				try{
					writeToTempFile(key, object, estSize, value.sharedTopWeakRef);
				}catch(final ConcurrentModificationException e){
					dirtyObjects.put(key, value);
					dirtyChildObjectKeys.put(key, null);
					estimatedDirtySize += estSize;
					deleteTempFile(key);
					return;
				}
			}
		}
		getCfm().flushBuffer();
	}

	@Override
	public synchronized void evictAllNonDirty(){
		for(final LazyCacheKey lck : nonDirtyObjects.keySet()){
			keyRegistry.removeCacheKey(lck);
		}
		nonDirtyObjects.clear();
		nonDirtyWorkingSet.clear();
		estimatedNonDirtySize = 0;
	}

	/**
	 * Safe heuristic bound: If a lazy reference is claimed dirty by this method, it is indeed so. If it is in fact dirty, this method only sometimes reports it so.
	 * @param lazyReference a LazyReference
	 */
	@Override
	public synchronized boolean isDirty(LazyReference<?> lazyReference) {
		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		return dirtyObjects.containsKey(key) || tmpFiles.containsKey(key);
	}

	@Override
	public synchronized void discardDirtyWhilePersisting(LazyReference<?> lazyReference){
		discardDirty(lazyReference);
		mediaWrites++;
	}

	/**
	 * Removes the key from the first tier holding it, in the order dirty memory, non-dirty, temp
	 * file. The registry key is removed in finally, even when the invariant check throws.
	 */
	private void discardDirty(final LazyCacheKey key) {
		try{
			final LazyCacheValue value = dirtyObjects.remove(key);
			if(value != null){
				if(tmpFiles.containsKey(key)){
					// Dirty memory and tmpFiles must be disjoint. evict removes a value from
					// memory before listing it in tmpFiles, and fetchLazyObject unlists it before
					// putting it back.
					throw new AssertionError("Invariant violation");
				}
				if(!value.isTopLevel()){
					dirtyChildObjectKeys.remove(key);
					estimatedDirtySize -= EstimateSize.of(value);
				}

				if(value.hasTmpFile){
					getCfm().delete(key);
				}

				canHaveLazyChildren.remove(key);
				dirtyWorkingSet.remove(key);
				// Drops the key from its root holder, and the holder from its bucket once no key
				// uses it.
				removeFromSharedTopWeakRef(key, value.sharedTopWeakRef);

				return;
			}

			final LazyCacheSoftReference nonDirty = removeNonDirty(key);
			if(nonDirty != null){
				nonDirtyWorkingSet.remove(key);
				return;
			}

			if(tmpFiles.containsKey(key)){
				removeFromSharedTopWeakRef(key, tmpFiles.get(key));
				canHaveLazyChildren.remove(key);
				dirtyWorkingSet.remove(key);
				deleteTempFile(key);

			}
		}finally{
			keyRegistry.removeCacheKey(key);
		}
	}

	@Override
	public synchronized void discardDirty(LazyReference<?> lazyReference) {
		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		discardDirty(key);
	}

	/**
	 * Prints the recorded allocation trace of an AbstractClcObject. For any other object, or one
	 * without a trace, an empty line is printed.
	 */
	private void printAllocationStackTrace(final Object object) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final PrintStream tmp = new PrintStream(bos);
		if(object instanceof AbstractClcObject){
			final StackTraceElement[] stackTraceElements = ((AbstractClcObject)object).allocationStackTrace;
			if(stackTraceElements != null){
				final Throwable throwable = new Throwable("Allocation stacktrace");
				throwable.setStackTrace(stackTraceElements);
				throwable.printStackTrace(tmp);
				tmp.println("------------");
			}
		}
		tmp.close();
		System.out.println(new String(bos.toByteArray()));
	}

	@Override
	public synchronized List<AbstractClcObject> getNonDirtyContents(){
		final ArrayList<AbstractClcObject> objects = new ArrayList<>();
		for(final Map.Entry<LazyCacheKey, LazyCacheSoftReference> entry : nonDirtyObjects.entrySet()){
			// Objects whose soft reference has been cleared fail the instanceof check and are
			// skipped.
			if(entry.getValue().get() instanceof AbstractClcObject){
				objects.add((AbstractClcObject) entry.getValue().get());
			}
		}
		return objects;
	}

	@Override
	public synchronized List<AbstractClcObject> getDirtyTopLevelContents(){
		final ArrayList<AbstractClcObject> objects = new ArrayList<>();
		for(final Map.Entry<LazyCacheKey, LazyCacheValue> entry : dirtyObjects.entrySet()){
			if(entry.getValue().isTopLevel() && entry.getValue().getObject() instanceof AbstractClcObject){
				objects.add((AbstractClcObject) entry.getValue().getObject());
			}
		}
		return objects;
	}

	@Override
	public synchronized List<AbstractClcObject> getDirtyChildrenContents(){
		final ArrayList<AbstractClcObject> objects = new ArrayList<>();
		for(final Map.Entry<LazyCacheKey, LazyCacheValue> entry : dirtyObjects.entrySet()){
			if(!entry.getValue().isTopLevel() && entry.getValue().getObject() instanceof AbstractClcObject){
				objects.add((AbstractClcObject) entry.getValue().getObject());
			}
		}
		return objects;
	}

	@Override
	public synchronized List<AbstractClcObject> getTmpContents(){
		final ArrayList<AbstractClcObject> objects = new ArrayList<>();
		for(final Map.Entry<LazyCacheKey, SingleReference<LazyCacheWeakReference>> entry : tmpFiles.entrySet()){
			// The objects listed are the gc roots held by each entry's holder, not the spilled
			// objects, which exist only on disk.
			if(entry.getValue().r.get() instanceof AbstractClcObject){
				objects.add((AbstractClcObject) entry.getValue().r.get());
			}
		}
		return objects;
	}

	@Override
	public synchronized void printContents(){
		System.out.println("Non-dirty:");
		for(final Map.Entry<LazyCacheKey, LazyCacheSoftReference> entry : nonDirtyObjects.entrySet()){
			System.out.println(entry.getKey().getId() + " -> " + entry.getValue().get().getClass().getName());
			printAllocationStackTrace(entry.getValue().get());
		}
		final Predicate<LazyCacheKey> cacheKeyPredicate = (cacheKey) -> true;
		printDirtyObjects(cacheKeyPredicate);
		printTmpFiles(cacheKeyPredicate);
		keyRegistry.printContent();
	}

	@Override
	public synchronized void printDifference(final LazyReferenceCacheSnapshot before) {
		final LazyReferenceCacheSnapshotImpl beforeImpl = (LazyReferenceCacheSnapshotImpl) before;

		final Predicate<LazyCacheKey> notInDirtyObjectsBefore = (cacheKey) -> !beforeImpl.dirtyObjects.containsKey(cacheKey);
		printDirtyObjects(notInDirtyObjectsBefore);

		final Predicate<LazyCacheKey> notInTmpFilesBefore = (cacheKey) -> !beforeImpl.tmpFiles.containsKey(cacheKey);
		printTmpFiles(notInTmpFilesBefore);
	}

	private void printDirtyObjects(final Predicate<LazyCacheKey> cacheKeyPredicate) {
		System.out.println("Dirty (top-level):");
		for(final Map.Entry<LazyCacheKey, LazyCacheValue> entry : dirtyObjects.entrySet()){
			final LazyCacheKey cacheKey = entry.getKey();
			if(!cacheKeyPredicate.test(cacheKey)) continue;

			final LazyCacheValue value = entry.getValue();
			if(value.isTopLevel()){
				System.out.println(cacheKey.getId() + ", " + cacheKey.getIdentifier() + " -> " + value);
				printAllocationStackTrace(value.getObject());
			}
		}

		System.out.println("Dirty (children):");
		for(final Map.Entry<LazyCacheKey, LazyCacheValue> entry : dirtyObjects.entrySet()){
			final LazyCacheKey cacheKey = entry.getKey();
			if(!cacheKeyPredicate.test(cacheKey)) continue;

			final LazyCacheValue value = entry.getValue();
			if(!value.isTopLevel()){
				System.out.println(cacheKey.getId() + " -> " + value);
				printAllocationStackTrace(value.getObject());
			}
		}
	}

	private void printTmpFiles(final Predicate<LazyCacheKey> cacheKeyPredicate) {
		System.out.println("Tmp:");
		for(final Map.Entry<LazyCacheKey, SingleReference<LazyCacheWeakReference>> entry : tmpFiles.entrySet()){
			final LazyCacheKey cacheKey = entry.getKey();
			if(!cacheKeyPredicate.test(cacheKey)) continue;

			System.out.println(cacheKey.getId() + " -> " + entry.getValue().r);
			printAllocationStackTrace(entry.getValue().r.get());
		}
	}

	/**
	 * Keeps the copied maps only for key comparisons.
	 */
	private static class LazyReferenceCacheSnapshotImpl implements LazyReferenceCacheSnapshot {
		private final Map<LazyCacheKey, LazyCacheValue> dirtyObjects;
		private final Map<LazyCacheKey, SingleReference<LazyCacheWeakReference>> tmpFiles;

		public LazyReferenceCacheSnapshotImpl(final Map<LazyCacheKey, LazyCacheValue> dirtyObjects,
				final Map<LazyCacheKey, SingleReference<LazyCacheWeakReference>> tmpFiles) {
			this.dirtyObjects = dirtyObjects;
			this.tmpFiles = tmpFiles;
		}

		@Override
		public int getDirtyObjectCount() {
			return dirtyObjects.size() + tmpFiles.size();
		}

		@Override
		public int getNumberOfDirtyObjectsNotIn(final LazyReferenceCacheSnapshot snapshot) {
			final LazyReferenceCacheSnapshotImpl before = (LazyReferenceCacheSnapshotImpl) snapshot;
			int result = 0;
			for(final LazyCacheKey cacheKey : dirtyObjects.keySet()){
				if(!before.dirtyObjects.containsKey(cacheKey)){
					++result;
				}
			}
			for(final LazyCacheKey cacheKey : tmpFiles.keySet()){
				if(!before.tmpFiles.containsKey(cacheKey)){
					++result;
				}
			}
			return result;
		}
	}

	/**
	 * Removes the holder of wr from its bucket, then drops every dirty or spilled entry whose key
	 * id is bound to wr. With weakRefsCleared, entries whose holder now refers to a live root are
	 * kept. For example, after changeGcRoot repointed a holder to a new root, collecting the old
	 * root removes nothing. The flag is false for explicit discards, which drop all of them.
	 */
	private void discardTopLevelDirty(final LazyCacheWeakReference wr, final boolean weakRefsCleared) {
		final List<SingleReference<LazyCacheWeakReference>> currentHolders = sharedTopWeakRefs.get(wr.hash);
		if(currentHolders != null){
			for(int i = 0, n = currentHolders.size(); i < n; i++)
				if(currentHolders.get(i).r == wr){
					currentHolders.remove(i);
					if(currentHolders.isEmpty()){
						sharedTopWeakRefs.remove(wr.hash);
					}
					break;
				}
		}

		for(final String id : wr.cacheKeyId){
			final LazyCacheKey lookUpKey = keyRegistry.getKeyById(id);
			final LazyCacheValue dirtyObjectValue = dirtyObjects.remove(lookUpKey);
			if(dirtyObjectValue != null){
				// The value was removed speculatively and is put back, which keeps its registry
				// key.
				if(weakRefsCleared && dirtyObjectValue.sharedTopWeakRef.r.get() != null){
					dirtyObjects.put(lookUpKey, dirtyObjectValue);
				}else{
					if(!dirtyObjectValue.isTopLevel()){
						estimatedDirtySize -= EstimateSize.of(dirtyObjectValue);
						dirtyChildObjectKeys.remove(lookUpKey);
						dirtyWorkingSet.remove(lookUpKey);
						// Only children carry temp files, so top-level values skip the file
						// deletion.
						if(dirtyObjectValue.hasTmpFile){
							getCfm().delete(lookUpKey);
						}
					}
					canHaveLazyChildren.remove(lookUpKey);
					keyRegistry.removeCacheKey(lookUpKey);
				}
			}else{
				final SingleReference<LazyCacheWeakReference> sharedTopWeakRef = tmpFiles.get(lookUpKey);
				if(sharedTopWeakRef != null && (!weakRefsCleared || sharedTopWeakRef.r.get() == null)){
					deleteTempFile(lookUpKey);
					canHaveLazyChildren.remove(lookUpKey);
					keyRegistry.removeCacheKey(lookUpKey);
				}
			}
		}
	}

	@Override
	public void discardDirtyWithChildren(final LazyReference<?> lazyReference, final Object referredObject) {

		//From here on down we shunt so as to not lock the whole cache when iterating through children.
		final LazyCacheKey key = keyRegistry.getKey(lazyReference);
		Object rem = null;
		synchronized(this){
			try{
				LazyCacheValue value = dirtyObjects.remove(key);

				if(value != null){
					rem = value.getObject();

					try{
						if(lazyReference instanceof RootLazyReference){
							// getSharedTopWeakRef finds or creates the holder for the object and
							// binds this key to it, so the discard below also covers this key.
							discardTopLevelDirty((LazyCacheWeakReference)getSharedTopWeakRef(key, rem).r, false);
							return;
						}else{
							// A non-root reference detaches only its own key from its root holder.
							removeFromSharedTopWeakRef(key, value.sharedTopWeakRef);

							if(!value.isTopLevel()){
								estimatedDirtySize -= EstimateSize.of(value);
								dirtyChildObjectKeys.remove(key);
								dirtyWorkingSet.remove(key);
							}

							if(value.hasTmpFile){
								getCfm().delete(key);
							}
						}
					}finally{
						canHaveLazyChildren.remove(key);
					}
				}else if(tmpFiles.containsKey(key)){
					rem = getFromTempFile(key);

					if(lazyReference instanceof RootLazyReference){
						discardTopLevelDirty((LazyCacheWeakReference)getSharedTopWeakRef(key, rem).r, false);
						return;
					}else{
						removeFromSharedTopWeakRef(key, tmpFiles.get(key));

						deleteTempFile(key);
						canHaveLazyChildren.remove(key);
						dirtyWorkingSet.remove(key);
					}
				}else{
					// In nonDirty!
					if(nonDirtyObjects.containsKey(key)){
						LazyCacheSoftReference softRef = removeNonDirty(key);
						nonDirtyWorkingSet.remove(key);
						rem = softRef.get();
					}

					// Top-level object:
					if(lazyReference instanceof RootLazyReference){
						if(rem == null && nonDirtyObjects.containsKey(key)){
							try{
								rem = readFromMedia(lazyReference).get();
							}catch(final InterruptedException | ExecutionException e){
								logger.debug("Read from persistence failed", e);
							}

						}

						// Remove all non-dirty objects with the same main object:
						final Iterator<Map.Entry<LazyCacheKey, LazyCacheSoftReference>> it = nonDirtyObjects.entrySet().iterator();
						while(it.hasNext()){
							final Map.Entry<LazyCacheKey, LazyCacheSoftReference> entry = it.next();
							final LazyCacheKey k = entry.getKey();
							final LazyCacheSoftReference sr = entry.getValue();

							if( sr.hasSameMain(lazyReference) ) {
								it.remove();
								nonDirtyRemoved(k, sr);
							}
						}
						// For a root found in no dirty tier, the caller's object is taken as the
						// root whose bound entries are discarded.
						discardTopLevelDirty((LazyCacheWeakReference) getSharedTopWeakRef(key, referredObject).r, false);
					}
				}
			}finally{
				// Runs on every path, including the early returns for roots, so the key never
				// stays registered after a discard.
				keyRegistry.removeCacheKey(key);
			}
		}
		// When the cache had nothing for this key, the caller's object is still walked for
		// children.
		if(rem == null && referredObject != null){
			rem = referredObject;
		}

		// Children are handled outside the synchronized block.
		if(rem != null){
			// Containers are walked through their contained objects. A LazyReferenceUser first
			// gets this reference set as parent on its lazy children, and then each child is
			// discarded in turn, taking the cache monitor again for each.
			if(rem instanceof ClcObjectContainer){
				discardDirtyWithChildrenClcObjectContainer((ClcObjectContainer)rem);
			}else if(rem instanceof LazyReferenceUser){
				final LazyReferenceUser lru = (LazyReferenceUser)rem;
				lazyReference.setAsParentOnLazyChildren(lru);
				discardDirtyWithChildrenLazyReferenceUser(lru);
			}
		}
	}

	/**
	 * Recurses into the eager contained objects of lazy-reference containers, so walking the
	 * container never loads lazily held children.
	 */
	private void discardDirtyWithChildrenClcObjectContainer(final ClcObjectContainer container) {
		final List<ClcObject> children;
		if(container instanceof LazyReferenceClcObjectContainer){
			children = ((LazyReferenceClcObjectContainer)container).getEagerContainedObjects();
		}else{
			children = container.getContainedObjects();
		}
		for(final ClcObject clcObject : children){
			discardDirtyWithChildrenClcObjectContainer(clcObject);
		}

		//Ensure that lazy children in ClcObject-like containers are also removed.
		if(container instanceof LazyReferenceUser){
			discardDirtyWithChildrenLazyReferenceUser((LazyReferenceUser)container);
		}
	}

	private void discardDirtyWithChildrenLazyReferenceUser(final LazyReferenceUser lazyReferenceUser) {
		for(final LazyReference<?> lazyReference : lazyReferenceUser.getLazyChildren()){
			discardDirtyWithChildren(lazyReference, null);	//This can acquire a lock elsewhere in the cache.
		}
	}

	/**
	 * Buckets by identity hash and matches holders by referent identity. A new holder registers
	 * its weak reference on dirtyObjectReferenceQueue and lists itself among that reference's
	 * referers, so changeGcRoot can later repoint every holder that shares it.
	 */
	private SingleReference<LazyCacheWeakReference> getSharedTopWeakRef(LazyCacheKey key, Object top){
		Integer hash = System.identityHashCode(top);
		List<SingleReference<LazyCacheWeakReference>> currentHolders = sharedTopWeakRefs.get(hash);

		if(currentHolders == null){
			SingleReference<LazyCacheWeakReference> newHolder = new SingleReference<>(new LazyCacheWeakReference(top, dirtyObjectReferenceQueue, key.getId()));
			newHolder.r.referers.add(newHolder);
			sharedTopWeakRefs.put(hash, CreateList.of(newHolder));
			return newHolder;
		}else{
			for(SingleReference<LazyCacheWeakReference> currentHolder : currentHolders){
				Object currentTop = currentHolder.r.get();
				if(currentTop == top){
					// Binds one more key id to the existing holder of this exact root.
					currentHolder.r.cacheKeyId.add(key.getId());
					return currentHolder;
				}
			}
			SingleReference<LazyCacheWeakReference> newHolder = new SingleReference<>(new LazyCacheWeakReference(top, dirtyObjectReferenceQueue, key.getId()));
			newHolder.r.referers.add(newHolder);
			currentHolders.add(newHolder);
			return newHolder;
		}
	}

	/**
	 * Unbinds the key. Once no key id is left, the holder is removed from its bucket by comparing
	 * weak references with ==, and the bucket goes when it is empty.
	 */
	private void removeFromSharedTopWeakRef(LazyCacheKey key, SingleReference<LazyCacheWeakReference> sharedTopWeakRef){
		sharedTopWeakRef.r.cacheKeyId.remove(key.getId());

		if(sharedTopWeakRef.r.cacheKeyId.isEmpty()){
			final Integer hash = sharedTopWeakRef.r.hash;
			final List<SingleReference<LazyCacheWeakReference>> currentHolders = sharedTopWeakRefs.get(hash);

			if(currentHolders == null){
				return;
			}else{
				final int n = currentHolders.size();
				for(int i = 0; i < n; i++){
					if(currentHolders.get(i).r == sharedTopWeakRef.r){
						currentHolders.remove(i);
						if(currentHolders.isEmpty()){
							sharedTopWeakRefs.remove(hash);
						}
						return;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void changeGcRoot(final ClcObject oldTop, final ClcObject newTop, final LazyReference<?> lazyReference) {

		if(oldTop == newTop){
			return;
		}

		final LazyCacheKey key = keyRegistry.getKey(lazyReference, oldTop);
		Object rem = null;
		final LazyCacheValue value = dirtyObjects.get(key);
		if(value != null){
			rem = value.getObject();
			setLazyObject((LazyReference<Object>)lazyReference, rem, newTop);
		}else if(tmpFiles.containsKey(key)){
			// A spilled object is read back and given its context before being set again as a
			// dirty value under the new root.
			rem = getFromTempFile(key);
			((LazyReference<Object>)lazyReference).setContextOn(rem);
			setLazyObject((LazyReference<Object>)lazyReference, rem, newTop);
		}else if(nonDirtyObjects.containsKey(key)){
			final LazyCacheSoftReference softRef = nonDirtyObjects.get(key);
			rem = softRef.get();
			if(rem == null){
				removeNonDirty(key);
				nonDirtyWorkingSet.remove(key);
			}
		}

		if(rem != null){
			if(rem instanceof ClcObjectContainer){
				changeGcRootClcObjectContainer(oldTop, newTop, (ClcObjectContainer)rem);
			}else if(rem instanceof LazyReferenceUser){
				changeGcRootLazyReferenceUser(oldTop, newTop, (LazyReferenceUser)rem);
			}
		}else{
			keyRegistry.removeCacheKey(key);
		}

	}

	/**
	 * When a key is replaced, the old reference's size is subtracted first, so the estimate counts
	 * each key once.
	 */
	private void addNonDirty(LazyCacheKey key, LazyCacheSoftReference value){
		final LazyCacheSoftReference oldValue = nonDirtyObjects.put(key, value);
		if(oldValue != null){
			estimatedNonDirtySize -= EstimateSize.of(oldValue);
		}
		estimatedNonDirtySize += EstimateSize.of(value);

		nonDirtyWorkingSet.noteSet(key, value);
	}

	/**
	 * nonDirtyRemoved ignores a null value, so removing an absent key changes nothing. Every
	 * actual removal counts as an eviction, explicit discards included.
	 */
	private LazyCacheSoftReference removeNonDirty(LazyCacheKey key){
		final LazyCacheSoftReference value = nonDirtyObjects.remove(key);
		nonDirtyRemoved(key, value);
		return value;
	}

	private void nonDirtyRemoved(LazyCacheKey key, LazyCacheSoftReference value){

		if(value != null){
			keyRegistry.removeCacheKey(key);
			estimatedNonDirtySize -= EstimateSize.of(value);
			nonDirtyEvictions++;
		}
	}


	@Override
	public synchronized void changeGcRootClcObjectContainer(final ClcObject oldTop, final ClcObject newTop, final ClcObjectContainer container) {

		final List<ClcObject> children;
		if(container instanceof LazyReferenceClcObjectContainer){
			children = ((LazyReferenceClcObjectContainer)container).getEagerContainedObjects();
		}else{
			children = container.getContainedObjects();
		}
		for(final ClcObject clcObject : children){
			changeGcRootClcObjectContainer(oldTop, newTop, clcObject);
		}

		if(container instanceof LazyReferenceUser){
			changeGcRootLazyReferenceUser(oldTop, newTop, (LazyReferenceUser)container);
		}
	}

	@Override
	public synchronized void changeGcRootLazyReferenceUser(final ClcObject oldTop, final ClcObject newTop, final LazyReferenceUser lazyReferenceUser) {
		for(final LazyReference<?> lazyReference : lazyReferenceUser.getLazyChildren()){
			changeGcRoot(oldTop, newTop, lazyReference);
		}
	}


	@Override
	public synchronized void changeGcRoot(final ClcObject oldTop, final ClcObject newTop) {
		changeGcRoot((Object)oldTop, (Object)newTop);
	}

	@Override
	public synchronized void changeGcRoot(final Object oldGcRoot, final Object newGcRoot) {
		logger.trace("ENTER: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
		if(oldGcRoot == newGcRoot){
			logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
			return;
		}

		final Integer oldHash = System.identityHashCode(oldGcRoot);
		final List<SingleReference<LazyCacheWeakReference>> oldHolders = sharedTopWeakRefs.get(oldHash);
		if(oldHolders == null){
			logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
			return;
		}

		SingleReference<LazyCacheWeakReference> oldHolder = null;
		for(int i = 0, n = oldHolders.size(); i < n; i++){
			SingleReference<LazyCacheWeakReference> tempHolder = oldHolders.get(i);
			Object currentOldTop = tempHolder.r.get();
			// The holder is removed from the old bucket here. The old weak reference is left to be
			// enqueued later, and discardTopLevelDirty then keeps these entries because their
			// holder refers to the live new root.
			if(currentOldTop == oldGcRoot){
				oldHolders.remove(i);
				oldHolder = tempHolder;
				break;
			}
		}

		if(oldHolder == null){
			logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
			return;
		}

		if(oldHolders.isEmpty()){
			sharedTopWeakRefs.remove(oldHash);
		}

		for(String cacheKeyId : oldHolder.r.cacheKeyId){
			keyRegistry.changeGcRoot(cacheKeyId, newGcRoot);
		}

		final Integer newHash = System.identityHashCode(newGcRoot);
		final List<SingleReference<LazyCacheWeakReference>> newHolders = sharedTopWeakRefs.get(newHash);
		if(newHolders == null){
			// The fresh weak reference carries over the key ids and referers, and the holder is
			// repointed to it.
			LazyCacheWeakReference newRef = new LazyCacheWeakReference(newGcRoot, dirtyObjectReferenceQueue, oldHolder.r.cacheKeyId);
			newRef.referers.addAll(oldHolder.r.referers);
			oldHolder.r = newRef;
			sharedTopWeakRefs.put(newHash, CreateList.of(oldHolder));
			logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
			return;
		}else{
			for(int j = 0, m = newHolders.size(); j < m; j++){
				SingleReference<LazyCacheWeakReference> newHolder = newHolders.get(j);
				Object currentNewTop = newHolder.r.get();
				if(currentNewTop == newGcRoot){
					// The new root is already registered: merge the old holder into it.
					newHolder.r.cacheKeyId.addAll(oldHolder.r.cacheKeyId);
					// The old holder is listed among its own weak reference's referers, so it too
					// ends up pointing at the merged reference.
					for(SingleReference<LazyCacheWeakReference> referer : oldHolder.r.referers){
						referer.r = newHolder.r;
						newHolder.r.referers.add(referer);
					}
					logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
					return;
				}
			}

			LazyCacheWeakReference newRef = new LazyCacheWeakReference(newGcRoot, dirtyObjectReferenceQueue, oldHolder.r.cacheKeyId);
			newRef.referers.addAll(oldHolder.r.referers);
			oldHolder.r = newRef;
			newHolders.add(oldHolder);
			logger.trace("EXIT: changeGcRoot({}, {})", oldGcRoot, newGcRoot);
			return;
		}

	}

	@Override
	public synchronized void discardDirtyRoot(String rootId, int id){
		discardDirty(keyRegistry.getKey(rootId, id));
	}

	@Override
	public synchronized int countCachedObjects(final Object topMost){
		final Integer hash = System.identityHashCode(topMost);
		final List<SingleReference<LazyCacheWeakReference>> holders = sharedTopWeakRefs.get(hash);
		if(holders == null){
			return 0;
		}else{
			for(SingleReference<LazyCacheWeakReference> holder : holders){
				if(holder.r.get() == topMost){
					return holder.r.cacheKeyId.size();
				}
			}
			return 0;
		}
	}

	// Lazy handling:
	private void updateIdsOnLazyRef(LazyReference<?> ref, Object o, PersistenceElement main){
		allocateNewId(ref, main);


		if(o instanceof LazyReferenceUser){
			final LazyReferenceUser lUser = (LazyReferenceUser)o;
			for(final Iterator<LazyReference<?>> it = lUser.getLazyChildren().iterator(); it.hasNext();){
				final LazyReference<?> r = it.next();

				// Children with id 0 have never been assigned an id and are skipped.
				if(r.getId() != 0){
					final LazyCacheKey key = keyRegistry.getKey(r);
					if(canHaveLazyChildren.contains(key)){
						final Object co = r.checkOut();
						updateIdsOnLazyRef(r, co, main);
					}else{
						allocateNewId(r, main);
					}
				}
			}
		}

		if(o instanceof LazyReferenceClcObjectContainer){
			final List<ClcObject> children = ((LazyReferenceClcObjectContainer)o).getEagerContainedObjects();
			for(final Iterator<ClcObject> it = children.iterator(); it.hasNext();){
				final ClcObject child = it.next();
				// Each contained object's holder is expected to have its own reference as the
				// first lazy child.
				updateIdsOnLazyRef(child.getObjectHolder().getLazyChildren().get(0), child, main);
			}
		}else if(o instanceof ClcObjectContainer){
			final List<ClcObject> children = ((ClcObjectContainer)o).getContainedObjects();
			for(final Iterator<ClcObject> it = children.iterator(); it.hasNext();){
				final ClcObject child = it.next();
				updateIdsOnLazyRef(child.getObjectHolder().getLazyChildren().get(0), child, main);
			}
		}


		final LazyReference<Object> unsafeLr = (LazyReference<Object>)ref;
		unsafeLr.checkIn(o);
	}

	@Override
	public final void updateAllLazyIds(final LazyReference<?> lazyRef, final ClcObject o, ClcObject newTopMost) {
		logger.trace("ENTRY: updateAllLazyIds({}, {}, _)", lazyRef, o);
		allocateNewId(lazyRef, newTopMost);


		if(o instanceof LazyReferenceUser){
			final LazyReferenceUser lUser = (LazyReferenceUser)o;
			for(final Iterator<LazyReference<?>> it = lUser.getLazyChildren().iterator(); it.hasNext();){
				final LazyReference<?> r = it.next();

				if(r.getId() != 0){
					final LazyCacheKey key = keyRegistry.getKey(r);
					if(canHaveLazyChildren.contains(key)){
						final Object co = r.checkOut();
						updateIdsOnLazyRef(r, co, newTopMost);
					}else{
						allocateNewId(r, newTopMost);
					}
				}
			}
		}

		if(o instanceof LazyReferenceClcObjectContainer){
			final List<ClcObject> children = ((LazyReferenceClcObjectContainer)o).getEagerContainedObjects();
			for(final Iterator<ClcObject> it = children.iterator(); it.hasNext();){
				final ClcObject child = it.next();
				updateAllLazyIds(child.getObjectHolder().getLazyChildren().get(0), child, newTopMost);
			}
		}else if(o instanceof ClcObjectContainer){
			final List<ClcObject> children = ((ClcObjectContainer)o).getContainedObjects();
			for(final Iterator<ClcObject> it = children.iterator(); it.hasNext();){
				final ClcObject child = it.next();
				updateAllLazyIds(child.getObjectHolder().getLazyChildren().get(0), child, newTopMost);
			}
		}


		@SuppressWarnings("unchecked")
		final LazyReference<Object> unsafeLr = (LazyReference<Object>)lazyRef;

		unsafeLr.checkIn(o);
		logger.trace("EXIT: updateAllLazyIds({}, {}, _)", lazyRef, o);
	}

	@Override
	public synchronized void checkConsistency() throws RuntimeException {
		keyRegistry.checkConsistency();

		final int cachedObjectCount = dirtyObjects.size() + nonDirtyObjects.size() + tmpFiles.size() + nonDirtyObjectsBeingRead.size();

		if(keyRegistry.getSize() != cachedObjectCount){
			throw new IllegalStateException("Cache key mismatch: " + keyRegistry.getSize() + " != " + cachedObjectCount);
		}
	}

	/**
	 * An absent property gives the default. A malformed one makes Long.parseLong throw
	 * NumberFormatException, which during static initialisation fails the whole class.
	 */
	private static long getLongSystemProperty(String propertyName, long defaultValue){
		final String property = System.getProperty(propertyName, null);
		if(property == null){
			return defaultValue;
		}else{
			return Long.parseLong(property);
		}
	}

	/**
	 * Same rule as getLongSystemProperty, parsing with Double.parseDouble.
	 */
	private static double getDoubleSystemProperty(String propertyName, double defaultValue){
		final String property = System.getProperty(propertyName, null);
		if(property == null){
			return defaultValue;
		}else{
			return Double.parseDouble(property);
		}
	}
}
