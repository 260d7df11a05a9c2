/*
 * Context handed to registrants: the workflow element being batched, its algorithm parameters, a
 * key-value store and a long-running executor.
 */
package com.zalvevio.api.clc.workflow.batchable;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.util.executor.LongRunningExecutor;

public interface BatchableElementInput {

    WorkflowElement getElement();

    AlgoParameters getAlgoParameters();

    void putValue(String key, Object value);

    Object getValue(String key);

    LongRunningExecutor getExecutor();

}
