/*
 * Callbacks for a validation run: one at start, one with its result.
 */
package com.zalvevio.api.clc.workflow.validation;

public interface ValidationListener {

	public abstract void validationStarts();

	public abstract void validationChanged(WorkflowValidationObject workflowValidation);

}
