/*
 * Collects one UpdateResult per workflow touched by an update and answers summary questions over
 * them. hasMissingReferences looks only at unresolvable references, getErrors gathers only update
 * exceptions, and hasErrors counts both. As a result, hasErrors can be true while getErrors
 * returns an empty list.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

public class WorkflowUpdateResult {
	private List<UpdateResult> touchedWorkflows;

	public WorkflowUpdateResult() {
		this(new ArrayList<>());
	}

	public WorkflowUpdateResult(List<UpdateResult> touchedWorkflows) {
		super();
		this.touchedWorkflows = touchedWorkflows;
	}

	public List<UpdateResult> getTouchedWorkflows() {
		return touchedWorkflows;
	}

	public void setTouchedWorkflows(List<UpdateResult> touchedWorkflows) {
		this.touchedWorkflows = touchedWorkflows;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((touchedWorkflows == null) ? 0 : touchedWorkflows.hashCode());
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
		WorkflowUpdateResult other = (WorkflowUpdateResult) obj;
		if (touchedWorkflows == null) {
			if (other.touchedWorkflows != null)
				return false;
		} else if (!touchedWorkflows.equals(other.touchedWorkflows))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "WorkflowUpdateResult [touchedWorkflows=" + touchedWorkflows + "]";
	}

	/**
	 * Look for any references which weren't found in the updated workflows
	 * 
	 * @return true if any reference is missing.
	 */
	public boolean hasMissingReferences() {
		// Returns at the first workflow with an unresolved reference; an empty workflow list gives
		// false.
		for (UpdateResult result : touchedWorkflows) {
			if (!result.getUnresolvableReferences().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public List<ThinException> getErrors() {
		// Builds a fresh list in workflow order. Unresolvable references are left out, even though
		// each result's map holds an exception for them.
		List<ThinException> errors = new ArrayList<ThinException>();

		for (UpdateResult updateResult : touchedWorkflows) {
			errors.addAll(updateResult.getUpdateExceptions());
		}
		return errors;
	}

	/**
	 * Return true if any errors are contained
	 * 
	 * @return
	 */
	public boolean hasErrors() {
		for (UpdateResult updateResult : touchedWorkflows) {
			// A workflow counts as failed if it has either an unresolvable reference or an update
			// exception.
			if (!updateResult.getUnresolvableReferences().isEmpty() || !updateResult.getUpdateExceptions().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
