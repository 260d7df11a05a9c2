/*
 * Extends the workflow bean with a list of reference data, one entry for each element parameter
 * whose referenced objects are recorded, and hands that list out through a getter that never
 * returns null.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow bean of an installed workflow, with the reference data the installation resolves.
 */
public class InstalledWorkflowBean extends WorkflowBean {

    private static final long serialVersionUID = 1L;

    private List<WorkflowReferenceData> referenceData = new ArrayList<WorkflowReferenceData>();

    public InstalledWorkflowBean() {
    }

    public List<WorkflowReferenceData> getReferenceData() {
        // A null stored by setReferenceData is replaced by a new empty list on the next read.
        if (referenceData == null) {
            referenceData = new ArrayList<WorkflowReferenceData>();
        }
        return referenceData;
    }

    public void setReferenceData(List<WorkflowReferenceData> referenceData) {
        this.referenceData = referenceData;
    }
}
