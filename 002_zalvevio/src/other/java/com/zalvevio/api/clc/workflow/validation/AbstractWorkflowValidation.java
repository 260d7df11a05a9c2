/*
 * Wraps a subclass-supplied doValidate with an enable switch, listener notification and a
 * background path. Both validate and validateInThread announce the start, run doValidate, then
 * publish the result to the workflow as a transient annotation and to each listener. The
 * background path goes through a QueuedSingleExecution, so requests made while a run is in
 * progress fold into one follow-up run.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

import org.slf4j.Logger;

public abstract class AbstractWorkflowValidation implements WorkflowValidation {
	private static final Logger LOGGER = ClcLogger.Workflow;
	private boolean enabled = true;
	private final Collection<ValidationListener> validationListeners = CreateList.of();
	protected final Workflow workflow;
	
	/**
	 * Background runner: a RuntimeException from doValidate goes to reportError, and listeners
	 * still receive a result, the EMPTY object, which reports itself invalid.
	 */
	private final QueuedSingleExecution execution = new QueuedSingleExecution() {
		@Override
		protected SingleExecutor getExecutor() {
			return new SingleExecutor() {
				@Override
				protected void doExecute() {
					informValidationStarts();
					WorkflowValidationObject workflowValidation = WorkflowValidationObject.EMPTY;
					try {
						workflowValidation = doValidate();
					} catch (RuntimeException re) {
						reportError(re);
					}
					informValidationChanged(workflowValidation);
				}
			};
		}
	};
	
	public AbstractWorkflowValidation(Workflow workflow) {
		this.workflow = workflow;
	}
	
	@Override
	public final void setEnabled(boolean be) {
		this.enabled = be;
	}
	
	protected final boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public final void addValidationListener(ValidationListener listener) {
		validationListeners.add(listener);
	}

	@Override
	public final void removeValidationListener(ValidationListener listener) {
		validationListeners.remove(listener);
	}

	@Override
	public final void validateInThread() {
		// When disabled, the request is dropped and no listener is told.
		if (enabled) {
			execution.queueOrExecute();
		}
	}
	
	protected void reportError(RuntimeException re) {
		LOGGER.error("", re);
	}

	@Override	
	public final WorkflowValidationObject validate() {
		// Unlike the background path, an exception from doValidate propagates from here after
		// validationStarts has already been sent.
		if (enabled) {
			informValidationStarts();
			WorkflowValidationObject workflowValidationResult = doValidate();
			informValidationChanged(workflowValidationResult);
			return workflowValidationResult;
		} else {
			return WorkflowValidationObject.EMPTY;
		}
	}

	protected abstract WorkflowValidationObject doValidate();

	protected final void informValidationStarts() {
		for (ValidationListener validation : validationListeners) {
			validation.validationStarts();
		}
	}
	
	protected final void informValidationChanged(WorkflowValidationObject workflowValidationResult) {
		// Only the validity flag is recorded on the workflow, not the detailed errors.
		if (workflow instanceof ClcObject) {
			((ClcObject) workflow).addTransientAnnotation("workflowValidationResultValid", workflowValidationResult.isValid());
		}
		for (ValidationListener validation : validationListeners) {
			validation.validationChanged(workflowValidationResult);
		}
	}
}
