/*
 * Samples cache statistics from the shared LazyReferenceCache on a Swing timer and keeps, for each
 * figure, the latest value plus the change accumulated since the last resetDeltas call. Each tick
 * reads the cache counters inside a block synchronized on the cache object, then reads the usage
 * cache size outside that block. It then derives the set of active cache operations from positive
 * deltas and notifies the registered change listeners. Views read Delta objects through the
 * getters or getDeltas, and dispose stops the sampling. All state is meant to be touched only on
 * the event dispatch thread, where the Swing timer delivers its ticks.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// pulls all data from the cache, calculates deltas
// not Thread safe: meant to run on EDT
public final class CacheOMeterModel {
    /**
     * Kinds of work the cache can be seen doing; the tick adds a value to the activity set when
     * the counter it watches has a positive delta.
     */
    enum CacheActivity {
         EVICTING_CLEAN,READING_FROM_PERSISTENCE,CACHING,WRITING_TO_PERSISTENCE,
        SERIALIZING,DESERIALIZING,READING_FROM_TMP,WRITING_TO_TMP}

    // A simple counter for a particular cache variable
    public static final class Delta {
        private final String name;
        private long current;
        private long delta;
        private Delta(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        /**
         * Passes name, current and delta as the three format arguments in that order, so the
         * format must consume them positionally, e.g. "%s: %d (%+d)".
         */
        String getStatusString(String format) {
            return String.format(format, name,current,delta);
        }
        @Override
        public String toString() {
            return "Delta[" + name + ", " + current + ", " + delta + "]";
        }
        /**
         * Clears only the delta; current is kept so the next sample is measured against the last
         * value seen.
         */
        private void reset() {
            delta = 0;
        }
        private long getDelta() {
            return delta;
        }
        long getCurrent() {
            return current;
        }
        /**
         * Adds the difference to the accumulated delta instead of replacing it: samples 10, 15, 12
         * give delta 10, 15, 12 counted from 0, i.e. the first sample counts its full value, and a
         * later drop from 15 to 12 subtracts 3.
         */
        private void setCurrent(long newCurrent) {
            delta += newCurrent-current;
            current = newCurrent;
        }
    }

    /**
     * One event instance, with this model as source, is reused for every notification.
     */
    private final ChangeEvent changeEvent;
    /**
     * Copy-on-write, so a listener can add or remove listeners from inside stateChanged without
     * disturbing the loop in fireChangeEvent.
     */
    private final List<ChangeListener> changeListeners;
    private final Timer timer;
    /**
     * Read once at construction; this field does not follow later changes to the cache limit.
     */
    private final long maxCacheSize;
    /**
     * Cleared and refilled on every tick; as an EnumSet it holds each activity at most once.
     */
    private final Set<CacheActivity> currentActivity;

    private final Delta dirtyMemCount = new Delta("Dirty objects in memory (count)");
    private final Delta dirtyMemSize = new Delta("Dirty objects in memory (size)");
    private final Delta dirtyTmpCount = new Delta("Dirty objects in tmp files (count)");
    private final Delta tmpFileCount = new Delta("Tmp files (count)");
    private final Delta tmpFileSize = new Delta("Tmp files (size)");
    private final Delta reserved = new Delta("Reserved bytes");
    private final Delta allocated = new Delta("Allocated bytes");
    private final Delta insertions = new Delta("Insertions");
    private final Delta tmpFileWrites = new Delta("Tmp file writes");
    private final Delta tmpFileReads = new Delta("Tmp file reads");
    private final Delta serializations = new Delta("Tmp file serializations");
    private final Delta deserializations = new Delta("Tmp file deserializations");
    private final Delta cleanMemCount = new Delta("Non-dirty objects in memory (count)");
    private final Delta cleanMemSize = new Delta("Non-dirty objects in memory (size)");
    private final Delta cleanEvictions = new Delta("Non-dirty objects evicted");
    private final Delta mediaReads = new Delta("Reads from persistence");
    private final Delta mediaWrites = new Delta("Writes to persistence");
    private final Delta sharedTopReferences = new Delta("Shared top references");
    private final Delta usageCache = new Delta("Objects in usage cache");

    /**
     * Fixed-size list handed out by getDeltas and walked by resetDeltas; it holds 17 of the 19
     * counters, with serializations and deserializations absent, so neither is listed nor cleared
     * there.
     */
    private final List<Delta> deltas = Arrays.asList(dirtyMemCount,dirtyMemSize,dirtyTmpCount,
            tmpFileSize,tmpFileCount,reserved,allocated,insertions,tmpFileWrites,
            tmpFileReads,cleanMemCount,cleanMemSize,cleanEvictions,mediaReads,mediaWrites,sharedTopReferences,usageCache);

    /**
     * updateInterval is the timer period in milliseconds; the timer starts here, so sampling
     * begins as soon as the model exists.
     */
    public CacheOMeterModel(int updateInterval) {
        final LazyReferenceCache cache = LazyReferenceCache.INSTANCE;
        changeEvent = new ChangeEvent(this);
        changeListeners = new CopyOnWriteArrayList<>();
        maxCacheSize = cache.getMaxCacheSize();
        timer = new Timer(updateInterval,new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cleared first so an activity shows only if its delta is positive on this tick.
                currentActivity.clear();
                // Reads all counters while holding the cache's monitor, so other code locking the
                // same object cannot interleave with this snapshot.
                synchronized(cache) {
                    dirtyMemCount.setCurrent(cache.getDirtyObjectsInMemory());
                    dirtyTmpCount.setCurrent(cache.getDirtyObjectsInTmpFiles());
                    dirtyMemSize.setCurrent(cache.getDirtyEstimatedSize());
                    tmpFileSize.setCurrent(cache.getTmpFileSize());
                    tmpFileCount.setCurrent(cache.getTmpFileCount());
                    reserved.setCurrent(cache.getReserved());
                    allocated.setCurrent(cache.getAllocated());
                    insertions.setCurrent(cache.getInsertions());
                    tmpFileWrites.setCurrent(cache.getTmpFileWrites());
                    tmpFileReads.setCurrent(cache.getTmpFileReads());
                    serializations.setCurrent(cache.getSerializations());
                    deserializations.setCurrent(cache.getDeserializations());
                    cleanMemCount.setCurrent(cache.getNonDirtyObjects());
                    cleanMemSize.setCurrent(cache.getNonDirtyEstimatedSize());
                    cleanEvictions.setCurrent(cache.getNonDirtyEvictions());
                    mediaReads.setCurrent(cache.getMediaReads());
                    mediaWrites.setCurrent(cache.getMediaWrites());
                    sharedTopReferences.setCurrent(cache.getTopReferenceEntries());
                    // The flags test the accumulated delta, not the change on this tick: if
                    // tmpFileWrites rises by 3 and then stays flat, its delta stays 3 and
                    // WRITING_TO_TMP remains set on every tick until resetDeltas.
                    if (0 < tmpFileWrites.getDelta())
                        currentActivity.add(CacheActivity.WRITING_TO_TMP);
                    if (0 < tmpFileReads.getDelta())
                        currentActivity.add(CacheActivity.READING_FROM_TMP);
                    if (0 < insertions.getDelta())
                        currentActivity.add(CacheActivity.CACHING);
                    if (0 < mediaWrites.getDelta())
                        currentActivity.add(CacheActivity.WRITING_TO_PERSISTENCE);
                    if (0 < mediaReads.getDelta())
                        currentActivity.add(CacheActivity.READING_FROM_PERSISTENCE);
                    if (0 < cleanEvictions.getDelta())
                        currentActivity.add(CacheActivity.EVICTING_CLEAN);
                    if (0 < serializations.getDelta())
                        currentActivity.add(CacheActivity.SERIALIZING);
                    if (0 < deserializations.getDelta())
                        currentActivity.add(CacheActivity.DESERIALIZING);
                }
                // Read outside the cache lock, from a separate singleton.
                usageCache.setCurrent(UsageCache.getInstance().size());
                // Fired after every value and the activity set are updated, so listeners see a
                // complete tick.
                fireChangeEvent();
            }
        });
        timer.start();
        currentActivity = EnumSet.noneOf(CacheActivity.class);
    }

    public Delta getDirtyMemCount() {
        return dirtyMemCount;
    }

    public Delta getDirtyTmpCount() {
        return dirtyTmpCount;
    }

    public Delta getDirtyMemSize() {
        return dirtyMemSize;
    }

    public Delta getTmpFileSize() {
        return tmpFileSize;
    }

    public Delta getTmpFileCount() {
        return tmpFileCount;
    }

    public Delta getReserved() {
        return reserved;
    }

    public Delta getAllocated() {
        return allocated;
    }

    public Delta getInsertions() {
        return insertions;
    }

    public Delta getTmpFileWrites() {
        return tmpFileWrites;
    }

    public Delta getTmpFileReads() {
        return tmpFileReads;
    }

    public Delta getSerializations() {
        return serializations;
    }

    public Delta getDeserializations() {
        return deserializations;
    }

    public Delta getCleanMemCount() {
        return cleanMemCount;
    }

    public Delta getCleanMemSize() {
        return cleanMemSize;
    }

    public Delta getCleanEvictions() {
        return cleanEvictions;
    }

    public Delta getMediaReads() {
        return mediaReads;
    }

    public Delta getMediaWrites() {
        return mediaWrites;
    }

    public Delta getSharedTopReferences() {
        return sharedTopReferences;
    }

    public Delta getUsageCache() {
        return usageCache;
    }

    void addChangeListener(ChangeListener cl) {
        changeListeners.add(cl);
    }
    
    void removeChangeListener(ChangeListener cl) {
        changeListeners.remove(cl);
    }
    
    List<Delta> getDeltas() {
        return deltas;
    }

    long getMaxCacheSize() {
        return maxCacheSize;
    }

    /**
     * Starts a new measurement window for the counters in the deltas list.
     */
    void resetDeltas() {
        for (Delta d : deltas) {
            d.reset();
        }
    }
    
    /**
     * Returns the live set, which the next tick clears and refills, so callers see it change under
     * them.
     */
    Set<CacheActivity> getCurrentActivity() {
        return currentActivity;
    }
    
    /**
     * Stops the timer; until this is called it keeps firing and reading the cache.
     */
    void dispose() {
        timer.stop();
    }
    
    private void fireChangeEvent() {
        for (ChangeListener cl : changeListeners) {
            cl.stateChanged(changeEvent);
        }
    }
}
