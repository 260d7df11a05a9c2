/*
 * Carries a workflow together with the validation object that receives its results;
 * ForwardAndOutputChecker and MultipleOutputChecker cast their WorkflowValidationInput to this
 * class to read both values.
 */
package com.zalvevio.progene.base.workflow.validate;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationInput;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;

/**
 * Implementation of {@link com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationInput}
 */
public class WorkflowValidationInputImpl implements WorkflowValidationInput {
    private final Workflow workflow;
    private final WorkflowValidationObject validationObject;

    public WorkflowValidationInputImpl(Workflow workflow, WorkflowValidationObject validationObject) {
        this.workflow = workflow;
        this.validationObject = validationObject;
    }

    @Override
    public Workflow getWorkflow() {
        return this.workflow;
    }

    /**
     * Returns the same receiver given to the constructor, so marks the checkers add or remove land
     * on the caller's object.
     */
    @Override
    public WorkflowValidationObject getValidationReceiver() {
        return this.validationObject;
    }
}
