/*
 * Strategy that may adjust a workflow element's parameters; the implementations shown return true
 * only when they handled the element. It also exposes explanations of its rules.
 */
package com.zalvevio.api.clc.workflow.guide.populate;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.guide.populate.explanation.WorkflowPopulatorExplanations;

public interface WorkflowPopulator {
    boolean modifyParameters(WorkflowElement element, AlgoParameters parameters, WorkflowPopulatorContext context) throws WorkflowPopulatorException;
    WorkflowPopulatorExplanations getExplanations();
}
