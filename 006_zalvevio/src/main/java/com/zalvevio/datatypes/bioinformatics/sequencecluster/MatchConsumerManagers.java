package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates match consumer managers that route matches to match consumers.
 */
public class MatchConsumerManagers {

    /**
     * Maximum reservable memory is translated to a maximum of reservable match count.
     */
    private static final long MAX_RESERVABLE = LazyReferenceCache.INSTANCE.getMaxReservable();
    /**
     * Assumed byte cost of one buffered match, used only to turn reservable memory into a match
     * count. For example, 2,000,000,000 reservable bytes give 2,000,000 matches.
     */
    private static final int MATCH_BYTE_SIZE = 1000;
    /**
     * The value is capped at Integer.MAX_VALUE before the int cast, so a very large reservation
     * cannot wrap to a negative count.
     */
    private static final int MAX_MATCHES_BUFFERED =
            (int) Math.min(Integer.MAX_VALUE, MAX_RESERVABLE / (long) MATCH_BYTE_SIZE);

    /**
     * The size of buffers for filed match consumers.
     * Made configurable for testing.
     */
    private static int bufferSize = bufferSize();

    /**
     * Maximum number of buffers that are allowed at a time.
     * Made configurable for testing.
     */
    private static int maxBufferCount = maxBufferCount();


    private MatchConsumerManagers() {
        // Static methods only
    }

    /**
     * Create a match consumer manager that can manage the given real match consumers.
     *
     * @param realMatchConsumerCreators The real match consumer creators.
     * @return a match consumer manager that can manage the given real match consumers
     */
    public static ComposableMatchConsumerManager createMatchConsumerManager(
            List<MatchConsumerCreator> realMatchConsumerCreators) throws InterruptedException {
        // When there are no more consumers than maxBufferCount, bufferCount equals size and a
        // single direct manager is built with no filing level.
        int size = realMatchConsumerCreators.size();
        int bufferCount = Math.min(size, maxBufferCount);
        // The full reservable amount is reserved once, here. Only the top-level manager receives
        // it; every nested manager is given 0.
        long reserved = MAX_RESERVABLE;
        LazyReferenceCache.INSTANCE.reserveMemory(reserved);

        // One read group indexer per real match consumer.
        List<ReadGroupIndexer> readGroupIndexers = new ArrayList<>(size);
        // Indexer i belongs to creator i. The sublists taken below depend on both lists staying
        // aligned by position.
        for (int i = 0; i < size; i++) {
            readGroupIndexers.add(new ReadGroupIndexerImpl());
        }
        if (bufferCount == size) {
            return new DirectMatchConsumerManager(realMatchConsumerCreators, readGroupIndexers, reserved);
        } else {
            if (ClcLogger.Datatype.isDebugEnabled()) {
                ClcLogger.Datatype.debug("Multi-level match buffering applied: match consumer count=" + size
                                         + ", max buffers in memory=" + maxBufferCount);
            }
            return MatchConsumerManagers.createMatchConsumerManager(realMatchConsumerCreators, readGroupIndexers, 0,
                                                                    size, reserved);
        }
    }

    /**
     * Splits the absolute range [start, end) into at most maxBufferCount buckets. Each bucket is
     * wrapped in a filing manager of bufferSize and built recursively until a range fits under one
     * direct manager.
     */
    private static ComposableMatchConsumerManager createMatchConsumerManager(
            List<MatchConsumerCreator> realMatchConsumerCreators, List<ReadGroupIndexer> readGroupIndexers, int start,
            int end, long reserved) {
        int size = end - start;
        if (size <= maxBufferCount) {
            return new DirectMatchConsumerManager(realMatchConsumerCreators.subList(start, end),
                                                  readGroupIndexers.subList(start, end), 0);
        }
        int bucketCount = Math.min(maxBufferCount, ModulusTools.bucketCount(size, maxBufferCount));
        int bucketSize = ModulusTools.roundUpToNearestMultipleOf(bucketCount, size) / bucketCount;

        List<ComposableMatchConsumerManager> children = new ArrayList<ComposableMatchConsumerManager>();
        for (int i = 0; i < bucketCount; i++) {
            int childStart = start + i * bucketSize;
            // The last bucket may be shorter. For example, with size 12 and bucketSize 5 the
            // ranges are [0,5), [5,10) and [10,12).
            int childEnd = Math.min(childStart + bucketSize, end);
            ComposableMatchConsumerManager filer = new FilingMatchConsumerManager(
                    createMatchConsumerManager(realMatchConsumerCreators, readGroupIndexers, childStart, childEnd, 0),
                    readGroupIndexers.subList(childStart, childEnd), bufferSize);
            children.add(filer);
        }
        return new DistributingMatchConsumerManager(children, start, readGroupIndexers, bucketSize, reserved);
    }

    private static int bufferSize() {
        return LazySequenceClusterBuilder.BUFFER_SIZE;
    }

    /**
     * At least 5 buffers even when little memory is reservable. This reads the current bufferSize,
     * and a bufferSize of 0 throws ArithmeticException.
     */
    private static int maxBufferCount() {
        // We must be prepared for a high number of consumers. Let's set 5 as the minimum.
        return Math.max(5, MAX_MATCHES_BUFFERED / bufferSize);
    }

    /**
     * For testing; sets custom match buffer size and count.
     */
    public static void setTestErgonomics(int maxMatchBufferSize, int maxMatchBufferCount) {
        // The values are used as given. maxBufferCount is not recomputed from the new bufferSize.
        bufferSize = maxMatchBufferSize;
        maxBufferCount = maxMatchBufferCount;
    }

    /**
     * Resets ergonomics set by {@link #setTestErgonomics(int, int)} back to the defaults.
     */
    public static void resetErgonomics() {
        // This must run before maxBufferCount() below, which divides by bufferSize.
        bufferSize = bufferSize();
        maxBufferCount = maxBufferCount();
    }

    /**
     * Creates real instances of {@link ComposableMatchConsumer}s, typically during the initialization of
     * match consumer managers.
     */
    public interface MatchConsumerCreator {

        /**
         * Creates a real instance of {@link ComposableMatchConsumer} based on the given {@link ReadGroupIndexer}.
         *
         * @return a real instance of {@link ComposableMatchConsumer}
         */
        ComposableMatchConsumer create(ReadGroupIndexer readGroupIndexer);
    }
}
