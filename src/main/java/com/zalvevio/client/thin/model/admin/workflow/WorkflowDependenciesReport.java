/*
 * Wraps a map from String keys to QualificationReportWorkflow entries, serializable for Java and
 * GWT RPC.
 */
package com.zalvevio.client.thin.model.admin.workflow;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowDependenciesReport implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty HashMap, so iteration order is unspecified; the getter returns this map
     * itself, not a copy, and the setter may replace it with null.
     */
    private Map<String,QualificationReportWorkflow> workflowDependenciezReport = new HashMap<>();

    public WorkflowDependenciesReport() {
    }

    public Map<String,QualificationReportWorkflow> getWorkflowDependenciezReport() {
        return workflowDependenciezReport;
    }

    public void setWorkflowDependenciezReport(Map<String,QualificationReportWorkflow> workflowDependenciezReport) {
        this.workflowDependenciezReport = workflowDependenciezReport;
    }
}
