package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleStatisticsValue;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleStatisticsValue2;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds statistics for an RNA-Seq sample: cluster and match counts,
 * accumulated per block.
 */
public class RnaSeqSampleStatistics implements BlockChangeListener<ClcObject>, Replaceable {
    /* Version 0: Initial version, keeping cluster and match counts but no
       paired match counts
     */

    /* DON'T CHANGE THIS WITHOUT FIXING THE writeReplace!!! */
    /**
     * Current version.
     */
    public static final int KNOWS_PAIRED_END_COUNT = 1;

    /* These fields will grow linearly with the data */
    /**
     * Dictionary mapping block ID to cluster count for that block.
     */
    private Map<String, Integer> blockClusterCounts = new HashMap<String, Integer>();
    /**
     * Dictionary mapping block ID to match count for that block.
     */
    private Map<String, Long> blockMatchCounts = new HashMap<String, Long>();
    /**
     * Dictionary mapping block ID to paired match count for that block.
     */
    private Map<String, Long> blockPairedMatchCounts = new HashMap<String, Long>();

    /**
     * Version handling. See {@link #writeReplace()}.
     */
    /* DON'T CHANGE THIS WITHOUT FIXING THE writeReplace!!! */
    private int version = KNOWS_PAIRED_END_COUNT;

    /* Sum of all sums above are cached */
    /**
     * The total number of clusters in the samples.
     */
    private int globalClusterCount = 0;
    /**
     * The total match count in the sample.
     */
    private long globalMatchCount = 0;
    /**
     * The total paired match count in the sample.
     */
    private long globalPairedMatchCount = 0;
    /**
     * If true, update all the global values when their getter is called.
     */
    private boolean updateNeeded;

    /**
     * Starts with no blocks and all totals at zero.
     */
    public RnaSeqSampleStatistics() {
    }

    public int getVersion() {
        return version;
    }

    public void setBlockChangeSubject(AbstractLazyIoList<ClcObject> sub) {
    }

    @Override
    synchronized public void blockDiscarded(String id) {
        // The totals are not adjusted here. They are recomputed lazily on the next getter call.
        blockClusterCounts.remove(id);
        blockMatchCounts.remove(id);
        blockPairedMatchCounts.remove(id);
        updateNeeded = true;
    }

    @Override
    public void blockChanged(String id, List<ClcObject> d) {
        // The counting is done outside the lock. Only the map updates and the flag are
        // synchronized.
        int clusters = 0;
        long matches = 0;
        long groupedMatches = 0;
        for (ClcObject o : d) {
            // Objects that are not AssemblySequenceCluster are ignored and contribute nothing to
            // the counts.
            if (o instanceof AssemblySequenceCluster) {
                final AssemblySequenceCluster horizontalReferenceCluster
                        = (AssemblySequenceCluster)o;
                clusters++;
                matches += horizontalReferenceCluster.getMatchCount();
                // The paired match count for the block is summed from the grouped sequence count
                // of each cluster.
                groupedMatches += ((AssemblySequenceCluster)o).
                        getBasicSequenceAccessor().
                        getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
            }
        }
        synchronized (this) {
            blockClusterCounts.put(id, clusters);
            blockMatchCounts.put(id, matches);
            blockPairedMatchCounts.put(id, groupedMatches);
            updateNeeded = true;
        }
    }

    /**
     * Rebuilds all per-block counts from scratch. blockChanged re-enters this object's lock, which
     * the same thread already holds.
     */
    synchronized public void blocksChanged(Iterator<Pair<String, List<ClcObject>>> i){
        blockClusterCounts.clear();
        blockMatchCounts.clear();
        blockPairedMatchCounts.clear();
        while(i.hasNext()){
            Pair<String, List<ClcObject>> p = i.next();
            blockChanged(p.left(), p.right());
        }
        updateNeeded = true;
        // Every block has now been counted with paired matches, so the object moves to the current
        // version and writeReplace will store paired counts.
        version = KNOWS_PAIRED_END_COUNT;
    }
    
    @Override
    synchronized public void blockReceivedNewID(String oldId, String newId) {
        // Moves each count from the old key to the new one, so the totals are unchanged apart from
        // the recompute.
        CollectionTools.changeKey(blockClusterCounts, oldId, newId);
        CollectionTools.changeKey(blockMatchCounts, oldId, newId);
        CollectionTools.changeKey(blockPairedMatchCounts, oldId, newId);
        updateNeeded = true;
    }

    /**
     * Callers must hold the lock. All three sums are recomputed together, and only when the flag
     * is set.
     */
    private void updateGlobals() {
        if (!updateNeeded) {
            return;
        }
        globalClusterCount = 0;
        for (Integer i : blockClusterCounts.values()) {
            globalClusterCount += i;
        }
        globalMatchCount = 0;
        for (Long l : blockMatchCounts.values()) {
            globalMatchCount += l;
        }
        globalPairedMatchCount = 0;
        for (Long l : blockPairedMatchCounts.values()) {
            globalPairedMatchCount += l;
        }
        updateNeeded = false;
    }

    synchronized public int getClusterCount() {
        updateGlobals();
        return globalClusterCount;
    }

    synchronized public long getMatchCount() {
        updateGlobals();
        return globalMatchCount;
    }

    synchronized public long getPairedMatchCount() {
        updateGlobals();
        return globalPairedMatchCount;
    }

    // <editor-fold defaultstate="collapsed" desc="Versioning & persistence">
    @Override
    public void restoreState(final Object value)
            throws ObjectStreamException {
        if (value instanceof RnaSeqSampleStatisticsValue2) {
            final RnaSeqSampleStatisticsValue2 v2
                    = (RnaSeqSampleStatisticsValue2)value;
            blockClusterCounts = v2.blockClusterCounts;
            blockMatchCounts = v2.blockMatchCounts;
            blockPairedMatchCounts = v2.blockPairedMatchCounts;
            version = KNOWS_PAIRED_END_COUNT;
        } else {
            final RnaSeqSampleStatisticsValue v1
                    = (RnaSeqSampleStatisticsValue)value;
            blockClusterCounts = v1.blockClusterCounts;
            blockMatchCounts = v1.blockMatchCounts;
            version = 0;
        }
        // The stored maps do not contain totals, so they are recomputed on first access.
        updateNeeded = true;
    }

    /* THIS ONLY NEEDS TO BE CHANGED WHEN THE VERSION CHANGES!! */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value class written here must match the version, so that restoreState reads the same
        // fields back.
        if (version == KNOWS_PAIRED_END_COUNT) {
            final RnaSeqSampleStatisticsValue2 value = new RnaSeqSampleStatisticsValue2();
            value.blockClusterCounts = blockClusterCounts;
            value.blockMatchCounts = blockMatchCounts;
            value.blockPairedMatchCounts = blockPairedMatchCounts;
            return value;
        } else {
            final RnaSeqSampleStatisticsValue value = new RnaSeqSampleStatisticsValue();
            value.blockClusterCounts = blockClusterCounts;
            value.blockMatchCounts = blockMatchCounts;
            return value;
        }
    }
    // </editor-fold>
}
