package com.zalvevio.server.api.command;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;

/**
 * Implemented by server commands that expose a means to customize the resource requirements of a {@link ServerCommand}
 */
public interface HasResourceRequirements {

    /**
     * @return The resource requirements of the command
     */
    public ResourceRequirement getResourceRequirements(ServerCommandParameters params);

}
