/*
 * Bundles the workflow under validation with the receiver that collects its failures.
 */
package com.zalvevio.api.clc.base.workflow.validate;

import com.zalvevio.api.base.workflow.Workflow;

public interface WorkflowValidationInput {

    Workflow getWorkflow();


    WorkflowValidationReceiver getValidationReceiver();
}
