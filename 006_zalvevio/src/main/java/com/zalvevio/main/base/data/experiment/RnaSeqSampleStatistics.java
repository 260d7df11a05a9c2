/*
 * Keeps cluster, match and paired-match totals for the block-stored list of an RNA-seq sample by
 * listening to block events. Each block's counts sit in three maps keyed by block id. Change,
 * discard and rename events edit those maps and set updateNeeded, and the getters add the maps up
 * into global totals only when that flag is set. Serialization swaps the object for one of two
 * value classes chosen by version, and restoreState reads either back, so data written without
 * paired counts still loads.
 */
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
 * Statistics over the IoList in an RnaSeqSample
 */
public class RnaSeqSampleStatistics
    implements BlockChangeListener<ClcObject>, Replaceable
{
    /**
     * Per-block counts; every block event edits all three maps together.
     */
    private Map<String, Integer> blockClusterCounts = new HashMap<String, Integer>();
    private Map<String, Long> blockMatchCounts = new HashMap<String, Long>();
    private Map<String, Long> blockPairedMatchCounts = new HashMap<String, Long>();

    public static final int KNOWS_PAIRED_END_COUNT = 1;

    /**
     * Becomes 0 only when the older value class is restored; blocksChanged sets it back to 1,
     * since a full recount fills the paired map again.
     */
    private int version = KNOWS_PAIRED_END_COUNT;
    private int globalClusterCount = 0;
    private long globalMatchCount = 0;
    private long globalPairedMatchCount = 0;
    /**
     * Set by every block event and by restoreState; cleared once updateGlobals has added up the
     * maps again.
     */
    private boolean updateNeeded;

    public int getVersion()
    {
        return version;
    }

    /**
     * Does nothing; counts arrive only through the block events.
     */
    public void setBlockChangeSubject( AbstractLazyIoList<ClcObject> ioList )
    {
    }

    public synchronized void blockDiscarded( String blockId )
    {
        blockClusterCounts.remove( blockId );
        blockMatchCounts.remove( blockId );
        blockPairedMatchCounts.remove( blockId );
        updateNeeded = true;
    }

    /**
     * Counts the block's clusters, adds up their match counts and their
     * getGroupedBasicSequenceCount(REGULAR, 2) values, and skips other object types. For example,
     * a block with two clusters of 5 and 7 matches stores 2 and 12. The scan runs outside the lock
     * and only the puts are synchronized, so the getters are not held up by a large block.
     */
    public void blockChanged( String blockId, List<ClcObject> newBlock )
    {
        int newBlockClusterCount = 0;
        long newBlockMatchCount = 0;
        long newBlockPairedMatchCount = 0;
        for( ClcObject o : newBlock )
        {
            if( o instanceof AssemblySequenceCluster )
            {
                ++newBlockClusterCount;
                AssemblySequenceCluster cluster = (AssemblySequenceCluster)o;
                newBlockMatchCount += cluster.getMatchCount();
                newBlockPairedMatchCount += ( (AssemblySequenceCluster)o ).getBasicSequenceAccessor()
                    .getGroupedBasicSequenceCount( SequenceType.REGULAR, 2 );
            }
        }
        // Putting replaces any earlier entry, so a block reported twice is counted once, with its
        // latest contents.
        synchronized( this )
        {
            blockClusterCounts.put( blockId, newBlockClusterCount );
            blockMatchCounts.put( blockId, newBlockMatchCount );
            blockPairedMatchCounts.put( blockId, newBlockPairedMatchCount );
            updateNeeded = true;
        }
    }

    /**
     * Rebuilds everything: the maps are emptied first so that blocks missing from the iterator
     * drop out. Each pair then goes through blockChanged, whose synchronized block re-enters the
     * lock this method already holds.
     */
    public synchronized void blocksChanged( Iterator<Pair<String, List<ClcObject>>> blocks )
    {
        blockClusterCounts.clear();
        blockMatchCounts.clear();
        blockPairedMatchCounts.clear();

        while( blocks.hasNext() )
        {
            Pair<String, List<ClcObject>> block = blocks.next();
            blockChanged( block.left(), block.right() );
        }
        updateNeeded = true;
        version = KNOWS_PAIRED_END_COUNT;
    }

    public synchronized void blockReceivedNewID( String oldBlockId, String newBlockId )
    {
        CollectionTools.changeKey( blockClusterCounts, oldBlockId, newBlockId );
        CollectionTools.changeKey( blockMatchCounts, oldBlockId, newBlockId );
        CollectionTools.changeKey( blockPairedMatchCounts, oldBlockId, newBlockId );
        updateNeeded = true;
    }

    /**
     * Runs only under the lock, since each caller is a synchronized getter. For example, block
     * cluster counts of 2 and 3 give a total of 5. When the flag is clear, the cached totals
     * stand.
     */
    private void updateGlobals()
    {
        if( !updateNeeded )
            return;

        globalClusterCount = 0;
        for( Integer i : blockClusterCounts.values() )
        {
            globalClusterCount += (int)i;
        }
        globalMatchCount = 0;
        for( Long i : blockMatchCounts.values() )
        {
            globalMatchCount += (long)i;
        }
        globalPairedMatchCount = 0;
        for( Long i : blockPairedMatchCounts.values() )
        {
            globalPairedMatchCount += (long)i;
        }
        updateNeeded = false;
    }

    public synchronized int getClusterCount()
    {
        updateGlobals();
        return globalClusterCount;
    }

    public synchronized long getMatchCount()
    {
        updateGlobals();
        return globalMatchCount;
    }

    public synchronized long getPairedMatchCount()
    {
        updateGlobals();
        return globalPairedMatchCount;
    }

    /**
     * Anything that is not a RnaSeqSampleStatisticsValue2 is cast to the older class. That class
     * has no paired map, so version becomes 0 and the paired map is left as it was.
     */
    public void restoreState( Object obj )
        throws ObjectStreamException
    {
        if( obj instanceof RnaSeqSampleStatisticsValue2 )
        {
            RnaSeqSampleStatisticsValue2 value = (RnaSeqSampleStatisticsValue2)obj;
            blockClusterCounts = value.blockClusterCounts;
            blockMatchCounts = value.blockMatchCounts;
            blockPairedMatchCounts = value.blockPairedMatchCounts;
            version = KNOWS_PAIRED_END_COUNT;
        }
        else
        {
            RnaSeqSampleStatisticsValue value = (RnaSeqSampleStatisticsValue)obj;
            blockClusterCounts = value.blockClusterCounts;
            blockMatchCounts = value.blockMatchCounts;
            version = 0;
        }
        updateNeeded = true;
    }

    /**
     * Writes in the format that version names, so a version-0 object goes back out in the older
     * class without paired counts.
     */
    public Object writeReplace()
        throws ObjectStreamException
    {
        if( version == KNOWS_PAIRED_END_COUNT )
        {
            RnaSeqSampleStatisticsValue2 value = new RnaSeqSampleStatisticsValue2();
            value.blockClusterCounts = blockClusterCounts;
            value.blockMatchCounts = blockMatchCounts;
            value.blockPairedMatchCounts = blockPairedMatchCounts;
            return value;
        }
        else
        {
            RnaSeqSampleStatisticsValue value = new RnaSeqSampleStatisticsValue();
            value.blockClusterCounts = blockClusterCounts;
            value.blockMatchCounts = blockMatchCounts;
            return value;
        }
    }
}
