/*
 * Pairs one workflow element bean with its qualification report commons and the list of parameter
 * views the factory built for it. The factory leaves the commons null when the workflow has no
 * qualification report or the report has no entry for the element's id. It passes an empty
 * parameter list when the element's command does not use algo parameters. Equality and hashing
 * cover all three fields and accept nulls.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;

import java.util.List;

public class WorkflowBeanCoherentElement {

    private WorkflowReportCommons workflowReportCommons;
    private List<WorkflowBeanCoherentElementParameter> workflowBeanCoherentElementParameters;
    private WorkflowElementBean workflowElementBean;

    /**
     * The parameter list is kept by reference, not copied; the factory passes a list it has
     * already filled.
     */
    public WorkflowBeanCoherentElement(WorkflowReportCommons workflowReportCommons,
            List<WorkflowBeanCoherentElementParameter> workflowBeanCoherentElementParameters,WorkflowElementBean workflowElementBean) {
        this.workflowReportCommons = workflowReportCommons;
        this.workflowBeanCoherentElementParameters = workflowBeanCoherentElementParameters;
        this.workflowElementBean = workflowElementBean;
    }


    public WorkflowReportCommons getWorkflowReportCommons() {
        return workflowReportCommons;
    }


    public void setWorkflowReportCommons(WorkflowReportCommons workflowReportCommons) {
        this.workflowReportCommons = workflowReportCommons;
    }


    public List<WorkflowBeanCoherentElementParameter> getWorkflowBeanCoherentElementParameters() {
        return workflowBeanCoherentElementParameters;
    }


    public void setWorkflowBeanCoherentElementParameters(
            List<WorkflowBeanCoherentElementParameter> workflowEditableElementParameters) {
        this.workflowBeanCoherentElementParameters = workflowEditableElementParameters;
    }


    public WorkflowElementBean getWorkflowElementBean() {
        return workflowElementBean;
    }


    public void setWorkflowElementBean(WorkflowElementBean workflowElementBean) {
        this.workflowElementBean = workflowElementBean;
    }


    @Override
    public int hashCode() {
        // Hashes the parameters, then the element bean, then the report commons, with each null
        // counting as 0. Equals checks the same three fields, so the two stay consistent as long
        // as no field is changed through a setter while the object sits in a hash-based
        // collection.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((workflowBeanCoherentElementParameters == null) ? 0
                : workflowBeanCoherentElementParameters.hashCode());
        result = prime
                * result
                + ((workflowElementBean == null) ? 0 : workflowElementBean
                .hashCode());
        result = prime
                * result
                + ((workflowReportCommons == null) ? 0 : workflowReportCommons
                .hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means subclass instances never match.
        if (getClass() != obj.getClass())
            return false;
        WorkflowBeanCoherentElement other = (WorkflowBeanCoherentElement) obj;
        if (workflowBeanCoherentElementParameters == null) {
            if (other.workflowBeanCoherentElementParameters != null)
                return false;
        } else if (!workflowBeanCoherentElementParameters
                .equals(other.workflowBeanCoherentElementParameters))
            return false;
        if (workflowElementBean == null) {
            if (other.workflowElementBean != null)
                return false;
        } else if (!workflowElementBean.equals(other.workflowElementBean))
            return false;
        if (workflowReportCommons == null) {
            if (other.workflowReportCommons != null)
                return false;
        } else if (!workflowReportCommons.equals(other.workflowReportCommons))
            return false;
        return true;
    }


    @Override
    public String toString() {
        // The list appears in this output under the label workflowEditableElementParameters rather
        // than its field name, so search logs for that label.
        return "WorkflowBeanCoherentElement [workflowReportCommons="
                + workflowReportCommons + ", workflowEditableElementParameters="
                + workflowBeanCoherentElementParameters
                + ", workflowElementBean=" + workflowElementBean + "]";
    }





}
