/*
 * Parameters for a workflow batch: a destination ClcUrlParameter, an ordered list of command
 * references and a flag that turns off result metadata, added to ServerCommandParameters.
 */
package com.zalvevio.client.thin.model.command.batch;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerWorkflowBatchCommandParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; it is stored and returned by reference.
     */
    private ClcUrlParameter batchSetDestination;
    /**
     * Starts as an empty ArrayList; getCommandRefs returns it directly, so callers may add
     * references in place.
     */
    private List<ServerCommandReference> commandRefs = new ArrayList<>();
    /**
     * A primitive, so it starts false and result metadata stays on unless a caller sets it.
     */
    private boolean disableResultMetadata;

    public ServerWorkflowBatchCommandParameters() {
    }

    public ClcUrlParameter getBatchSetDestination() {
        return batchSetDestination;
    }

    public List<ServerCommandReference> getCommandRefs() {
        return commandRefs;
    }

    public void setBatchSetDestination(ClcUrlParameter batchSetDestination) {
        this.batchSetDestination = batchSetDestination;
    }

    public void setCommandRefs(List<ServerCommandReference> commandRefs) {
        this.commandRefs = commandRefs;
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
