package com.zalvevio.api.clc.commands.direct.model.command.query;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.server.facade.model.CLCServerFacadeProcessCommandQuery;

/**
 * Combines the command query of the server facade with DirectServerCommand, so the loaded
 * command query can be called as a direct server command.
 */
public interface CLCServerApiProcessCommandQueryDirect extends CLCServerFacadeProcessCommandQuery, DirectServerCommand {
}
