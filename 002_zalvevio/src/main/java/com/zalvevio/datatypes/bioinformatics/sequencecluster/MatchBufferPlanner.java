package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.DefaultReadGroupIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Planning class for match consumers. When more consumers are needed than buffers fit in memory,
 * the consumers are arranged in a tree of buffered cluster models.
 */
public class MatchBufferPlanner {

    /**
     * The maximum number of bytes that can be reserved from the lazy cache.
     **/
    private static final long maxReservable = LazyReferenceCache.INSTANCE.getMaxReservable();

    /** Largest number of entries we can possibly buffer */
    private final static int maxReservableEntries = (int) Math.min(Integer.MAX_VALUE, maxReservable / 1000L);

    /** Number of entries per buffer */
    private static int entriesPerBuffer = defaultEntriesPerBuffer();
    /** Maximum number of buffers to have in memory at any time in the tree model. */
    private static int maxBuffersInMemory = defaultMaxBuffers();

    /** Default values set */
    private static int defaultEntriesPerBuffer() {
        return ClusterBuilderImpl.ENTRIES_PER_CONSUMER;
    }
    /** Default values set */
    private static int defaultMaxBuffers() {
        // At least 5 buffers even when memory fits fewer. Example: 2,000,000 reservable entries
        // and 10,000 entries per buffer give 200. entriesPerBuffer is declared above
        // maxBuffersInMemory because this divides by it.
        return Math.max(5, maxReservableEntries / entriesPerBuffer);
    }
    /** Util class should not be constructed */
    private MatchBufferPlanner() {
    }


    /**
     * Creates a ClusterModel.
     *
     * If only the LazyScatteredConsumerManager is appropriate, it is constructed using the IndexerWrappers.
     * Otherwise a tree of BufferedClusterModels are constructed recursively until we fully buffer the MatchConsumers.
     * @param wrappers IndexerWrappers -- are source data
     */
    public static ClusterModel create(List<IndexerWrapper> wrappers) throws InterruptedException {
        final int matchConsumerCount = wrappers.size();
        final int consumerCount = Math.min(matchConsumerCount, maxBuffersInMemory);
        final long reserved = maxReservable;
        // The whole reservable amount is reserved up front. Only the top model is given it, and
        // every sub-model gets 0.
        LazyReferenceCache.INSTANCE.reserveMemory(reserved);
        final List<ReadGroupIndexer> indexers = new ArrayList<ReadGroupIndexer>(matchConsumerCount);
        // One indexer per wrapper, shared by index between the leaf managers and the buffered
        // models around them.
        for (int i = 0; i < matchConsumerCount; i++) {
            indexers.add(new DefaultReadGroupIndexer());
        }
        // All consumers fit as buffers in memory, so no tree is needed.
        if (consumerCount == matchConsumerCount) {
            return new LazyScatteredConsumerManager(wrappers, indexers, reserved);
        }
        if (ClcLogger.Datatype.isDebugEnabled()) {
            ClcLogger.Datatype.debug("Multi-level match buffering applied: " +
                                    "match consumer count=" + matchConsumerCount +
                                    ", max buffers in memory=" + maxBuffersInMemory);
        }
        return buildTree(wrappers, indexers, 0, matchConsumerCount, reserved);
    }

    /**
     * Create a compound cluster model for a range of IndexerWrappers
     * @param wrappers Details about wrappers.
     * @param indexers ReadGroupIndexers, one per wrapper.
     * @param fromIdx range start
     * @param toIdx range end
     * @param reserved memory reserved for the model
     * @return The cluster model built
     */
    private static ClusterModel buildTree(final List<IndexerWrapper> wrappers,
                                                         final List<ReadGroupIndexer> indexers,
                                                         final int fromIdx,
                                                         final int toIdx,
                                                         final long reserved) {
        final int range = toIdx - fromIdx;
        // The range fits, so its consumers are managed directly as a leaf.
        if (range <= maxBuffersInMemory) {
            return new LazyScatteredConsumerManager(wrappers.subList(fromIdx, toIdx),
                indexers.subList(fromIdx, toIdx), 0);
        }
        final int bufferlen = Math.min(maxBuffersInMemory,
                                      ModulusTools.bucketCount(range, maxBuffersInMemory));
        final int bucketlen = ModulusTools.roundUpToNearestMultipleOf(bufferlen, range) / bufferlen;
        final List<BufferedClusterModel> models = new ArrayList<BufferedClusterModel>();
        // Child i covers bucketlen wrappers starting at fromIdx + i * bucketlen. The last child is
        // cut at toIdx, and each child recurses until its range fits.
        for (int i = 0; i < bufferlen; i++) {
            final int startIdx = fromIdx + i * bucketlen;
            final ClusterModel sub = buildTree(wrappers, indexers,
                startIdx, Math.min(startIdx + bucketlen, toIdx), 0);
            final BufferedClusterModel bcb = new BufferedClusterModel(sub,
                indexers.subList(startIdx, Math.min(startIdx + bucketlen, toIdx)), entriesPerBuffer);
            models.add(bcb);
        }
        return new CompoundConsumerManager(models, fromIdx, indexers, bucketlen, reserved);
    }

    /**
     * The limits apply to later create calls and stay in force until resetBufferLimits.
     */
    public static void setBufferLimits(int entriesPerBfr, int maxBfrs) {
        entriesPerBuffer = entriesPerBfr;
        maxBuffersInMemory = maxBfrs;
    }

    public static void resetBufferLimits() {
        entriesPerBuffer = defaultEntriesPerBuffer();
        maxBuffersInMemory = defaultMaxBuffers();
    }

    public interface IndexerWrapper {
        MatchConsumer2 wrap(ReadGroupIndexer indexer);
    }
}
