package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.tools.Platform;

import java.util.Collection;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Helper class which makes it simpler to invoke parallel streams on the fork join pool to guarantee 
 * that the tasks are run limited to the common fork join worker thread size limit.
 * <p>
 * To run a parallel stream, simply supply a {@link Stream}, or {@link Collection}, a {@link Consumer}, (or a {@link IntStream} and a {@link IntConsumer}), and upon
 * completion, the results will be available.
 * <p>
 * Normally one would just use {@link Platform#getCommonForkJoinPool()} in order to ensure the proper limit, but if done so using {@link ForkJoinTask#fork()},
 * it will not wait for completion, and any exceptions will not be handled. When using{@link ForkJoinTask#invoke()}, otoh, it is often quite difficult to adapt
 * an arbitrary runnable to be used. This is why this helper class is so useful, as you only need to pass along a consumer, and it will take care of the
 * runnable call forming automatically.
 */
public final class ParallelStreamHelper {
    
    /**
     * Fixed once, when the class loads.
     */
    private static final ForkJoinPool POOL = Platform.getCommonForkJoinPool();
    
    
    private ParallelStreamHelper() {}
    
    public static <T> void foreach(final Collection<T> collection, final Consumer<T> consumer) {
        // The stream runs inside a task of POOL, so its parallel subtasks use POOL's workers.
        // invoke waits for all of them and rethrows a failure from the consumer.
        POOL.invoke(ForkJoinTask.adapt(() -> collection.stream().parallel().forEach(consumer)));
    }

    public static <T> T invoke(final Supplier<T> supplier) {
        // The caller blocks until the supplier's result is ready.
        return POOL.invoke(ForkJoinTask.adapt(supplier::get));
    }
    
    public static void foreachIntRange(int start, int end, final IntConsumer consumer) {
        // end is exclusive; start >= end calls nothing.
        POOL.invoke(ForkJoinTask.adapt(() -> IntStream.range(start, end).parallel().forEach(consumer)));
    }
}
