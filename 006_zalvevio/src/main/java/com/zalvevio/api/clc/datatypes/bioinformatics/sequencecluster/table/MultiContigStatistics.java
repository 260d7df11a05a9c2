/*
 * Keeps running totals over a list of assembly clusters that is loaded and changed in blocks. Each
 * BlockChangeListener callback records per-block figures: match count, paired-end count, number of
 * clusters with a consensus, and the main sequence length of each cluster. The getters merge these
 * into list-wide totals only when a change has happened since the last read. Only the per-block
 * maps are serialized, through writeReplace and restoreState, and the totals are rebuilt from them
 * on the first read after restoring.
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

public class MultiContigStatistics implements BlockChangeListener<AssemblySequenceCluster>, Replaceable {
	/**
	 * Per-block figures keyed by block id. A block's entries are replaced as a whole when it
	 * changes, and the global fields are derived from these maps only.
	 */
	private Map<String, Long> blockMatchCounts = new HashMap<String, Long>();
	private Map<String, Long> blockPairedEndCounts = new HashMap<String, Long>();
	private Map<String, Integer> blockConsensusCounts = new HashMap<String, Integer>();
	private Map<String, int[]> blockMainLengths = new HashMap<String, int[]>();

	private long globalMatchCount = 0;
	private long globalPairedEndCount = 0;
	private int globalConsensusCount = 0;
	/**
	 * Concatenation of every block's length array, in the iteration order of blockMainLengths
	 * rather than block order.
	 */
	private int[] globalMainLengths = new int[0];

	/**
	 * Set by every change to the per-block maps and cleared by updateGlobals, so repeated reads
	 * with no change in between skip the recomputation.
	 */
	private boolean updateNeeded;

	public void setBlockChangeSubject(AbstractLazyIoList<AssemblySequenceCluster> list) {
		// No action taken
	}

	public synchronized void blockDiscarded(String blockId) {
		blockMatchCounts.remove(blockId);
		blockPairedEndCounts.remove(blockId);
		blockConsensusCounts.remove(blockId);
		blockMainLengths.remove(blockId);
		updateNeeded = true;
	}

	/**
	 * The clusters are walked before the lock is taken, and the maps are only updated under it. A
	 * cluster whose consensus is null adds 0 to the consensus count. For example, a block of two
	 * clusters where one has a consensus stores 1 as its consensus count and a two-element length
	 * array.
	 */
	public void blockChanged(String blockId, List<AssemblySequenceCluster> newBlock) {
		long newBlockMatchCount = 0;
		long newBlockPairedEndCount = 0;
		int newBlockConsensusCount = 0;
		int[] newBlockMainLengths = new int[newBlock.size()];

		int i = 0;
		for (AssemblySequenceCluster c : newBlock) {
			newBlockMatchCount += c.getMatchCount();
			newBlockPairedEndCount += c.getStatistics().getPairedEndCount();
			newBlockConsensusCount += c.getConsensus() == null ? 0 : 1;
			newBlockMainLengths[i++] = c.getMainSequence().getLength();
		}

		synchronized (this) {
			blockMatchCounts.put(blockId, newBlockMatchCount);
			blockPairedEndCounts.put(blockId, newBlockPairedEndCount);
			blockConsensusCounts.put(blockId, newBlockConsensusCount);
			blockMainLengths.put(blockId, newBlockMainLengths);
			updateNeeded = true;
		}
	}

	/**
	 * Clears every map first, so blocks absent from the iterator stop counting. The nested
	 * blockChanged calls re-enter this monitor, so getters cannot observe a half-rebuilt state.
	 */
	public synchronized void blocksChanged(Iterator<Pair<String, List<AssemblySequenceCluster>>> blocks) {
		blockMainLengths.clear();
		blockMatchCounts.clear();
		blockConsensusCounts.clear();
		blockPairedEndCounts.clear();

		while (blocks.hasNext()) {
			Pair<String, List<AssemblySequenceCluster>> block = blocks.next();
			blockChanged(block.left(), block.right());
		}
		updateNeeded = true;
	}

	/**
	 * Moves each map's entry to the new key, keeping the figures already computed for that block.
	 */
	public synchronized void blockReceivedNewID(String oldBlockId, String newBlockId) {
		CollectionTools.changeKey(blockMainLengths, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockMatchCounts, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockConsensusCounts, oldBlockId, newBlockId);
		CollectionTools.changeKey(blockPairedEndCounts, oldBlockId, newBlockId);
		updateNeeded = true;
	}

	/**
	 * Called only from the synchronized getters. Blocks A with lengths [100, 200] and B with [50]
	 * give clusterCount 3, and globalMainLengths holds those three values in map iteration order.
	 */
	private void updateGlobals() {
		if (!updateNeeded) {
			return;
		}

		globalMatchCount = 0;
		for (Long count : blockMatchCounts.values()) {
			globalMatchCount += count;
		}

		globalPairedEndCount = 0;
		for (Long count : blockPairedEndCounts.values()) {
			globalPairedEndCount += count;
		}


		globalConsensusCount = 0;
		for (Integer count : blockConsensusCounts.values()) {
			globalConsensusCount += count;
		}

		int clusterCount = 0;
		for (int[] lengths : blockMainLengths.values()) {
			clusterCount += lengths.length;
		}

		// The first pass sizes the array and the second copies each block in at a running offset.
		globalMainLengths = new int[clusterCount];
		int offset = 0;
		for (int[] lengths : blockMainLengths.values()) {
			System.arraycopy(lengths, 0, globalMainLengths, offset, lengths.length);
			offset += lengths.length;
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

	/**
	 * Returns the array built by the last recomputation. A later recomputation allocates a new
	 * array instead of filling this one.
	 */
	public synchronized int[] getMainLengths() {
		updateGlobals();
		return globalMainLengths;
	}

	/**
	 * Only the per-block maps are restored. Setting updateNeeded makes the first getter call
	 * rebuild the totals.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		MultiContigStatisticsValue value = (MultiContigStatisticsValue) obj;
		this.blockMatchCounts = value.blockMatchCounts;
		this.blockPairedEndCounts = value.blockPairedEndCounts;
		this.blockConsensusCounts = value.blockConsensusCounts;
		this.blockMainLengths = value.blockMainSequenceLengths;
		updateNeeded = true;
	}

	/**
	 * The totals are left out because they can be rebuilt from the per-block maps.
	 */
	public Object writeReplace() throws ObjectStreamException {
		MultiContigStatisticsValue value = new MultiContigStatisticsValue();
		value.blockMatchCounts = this.blockMatchCounts;
		value.blockPairedEndCounts = this.blockPairedEndCounts;
		value.blockConsensusCounts = this.blockConsensusCounts;
		value.blockMainSequenceLengths = this.blockMainLengths;
		return value;
	}
}
