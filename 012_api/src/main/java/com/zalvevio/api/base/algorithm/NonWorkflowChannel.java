package com.zalvevio.api.base.algorithm;

/**
 * Tag interface for channels that are not usable in an AlgoWorkflow.
 */
public interface NonWorkflowChannel<T> extends Channel<T> {


}
