/*
 * Callback for a whole-workflow check, given the workflow and a failure receiver.
 */
package com.zalvevio.api.clc.base.workflow.validate;

public interface WorkflowValidationAddOn {

    void validate(WorkflowValidationInput validationInput);
}
