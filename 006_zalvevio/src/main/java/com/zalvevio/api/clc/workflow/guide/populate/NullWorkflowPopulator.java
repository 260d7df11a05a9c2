/*
 * Populator that handles no elements: modifyParameters always returns false without touching the
 * parameters, and getExplanations returns the shared empty NONE value. NULL_INSTANCE is a shared
 * stateless instance usable wherever a populator is required.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.WorkflowPopulatorExplanations;

public class NullWorkflowPopulator implements WorkflowPopulator {

    public final static WorkflowPopulator NULL_INSTANCE = new NullWorkflowPopulator();

    @Override
    public boolean modifyParameters(WorkflowElement element, AlgoParameters parameters, WorkflowPopulatorContext context) {
	return false;
    }

    @Override
    public WorkflowPopulatorExplanations getExplanations() {
	return WorkflowPopulatorExplanations.NONE;
    }

}
