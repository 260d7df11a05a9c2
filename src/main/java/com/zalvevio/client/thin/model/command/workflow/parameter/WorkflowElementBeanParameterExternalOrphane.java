/*
 * Subclass that adds no state and overrides createCopy only so that the copy keeps this subclass
 * type.
 */
package com.zalvevio.client.thin.model.command.workflow.parameter;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;

import java.io.Serializable;

public class WorkflowElementBeanParameterExternalOrphane extends WorkflowElementBeanParameterExternal implements Serializable {

    private static final long serialVersionUID = 1L;

    public WorkflowElementBeanParameterExternalOrphane() {
    }

    /**
     * Without this override the inherited method would build a plain parent-class instance, and
     * the copy would lose this type.
     */
    public WorkflowElementBeanParameter createCopy() {
        WorkflowElementBeanParameterExternalOrphane copy = new WorkflowElementBeanParameterExternalOrphane();
        copy.setWorkflowCommandReference(getWorkflowCommandReference());
        return copy;
    }
}
