/*
 * Information provider for input workflow elements that reports 2.0 as the new version and reads
 * their parameters through an InputWorkflowElementInterpreter.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;

public class InputElementInformationProvider extends AbstractNonAlgoInformationProvider {

    public InputElementInformationProvider(final WorkflowElement workflowElement) {
        super(workflowElement);
    }

    /**
     * A fixed value; the output-element provider reports 1.0 instead.
     */
    public final double getNewVersion() {
        return 2.0;
    }

    @Override
    protected final AlgoParametersInterpreter getParameters(AlgoParameters algoParameters) {
            return new InputWorkflowElementInterpreter(algoParameters);
    }
}
