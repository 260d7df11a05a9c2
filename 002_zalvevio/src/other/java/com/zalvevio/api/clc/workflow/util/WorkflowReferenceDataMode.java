/*
 * Lists how a workflow's reference data is handled on installation, with each mode carrying a
 * display title and a description. getName and toString return the title, not the constant name,
 * and isSameReferenceType compares that title with the reference type string stored in the data.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;

public enum WorkflowReferenceDataMode {
    IGNORE("Ignore", "No data will be packed into the installation file of the workflow"),
    BUNDLE("Bundle", "Data will be packed in the installation file of the workflow"),
    REFERENCE("Reference",
            "Data will not be packed into the installation file of the workflow, but references will be made to resolve after installation");

    private String title;
    private String description;

    private WorkflowReferenceDataMode(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

    public boolean isSameReferenceType(WorkflowReferenceData ref) {
        return Null.equals(ref.getReferenceTyp(), this.toString());
    }
}
