/*
 * Keeps running totals of match counts and paired-end counts over a lazily loaded list of assembly
 * sequence clusters, one entry per block. The list reports block loads, discards, ID changes and
 * bulk reloads through the listener methods. Each of these rewrites the per-block maps and marks
 * the totals stale. The two getters re-sum the maps only when something changed since the last
 * read. All map access happens while holding this object's monitor. Serialization writes only the
 * two maps, and the totals are rebuilt on the next read.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.AssemblySequenceClusterIoListStatisticsValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AssemblySequenceClusterIoListStatistics
        implements BlockChangeListener<AssemblySequenceCluster>, Replaceable {
    /**
     * Per-block subtotals keyed by block ID; the global totals are always the sum of these values,
     * never updated incrementally.
     */
    private Map<String, Long> blockMatchCounts = new HashMap<>();
    private Map<String, Long> blockPairedEndCounts = new HashMap<>();
    private long globalMatchCount = 0;
    private long globalPairedEndCount = 0;
    /**
     * Dirty flag set by every block event and by restoreState; cleared only by updateGlobals after
     * both totals are rebuilt.
     */
    private boolean updateNeeded;

    @Override
    public void setBlockChangeSubject(AbstractLazyIoList<AssemblySequenceCluster> abstractLazyIoList) {
        // Do nothing
    }

    @Override
    public synchronized void blockDiscarded(String blockIndex) {
        // A discarded block's clusters no longer count, so its subtotals leave both totals on the
        // next read.
        blockMatchCounts.remove(blockIndex);
        blockPairedEndCounts.remove(blockIndex);
        updateNeeded = true;
    }

    @Override
    public void blockChanged(String blockID, List<AssemblySequenceCluster> newBlock) {
        // The sums are built before taking the lock, so walking a large block does not block
        // readers; only the two map writes are synchronized.
        long newBlockMatchCount = 0;
        long newBlockPairedEndCount = 0;
        for (AssemblySequenceCluster cluster : newBlock) {
            newBlockMatchCount += cluster.getMatchCount();
            newBlockPairedEndCount += cluster.getStatistics().getPairedEndCount();
        }
        synchronized (this) {
            // Put replaces any earlier subtotal for the same ID, so reporting a block twice does
            // not double-count it.
            blockMatchCounts.put(blockID, Long.valueOf(newBlockMatchCount));
            blockPairedEndCounts.put(blockID, Long.valueOf(newBlockPairedEndCount));
            updateNeeded = true;
        }
    }

    @Override
    public synchronized void blocksChanged(Iterator<Pair<String, List<AssemblySequenceCluster>>> blocks) {
        // Clearing first means any block absent from the iterator drops out of the totals; the
        // nested blockChanged calls re-enter the monitor this thread already holds.
        blockMatchCounts.clear();
        blockPairedEndCounts.clear();
        while (blocks.hasNext()) {
            Pair<String, List<AssemblySequenceCluster>> block = blocks.next();
            blockChanged(block.left(), block.right());
        }
        updateNeeded = true;
    }

    @Override
    public synchronized void blockReceivedNewID(String oldBlockIndex, String newBlockIndex) {
        // Moves both subtotals to the new key so a renamed block keeps counting once.
        CollectionTools.changeKey(blockMatchCounts, oldBlockIndex, newBlockIndex);
        CollectionTools.changeKey(blockPairedEndCounts, oldBlockIndex, newBlockIndex);
        updateNeeded = true;
    }

    /**
     * Must be called with the monitor held, as both getters do. Example: blocks A=3 and B=5 give
     * 8; discarding B and reading again gives 3.
     */
    private void updateGlobals() {
        if (!updateNeeded) {
            return;
        }
        globalMatchCount = 0;
        for (long count : blockMatchCounts.values()) {
            globalMatchCount += count;
        }
        globalPairedEndCount = 0;
        for (long count : blockPairedEndCounts.values()) {
            globalPairedEndCount += count;
        }
        updateNeeded = false;
    }


    public synchronized long getMatchCount() {
        updateGlobals();
        return globalMatchCount;
    }


    public synchronized long getPairedEndCount() {
        updateGlobals();
        return globalPairedEndCount;
    }

    // ----------------------------------------------- Serial persistification ----------------------------------------------- //

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        // The totals are not part of the stored value, so the dirty flag is forced to make the
        // first getter call re-sum the restored maps.
        AssemblySequenceClusterIoListStatisticsValue value = (AssemblySequenceClusterIoListStatisticsValue) obj;
        this.blockMatchCounts = value.blockMatchCounts;
        this.blockPairedEndCounts = value.blockPairedEndCounts;
        this.updateNeeded = true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Only the per-block maps are stored, since both totals can be derived from them.
        AssemblySequenceClusterIoListStatisticsValue value = new AssemblySequenceClusterIoListStatisticsValue();
        value.blockMatchCounts = this.blockMatchCounts;
        value.blockPairedEndCounts = this.blockPairedEndCounts;
        return value;
    }
}
