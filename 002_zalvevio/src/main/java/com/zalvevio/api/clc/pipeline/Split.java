package com.zalvevio.api.clc.pipeline;

/**
 * A split creates a series of tasks that the pipeline must complete, 
 * and distribute the task between servers, by using the pipeline
 * channels as abstraction.
 *
 * @param <PARAMETERS> 
 * @param <INPUT>
 */
public interface Split<PARAMETERS, INPUT> {
    
    /**
     * performSplit will be called several times, with different
     * groups. Parameters for the groups must be submitted through
     * the parameterChannel, and then individual inputs must be
     * submitted through the inputChannel.
     * 
     * If there are no individual inputs for a group, no tasks
     * will be executed for this group. All groups must have
     * parameters defined, and if not, an exception will be 
     * thrown. Inputs can be submitted to non-existant 
     * groups. 
     * 
     * If tasks are performed for a group with no parameters 
     * defined, an exception will be generated.
     * 
     * @param inputChannel
     * @throws ApplicationProcessingException If something is wrong with the split, an exception can be thrown
     * @throws InterruptedException 
     */
    void performSplit(PipelineChannel<INPUT> inputChannel, PipelineChannel<PARAMETERS> parameterChannel) throws Exception;
}
