/*
 * Holds the inputs of a workflow command on top of the general server command parameters. It
 * combines a workflow bean, a list of source locations, a single destination and a flag about
 * result metadata. Sources start as an empty list and the destination starts null. The flag
 * defaults to false, so metadata is produced unless a caller opts out. All values are stored and
 * returned as given.
 */
package com.zalvevio.client.thin.model.command.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkflowCommandParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter serverWorkflowDestination;
    /**
     * A list allows several inputs, against the single destination above; the getter returns this
     * list live.
     */
    private List<ClcUrlParameter> serverWorkflowSource = new ArrayList<>();
    private WorkflowBean workflowBean;
    private boolean disableResultMetadata;

    public WorkflowCommandParameters() {
    }

    public ClcUrlParameter getServerWorkflowDestination() {
        return serverWorkflowDestination;
    }

    public List<ClcUrlParameter> getServerWorkflowSource() {
        return serverWorkflowSource;
    }

    public WorkflowBean getWorkflowBean() {
        return workflowBean;
    }

    public void setServerWorkflowDestination(ClcUrlParameter serverWorkflowDestination) {
        this.serverWorkflowDestination = serverWorkflowDestination;
    }

    public void setServerWorkflowSource(List<ClcUrlParameter> serverWorkflowSource) {
        this.serverWorkflowSource = serverWorkflowSource;
    }

    public void setWorkflowBean(WorkflowBean workflowBean) {
        this.workflowBean = workflowBean;
    }

    /**
     * @return true when the run is to make no result metadata
     */
    public boolean isDisableResultMetadata() {
        return disableResultMetadata;
    }

    public void setDisableResultMetadata(boolean disableResultMetadata) {
        this.disableResultMetadata = disableResultMetadata;
    }
}
