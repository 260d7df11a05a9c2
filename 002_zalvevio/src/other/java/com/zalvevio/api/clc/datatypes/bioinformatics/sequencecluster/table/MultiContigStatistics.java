/*
 * Tracks, per storage block of clusters, the match count, paired-end count, number of clusters
 * with a consensus and the main sequence lengths, and sums them into global figures on demand.
 * Block callbacks rewrite the per-block maps and mark the totals stale; each getter recalculates
 * the totals only when they are stale. The maps are shared state guarded by the instance lock.
 * Serialization writes only the four maps through MultiContigStatisticsValue, and restoring marks
 * the totals stale so they are rebuilt from those maps.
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

public class MultiContigStatistics
implements
    BlockChangeListener<AssemblySequenceCluster>,
    Replaceable {

//
// Instance data members
//

private Map<String, Long> blockMatchCounts = new HashMap<String, Long>();
private Map<String, Long> blockPairedEndCounts = new HashMap<String, Long>();
private Map<String, Integer> blockConsensusCounts = new HashMap<String, Integer>();
private Map<String, int[]> blockMainLengths = new HashMap<String, int[]>();
private long globalMatchCount = 0;
private long globalPairedEndCount = 0;
private int globalConsensusCount = 0;
private int[] globalMainLengths = new int[0];
/**
 * Set by every block change and by restoreState; cleared only by updateGlobals.
 */
private boolean updateNeeded;

//
// Methods
//

public void setBlockChangeSubject(final AbstractLazyIoList<AssemblySequenceCluster> blockContainer) {
  // Nothing to do.
}

/**
 * The block's values leave the totals at the next getter call.
 */
public synchronized void blockDiscarded(final String blockID) {
  blockMatchCounts.remove(blockID);
  blockPairedEndCounts.remove(blockID);
  blockConsensusCounts.remove(blockID);
  blockMainLengths.remove(blockID);
  updateNeeded = true;
}

public void blockChanged(final String blockID, final List<AssemblySequenceCluster> entries) {
  // Sums are gathered without the lock and stored under it. For a block of two clusters with match
  // counts 10 and 5, one having a consensus: match count 15, consensus count 1, two lengths in
  // entry order.
  long matchCount = 0;
  long pairedEndCount = 0;
  int consensusCount = 0;
  final int[] mainLengths = new int[entries.size()];
  int i = 0;
  for (final AssemblySequenceCluster cluster : entries) {
    matchCount += cluster.getMatchCount();
    pairedEndCount += cluster.getStatistics().getPairedEndCount();
    consensusCount += (cluster.getConsensus() == null) ? 0 : 1;
    mainLengths[i++] = cluster.getMainSequence().getLength();
  }
  synchronized (this) {
    blockMatchCounts.put(blockID, matchCount);
    blockPairedEndCounts.put(blockID, pairedEndCount);
    blockConsensusCounts.put(blockID, consensusCount);
    blockMainLengths.put(blockID, mainLengths);
    updateNeeded = true;
  }
}

public synchronized void blocksChanged(
    final Iterator<Pair<String, List<AssemblySequenceCluster>>> suppliedBlocks) {
  // Rebuilds every map from the supplied blocks, so blocks not supplied drop out; blockChanged
  // re-enters the lock already held, which Java monitors allow.
  blockMainLengths.clear();
  blockMatchCounts.clear();
  blockConsensusCounts.clear();
  blockPairedEndCounts.clear();
  for (; suppliedBlocks.hasNext();) {
    final Pair<String, List<AssemblySequenceCluster>> block = suppliedBlocks.next();
    blockChanged(block.left(), block.right());
  }
  updateNeeded = true;
}

public synchronized void blockReceivedNewID(final String oldID, final String newID) {
  CollectionTools.changeKey(blockMainLengths, oldID, newID);
  CollectionTools.changeKey(blockMatchCounts, oldID, newID);
  CollectionTools.changeKey(blockConsensusCounts, oldID, newID);
  CollectionTools.changeKey(blockPairedEndCounts, oldID, newID);
  updateNeeded = true;
}

/**
 * Called only from the synchronized getters. Lengths are joined in HashMap iteration order, so
 * blocks [100, 200] and [50] give three lengths with no defined block order; the first loop sizes
 * the array for the second.
 */
private void updateGlobals() {
  if (!updateNeeded) {
    return;
  }
  globalMatchCount = 0;
  for (final Long count : blockMatchCounts.values()) {
    globalMatchCount += count;
  }
  globalPairedEndCount = 0;
  for (final Long count : blockPairedEndCounts.values()) {
    globalPairedEndCount += count;
  }
  globalConsensusCount = 0;
  for (final Integer count : blockConsensusCounts.values()) {
    globalConsensusCount += count;
  }
  int length = 0;
  for (final int [] lengths : blockMainLengths.values()) {
    length += lengths.length;
  }
  globalMainLengths = new int[length];
  int offset = 0;
  for (final int [] lengths : this.blockMainLengths.values()) {
    System.arraycopy(lengths, 0, this.globalMainLengths, offset, lengths.length);
    offset+=lengths.length;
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

public synchronized int getConsensusCount() {
  updateGlobals();
  return globalConsensusCount;
}

public synchronized int[] getMainLengths() {
  updateGlobals();
  // Returns the internal array itself; a recalculation replaces it with a new array rather than
  // changing it.
  return globalMainLengths;
}

@Override
public void restoreState(final Object maybeState) throws ObjectStreamException {
  final MultiContigStatisticsValue state = (MultiContigStatisticsValue) maybeState;
  // Takes the state's own maps; totals follow at the next getter call.
  blockMatchCounts = state.blockMatchCounts;
  blockPairedEndCounts = state.blockPairedEndCounts;
  blockConsensusCounts = state.blockConsensusCounts;
  blockMainLengths = state.blockMainSequenceLengths;
  updateNeeded = true;
}

public Object writeReplace() throws ObjectStreamException {
  final MultiContigStatisticsValue value = new MultiContigStatisticsValue();
  // The value object holds the live maps themselves; totals and the stale flag are not written.
  value.blockMatchCounts = blockMatchCounts;
  value.blockPairedEndCounts = blockPairedEndCounts;
  value.blockConsensusCounts = blockConsensusCounts;
  value.blockMainSequenceLengths = blockMainLengths;
  return value;
}

}
/*No code after this point*/
