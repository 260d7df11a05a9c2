/*
 * Adds two URL-style parameters, for result metadata and for a workflow log, to the master command
 * output it extends. Both are null until set, and the class applies no checks of its own.
 */
package com.zalvevio.client.thin.model.command.workflow;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;

import java.io.Serializable;

public class WorkflowCommandOutput extends MasterCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter resultMetadata;
    private ClcUrlParameter workflowLog;

    public WorkflowCommandOutput() {
    }

    public ClcUrlParameter getResultMetadata() {
        return resultMetadata;
    }

    public ClcUrlParameter getWorkflowLog() {
        return workflowLog;
    }

    public void setResultMetadata(ClcUrlParameter resultMetadata) {
        this.resultMetadata = resultMetadata;
    }

    public void setWorkflowLog(ClcUrlParameter workflowLog) {
        this.workflowLog = workflowLog;
    }
}
