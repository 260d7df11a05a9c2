package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;

/**
 * Class holding information about an individual parallel work item - process performed in parallel is defined by implementing doWork(), after which 
 * results are flushed using flushResults(). See {@link ParallelExecutor} for more details.
 * <p>
 * Retrieve an ID unique for this work item, matching the index order in {@link ParallelExecutor}, by calling {@link #getWorkItemIndex()}.
 * 
 * @see #doWork()
 * @see #flushResults()
 */
public abstract class WorkItem {

	/**
	 * The ParallelExecutor hosting info/results for all work items.
	 */
	private ParallelExecutor executor;
	
	/**
	 * Work item index used to organize flushing results.
	 * 
	 * @see #getWorkItemIndex()
	 */
	private int workItemIndex;

	/**
	 * Runs on any worker, concurrently with other items' doWork. flushResults runs one item at a
	 * time, in index order, possibly on another worker.
	 */
	protected abstract void doWork() throws AlgoException, InterruptedException;

	/**
	 * Should flush the results previously prepared when {@link #doWork()} was called.
	 * Results are flushed in ascending order according to work item index - see {@link #getWorkItemIndex()}.  
	 */
	protected abstract void flushResults() throws AlgoException, InterruptedException;

	/**
	 * Sets the parallelization related data members - must be called before use.
	 */
	void initialize(ParallelExecutor executor, int workItemIndex) {
		// Called by the executor under its lock while fetching; the index is the fetch order, 0 up
		// to count - 1.
		this.executor = executor;
		this.workItemIndex = workItemIndex;
	}

	private void checkInitialized() {
		if (executor == null) {
			throw new IllegalStateException("Not initialized");
		}
	}

	/**
	 * Retrieves an ID unique for this work item, matching the index order in {@link ParallelExecutor}.
	 * 
	 * @return currently stored work item index
	 */
	int getWorkItemIndex() {
		// Valid only after initialize; before that it throws IllegalStateException.
		checkInitialized();
		return workItemIndex;
	}
	
	protected void checkStop() throws InterruptedException {
	    // Before initialize, executor is null and this throws NullPointerException. Afterwards it
	    // throws InterruptedException on a user stop or another item's failure.
	    executor.checkStop();
	}
}
