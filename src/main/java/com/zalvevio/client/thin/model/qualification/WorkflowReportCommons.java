/*
 * Pairs a QualificationReport with a WorkflowRoleCommons; QualificationReportWorkflow keys these
 * pairs by string in its map. Both fields start null and are set independently.
 */
package com.zalvevio.client.thin.model.qualification;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class WorkflowReportCommons implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as the base QualificationReport, so any of its subclasses can be stored here.
     */
    private QualificationReport qualificationReport;
    private WorkflowRoleCommons workflowRoleCommons;

    public WorkflowReportCommons() {
    }

    public QualificationReport getQualificationReport() {
        return qualificationReport;
    }

    public WorkflowRoleCommons getWorkflowRoleCommons() {
        return workflowRoleCommons;
    }

    public void setQualificationReport(QualificationReport qualificationReport) {
        this.qualificationReport = qualificationReport;
    }

    public void setWorkflowRoleCommons(WorkflowRoleCommons workflowRoleCommons) {
        this.workflowRoleCommons = workflowRoleCommons;
    }
}
