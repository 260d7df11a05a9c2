package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.annotation.GuardedBy;

/**
 * Parallel execution engine for polymorphic objects that implement
 * {@link WorkItem}. The parallelization is controlled by a call to
 * {@link #executeInParallel(String, int, int, java.util.concurrent.TimeUnit)}
 * on an instance of a sub-class of {@link ParallelExecutor}, explicitly given
 * the number of threads to run on.
 * <p>
 * It is pointed out that {@link WorkItem} instances are fetched in order and
 * that the {@link WorkItem#flushResults()} method will be called in the same
 * orders, independent of the relative timings at which the objects complete.
 * All parallelism happens in the {@link WorkItem#doWork()} method.
 * <p>
 * Special care must be taken if synchronized blocks are used in objects created
 * by the {@link ParallelExecutor#createNextWorkItem()}; be sure to avoid
 * synchronization orders that may cause dead-locks.
 * <p>
 * Also note, that sharing data (synchronization points) between
 * {@link WorkItem} instances is a serious pitfall.
 *
 */
public abstract class ParallelExecutor {

	/**
	 * Gets the number of work items that are expected to be processed by this
	 * object.
	 * 
	 * @return the total number of work items.
	 */
	public int getWorkItemCount() {
		return workItemCount;
	}

	/**
	 * Worker run on one thread of the pool; processes work items until none
	 * are left.
	 *
	 */
	private class WorkerRunnable implements Runnable {

		/**
		 * Constructs a new {@link WorkerRunnable} with the given name.
		 * 
		 * @param name the name of the worker thread
		 */
		public WorkerRunnable(String name) {
			threadName = name;
		}

		/**
		 * Fetches and processes work items until no more are handed out.
		 */
		@Override
		public void run() {
			// Each pool thread is named after the worker it runs, e.g. prefix "p" gives "p0",
			// "p1", which makes a stuck or failing thread easy to find.
			Thread.currentThread().setName(threadName);
			WorkItem wo = getNextWorkObject();
			// A null item means either all items are handed out or a failure has been recorded;
			// either way this worker ends.
			while (wo != null) {
				doWorkAndFlush(wo);
				wo = getNextWorkObject();
			}
		}

		/**
		 * The name for this worker thread.
		 */
		String threadName;
	}

	protected final int workItemCount;

	/**
	 * Constructs a new {@link ParallelExecutor} instance.
	 * @param workItemCount The total number of work items that are expected to be run
	 */
	public ParallelExecutor(int workItemCount, Activity activity) {
		this.workItemCount = workItemCount;
		this.activity = activity;
		// One slot per work item index, so indexes run from 0 to workItemCount - 1. A negative
		// count fails here. A count of zero makes every worker stop at its first fetch.
		this.pendingResultFlushTasks = new WorkItem[workItemCount];
	}

	/**
	 * Executes the set of {@link WorkItem} instances given.
	 *
	 * @param threadPrefix A prefix for the thread name, to get better diagnostics if something goes wrong
	 * @param workerThreads The number of threads to run on
	 * @throws InterruptedException if an execution was interrupted
	 * @throws AlgoException if a stop occurred otherwise
	 * @throws AssertionError if and internal exception occurred
	 */
	public void executeInParallel(String threadPrefix, int workerThreads) throws InterruptedException, AlgoException, AssertionError {
		// One day serves as an effectively unbounded wait. If it runs out, an AlgoException is
		// thrown.
		executeInParallel(threadPrefix, workerThreads, 1, TimeUnit.DAYS);
	}

	/**
	 * Executes the set of {@link WorkItem} instances given.
	 * 
	 * @param threadPrefix A prefix for the thread name, to get better diagnosis if something goes wrong
	 * @param workerThreads The number of threads to run on
	 * @param timeoutAwaitTermination How long to wait for termination before giving up.
	 * @param timeoutUnit The unit for timeoutAwaitTermination.
	 * @throws InterruptedException if an execution was interrupted
	 * @throws AlgoException if a stop occurred otherwise
	 * @throws AssertionError if and internal exception occurred
	 */
	public void executeInParallel(String threadPrefix, int workerThreads, int timeoutAwaitTermination, TimeUnit timeoutUnit) throws InterruptedException, AlgoException, AssertionError {
		// Exactly one worker is started per thread. Each worker keeps fetching items itself, so
		// nothing more is ever submitted to the pool.
		ExecutorService executor = Executors.newFixedThreadPool(workerThreads);
		for (int i = 0; i < workerThreads; i++) {
			executor.execute(new WorkerRunnable(threadPrefix + i));
		}
		// Stop operations after the fact
		executor.shutdown();
		// shutdown only stops new submissions; awaitTermination then blocks until every worker has
		// left its fetch loop or the timeout elapses.
		if (!executor.awaitTermination(timeoutAwaitTermination, timeoutUnit)) {
			throw new AlgoException("Timeout waiting for parallel execution to complete; waited "
					+ timeoutAwaitTermination + ' ' + timeoutUnit.toString().toLowerCase());
		}
		// Raise exceptions, if needed
		Throwable t = getFirstThrowable();
		if (t == null) {
			return;
		}
		// Only the first recorded throwable is reported; later failures are dropped. The declared
		// types are rethrown as they are, and anything else is wrapped.
		if (t instanceof AlgoException) {
			throw (AlgoException) t;
		}
		if (t instanceof InterruptedException) {
			throw (InterruptedException) t;
		}
		if (t instanceof AssertionError) {
			throw (AssertionError) t;
		}
		// We pick all other exceptions as AlgoException
		throw new AlgoException(t);
	}

	/**
	 * Creates the next {@link WorkItem} to be initialized for the pending execution.
	 * 
	 * @return the next {@link WorkItem} to be initialized for the pending execution.
	 */
	protected abstract WorkItem createNextWorkItem();

	/**
	 * Does the WI and flushes the result
	 *
	 * @param workItem the WI
	 */
	void doWorkAndFlush(WorkItem workItem) {
		// Checking the stop state first keeps an item fetched just before another thread failed
		// from doing its work.
		try {
			checkStop();
			workItem.doWork();
			handleFlushing(workItem);
		} catch (InterruptedException ex) {
			// Once a failure is recorded this item is never flushed, so items parked behind it are
			// never flushed either.
			setThrowable(ex);
		} catch (AssertionError ex) {
			setThrowable(ex);
		} catch (RuntimeException ex) {
			setThrowable(ex);
		} catch (AlgoException ex) {
			setThrowable(ex);
		}

	}

	/**
	 * Used to synchronize getting the next {@link WorkItem} and the flush
	 * bookkeeping.
	 */
	private final Object lock = new Object();

	/**
	 * The number of work items handed out so far.
	 */
	@GuardedBy("lock")
	private int workItemsFetched = 0;

	/**
	 * Work items whose work is done but whose results must wait to be flushed
	 * in order, indexed by work item index.
	 */
	@GuardedBy("lock")
	private WorkItem[] pendingResultFlushTasks;

	/**
	 * The next index allowed to be flushed (results written).
	 */
	@GuardedBy("lock")
	private int nextAllowedFlushIndex = 0;

	/**
	 * Registers if an exception or error terminates the processing, so that
	 * threads do not try to fetch more work.
	 */
	private Throwable firstThrowable = null;

	/**
	 * Gets the next object to be processed.
	 * <p>
	 * The objects are handed out in order. Acquiring a next object <b>also
	 * checks for errors</b> and returns <code>null</code> if the processing
	 * should terminate.
	 * <p>
	 * We note that <em>if</em> {@link #createNextWorkItem()} takes a lot of
	 * time (say few milliseconds), it may choke the threads from getting work.
	 *
	 * @return the next work item; else <code>null</code> if no item will be
	 * provided.
	 */
	final WorkItem getNextWorkObject() {
		try {

			// Creation, initialization and the increment share one lock, so items are created
			// strictly in index order 0, 1, 2, and so on.
			synchronized (lock) {
				// If an exception or error has occurred, 
				// then give out control
				if (this.firstThrowable != null) {
					return null;
				}
				if (this.workItemsFetched == this.workItemCount) {
					return null;
				}

				WorkItem wo = this.createNextWorkItem();
				wo.initialize(this, this.workItemsFetched);
				this.workItemsFetched++;
				return wo;
			}
		} catch (RuntimeException ex) {
			this.setThrowable(ex);
			return null;
		} catch (AssertionError ex) {
			this.setThrowable(ex);
			return null;
		}
	}

	/**
	 * Handles flushing of the results that are already created. Works like this:
	 * <ul>
	 * <li>Checks if this work items outputs should be flushed immediately (if it
	 * is the next to go)</li>
	 * <li>If so, do the flushing</li>
	 * <li>Also check the head vector in pending WI's, if flush is pending; then
	 * do flushing if needed</li>
	 * <li>if the calling WI should be flushed later, place it in its pending
	 * location</li>
	 * </ul>
	 *
	 * @param wo The work object that has the flush task.
	 * @throws InterruptedException
	 * @throws AlgoException
	 */
	final void handleFlushing(WorkItem wo) throws AssertionError, AlgoException, InterruptedException, RuntimeException {
		// User stops will also have given exceptions and errors
		this.checkStop();

		// This decision is made under the lock. Only the thread holding index ==
		// nextAllowedFlushIndex may flush; any other item is parked for that thread to pick up.
		// Example: items 0, 1 and 2; 2 and then 1 finish first and are parked; when 0 finishes,
		// its thread flushes 0, 1 and 2 in order.
		boolean flushNow;
		synchronized (lock) {
			// Here we check what needs to happen with this flushTask
			if (this.pendingResultFlushTasks[wo.getWorkItemIndex()] != null) {
				// A filled slot would mean the same index was handed out twice.
				throw new IllegalStateException(
					"Flush of result should not be already pending, "
					+ "work item index " + wo.getWorkItemIndex());
			}
			// The assertion is checked only when assertions are enabled.
			assert wo.getWorkItemIndex() >= this.nextAllowedFlushIndex 
					: "Work done for index " + wo.getWorkItemIndex() 
						+ " too late for flush? next flush is " + this.nextAllowedFlushIndex; 

			// If it should be flushed, then flushNow is true
			flushNow = wo.getWorkItemIndex() == this.nextAllowedFlushIndex;
			if (!flushNow) {
				this.pendingResultFlushTasks[wo.getWorkItemIndex()] = wo;
			}

		}
		// If not allowed to flush now; then the WO has already been set pending
		if (!flushNow) {
			return;
		}

		// run loop as long as there are results to flush
		do {

			// The flush itself runs outside the lock
			wo.flushResults();

			// User stops will also have given exceptions and errors
			this.checkStop();

			// The lock is not held during flushResults, so other workers can fetch and park items
			// meanwhile. Flushing stays single-threaded because only this loop advances
			// nextAllowedFlushIndex.
			synchronized (lock) {
				// Check if there are more tasks
				wo = null;
				this.nextAllowedFlushIndex++;

				// If there are no further flush-able work items; we are done
				if (this.nextAllowedFlushIndex >= this.workItemCount) {
					return;
				}
				// Both sides of this exchange run under the lock. Either the next item was already
				// parked and is flushed here, or its thread will later find its index equal to
				// nextAllowedFlushIndex and flush it itself.
				wo = this.pendingResultFlushTasks[this.nextAllowedFlushIndex];
				// Clearing the slot releases the finished item and keeps the duplicate check above
				// meaningful.
				this.pendingResultFlushTasks[this.nextAllowedFlushIndex] = null;
				assert wo == null || wo.getWorkItemIndex() == this.nextAllowedFlushIndex : 
						"pendingResultFlushTasks["
						+ nextAllowedFlushIndex+"]"
						+ ".getWorkItemIndex() was " + wo.getWorkItemIndex();
			}

			// Continue while the next item is already waiting to be flushed
		} while (wo != null);

	}

	/**
	 * Upon input of errors, store exceptions and errors in this local object.
	 * No further work objects will be fetched.
	 *
	 * @param ex Exception given.
	 */
	public void setThrowable(Throwable ex) {
		// A null is replaced so that a failure is still recorded, because a non-null
		// firstThrowable is what stops all workers.
		if (ex == null) {
			ex = new NullPointerException(
					"Illegal null argument to ParallelizationState.setThrowable()");
		}
		synchronized (lock) {
			// Only the first failure is kept. In particular, the InterruptedException raised by
			// checkStop in other threads never replaces it.
			if (this.firstThrowable == null) {
				this.firstThrowable = ex;
			}
		}
	}

	/**
	 * Gets the captured first {@link Throwable} (if any) to has occurred in the
	 * processing, by any of the worker threads
	 *
	 * @return Asynchronously obtained exception or error; <code>null</code>
	 * if none occurred
	 *
	 */
	private Throwable getFirstThrowable() {
		return this.firstThrowable;
	}

	/**
	 * Convenience method for checking if a user stop is ruled. If so, or if
	 * another worker thread has failed, the execution is terminated by an
	 * {@link InterruptedException}.
	 *
	 * @throws InterruptedException
	 */
	void checkStop() throws InterruptedException {
		this.activity.checkStop();
		if (this.firstThrowable != null) {
			// Another thread's failure is turned into an InterruptedException here. That exception
			// is then ignored by setThrowable, because a first failure is already stored.
			throw new InterruptedException("Encountered an error in another worker thread: "
					+ this.firstThrowable);
		}
	}
	/**
	 * The activity that is monitored through this {@link ParallelExecutor}
	 */
	private final Activity activity;

}
