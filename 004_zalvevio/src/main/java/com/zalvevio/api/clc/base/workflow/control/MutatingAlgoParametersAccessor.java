/*
 * Extends read access to algorithm parameters with two more operations: writing parameters back to
 * an element, and obtaining an instance meant for editing.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

public interface MutatingAlgoParametersAccessor extends AlgoParametersAccessor {

    public void setAlgoParameters(WorkflowElement workflowElement, AlgoParameters algoParameters);
    public AlgoParameters getAlgoParametersForModification(WorkflowElement workflowElement);
}
