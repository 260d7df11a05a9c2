/*
 * Keeps contig statistics for a lazily loaded list of assembly clusters, split by block: match
 * counts, paired-end counts, consensus counts and main sequence lengths. Each block callback
 * rewrites or drops that block's entries and sets a dirty flag. The synchronized getters rebuild
 * the global totals from the per-block maps only when the flag is set. Serialization replaces the
 * object with a value holder carrying the four maps, and restoring sets the flag so the totals are
 * rebuilt on the next read.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.lazycontainer.AbstractLazyIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigStatisticsValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Statistics for a multi-contig
 */
public class MultiContigStatistics implements BlockChangeListener<AssemblySequenceCluster>, Replaceable {

    /**
     * These four maps are keyed by block id, and the callbacks write or remove a block's entry in
     * all of them together.
     */
    private Map<String, int[]> blockMainLengths = new HashMap<String, int[]>();
    private Map<String, Long> blockMatchCounts = new HashMap<String, Long>();
    private Map<String, Long> blockPairedEndCounts = new HashMap<String, Long>();
    private Map<String, Integer> blockConsensusCounts = new HashMap<String, Integer>();

    /**
     * These cached totals match the maps only while updateNeeded is false.
     */
    private long globalMatchCount = 0L;
    private long globalPairedEndCount = 0L;
    private int globalConsensusCount = 0;
    private int[] globalMainLengths = new int[0];

    private boolean updateNeeded = false;

    @Override
    public void setBlockChangeSubject (AbstractLazyIoList<AssemblySequenceCluster> source) {
        // do nothing
    }

    @Override
    public synchronized void blockDiscarded (String block) {
        blockMainLengths.remove(block);
        blockMatchCounts.remove(block);
        blockConsensusCounts.remove(block);
        blockPairedEndCounts.remove(block);
        updateNeeded = true;
    }

    /**
     * The sums are built outside the lock, and then all four maps are updated in one synchronized
     * step, so a synchronized getter cannot see a block with only some of its entries written.
     */
    @Override
    public void blockChanged (String block, List<AssemblySequenceCluster> contents) {
        long matches = 0;
        long pairedEnds = 0;
        int consensusCount = 0;
        int[] mainLengths = new int[contents.size()];
        int i = 0;
        for (AssemblySequenceCluster cluster : contents) {
            matches += cluster.getMatchCount();
            pairedEnds += cluster.getStatistics().getPairedEndCount();
            // Only clusters with a non-null consensus are counted: three clusters where one has no
            // consensus give 2.
            consensusCount += cluster.getConsensus() == null ? 0 : 1;
            // Lengths are kept in the order the clusters appear in the block's list.
            mainLengths[i++] = cluster.getMainSequence().getLength();
        }
        synchronized (this) {
            blockMatchCounts.put(block, matches);
            blockPairedEndCounts.put(block, pairedEnds);
            blockConsensusCounts.put(block, consensusCount);
            blockMainLengths.put(block, mainLengths);
            updateNeeded = true;
        }
    }

    @Override
    public synchronized void blocksChanged (Iterator<Pair<String, List<AssemblySequenceCluster>>> contents) {
        // Clearing first drops any block that the iterator does not supply again. The nested
        // blockChanged calls take the lock that this thread already holds.
        blockMainLengths.clear();
        blockMatchCounts.clear();
        blockConsensusCounts.clear();
        blockPairedEndCounts.clear();
        while (contents.hasNext()) {
            Pair<String, List<AssemblySequenceCluster>> pair = contents.next();
            blockChanged(pair.left(), pair.right());
        }
        updateNeeded = true;
    }

    @Override
    public synchronized void blockReceivedNewID (String blockFrom, String blockTo) {
        CollectionTools.changeKey(blockMainLengths, blockFrom, blockTo);
        CollectionTools.changeKey(blockMatchCounts, blockFrom, blockTo);
        CollectionTools.changeKey(blockConsensusCounts, blockFrom, blockTo);
        CollectionTools.changeKey(blockPairedEndCounts, blockFrom, blockTo);
        updateNeeded = true;
    }

    /**
     * Callers must hold the lock; every getter calls this from a synchronized method.
     */
    private void updateGlobals () {
        if (!updateNeeded) {
            return;
        }
        this.globalMatchCount = 0L;
        for (long counts : blockMatchCounts.values()) {
            globalMatchCount += counts;
        }
        this.globalPairedEndCount = 0L;
        for (long counts : blockPairedEndCounts.values()) {
            globalPairedEndCount += counts;
        }
        this.globalConsensusCount = 0;
        for (int consensusCount : blockConsensusCounts.values()) {
            globalConsensusCount += consensusCount;
        }
        // The first pass sizes the array and the second copies into it. Blocks with 2 and 3
        // lengths give an array of 5, but block order follows HashMap iteration, so it is not
        // fixed.
        int count = 0;
        for (int[] lengths : blockMainLengths.values()) {
            count += lengths.length;
        }
        this.globalMainLengths = new int[count];
        int pos = 0;
        for (int[] lengths : blockMainLengths.values()) {
            System.arraycopy(lengths, 0, globalMainLengths, pos, lengths.length);
            pos += lengths.length;
        }
        updateNeeded = false;
    }

    public synchronized long getMatchCount () {
        updateGlobals();
        return globalMatchCount;
    }

    public synchronized long getPairedEndCount () {
        updateGlobals();
        return globalPairedEndCount;
    }

    public synchronized int getConsensusCount () {
        updateGlobals();
        return globalConsensusCount;
    }

    /**
     * The cached array itself is returned, and it is replaced rather than changed on the next
     * rebuild.
     */
    public synchronized int[] getMainLengths () {
        updateGlobals();
        return globalMainLengths;
    }

    @Override
    public void restoreState (Object state) throws ObjectStreamException {
        // The global totals are not part of the saved state, so only the maps are restored and the
        // flag forces a rebuild.
        MultiContigStatisticsValue mcs = (MultiContigStatisticsValue) state;
        blockMatchCounts = mcs.blockMatchCounts;
        blockPairedEndCounts = mcs.blockPairedEndCounts;
        blockConsensusCounts = mcs.blockConsensusCounts;
        blockMainLengths = mcs.blockMainSequenceLengths;
        updateNeeded = true;
    }

    @Override
    public Object writeReplace () throws ObjectStreamException {
        // The holder receives the live maps rather than copies.
        MultiContigStatisticsValue mcs = new MultiContigStatisticsValue();
        mcs.blockMatchCounts = blockMatchCounts;
        mcs.blockPairedEndCounts = blockPairedEndCounts;
        mcs.blockConsensusCounts = blockConsensusCounts;
        mcs.blockMainSequenceLengths = blockMainLengths;
        return mcs;
    }

}
