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

/**
 * Maintains overall statistics for a lazy list containing {@link AssemblySequenceCluster}s,
 * kept up to date as a {@link BlockChangeListener}.
 */
public final class AssemblySequenceClusterIoListStatistics
	implements BlockChangeListener<AssemblySequenceCluster>, Replaceable
{
	/**
	 * Counts are kept per block ID, so a block that changes or is discarded only replaces its own
	 * entry. The global totals are rebuilt from these maps.
	 */
	private Map<String, Long> blockMatchCounts = new HashMap<>();
	private Map<String, Long> blockPairedEndCounts = new HashMap<>();

	private long   globalMatchCount;
	private long   globalPairedEndCount;
	private boolean updateNeeded;

	/**
	 * Called when the given <code>blockID</code> is discarded or invalidated as a result of some
	 * block-change operation.
	 * @param blockID the ID of the block.
	 */
	@Override
	public synchronized void blockDiscarded(String blockID)
	{
		blockMatchCounts.remove(blockID);
		blockPairedEndCounts.remove(blockID);
		updateNeeded = true;
	}
	/**
	 * Called when the contents of the block with the given <code>blockID</code> may have changed.
	 * @param blockID the ID of the block.
	 * @param block the objects loaded in the block.
	 */
	@Override
	public void blockChanged(String blockID, List<AssemblySequenceCluster> block)
	{
		// The block is summed without holding the lock. Only the map update below is synchronized.
		long blockCount = 0;
		long blockPECount = 0;

		for (AssemblySequenceCluster item : block)
		{
			blockCount += item.getMatchCount();
			blockPECount += item.getStatistics().getPairedEndCount();
		}
		synchronized (this)
		{
			blockMatchCounts.put(blockID, blockCount);
			blockPairedEndCounts.put(blockID, blockPECount);
			updateNeeded = true;
		}
	}

	@Override
	public void setBlockChangeSubject(
		AbstractLazyIoList<AssemblySequenceCluster> ioListInformerSubject)
	{
		// does nothing
	}

	@Override
	public synchronized void blocksChanged(Iterator<Pair<String, List<AssemblySequenceCluster>>> blocksIterator)
	{
		blockMatchCounts.clear();
		blockPairedEndCounts.clear();
		while (blocksIterator.hasNext())
		{
			Pair<String, List<AssemblySequenceCluster>> pair = blocksIterator.next();
			// The monitor is already held here, and blockChanged re-enters it.
			blockChanged(pair.left(), pair.right());
		}
		updateNeeded = true;
	}

	/**
	 * Called when a block has received a new ID.
	 * @param oldBlockID the previous ID.
	 * @param newBlockID the new ID of the block.
	 */
	@Override
	public synchronized void blockReceivedNewID(String oldBlockID, String newBlockID)
	{
		CollectionTools.changeKey(blockMatchCounts, oldBlockID, newBlockID);
		CollectionTools.changeKey(blockPairedEndCounts, oldBlockID, newBlockID);
		updateNeeded = true;
	}

	/**
	 * Callers must hold the lock. The totals are summed again only after a change, for example
	 * blocks with 3 and 5 matches give 8.
	 */
	private void updateGlobals()
	{
		if(!updateNeeded) return;
		globalMatchCount = 0;
		for (Long It : blockMatchCounts.values())
		{
			globalMatchCount += It;
		}
		globalPairedEndCount = 0;
		for (Long It : blockPairedEndCounts.values())
		{
			globalPairedEndCount += It;
		}
		updateNeeded = false;
	}
	public synchronized long getMatchCount()
	{
		updateGlobals();
		return globalMatchCount;
	}

	public synchronized long getPairedEndCount()
	{
		updateGlobals();
		return globalPairedEndCount;
	}

	@Override
	public void restoreState(Object v) throws ObjectStreamException
	{
		AssemblySequenceClusterIoListStatisticsValue val = (AssemblySequenceClusterIoListStatisticsValue) v;
		blockMatchCounts = val.blockMatchCounts;
		blockPairedEndCounts = val.blockPairedEndCounts;

		// The maps are replaced, so the totals are marked stale and summed again on the next read.
		updateNeeded = true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		AssemblySequenceClusterIoListStatisticsValue val = new AssemblySequenceClusterIoListStatisticsValue();
		// The serialized value holds these same map objects. The totals are not written and are
		// rebuilt after restoreState.
		val.blockMatchCounts = blockMatchCounts;
		val.blockPairedEndCounts = blockPairedEndCounts;
		return val;
	}
}
