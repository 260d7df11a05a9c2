/*
 * A QualificationReport that, like QualificationReportMaster, holds child reports. It adds a map
 * from a string key to a WorkflowReportCommons, plus one WorkflowRoleCommons for the whole
 * workflow. It does not extend QualificationReportMaster, so an instanceof
 * QualificationReportMaster test does not match it.
 */
package com.zalvevio.client.thin.model.qualification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QualificationReportWorkflow extends QualificationReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<QualificationReport> childQualificationReports = new ArrayList<>();
    /**
     * A HashMap, so each key maps to at most one entry, a repeated put replaces the earlier value,
     * and iteration order is not defined.
     */
    private Map<String, WorkflowReportCommons> workflowBeanIdCommonsMap = new HashMap<>();
    private WorkflowRoleCommons workflowParameterCommons;

    public QualificationReportWorkflow() {
    }

    public List<QualificationReport> getChildQualificationReports() {
        return childQualificationReports;
    }

    public Map<String, WorkflowReportCommons> getWorkflowBeanIdCommonsMap() {
        return workflowBeanIdCommonsMap;
    }

    public WorkflowRoleCommons getWorkflowParameterCommons() {
        return workflowParameterCommons;
    }

    public void setChildQualificationReports(List<QualificationReport> childQualificationReports) {
        this.childQualificationReports = childQualificationReports;
    }

    public void setWorkflowBeanIdCommonsMap(Map<String, WorkflowReportCommons> workflowBeanIdCommonsMap) {
        this.workflowBeanIdCommonsMap = workflowBeanIdCommonsMap;
    }

    public void setWorkflowParameterCommons(WorkflowRoleCommons workflowParameterCommons) {
        this.workflowParameterCommons = workflowParameterCommons;
    }
}
