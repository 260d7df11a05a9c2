/*
 * Installs server command plugins by creating each plugin class through its no-argument
 * constructor, initialising it with the stored ServerSession, and adding it to the loaded commands
 * of the ServerCommandManagerImpl singleton.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.server.ServerSession;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.managers.ServerCommandManagerImpl;

public class PluginRegistrantServerCommand extends PluginRegistrant<ServerCommand> {

	/**
	 * Leaves serverContext null, so commands installed through this instance are initialised with
	 * a null session.
	 */
	public PluginRegistrantServerCommand(Class<ServerCommand> superType) {
		super(superType);
	}

	private ServerSession serverContext;

	public PluginRegistrantServerCommand(Class<ServerCommand> superType, ServerSession sc) {
		super(superType);
		serverContext = sc;
	}

	public void installPlugin(PluginClassEntry<ServerCommand> pc)
			throws Exception {
		ServerCommand command = pc.getPluginClass().newInstance();
		command.init(serverContext);
		ServerCommandManagerImpl.getInstance().addToLoadedCommands(command);
	}

}
