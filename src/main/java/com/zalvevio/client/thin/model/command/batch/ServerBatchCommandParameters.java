/*
 * Batch command parameters: ServerCommandParameters plus an ordered list of command references.
 */
package com.zalvevio.client.thin.model.command.batch;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerBatchCommandParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty ArrayList; getCommandRefs returns it directly, so callers may add
     * references in place.
     */
    private List<ServerCommandReference> commandRefs = new ArrayList<>();

    public ServerBatchCommandParameters() {
    }

    public List<ServerCommandReference> getCommandRefs() {
        return commandRefs;
    }

    public void setCommandRefs(List<ServerCommandReference> commandRefs) {
        this.commandRefs = commandRefs;
    }
}
