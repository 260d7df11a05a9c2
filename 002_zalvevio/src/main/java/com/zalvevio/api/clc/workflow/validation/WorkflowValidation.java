/*
 * Contract for validating a workflow either synchronously, returning the result, or on a
 * background thread, reporting through registered listeners.
 */
package com.zalvevio.api.clc.workflow.validation;

public interface WorkflowValidation {

	public abstract void setEnabled(boolean be);

	public abstract void addValidationListener(ValidationListener listener);

	public abstract void removeValidationListener(ValidationListener listener);

	public abstract void validateInThread();

	public abstract WorkflowValidationObject validate();

}
