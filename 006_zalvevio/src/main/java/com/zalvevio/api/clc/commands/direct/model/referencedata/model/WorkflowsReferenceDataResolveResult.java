/*
 * Combines a WorkflowUpdateResult and a DownloadReferenceResult into one object. getErrors merges
 * the error lists of both parts, and hasErrors is derived from that merged list, so both parts
 * must be non-null when either is called. The no-argument constructor builds empty parts, which
 * report no errors. equals and hashCode compare both parts, and a null part is equal only to
 * another null.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

public class WorkflowsReferenceDataResolveResult {

    private WorkflowUpdateResult workflowUpdateResult;
    private DownloadReferenceResult downloadReferenceResult;

    public WorkflowsReferenceDataResolveResult(
            WorkflowUpdateResult workflowUpdateResult,
            DownloadReferenceResult downloadReferenceResult) {
        super();
        this.workflowUpdateResult = workflowUpdateResult;
        this.downloadReferenceResult = downloadReferenceResult;
    }

    public WorkflowsReferenceDataResolveResult() {
        // Both default parts hold empty collections, so getErrors returns an empty list and
        // hasErrors returns false until the parts are replaced or filled.
        this(new WorkflowUpdateResult(), new DownloadReferenceResult());
    }


    public WorkflowUpdateResult getWorkflowUpdateResult() {
        return workflowUpdateResult;
    }

    public void setWorkflowUpdateResult(
            WorkflowUpdateResult workflowUpdateResult) {
        this.workflowUpdateResult = workflowUpdateResult;
    }

    public DownloadReferenceResult getDownloadReferenceResult() {
        return downloadReferenceResult;
    }

    public void setDownloadReferenceResult(
            DownloadReferenceResult downloadReferenceResult) {
        this.downloadReferenceResult = downloadReferenceResult;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((downloadReferenceResult == null) ? 0 : downloadReferenceResult
                        .hashCode());
        result = prime
                * result
                + ((workflowUpdateResult == null) ? 0 : workflowUpdateResult
                        .hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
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

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "WorkflowsReferenceDataResolveResult [workflowUpdateResult="
                + workflowUpdateResult + ", downloadReferenceResult="
                + downloadReferenceResult + "]";
    }


    public List<ThinException> getErrors() {

        List<ThinException> result = new ArrayList<>();

        // Workflow update exceptions come first, followed by download exceptions. For example, 2
        // update errors and 1 download error give a 3-element list with the download error at
        // index 2.
        result.addAll(workflowUpdateResult.getErrors());
        result.addAll(downloadReferenceResult.getErrors());

        return result;
    }

    /**
     * Goes through getErrors rather than WorkflowUpdateResult.hasErrors, so unresolvable
     * references alone do not make this true. It also builds the full merged list on every call.
     */
    public boolean hasErrors() {

        return ! getErrors().isEmpty();

    }




}
