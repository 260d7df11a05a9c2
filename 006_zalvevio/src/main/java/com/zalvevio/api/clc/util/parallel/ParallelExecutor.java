package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A simple parallel executor class which:<br>
 * - ensures each work item is executed using its own thread from a thread pool<br>
 * - ensures results are flushed according to original index of each work item<br>
 * - ensures only a single flushing takes place at any given point in time.
 * <p>
 * To use this class, you create a ParallelExecutor-derived subclass, which defines what work items (instances of WorkItem) 
 * should be performed, optionally after some initialization has taken place. The work items in turn handle their (user-defined) 
 * operation, followed by flushing their results.
 * <p>
 * Flushing only occurs according to the "natural order" of the individual operations, thus in order to guarantee that results are 
 * not modified by other threads after they were flushed, the user needs to ensure that all flushed objects are read-only objects.
 * <p>
 * Once the work item index is implemented, users should not use this index for any other purpose than the sequential flushing of 
 * results performed by the ParallelExecutor object. Furthermore, the index should be used such that an implicit second sort-order
 * is introduced when appending items to result data structures. (Work items are not necessarily run or flushed in the correct
 * order.)
 * <p>
 * This class propagates {@link AssertionError}s and {@link Error}s by re-throwing them if necessary. 
 * {@link Exception}s other than {@link AlgoException} are wrapped in {@link AlgoException}s. 
 * {@link InterruptedException}s are also propagated, just like if the supplied {@link Activity}'s {@link Activity#checkStop()} failed 
 * (it throws the same {@link InterruptedException}). See also the documentation of {@link #executeInParallel(String, int, int, TimeUnit)}.
 */
public abstract class ParallelExecutor {
	/**
	 * Lock shared among all threads - used to guard all relevant data in the ParallelExecutor which can be accessed by multiple threads.
	 * <p>
	 * As seen in source code, all final member variables and all variables which are only read once the threads have been executed
	 * are not guarded by this lock.
	 * 
	 * @see #workItemCount
	 * @see #activity
	 */
	private final Object lock = new Object();

	/**
	 * Number of work items to execute in parallel.
	 */
	protected final int workItemCount;
	
	/**
	 * The number of work items that have been fetched so far.
	 */
	private int workItemsFetched = 0;
	
	/**
	 * Work items which have not yet been flushed.
	 */
	private WorkItem[] pendingResultFlushTasks;

	/**
	 * One parking slot per index. A negative count fails here; zero makes every worker exit at
	 * once.
	 */
	public ParallelExecutor(int workItemCount, Activity activity) {
		this.workItemCount = workItemCount;
		this.activity = activity;
		pendingResultFlushTasks = new WorkItem[workItemCount];
	}

	/**
	 * Next allowed work item index to be flushed.
	 */
	private int nextAllowedFlushIndex = 0;
	
	/**
	 * {@link Throwable} encountered by the first thread to fail.
	 * <p>
	 * Used to cause immediate cancel of all running threads.
	 */
	private Throwable firstThrowable = null;
	
	/**
	 * Activity for checking stop.  Check this before doing work units, to make it possible to cancel parallel activities.
	 */
	private final Activity activity;

	/**
	 * @return the work item count, i.e. number of executed work items.
	 */
	public int getWorkItemCount() {
		return workItemCount;
	}

	/**
	 * Uses an ExecutorService to run <code>threadCount</code> threads executing the work items.
	 * <p>
	 * Waits up to 49 days for the ExecutorService to complete. Throws an {@link AlgoException} if it has not completed by then.
	 * <p>
	 * After termination or if an exception or error is encountered, throws the first encountered exception in the operations performed in 
	 * the ExecutorService: {@link AlgoException}s, {@link InterruptedException}s, {@link AssertionError}s and {@link Error}s 
	 * are re-thrown, and other exceptions are wrapped in an {@link AlgoException} and re-thrown.
	 * 
	 * @param threadNamePrefix prefixed to the individual thread names: thread <i>i</i> gets name <code>threadNamePrefix + i</code>.
	 * @param threadCount the number of threads in the thread pool
	 * @throws InterruptedException if the current state checked by {@link Activity#checkStop()} was interrupted <i>or</i> a thread waiting in 
	 * {@link ExecutorService#awaitTermination(long, TimeUnit)} was interrupted.
	 * @throws AlgoException if an exception or error occurred
	 * @throws AssertionError if an assertion error occurred
	 * @throws Error if another error occurred
	 */
	public void executeInParallel(String threadNamePrefix, int threadCount) throws InterruptedException, AlgoException, AssertionError, Error {
		executeInParallel(threadNamePrefix, threadCount, 49, TimeUnit.DAYS);
	}
	
	/**
	 * Uses an ExecutorService to run <code>threadCount</code> threads executing the work items.
	 * <p>
     * Waits <code>timeout</code> <code>timeoutUnit</code>s for the ExecutorService to complete;
     * throws an AlgoException if it has not completed by then. 
     * <p>
	 * After termination or if an exception or error is encountered, throws the first encountered exception in the operations performed in the ExecutorService:
	 * {@link AlgoException}s, {@link InterruptedException}s, {@link AssertionError}s and {@link Error}s are re-thrown, and all other exceptions
	 * are wrapped in an {@link AlgoException} and re-thrown.
	 * <p>
	 * While awaiting termination upon timeout, this method re-issues <code>shutdownNow()</code> up to three times if necessary, i.e.
	 * if the <code>ExecutorService</code> has not finished terminating within 10 ms.
	 * 
	 * @param threadNamePrefix prefixed to the individual thread names: thread <i>i</i> gets name <code>threadNamePrefix + i</code>.
	 * @param threadCount the number of threads in the thread pool
	 * @param timeout timeout for awaiting termination of the thread pool (<code>timeoutUnit</code>)
	 * @param timeoutUnit TimeUnit of <code>timeout</code> argument
	 * @throws InterruptedException if the current state checked by {@link Activity#checkStop()} was interrupted <i>or</i> a thread waiting in 
	 * {@link ExecutorService#awaitTermination(long, TimeUnit)} was interrupted.
	 * @throws AlgoException if an exception or error occurred 
	 * @throws AssertionError if an assertion error occurred
	 * @throws Error if another error occurred
	 */
	public void executeInParallel(String threadNamePrefix, int threadCount, int timeout, TimeUnit timeoutUnit) throws InterruptedException, AlgoException, AssertionError, Error {
		// threadCount is both the pool size and the number of looping runnables; a count below 1
		// is rejected by newFixedThreadPool.
		ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);
		for (int thrIx = 0; thrIx < threadCount; thrIx++) {
			threadPool.execute(new WorkerRunnable(threadNamePrefix + thrIx));
		}
		// Queued runnables still run; awaitTermination then waits for all of them.
		threadPool.shutdown();
		if (!threadPool.awaitTermination(timeout, timeoutUnit)) {
			// timeout handling code:
			int attempts = 0;
			boolean terminated;
			// shutdownNow interrupts the workers. There are up to 3 tries of 10 ms each, and the
			// timeout is thrown whether or not termination happened.
			do {
				threadPool.shutdownNow();
				terminated = threadPool.awaitTermination(10, TimeUnit.MILLISECONDS);
			} while (++attempts < 3 && !terminated);
			// Example: 1 DAYS gives "waited 1 day"; 2 HOURS gives "waited 2 hours".
			String unit = timeoutUnit.toString().toLowerCase();
			if (timeout == 1 && unit.endsWith("s")) { // conjugate units
				unit = unit.substring(0, unit.length() - 1);
			}
			throw new AlgoException("Timeout waiting for parallel execution to complete; waited " + timeout + " " + unit);
		}
		// Only the first failure is reported. Later ones are dropped by setThrowable, including
		// the InterruptedExceptions that checkStop raises in other workers because of it.
		Throwable firstThrowable = getFirstThrowable();
        if (firstThrowable != null) {
    		if (firstThrowable instanceof AlgoException) throw (AlgoException) firstThrowable;
    		if (firstThrowable instanceof InterruptedException) throw (InterruptedException) firstThrowable;
            if (firstThrowable instanceof AssertionError) throw (AssertionError) firstThrowable;
            if (firstThrowable instanceof Error) throw (Error) firstThrowable;
            throw new AlgoException(firstThrowable);
        }
	}
	
	/**
	 * Implementation of {@link Runnable} which simply fetches and executes {@link WorkItem}s until there are none left.
	 */
	private class WorkerRunnable implements Runnable {

		String threadName;
		
		public WorkerRunnable(String threadName) {
			this.threadName = threadName;
		}

		@Override
		public void run() {
			// Renames the pool thread; the name stays after the loop ends.
			Thread.currentThread().setName(threadName);
			
			WorkItem currentWork;
			// Ends when items run out or once any failure is recorded.
			while ((currentWork = getNextWorkObject()) != null) {
				doWorkAndFlush(currentWork);
			}
		}
		
	}

    /**
     * Performs the work of the given item and flushes results when allowed, recording any failure.
     * @param currentWork the work item to process
     */
    void doWorkAndFlush(WorkItem currentWork) {
        // Failures are recorded, not thrown, so the worker keeps looping. getNextWorkObject then
        // returns null and the worker exits.
        try {
            // No new work starts after a user stop or another worker's failure.
            checkStop();
            currentWork.doWork();
            handleFlushing(currentWork);
        }
        catch (RuntimeException | InterruptedException | AlgoException | Error thr) {
            // if we get an exception, we set it
            setThrowable(thr);
        }
    }

    /**
	 * Fetch the next work item, if possible, or return <code>null</code> if no more work objects are available.
	 * @see #setThrowable(Throwable)
	 */
	final WorkItem getNextWorkObject() {
		try {
			synchronized (lock) {
				// Once a failure is recorded, no further items are handed out.
				if (firstThrowable != null) return null;
				if (workItemsFetched == workItemCount) return null;

				WorkItem workObject;
				// Runs under the lock, so calls are serialized and the n-th call's item gets index
				// n. A null return fails in initialize with a NullPointerException, which is
				// recorded like any failure.
				workObject = createNextWorkItem();
				workObject.initialize(this, workItemsFetched);
				workItemsFetched++;
				return workObject;
			}
		} catch (RuntimeException | Error | InterruptedException thr) {
			// in case of an exception, just store it and return null, to mimick
			// that the fetching failed
			setThrowable(thr);
			// Looks like exhaustion to this worker; the stored throwable makes the others stop
			// too.
			return null;
		}
	}

	/**
	 * Flushes the results of the item currently fetched by the thread which is calling this method. 
	 * <p>
	 * Flushing is only performed when previous work items have also been flushed. Furthermore it is performed as early
	 * as possible, to avoid having to spend extra memory holding work items whose results cannot be flushed yet.
	 * 
	 * @param workItem the work item holding the results to be flushed
	 * @throws AssertionError if an assertion error occurred
	 * @throws AlgoException if {@link WorkItem#flushResults()} threw an {@link AlgoException}
	 * @throws InterruptedException if {@link WorkItem#flushResults()} threw an {@link InterruptedException}
	 * @throws RuntimeException if {@link WorkItem#flushResults()} threw something else
	 * @throws Error if {@link WorkItem#flushResults()} threw an {@link Error}
	 */
	final void handleFlushing(WorkItem workItem) throws AssertionError, AlgoException, InterruptedException, RuntimeException, Error {
		checkStop();
		synchronized (lock) {
		    // Each index may be parked only once.
		    if (pendingResultFlushTasks[workItem.getWorkItemIndex()] != null) {
		        throw new IllegalStateException("Flush of result should not be already pending, work item index " + workItem.getWorkItemIndex());
		    }
		    assert workItem.getWorkItemIndex() >= nextAllowedFlushIndex : 
		        "Work done for index " + workItem.getWorkItemIndex() + " too late for flush? next flush is " + nextAllowedFlushIndex;
		}
		WorkItem itemToFlushNext = workItem;
		boolean mayFlush;
		synchronized (lock) {
	        // Only the thread whose index equals nextAllowedFlushIndex flushes; others park their
	        // item. Both tests run under the lock, so exactly one thread takes each item. Example:
	        // A flushes 0 while B finishes 1. If B checks first, it parks 1 and A picks it up;
	        // otherwise A finds slot 1 empty and B sees 1 == 1 and flushes.
	        mayFlush = itemToFlushNext.getWorkItemIndex() == nextAllowedFlushIndex;
	        if (!mayFlush) {
	            pendingResultFlushTasks[itemToFlushNext.getWorkItemIndex()] = itemToFlushNext;
	        }
		}
		if (mayFlush) {
		    do {
	            // Runs outside the lock so others can finish and park meanwhile. The whole chain
	            // is flushed by this one thread in index order.
	            itemToFlushNext.flushResults();
	            // Checked after each flush; items still parked are then never flushed.
	            checkStop();
	            synchronized (lock) {
	                nextAllowedFlushIndex++;
	                if (nextAllowedFlushIndex < workItemCount) {
	                    itemToFlushNext = pendingResultFlushTasks[nextAllowedFlushIndex];
	                    // Cleared on pick-up so flushed items are no longer held.
	                    pendingResultFlushTasks[nextAllowedFlushIndex] = null;
	                    assert itemToFlushNext == null || itemToFlushNext.getWorkItemIndex() == nextAllowedFlushIndex : "pendingResultFlushTasks[" + 
	                            nextAllowedFlushIndex + "].getWorkItemIndex() was " + itemToFlushNext.getWorkItemIndex();
	                }
	                else {
	                    itemToFlushNext = null; // finished when there are no more items
	                }
	            }
		    }
		    while (itemToFlushNext != null);
		}
	}

	public void setThrowable(Throwable thr) {
		// Replaced by a NullPointerException, which executeInParallel wraps in AlgoException.
		if (thr == null) {
			// we shouldn't have null exceptions here, but if we do, an NPE counts as a non-algo exception, we wrap it in AlgoException
			thr = new NullPointerException("Illegal null argument to ParallelizationState.setThrowable()");
		}
		synchronized(lock) {
			// The first failure wins; later ones are dropped.
			if (firstThrowable == null) {
				firstThrowable = thr;
			}
		}
	}

	private Throwable getFirstThrowable() {
		return firstThrowable;
	}

	/**
	 * Checks whether the user has requested interruption through the activity, and checks whether any threads have been
	 * aborted because of a problem.
	 * 
	 * @see #setThrowable(Throwable)
	 * @throws InterruptedException
	 */
	void checkStop() throws InterruptedException {
	    // A user stop is checked first. Another worker's failure then surfaces here as an
	    // InterruptedException, which setThrowable will not keep.
	    activity.checkStop();
		if (firstThrowable != null) {
			throw new InterruptedException("Encountered an error in another worker thread: " + firstThrowable);
		}
	}

	/**
	 * Called under the lock, in index order, at most workItemCount times; fewer once a failure
	 * stops fetching.
	 */
	protected abstract WorkItem createNextWorkItem() throws InterruptedException;

}
