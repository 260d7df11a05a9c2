/*
 * Extends a workflow element parameter with a reference to a server command. It provides
 * createCopy to duplicate that reference onto a new instance.
 */
package com.zalvevio.client.thin.model.command.workflow.parameter;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class WorkflowElementBeanParameterExternal extends WorkflowElementBeanParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private ServerCommandReference workflowCommandReference;

    public WorkflowElementBeanParameterExternal() {
    }

    /**
     * Only the command reference is set on the new instance, and it is the same object the
     * original holds, so a change made through either one shows in both.
     */
    public WorkflowElementBeanParameter createCopy() {
        WorkflowElementBeanParameterExternal copy = new WorkflowElementBeanParameterExternal();
        copy.setWorkflowCommandReference(getWorkflowCommandReference());
        return copy;
    }

    public ServerCommandReference getWorkflowCommandReference() {
        return workflowCommandReference;
    }

    public void setWorkflowCommandReference(ServerCommandReference workflowCommandReference) {
        this.workflowCommandReference = workflowCommandReference;
    }
}
