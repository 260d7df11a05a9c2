package com.zalvevio.server.managers.chron;

import com.zalvevio.server.model.command.execution.CommandExecutionRequest;

/**
 * Handles deserialized entites during a bulk read from persistence
 */
public interface DeserializedEntityHandler {

    /**
     * Called once for each stored document id that reads without error. The request is null when
     * the stored holder was null.
     */
    void handleDeserializedEntity(String processId, CommandExecutionRequest request);

}
