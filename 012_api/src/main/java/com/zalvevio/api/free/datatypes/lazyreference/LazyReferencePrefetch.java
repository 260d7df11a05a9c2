package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.Platform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * Use this class to send off check-outs of lazy references in the background.
 *
 */
public final class LazyReferencePrefetch {

    /**
     * A logger providing debug, warning and error messages for this class.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, LazyReferencePrefetch.class.getSimpleName());

    /**
     * Estimated size of one prefetched block in megabytes, used to derive how
     * many blocks fit in memory.
     */
    private static final int EST_BLOCK_SIZE_MB = 8;

    /**
     * The minimum number of blocks that are prefetched.
     */
    private static final int MIN_BLOCKS = 3;

    /**
     * The maximum number of blocks prefetched per prefetcher in the parallel
     * case. The actual number also depends on the amount of memory, so be
     * conscious of the memory used for prefetched blocks when adjusting it.
     */
    private static final int MAX_BLOCKS_PARALLEL = 16;

    private static final int PREFETCH_COUNT_PARALLEL;
    private static final int PREFETCH_COUNT_SINGLETHREADED;
    static {

        // Reserves 1 GiB of the heap and spends the rest on 8 MB blocks. For example, a 4 GiB heap
        // gives 3072 / 8 = 384 blocks. A heap under 1 GiB gives a negative count, so MIN_BLOCKS
        // applies.
        long memoryToUse = Platform.getMaxHeapMem() - 1_024L * 1_024L * 1_024L;
        int maxBlocks = (int) (memoryToUse / (EST_BLOCK_SIZE_MB * 1024L * 1024L));
        // A single prefetcher gets one block per processor, capped by memory. With 8 processors
        // and 384 blocks this is 8, and it is never below 3.
        PREFETCH_COUNT_SINGLETHREADED = Math.max(MIN_BLOCKS, Math.min(maxBlocks, Platform.getMaxProcessorCount()));
        // Memory is split across one prefetcher per processor. With 384 blocks and 8 processors
        // this is min(16, 48) = 16, and it is never below 3.
        PREFETCH_COUNT_PARALLEL = Math.max(MIN_BLOCKS, Math.min(MAX_BLOCKS_PARALLEL, maxBlocks / Platform.getMaxProcessorCount()));
        LOGGER.info("LazyReferencePrefetch (singlethreaded) blocks: " + PREFETCH_COUNT_SINGLETHREADED);
        LOGGER.info("LazyReferencePrefetch (multithreaded) blocks: " + PREFETCH_COUNT_PARALLEL);

    }

    private static final ExecutorService EXECUTOR;
    static {
        // One shared pool, sized to the processor count, serves every prefetcher and startCheckOut
        // call. Daemon threads keep pending prefetches from holding the JVM open.
        EXECUTOR = Executors.newFixedThreadPool(Platform.getMaxProcessorCount(), new ThreadFactory() {
            private int threadCount;

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "LazyRefPrefetcher-" + (++threadCount));
                t.setPriority(ClcProcess.getThreadPriority());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * Starts checking out the given lazy references in the background.
     *
     * @param <T> the type of the object referred to by the lazy references.
     * @param lazyRefs the lazy references.
     * @return Futures which, when completed (e.g. via
     * {@link #endCheckOut(java.util.concurrent.Future)}), contain the objects
     * from the references.
     */
    public static <T> List<Future<T>> startCheckOut(List<LazyReference<T>> lazyRefs) {
        return startCheckOut(lazyRefs, null);
    }

    /**
     * See {@link #startCheckOut(List)}. The check-outs are performed with the
     * given strategy, or as {@link LazyReference#checkOut()} if it is null.
     */
    public static <T> List<Future<T>> startCheckOut(List<LazyReference<T>> lazyRefs, LazyReferencePrefetch.CheckOutStrategy<T> strategy) {
        // Every reference is submitted at once, and futures keep the order of the input list.
        List<Future<T>> futures = new ArrayList<>(lazyRefs.size());
        for (LazyReference<T> ref : lazyRefs) {
            futures.add(futureFrom(ref, strategy));
        }
        return futures;
    }

    private static <T> Future<T> futureFrom(LazyReference<T> ref, CheckOutStrategy<T> strategy) {
        return EXECUTOR.submit(new CheckOutJob<>(ref, strategy));
    }

    private static final class CheckOutJob<E> implements Callable<E> {

        private final LazyReference<E> ref;
        private final CheckOutStrategy<E> strategy;

        public CheckOutJob(LazyReference<E> ref, CheckOutStrategy<E> strategy) {
            this.ref = ref;
            this.strategy = strategy;
        }

        @Override
        public E call() throws Exception {
            // A null strategy falls back to the reference's own check-out.
            if (strategy != null) {
                return strategy.checkOut(ref);
            }
            return ref.checkOut();
        }

    }

    /**
     * The strategy for how a prefetch check out should be performed. Without a
     * strategy the same as {@link LazyReference#checkOut() } is done in the
     * background.
     *
     * @param <T> the type of the object referred to by the lazy references.
     */
    public interface CheckOutStrategy<T> {

        public T checkOut(LazyReference<T> lazyRef);

    }

    /**
     * Get a new prefetcher. Only the lazy references passed into this object
     * will be prefetched for checkouts.
     *
     * @param <T> the type of the object referred to by the lazy references.
     * @param lazyReferences the references that are prefetched for check out.
     * @return a prefetcher.
     */
    public static <T> Prefetcher<T> getPrefetcher(List<LazyReference<T>> lazyReferences) {
        return getPrefetcher(lazyReferences, null, PREFETCH_COUNT_PARALLEL);
    }

    /**
     * As {@link #getPrefetcher(List)} but for use of only from a single thread.
     *
     * @param <T> the type of the object referred to by the lazy references.
     * @param lazyReferences the references that are prefetched for check out.
     * @return a prefetcher.
     */
    public static <T> Prefetcher<T> getPrefetcherSingleThreadedAccess(List<LazyReference<T>> lazyReferences) {
        return getPrefetcher(lazyReferences, null, PREFETCH_COUNT_SINGLETHREADED);
    }

    /**
     * Get a new prefetcher. Only the lazy references passed into this object
     * will be prefetched for checkouts; references requested out of order are
     * checked out directly.
     *
     * @param <T> the type of the object referred to by the lazy references.
     * @param lazyReferences the references that are prefetched for check out.
     * @param checkOutStrategy a strategy
     * @param prefetchCount the number of objects to prefetch at the same time.
     * @return a prefetcher.
     */
    public static <T> Prefetcher<T> getPrefetcher(List<LazyReference<T>> lazyReferences, CheckOutStrategy<T> checkOutStrategy, int prefetchCount) {
        return new Prefetcher<T>() {

            // The list is copied so that later changes to the caller's list cannot shift the
            // indices used below.
            private final List<LazyReference<T>> lazyRefs = new ArrayList<>(lazyReferences);
            private final int n = lazyRefs.size();

            private int nextToSubmit = 0;
            private int nextToReturn = 0;
            private final Deque<Future<T>> futures = new ArrayDeque<>(2 * prefetchCount);

            {
                // The first batch is submitted as soon as the prefetcher is built.
                submit();
            }

            private void submit() {
                // Clamped at the end of the list. Once all references are submitted this is 0 and
                // nothing is added.
                int submitCount = Math.min(prefetchCount, n - nextToSubmit);
                futures.addAll(LazyReferencePrefetch.startCheckOut(lazyRefs.subList(nextToSubmit, nextToSubmit + submitCount), checkOutStrategy));
                nextToSubmit += submitCount;
            }

            @Override
            public T checkOut(LazyReference<T> lazyRef) throws InterruptedException {
                // Only the next reference in list order is served from a future. Any other request
                // is checked out directly on the calling thread and does not advance the position.
                if ((nextToReturn < n) && (lazyRefs.get(nextToReturn).equals(lazyRef))) {
                    // Futures were queued in list order, so the head always belongs to
                    // lazyRefs[nextToReturn].
                    Future<T> next = futures.removeFirst();
                    // refill once half of the prefetched objects have been returned
                    if (nextToSubmit - prefetchCount / 2 <= nextToReturn) {
                        // Example with prefetchCount 16: 16 are submitted, and while the 9th is
                        // taken (nextToReturn 8) another 16 are added. That leaves 23 queued,
                        // within the initial capacity of 32.
                        submit();
                    }
                    nextToReturn++;
                    // The position has already advanced, so a failing future is consumed and not
                    // handed out again.
                    return endCheckOut(next);
                } else {
                    return lazyRef.checkOut();
                }
            }
        };
    }

    /**
     * Hands out referenced objects, serving them from background check-outs when requested in list
     * order.
     */
    public static interface Prefetcher<T> {

        public T checkOut(LazyReference<T> lazyRef) throws InterruptedException;

    }

    /**
     * Use with {@link #startCheckOut(List)} to finish off the check out.
     *
     * @param <T> the type of the object referred to by the lazy references.
     * @param future the return value from startCheckOut
     * @return the referred object
     */
    public static <T> T endCheckOut(Future<T> future) throws InterruptedException {
        try {
            // Blocks until the check-out finishes. An interrupt while waiting propagates from get
            // directly.
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the cause so that callers see the same exception as a direct check-out. Any
            // other checked cause ends up inside an AssertionError.
            Throwable c = e.getCause();
            if (c instanceof Error) {
                throw (Error) c;
            } else if (c instanceof RuntimeException) {
                throw (RuntimeException) c;
            } else if (c instanceof InterruptedException) {
                // Restores the interrupt flag before rethrowing.
                Thread.currentThread().interrupt();
                throw (InterruptedException) c;
            }
            throw new AssertionError(c);
        }
    }

}
