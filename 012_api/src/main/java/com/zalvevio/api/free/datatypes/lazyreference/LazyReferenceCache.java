/*
 * Declares the contract of the cache that stores and fetches the objects behind lazy references
 * and tracks which of them are dirty. It also accounts for reserved and allocated memory, moves
 * cached entries when their GC root changes, and exposes counters and debug dumps. Lazy references
 * reach the single shared cache through INSTANCE.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.cache.GlobalLazyReferenceCache;

import java.util.List;

public interface LazyReferenceCache {
    /**
     * Resolved once from the global cache's singleton. LazyReference.getCache and
     * LazyReferenceMap.put both go through this field.
     */
    public static LazyReferenceCache INSTANCE = GlobalLazyReferenceCache.getInstance();

    /**
     * LazyReference.checkOut calls this when the reference already has an id other than NO_ID.
     */
    public <T> T fetchLazyObject(LazyReference<T> request) throws PersistenceExceptionUnchecked;

    /**
     * Inserts or updates the value held for a reference. LazyReference.checkIn calls it, and so
     * does checkOut after creating a new object.
     */
    public <T> void setLazyObject(LazyReference<T> object, T objectValue) throws PersistenceExceptionUnchecked;

    public <T> boolean isCached(LazyReference<T> object);

    public boolean isDirty(LazyReference<?> lazyRef);

    /**
     * Called by LazyReference.discard, and by ConditionalLazyReference when a lazy value is
     * switched to eager.
     */
    public void discardDirty(LazyReference<?> lazyRef);

    /**
     * LazyReference.discardWithChildren passes a null gcRoot. LazyReferenceMap reaches this method
     * on clear, remove and entry-iterator removal.
     */
    public void discardDirtyWithChildren(LazyReference<?> lazyRef, Object gcRoot);

    public void discardDirtyWhilePersisting(LazyReference<?> lazyRef);

    public void discardDirtyRoot(String uniqueId, int globalObjId);

    public long getMaxReservable();

    public void allocateMemory(long size);

    /**
     * Declares InterruptedException, so callers must handle being interrupted during a
     * reservation.
     */
    public void reserveMemory(long size) throws InterruptedException;

    public void releaseMemory(long size);

    public void unreserveMemory(long size);

    public long getAllocated();

    public int getDirtyObjects();

    public Long getReservedMemory();

    public void changeGcRootClcObjectContainer(ClcObject toUpdate, ClcObject oldClcObject, ClcObjectContainer newContainer);

    public void changeGcRootLazyReferenceUser(ClcObject toUpdate, ClcObject oldLazyRefUser, LazyReferenceUser newContainer);

    public void changeGcRoot(ClcObject oldGcRoot, ClcObject newGcRoot);

    /**
     * LazyReferenceMap.put passes the value's previous root as the old root and the root reached
     * through its new parent as the new one.
     */
    public void changeGcRoot(Object oldGcRoot, Object newGcRoot); // used by LazyReferenceMap

    public void updateAllLazyIds(LazyReference<?> lazyRef, ClcObject fromOldLazyRefUser, ClcObject toNewLazyRefUser);

    public List<AbstractClcObject> getTmpContents();

    public List<AbstractClcObject> getNonDirtyContents();

    public List<AbstractClcObject> getDirtyTopLevelContents();

    public List<AbstractClcObject> getDirtyChildrenContents();

    public int getTopReferenceEntries();

    public long getMaxCacheSize();

    public int getSerializations();

    public int getDeserializations();

    public int getNonDirtyEvictions();

    public long getDirtyEstimatedSize();

    public int getDirtyObjectsInMemory();

    public int getDirtyChildObjectsInMemory();

    public int getNonDirtyObjects();

    public long getNonDirtyEstimatedSize();

    public int getDirtyObjectsInTmpFiles();

    public long getTmpFileSize();

    public int getTmpFileCount();

    public long getReserved();

    public int getInsertions();

    public int getTmpFileWrites();

    public int getTmpFileReads();

    public int countCachedObjects(Object object);

    public int getNumberOfCachedObjects();

    public long getCalculatedSize();

    public int objectsInMemory();

    public int getMediaReads();

    public int getMediaWrites();

    public LazyReferenceCacheSnapshot getDirtySnapshot();

    // debug methods
    public void printContents();

    public void printDifference(LazyReferenceCacheSnapshot oldSnapshot);

    void printCacheInformation(boolean printContents);

    void evictAll();
    
    public void evictAllDirtyChildrenToDisk();

    void evictAllNonDirty();

    void resetGlobalObjId();

    public void checkConsistency() throws RuntimeException;

}
