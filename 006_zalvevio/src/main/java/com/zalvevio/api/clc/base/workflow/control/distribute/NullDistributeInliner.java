/*
 * Null-object DistributeInliner that leaves workflows as they are.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.Workflow;

public class NullDistributeInliner implements DistributeInliner {

    /**
     * Shared instance returned by DistributeInlinerProvider when loading fails.
     */
    public static final DistributeInliner NULL_INSTANCE = new NullDistributeInliner();
    
    @Override
    public Workflow eliminateDistributes(Workflow simpleWorkflow, DistributeAlgoParametersAccessor algoParametersAccessor) throws DistributeInlinerException {
        // Ignores the accessor and returns the same workflow object.
        return simpleWorkflow;
    }

}
