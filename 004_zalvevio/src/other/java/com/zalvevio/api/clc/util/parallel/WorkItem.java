package com.zalvevio.api.clc.util.parallel;

import com.zalvevio.api.base.algorithm.AlgoException;

/*
 * This class represents a packaged-up task to be given to worker threads
 * to be done in parallel "out of order", and it is possible for multiple threads
 * to execute their own tasks "in parallel". The results are flushed in the order
 * that the corresponding tasks were created, which allows them to be added to
 * shared structures in deterministic order.
 *
 * This base class provides no thread-local storage.
 */
public abstract class WorkItem {
    private ParallelExecutor executor;
    /**
     * Set once by initialize; its position among the executor's work items, which decides when its
     * results are flushed.
     */
    private int workItemIndex;

    /**
     * doWork may run at the same time as other items' doWork and flushes. flushResults is called
     * once per item, one item at a time, in index order.
     */
    protected abstract void doWork() throws AlgoException, InterruptedException;
    protected abstract void flushResults() throws AlgoException, InterruptedException;
    
    /*
     * ParallelExecutor uses this method to pass in the executor of this work item
     * and the index of the work item relative to the other work items
     * executed by that executor.
     */
    void initialize(ParallelExecutor executor, int workItemIndex){
        this.executor = executor;
        this.workItemIndex = workItemIndex;
    }
    private void checkInitialized() {
        if (this.executor == null) {
            throw new IllegalStateException("Not initialized");
        }
    }
    
    int getWorkItemIndex(){
        checkInitialized();        
        return this.workItemIndex;
    }
    protected void checkStop() throws InterruptedException {
        this.executor.checkStop();
    }

}
