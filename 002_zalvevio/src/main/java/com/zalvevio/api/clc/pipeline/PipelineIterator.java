package com.zalvevio.api.clc.pipeline;

/**
 * Handed to Join.join. Results arrive as tasks complete, so hasNext may block, and task failures
 * surface from hasNext as TaskExecutionException.
 */
public interface PipelineIterator<T> {
    /**
     * hasNext waits until the next task completes, 
     * and never returns false. The sequence of calls should
     * look like:
     * 
     * while (iterator.hasNext()) 
     *      T value = iterator.next();
     *      
     * @return Always true
     */
    boolean hasNext() throws TaskExecutionException;
        
    /**
     * next() returns the next element completed by a task
     * as part of the pipeline execution. Try to avoid using 
     * more than a constant amount of memory, such as only 
     * storing maximums and similar values. Do not assume 
     * that the pipeline engine supports persistant storehouses.
     * 
     * A NoSuchElementException must not be thrown.
     * 
     * @return The next element
     */
    T next();

    /**
     * Set the number of total results. If the number of results is set, 
     * it will be validated by the pipeline, and a difference in expected 
     * number of results will cause an exception to be generated.
     * 
     * @param totalResults The number of results to be returned, must be non-negative
     * @throws IllegalArgumentException if the number of totalResults are negative
     */
    void setTotalResults(int totalResults);

}
