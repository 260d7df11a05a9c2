package com.zalvevio.server.model.command;

import com.zalvevio.server.api.command.ServerCommand;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Marker interface indicating that a given server command is only allowed to execute on the master node.
 */
public interface MasterCommand extends IsSerializable, ServerCommand {
}
