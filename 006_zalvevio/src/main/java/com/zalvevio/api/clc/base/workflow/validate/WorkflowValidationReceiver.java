/*
 * Sink for validation failures, each tagged with its source and either workflow-wide or tied to
 * one element.
 */
package com.zalvevio.api.clc.base.workflow.validate;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface WorkflowValidationReceiver {

    void removeAllFrom(WorkflowValidationSource source);

    void addFailedValidation(WorkflowValidationSource source, String message);

    void addFailedValidationForElement(WorkflowValidationSource source, WorkflowElement element, String message);
}
