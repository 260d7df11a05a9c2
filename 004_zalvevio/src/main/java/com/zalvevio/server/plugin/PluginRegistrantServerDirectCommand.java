/*
 * Installs direct server command plugins. Unlike the other registrants it does not instantiate the
 * plugin itself. It hands the plugin class to a DirectCommandInstaller built from the command
 * manager singleton and the server application given at construction. Installer failures,
 * reflective failures and serialization failures propagate to the caller through the declared
 * exceptions.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.plugin.PluginClassEntry;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.client.thin.model.exceptions.DirectCommandInstallationException;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.command.direct.installation.DirectCommandInstaller;
import com.zalvevio.server.managers.ServerCommandManagerImpl;

public class PluginRegistrantServerDirectCommand extends PluginRegistrant<DirectServerCommand> {

	/**
	 * Null when the single-argument constructor was used; it is passed to the installer as it is.
	 */
	private ServerApplication installContext;
	
	public PluginRegistrantServerDirectCommand(Class<DirectServerCommand> pluginClass) {
		super(pluginClass);
	}
	
	public PluginRegistrantServerDirectCommand(Class<DirectServerCommand> pluginClass, ServerApplication serverApplication) {
		super(pluginClass);
		this.installContext = serverApplication;
	}

	protected void installPlugin(PluginClassEntry<DirectServerCommand> pluginClassEntry)
			throws DirectCommandInstallationException, ReflectiveOperationException, BeanSerializationException {
		Class<DirectServerCommand> pluginClass = pluginClassEntry.getPluginClass();
		// A new installer is created for each plugin entry.
		DirectCommandInstaller directCommandInstaller = new DirectCommandInstaller(ServerCommandManagerImpl.getInstance(), installContext);
		directCommandInstaller.installDirectCommand(pluginClass);
	}
	

}
