/*
 * Installs server command plugins. It instantiates each class through its no-argument constructor,
 * initialises the instance with the server application given at construction, and adds it to the
 * command manager singleton's loaded commands.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.managers.ServerCommandManagerImpl;

public class PluginRegistrantServerCommand extends PluginRegistrant<ServerCommand> {

	/**
	 * Null when the single-argument constructor was used; it is passed to init as it is.
	 */
	private ServerApplication initContext;
	
	public PluginRegistrantServerCommand(Class<ServerCommand> pluginClass) {
		super(pluginClass);
	}
	
	public PluginRegistrantServerCommand(Class<ServerCommand> pluginClass, ServerApplication initContext) {
		super(pluginClass);
		this.initContext = initContext;
	}

	public void installPlugin(PluginClassEntry<ServerCommand> pluginClassEntry) throws Exception {
		Class<ServerCommand> pluginClass = pluginClassEntry.getPluginClass();
		ServerCommand serverCommand = pluginClass.getDeclaredConstructor().newInstance();
		// init runs before the command is added, so the manager only receives an initialised
		// command.
		serverCommand.init(initContext);
		ServerCommandManagerImpl.getInstance().addToLoadedCommands(serverCommand);
	}

}
