package com.zalvevio.api.clc.pipeline;

import java.util.Collection;

/**
 * Representation of a queue in the pipeline, letting you submit tasks.
 * Is carried between the pipeline engine and the Split.performSplit()
 * method, and is used to submit tasks to the pipeline.
 * 
 * If an Error is thrown inside a PipelineChannel implementation, the
 * Error is immediately rethrown in Split.performSplit(), aborting 
 * further work from performSplit.
 * 
 * A PipelineChannel object is only valid inside Split.performSplit(), and 
 * stored PipelineChannel objects may give unexpected results, as a result
 * of how multithreading across server and client.
 * 
 * A valid PipelineChannel may not implement all methods, but must
 * to at least one implementation of Split.performSplit() during
 * pipeline execution.
 * 
 * @param <T> The same type as the INPUT or PARAMETERS part of the pipeline.
 */
public interface PipelineChannel<T> {
    /**
     * push pushes a value into a queue in the pipeline. The pipeline
     * executes tasks from the queues, allocating resources as soon
     * as resources are available.
     * 
     * The pipeline waits (pauses execution of performSplit() until 
     * resources are available for compution.
     * 
     * Given an infinitely large amount of resources, the pipeline
     * will start execution of task as soon as possible, and before
     * all values have been pushed into the pipeline.
     * 
     * @param group The group of the task, used for consistency checking 
     *        and correct joins.
     * @param input The input element for the task created.
     */
    void push(String group, T input) throws Exception;
    
    /**
     * This method is like push, but for convenience, it takes a collection
     * of inputs.
     * 
     * @param group
     * @param inputs
     * @throws Exception 
     */
    void push(String group, Collection<T> inputs) throws Exception;

}
