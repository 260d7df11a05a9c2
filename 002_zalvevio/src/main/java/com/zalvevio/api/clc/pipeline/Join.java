package com.zalvevio.api.clc.pipeline;

/**
 * A pipeline uses a Join to be able to convert the result of each task
 * execution into one final result object.
 * 
 * Several instances of the same a Join instance are never run concurrently, but
 * the Join instance should still not have any modifiable state.
 *
 * @param <PARTRESULT>
 * @param <RESULT>
 */
public interface Join<PARTRESULT, RESULT> {
    
    /**
     * join() must loop over all pushed results in order to finalize
     * computations. (Even if the task itself might not need the results.)
     * 
     * If any exceptions are thrown by join, the execution is stopped immediately.
     * 
     * @param iterator
     * @return
     * @throws Exception
     */
    RESULT join(PipelineIterator<PARTRESULT> iterator) throws Exception;

    /**
     * cleanup is called when the pipeline execution is finished with this Join component.
     * The join should remove (temporary) resources that it has allocated - it is 
     * guaranteed that the join will not recieve more input after this method is called.
     * 
     * Implementations of this method must do possible locking of resources manually -
     * several Joins are run concurrently. If there is no resources used, this method
     * may be a no-op.
     */
    void cleanup();

}
