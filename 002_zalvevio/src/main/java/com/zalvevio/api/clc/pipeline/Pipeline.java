package com.zalvevio.api.clc.pipeline;

/**
 * A pipeline execution engine, running tasks, distributing work and 
 * combining the results.
 * 
 * Several concrete implementations of this existst, and they can be
 * used by calling <code>builder(Activity)</code>, and then filling
 * out the builder with the necessary information.
 * 
 * A Pipeline may only be used once
 *
 * @param <RESULT>
 */

public interface Pipeline<RESULT> {

    /**
     * Call execute to actually do all the work of splitting,
     * running tasks and joining in order to obtain a result
     * value.
     * 
     * @return Returns the result of the Join implementation used
     * @throws Exception If tasks, splitting or joining went wrong
     */
    RESULT execute() throws Exception;

}
