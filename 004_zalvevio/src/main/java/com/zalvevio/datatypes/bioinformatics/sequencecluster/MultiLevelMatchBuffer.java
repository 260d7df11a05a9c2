package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 *  Builds a hierarchy of match buffers over match consumers,
 *    keeping the number of buffers in memory bounded.
 */
public class MultiLevelMatchBuffer {

    /**
     * Only static members are used, so no instances are made.
     */
    private MultiLevelMatchBuffer() {

    }

    /**
     *  Memory permitted for use
     */
    private static final long maxReservableMemory = LazyReferenceCache.INSTANCE.getMaxReservable();

    /**
     *  Targeted maximum buffer count for the reservable memory
     */
    private static final int maxBuffers = (int)Math.min(Integer.MAX_VALUE, maxReservableMemory / 1000L);

    /**
     *  Sizing of intermediate buffers
     */
    private static int blockSize = defaultBlockSize();
    /**
     * This must follow blockSize, since the default divides by it. It is at least 5; for example,
     * 2,000,000 buffers over a block size of 10,000 gives 200.
     */
    private static int maxBuffersInMemory = defaultMaxBuffersInMemory();

    private static int defaultBlockSize() {
        return LazyClusterBuilder.blockSize;
    }
    private static int defaultMaxBuffersInMemory() {
        return Math.max(5, maxBuffers / blockSize);
    }

    /**
     *  Creates a manager for all consumers created by the provided
     *    factories, applying multi-level buffering when there are
     *    more consumers than buffers permitted in memory.
     */
    public static LazyMatchConsumerManager buffer(List<ConsumerFactory> lConsumerFactories) throws InterruptedException {
        //  Create consumers and readgroup indexers
        int lSize = lConsumerFactories.size();
        // This equals lSize exactly when every consumer fits in memory as its own buffer.
        int lFinalBlockSize = Math.min(lSize, maxBuffersInMemory);
        long lReservedSpace = maxReservableMemory;
        // The whole reservable amount is reserved here and handed only to the outermost manager.
        // Nested managers get 0.
        LazyReferenceCache.INSTANCE.reserveMemory(lReservedSpace);
        List<ReadGroupIndexer> lReadGroupIndexers = new ArrayList<ReadGroupIndexer>(lSize);
        // There is one indexer per factory at the same index, so sublists of both lists always
        // line up.
        for( int lIndex = 0; lIndex < lSize; ) {
            lReadGroupIndexers.add(new ReadGroupIndexerImpl());
            ++lIndex;
        }
        //  Return unbuffered if all fits
        if ( lFinalBlockSize == lSize ) {
            return new AtomUtils2(lConsumerFactories, lReadGroupIndexers, lReservedSpace );
        }
        //  Otherwise apply buffering
        if ( ClcLogger.Datatype.isDebugEnabled() ) {
            //  Inform about buffer level
            ClcLogger.Datatype.debug("Multi-level match buffering applied: match consumer count=" + lSize + ", max buffers in memory=" + maxBuffersInMemory );
        }
        return bufferRange(lConsumerFactories, lReadGroupIndexers, 0, lSize, lReservedSpace);
        
    }

    /**
     *  Creates a buffer stretching the range of match consumers
     */
    private static LazyMatchConsumerManager bufferRange(List<ConsumerFactory> lConsumerFactories, List<ReadGroupIndexer> lReadGroupIndexers, int lFromIndex, int lToIndex, long lReservedSpace) {
        int lSize = lToIndex - lFromIndex;
        if ( lSize <= maxBuffersInMemory ) {
            //  Return basic manager to merge results
            return new AtomUtils2(lConsumerFactories.subList(lFromIndex, lToIndex), lReadGroupIndexers.subList(lFromIndex, lToIndex), 0L);
        }
        else {
            //  Divide into subranges
            int lSubGroups = Math.min(maxBuffersInMemory, ModulusTools.bucketCount(lSize, maxBuffersInMemory));
            // Groups are consecutive ranges of lGroupSize starting at lFromIndex, and the last is
            // clipped at lToIndex. A group still larger than maxBuffersInMemory gets another level
            // through the recursion.
            int lGroupSize = ModulusTools.roundUpToNearestMultipleOf(lSubGroups, lSize) /  lSubGroups;
            List<BufferChunk> lChunks = new ArrayList<BufferChunk>();
            for( int lGroupIndex = 0; lGroupIndex < lSubGroups; ++lGroupIndex ) {
                int lGroupFirstIndex = lFromIndex + lGroupIndex*lGroupSize;
                int lGroupLastIndex = Math.min(lGroupFirstIndex + lGroupSize, lToIndex);
                BufferChunk lSubChunk = new BufferChunk(
                    bufferRange(lConsumerFactories, lReadGroupIndexers, lGroupFirstIndex, lGroupLastIndex, 0L),
                    lReadGroupIndexers.subList(lGroupFirstIndex, lGroupLastIndex),
                    blockSize
                );

                lChunks.add(lSubChunk);
            }
            return new MergingMatchBuffer(lChunks, lFromIndex, lReadGroupIndexers, lGroupSize, lReservedSpace);
        }
    }

    /**
     *  Allows changing the buffer sizing programmatically.
     *    <code>lBufferSize</code> sets the block size of each
     *    intermediate buffer, <code>lBufferCountLimit</code>
     *    the maximum number of buffers in memory.
     */
    public static void setSizing(int lBufferSize, int lBufferCountLimit) {
        // This affects only later buffer calls. Unlike resetSizing, the buffer count is not
        // recomputed from the new block size.
        blockSize = lBufferSize;
        maxBuffersInMemory = lBufferCountLimit;
    }


    /**
     *  Re sets the used sizing to the defaults
     */
    public static void resetSizing() {
        blockSize = defaultBlockSize();
        maxBuffersInMemory = defaultMaxBuffersInMemory();
    }
    
    /**
     *  A factory for match consumers, each created
     *    for a read group indexer
     */
    public static interface ConsumerFactory {
        public ClusterBuildStrategy createConsumer(ReadGroupIndexer lReadGroupIndexer);
    }

    
}
