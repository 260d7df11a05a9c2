/*
 * Pairs the result of updating workflows with the result of downloading the reference data they
 * need, and merges their errors. getErrors concatenates the workflow update exceptions and then
 * the download exceptions. hasErrors is simply whether that merged list is non-empty.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

/**
 * Link the error/success state of a workflow synchronization and the download of
 * all the workflow's needed reference data
 *
 */
public class WorkflowsReferenceDataResolveResult {

	private WorkflowUpdateResult workflowUpdateResult;
	private DownloadReferenceResult downloadReferenceResult;

	public WorkflowsReferenceDataResolveResult(WorkflowUpdateResult workflowUpdateResult,
			DownloadReferenceResult downloadReferenceResult) {
		super();
		this.workflowUpdateResult = workflowUpdateResult;
		this.downloadReferenceResult = downloadReferenceResult;
	}

	public WorkflowsReferenceDataResolveResult() {
		// Defaults to empty results on both sides, so getErrors works on a fresh instance and
		// returns an empty list.
		this(new WorkflowUpdateResult(), new DownloadReferenceResult());
	}

	public WorkflowUpdateResult getWorkflowUpdateResult() {
		return workflowUpdateResult;
	}
	public void setWorkflowUpdateResult(WorkflowUpdateResult workflowUpdateResult) {
		this.workflowUpdateResult = workflowUpdateResult;
	}
	public DownloadReferenceResult getDownloadReferenceResult() {
		return downloadReferenceResult;
	}
	public void setDownloadReferenceResult(DownloadReferenceResult downloadReferenceResult) {
		this.downloadReferenceResult = downloadReferenceResult;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((downloadReferenceResult == null) ? 0 : downloadReferenceResult.hashCode());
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
		WorkflowsReferenceDataResolveResult other = (WorkflowsReferenceDataResolveResult) obj;
		if (downloadReferenceResult == null) {
			if (other.downloadReferenceResult != null)
				return false;
		} else if (!downloadReferenceResult.equals(other.downloadReferenceResult))
			return false;
		if (workflowUpdateResult == null) {
			if (other.workflowUpdateResult != null)
				return false;
		} else if (!workflowUpdateResult.equals(other.workflowUpdateResult))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "WorkflowsReferenceDataResolveResult [workflowUpdateResult=" + workflowUpdateResult
				+ ", downloadReferenceResult=" + downloadReferenceResult + "]";
	}

	/**
	 * Get all errors while ressolving workflow and downloading reference data
	 * 
	 * @return
	 */
	public List<ThinException> getErrors() {
		List<ThinException> errors = new ArrayList<>();
		// Workflow errors come first, then download errors, and both parts must be non-null.
		// Unresolvable references are not part of WorkflowUpdateResult.getErrors, so they do not
		// appear here.
		errors.addAll(workflowUpdateResult.getErrors());
		errors.addAll(downloadReferenceResult.getErrors());
		return errors;
	}

	/**
	 * Check if workflow update or reference data download had problems
	 * 
	 * @return
	 */
	public boolean hasErrors() {
		// Builds the full merged list just to test whether it is empty. For example, a workflow
		// with only an unresolvable reference and no exceptions makes this false, even though
		// WorkflowUpdateResult.hasErrors would return true.
		return !getErrors().isEmpty();
	}
}
