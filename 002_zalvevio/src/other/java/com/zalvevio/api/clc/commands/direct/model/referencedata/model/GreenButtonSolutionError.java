package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.List;

/**
 * The exception thrown in the context of the solve-/update-workflow. The
 * context is the resolution/update/solve process step of a workflow. A thin
 * client exception for this context is a wrapper of any previous thin
 * exception.
 * 
 */
public class GreenButtonSolutionError extends ServiceException {

	/**
	 * Keep this value fixed, or instances serialized before the change can no longer be read.
	 */
	private static final long serialVersionUID = 5034496855469216576L;

	/**
	 * Each constructor fills at most one of these two fields, so the other stays null until its
	 * setter is called.
	 */
	private WorkflowUpdateResult workflowUpdateResult;
	private List<ThinException> errors;

	/**
	 * Hash and equality use only these two fields, not the message or cause. Two errors with
	 * different messages but equal fields are therefore equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((errors == null) ? 0 : errors.hashCode());
		result = prime * result + ((workflowUpdateResult == null) ? 0 : workflowUpdateResult.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GreenButtonSolutionError other = (GreenButtonSolutionError) obj;
		if (errors == null) {
			if (other.errors != null)
				return false;
		} else if (!errors.equals(other.errors))
			return false;
		if (workflowUpdateResult == null) {
			if (other.workflowUpdateResult != null)
				return false;
		} else if (!workflowUpdateResult.equals(other.workflowUpdateResult))
			return false;
		return true;
	}

	public List<ThinException> getErrors() {
		return errors;
	}

	public void setErrors(List<ThinException> errors) {
		this.errors = errors;
	}

	public GreenButtonSolutionError() {
		super();
	}

	public GreenButtonSolutionError(String message, Throwable cause) {
		super(message, cause);
	}

	public GreenButtonSolutionError(String message) {
		super(message);
	}

	public GreenButtonSolutionError(ThinException cause) {
		super(cause);
	}

	public GreenButtonSolutionError(Throwable cause, String message) {
		super(cause, message);
	}

	public GreenButtonSolutionError(Throwable cause) {
		super(cause);
	}

	/**
	 * No message or cause is passed up, and the list is kept as given rather than copied.
	 */
	public GreenButtonSolutionError(List<ThinException> errors) {
		super();
		this.errors = errors;
	}

	/**
	 * Create a GreenButtonSolution error
	 * 
	 * @param workflowUpdateResult
	 */
	public GreenButtonSolutionError(WorkflowUpdateResult workflowUpdateResult) {
		super();
		this.workflowUpdateResult = workflowUpdateResult;
	}

	/**
	 * Get the result of the update
	 * 
	 * @return
	 */
	public WorkflowUpdateResult getWorkflowUpdateResult() {
		return workflowUpdateResult;
	}

	/**
	 * Set the result of the workflow update
	 * 
	 * @param workflowUpdateResult
	 */
	public void setWorkflowUpdateResult(WorkflowUpdateResult workflowUpdateResult) {
		this.workflowUpdateResult = workflowUpdateResult;
	}

	@Override
	public String toString() {
		return "GreenButtonSolutionError [workflowUpdateResult=" + workflowUpdateResult + ", errors=" + errors
				+ super.toString() + "]";
	}

}
