package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;

/**
 * Interface for logically encapsulated implementations of parallel tasks that holds all data relevant for the task.
 *
 */
public abstract class WorkItem {
	
	/**
	 * Does the computational intensive work that can be done in parallel.
	 * 
	 * @throws AlgoException If the work cannot be carried to completion because of user stops, time outs and so on. 
	 * @throws InterruptedException If a task has been canceled or an exception has been thrown in another thread
	 * 		   in the parallelization.
	 */
	protected abstract void doWork() throws AlgoException, InterruptedException;
	
	/**
	 * Flushes the results that have been computed to the result handler. This is done directly after the do work
	 * step, but in a locked order; so the task always gets exclusive control to flushing
	 * 
	 * @throws AlgoException If the work cannot be carried to completion because of user stops, time outs and so on. 
	 * @throws InterruptedException If a task has been canceled or an exception has been thrown in another thread
	 * 		   in the parallelization.
	 */
	protected abstract void flushResults() throws AlgoException, InterruptedException;
	
	/**
	 * Initializes the {@link WorkItem} and binds it to a specific {@link ParallelExecutor} instance.
	 * @param executor
	 * @param workItemIndex
	 */
	void initialize(ParallelExecutor executor, int workItemIndex) {
		// This is called by getNextWorkObject under the executor's lock, before doWork or
		// flushResults ever run.
		this.executor = executor;
		this.workItemIndex = workItemIndex;
	}

	/**
	 * Checks if this {@link WorkItem} has been initialized. 
	 * @throws IllegalStateException if the instance has not yet been initialized.
	 */
	private void checkInitialized() {
		// A null executor marks the item as uninitialized; until then workItemIndex holds its
		// default of 0 and must not be used for flush ordering.
		if (executor == null) {
			throw new IllegalStateException("Not initialized");
		}
	}
	
	/**
	 * Gets the index for the {@link WorkItem} to use to construct a flush-list for enabling re-sorting the results
	 * back into the original order. 
	 * @return the index of this instance in the parallel execution.
	 */
	int getWorkItemIndex() {
		checkInitialized();
		return workItemIndex;
	}
	
	/**
	 * Checks the stop state for the parallel execution.
	 *
	 * @throws InterruptedException If a task has been canceled or an exception has been thrown in another thread
	 * 		   in the parallelization.
	 */		
	protected void checkStop() throws InterruptedException {
		// The initialization check is not made here, so calling this before initialize fails with
		// a NullPointerException.
		executor.checkStop();
	}

	/**
	 * The {@link ParallelExecutor} instance that this {@link WorkItem} is bound to.
	 */
	private ParallelExecutor executor;
	
	/**
	 * The work item index for this {@link WorkItem}.
	 */
	private int workItemIndex;
	
	
}
