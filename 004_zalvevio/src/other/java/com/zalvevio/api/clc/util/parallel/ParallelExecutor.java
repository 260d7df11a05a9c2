package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is the parallelization plumbing for taking a series of work items and
 * executing them across multiple CPU cores, along with flushing their results
 * in the order the work items were created.
 *
 * @see WorkItem
 */
public abstract class ParallelExecutor {
    private final Object lock = new Object(); // fetching work items and flushing results must both be synchronized
    protected final int workItemCount;
    private int workItemsFetched = 0;
    /**
     * A slot holds an item only from the end of its doWork until its turn to flush, and is nulled
     * when taken.
     */
    private WorkItem[] pendingResultFlushTasks; // one slot for each work item, where we store the WorkItem object to indicate there are unprocessed results

    public ParallelExecutor(int workItemCount, Activity activity){
        super();
        this.workItemCount = workItemCount;
        this.activity = activity;
        this.pendingResultFlushTasks = new WorkItem[workItemCount];
    }

    private int nextAllowedFlushIndex = 0; // work item # of the WorkItem object whose results must be flushed next

    private Throwable firstThrowable = null;
    private final Activity activity;

    public int getWorkItemCount() {
        return workItemCount;
    }

    public void executeInParallel(String threadNamePrefix, int threadCount) throws InterruptedException, AlgoException, AssertionError, Error {
        // Run with a 49-day default timeout.
        // Use executeInParallel(..., int timeout, TimeUnit timeunit) to set an explicit timeout.
        executeInParallel(threadNamePrefix, threadCount, 49, TimeUnit.DAYS);
    }

    public void executeInParallel(String threadNamePrefix, int threadCount, int timeout, TimeUnit timeUnit) throws InterruptedException, AlgoException, AssertionError, Error {
        WorkerRunnable worker;
        // Exactly threadCount workers are started. Each one keeps fetching items until none are
        // left or a failure is recorded.
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        for (int i = 0; i < threadCount; i++) {
            worker = new WorkerRunnable(threadNamePrefix + i);
            executorService.execute(worker);
        }
        executorService.shutdown(); // Disables new task submissions
        if (!executorService.awaitTermination(timeout, timeUnit)) {
            int currentResult;
            int triesCount = 0;
            // Up to 3 cancellation attempts of 10 ms each. The timeout exception is thrown whether
            // or not the workers stopped.
            do{
                executorService.shutdownNow(); // Cancel currently executing tasks
                currentResult = executorService.awaitTermination(10, TimeUnit.MILLISECONDS) ? 0 : 1; // Wait a while for tasks to respond to being cancelled
                triesCount++;
            } while (triesCount < 3 && currentResult != 0);
            String timeUnitString = timeUnit.toString().toLowerCase();
            // Example: 1 and TimeUnit.DAYS is logged as "1 day".
            if (timeout == 1) { // handle the singular case for better logging
                if (timeUnitString.endsWith("s"))
                    timeUnitString = timeUnitString.substring(0, timeUnitString.length() - 1);
            }

            throw new AlgoException("Timeout waiting for parallel execution to complete; waited " + timeout + ' ' + timeUnitString);
        }
        Throwable throwable = getFirstThrowable();
        // Checked exceptions and errors are rethrown as they are; anything else, such as a
        // RuntimeException, is wrapped in an AlgoException.
        if (throwable != null) {
            if (throwable instanceof AlgoException) {
                throw (AlgoException)throwable;
            } else if (throwable instanceof InterruptedException) {
                throw (InterruptedException)throwable;
            } else if (throwable instanceof AssertionError) {
                throw (AssertionError)throwable;
            } else if (throwable instanceof Error) {
                throw (Error)throwable;
            }
            throw new AlgoException(throwable);
        }
    }

    private class WorkerRunnable implements Runnable {
        String threadName;

        public WorkerRunnable(String name){
            super();
            this.threadName = name;
        }

        @Override
        public void run() {
            Thread.currentThread().setName(threadName);
            WorkItem task = getNextWorkObject();
            while (task != null) {
                doWorkAndFlush(task);
                task = getNextWorkObject();
            }
        }

    }

    void doWorkAndFlush(WorkItem task) {
        try {
            checkStop();
            task.doWork();
            handleFlushing(task);
        } catch (RuntimeException | InterruptedException | AlgoException | Error e) {
            setThrowable(e);
        }
    }

    final WorkItem getNextWorkObject() {
        try {
            WorkItem nextWorkItem;
            synchronized (lock) { // fetching the work item index counter must be synchronized
                // Once any failure is recorded, every worker gets null here and ends its loop.
                if (firstThrowable != null) {
                    return null;
                }
                if (workItemsFetched == workItemCount) {
                    return null; // no more work items to fetch
                }
                nextWorkItem = createNextWorkItem();
                // Indices are given out under the lock in creation order, 0 to workItemCount - 1,
                // and they also set the flush order.
                nextWorkItem.initialize(this, workItemsFetched);
                workItemsFetched++;
                return nextWorkItem;
            }
        } catch (RuntimeException | Error e) {
            setThrowable(e);
            return null;
        }
    }

    /// Flushes the results of this work item if it is next in order, followed by any
    /// pending work items that are now next in order; otherwise queues it for a later flush.
    final void handleFlushing(WorkItem task) throws AssertionError, AlgoException, InterruptedException, RuntimeException, Error {
        checkStop();
        boolean processResultNow = false;
        synchronized (lock) {
            if (pendingResultFlushTasks[task.getWorkItemIndex()] != null) {
                throw new IllegalStateException("Flush of result should not be already pending, work item index " + task.getWorkItemIndex());
            }
            assert task.getWorkItemIndex() >= nextAllowedFlushIndex : // should not be possible
                    "Work done for index " + task.getWorkItemIndex() + " too late for flush? next flush is " + nextAllowedFlushIndex;
            // Only the thread whose item is next in order flushes, and it flushes outside the
            // lock; later items are parked in their slot. So flushResults calls never overlap and
            // run in index order. Example with items 0..3: item 2 finishes first and is parked;
            // item 0 then flushes, finds slot 1 empty and stops with next index 1; item 1 then
            // flushes itself and the parked item 2.
            processResultNow = task.getWorkItemIndex() == nextAllowedFlushIndex;
            if (!processResultNow) {
                pendingResultFlushTasks[task.getWorkItemIndex()] = task;
            }
        }

        if (processResultNow) {
            do { // flush results in order for as long as the next work item has already finished its work
                task.flushResults();
                // Checked after every flush so a failure elsewhere stops the chain; items still
                // parked are then never flushed.
                checkStop();

                // Incrementing and taking the parked slot happen under one lock. A worker that
                // finishes the next item either sees the new index and flushes itself, or is
                // already parked and gets picked up here.
                synchronized (lock) {
                    nextAllowedFlushIndex++;
                    if (nextAllowedFlushIndex < workItemCount) {
                        task = pendingResultFlushTasks[nextAllowedFlushIndex];
                        pendingResultFlushTasks[nextAllowedFlushIndex] = null;
                    } else {
                        task = null; // to exit the outer loop
                    }
                    assert task == null || task.getWorkItemIndex() == nextAllowedFlushIndex : "pendingResultFlushTasks[" + nextAllowedFlushIndex + "]" + ".getWorkItemIndex() was " + task.getWorkItemIndex();
                } // end synchronized
            } while (task != null);

        }
    }

    public void setThrowable(Throwable firstThrowable) {
        // A null cause is turned into an exception so a failure is still recorded; a null
        // firstThrowable means no failure.
        if (firstThrowable == null) {
            firstThrowable = new NullPointerException("Illegal null argument to ParallelizationState.setThrowable()");
        }
        synchronized (lock) {
            // Later failures, including the InterruptedException that checkStop raises in other
            // workers, never replace the original cause.
            if (this.firstThrowable == null) { // if multiple threads were to set, keep the first throwable
                this.firstThrowable = firstThrowable;
            }
        }
    }

    private Throwable getFirstThrowable() {
        return firstThrowable;
    }

    /**
     * Throws when the activity is stopped or when any worker has recorded a failure.
     */
    void checkStop() throws InterruptedException { // throws InterruptedException when another worker has failed
        activity.checkStop();  //may throw interruptedException.
        if (this.firstThrowable != null) {
            throw new InterruptedException("Encountered an error in another worker thread: " + this.firstThrowable);
        }
    }

    /**
     * Creates the next work item; called while holding the lock.
     *
     * @return the new work item
     */
    protected abstract WorkItem createNextWorkItem();
}
