/*
 * Information provider for output workflow elements that reports 1.0 as the new version and reads
 * their parameters through an OutputWorkflowElementInterpreter.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;

public class OutputElementInformationProvider extends AbstractNonAlgoInformationProvider {
    public OutputElementInformationProvider(WorkflowElement workflowElement) {
        super(workflowElement);
    }

    public final double getNewVersion() {
        return 1.0;
    }

    /**
     * Each call creates a new interpreter over the given parameters.
     */
    @Override
    protected final AlgoParametersInterpreter getParameters(AlgoParameters algoParameters) {
        return new OutputWorkflowElementInterpreter(algoParameters);
    }

}
