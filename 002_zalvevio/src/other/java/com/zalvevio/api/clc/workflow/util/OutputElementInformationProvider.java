/*
 * Migration provider whose parameters are read through the output-element interpreter; it reports
 * version 1 and, through its base class, no handlers.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;

public class OutputElementInformationProvider extends AbstractNonAlgoInformationProvider {

    public OutputElementInformationProvider(WorkflowElement workflowElement) {
        super (workflowElement);
    }

    @Override
    public final double getNewVersion() {
        return 1;
    }

    @Override
    protected final AlgoParametersInterpreter getParameters(AlgoParameters algoParameters) {
        return new OutputWorkflowElementInterpreter (algoParameters);
    }

}
