/*
 * Runs a list of callables on a fixed pool of numInParallel threads, leaving at least delayInMs
 * between submissions, and passes each result or failure to a ResultHandler on the calling thread
 * in completion order. When there are no more tasks than threads, all of them are submitted and
 * then drained. Otherwise, a first window of numInParallel tasks is submitted, each later
 * completion frees a slot for the next callable, and the final window is drained at the end. The
 * activity is checked for stop before each step and receives progress, and the pool is shut down
 * in finally.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.process.Activity;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utilities for processing work with a limited number of threads.
 */
public class TaskManager {

    /**
     * <p>
     * The method will process a series of Callables in parallel. However
     * a fixed amount of time must have elapsed before a new task is submitted.
     * </p>
     *
     * @param numInParallel Number of tasks to run in parallel.
     * @param delayInMs Milliseconds between task submissions.
     * @param callables List of tasks to run
     * @param resultHandler Results or exceptions from the tasks will be processed by this.
     */
    public static <T> void runInParallelWithDelay(
            final int numInParallel,
            final long delayInMs,
            final List<Callable<T>> callables,
            final ResultHandler<T> resultHandler,
            final Activity measurer)
            throws InterruptedException, OutOfMemoryError {

        ExecutorService executor = null;
        try {
            executor = Executors.newFixedThreadPool(numInParallel);
            final ExecutorCompletionService<T> completionService = new ExecutorCompletionService<>(executor);
            final int n = callables.size();
            // Example: 3 callables with 4 threads take this branch, with all 3 submitted and a
            // full delay after each.
            if (n <= numInParallel) {
                for (int i = 0; i < n; ++i) {
                    measurer.checkStop();
                    completionService.submit(callables.get(i));
                    Thread.sleep(delayInMs);
                }
                for (int i = 0; i < n; ++i) {
                    measurer.checkStop();
                    try {
                        final T o = completionService.take().get();
                        resultHandler.handleResult(o);
                    } catch (final InterruptedException e) {
                        resultHandler.handleException(e);
                    } catch (final ExecutionException e) {
                        // The task's own exception is unwrapped from the ExecutionException before
                        // it is passed on.
                        resultHandler.handleException((Exception) e.getCause());
                    }
                    // Progress is the fraction of tasks finished, for example 2 of 3 gives about
                    // 0.67.
                    measurer.setProgress((double) (i + 1) / n);
                }
            } else {
                long lastSubmit = System.currentTimeMillis();
                for (int i = 0; i < numInParallel; ++i) {
                    measurer.checkStop();
                    completionService.submit(callables.get(i));
                    lastSubmit = System.currentTimeMillis();
                    Thread.sleep(delayInMs);
                }
                // Example: n=10 and numInParallel=4 give p1 a weight of 6/10 for the middle
                // completions and p2 a weight of 4/10 for draining the final window.
                final double p1Size = n - numInParallel;
                final Activity p1 = measurer.getChildActivity(p1Size / n);
                final Activity p2 = measurer.getChildActivity((double) numInParallel / n);

                for (int i = numInParallel; i < n; ++i) {
                    measurer.checkStop();
                    try {
                        final T o = completionService.take().get();
                        resultHandler.handleResult(o);
                    } catch (final InterruptedException e) {
                        resultHandler.handleException(e);
                    } catch (final ExecutionException e) {
                        resultHandler.handleException((Exception) e.getCause());
                    }
                    p1.setProgress((i - numInParallel + 1) / p1Size);
                    // Sleeps only the remainder of the delay, for example a 500 ms delay with 200
                    // ms already elapsed sleeps 300 ms.
                    final long timeElapsedSinceLastSubmit = System.currentTimeMillis() - lastSubmit;
                    if (timeElapsedSinceLastSubmit < delayInMs) {
                        Thread.sleep(delayInMs - timeElapsedSinceLastSubmit);
                    }
                    // A new task is submitted only after one has completed, so at most
                    // numInParallel tasks are pending at any time.
                    completionService.submit(callables.get(i));
                    lastSubmit = System.currentTimeMillis();
                }

                for (int i = 0; i < numInParallel; ++i) {
                    measurer.checkStop();
                    try {
                        final T o = completionService.take().get();
                        resultHandler.handleResult(o);
                    } catch (final InterruptedException e) {
                        resultHandler.handleException(e);
                    } catch (final ExecutionException e) {
                        resultHandler.handleException((Exception) e.getCause());
                    }
                    p2.setProgress((double) (i + 1) / numInParallel);
                }
            }
        } finally {
            if (executor != null) {
                // On any exit, including an early one, running tasks are interrupted and queued
                // ones are dropped.
                executor.shutdownNow();
            }
        }
    }

    /**
     * Both callbacks run on the thread that called runInParallelWithDelay, one at a time and never
     * concurrently.
     */
    public interface ResultHandler<T> {

        void handleResult(T result);

        void handleException(Exception exception);
    }
}
