package com.zalvevio.api.clc.workflow.upstream;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;

/**
 * This source interface reads and modifies the stored algo parameters of workflow elements.
 */
public interface UpstreamAlgoParametersSource {
    AlgoParameters getAlgoParametersForElement(WorkflowElement element);

    /**
     * Changes are applied by a mutator to the element's stored parameters rather than by passing
     * in replacement parameters.
     */
    void modifyAlgoParametersForElement(WorkflowElement element, AlgoParametersMutator algoParameterMutator);
}
