/*
 * Server application context: the constructor points the product home at the server's web-inf path
 * and installs a ServerPluginManager, and createPluginRegistrants adds three server registrants
 * (server commands, direct commands, notification channels) on top of the inherited ones.
 * loadAllPlugins scans, registers plugin jars, loads import and export plugins, then command
 * plugins. loadCommandPlugins relies on createPluginRegistrants having run first, because the
 * three registrant fields are set only there.
 */
package com.zalvevio.server;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginRegistrant;
import com.zalvevio.api.clientserver.notification.NotificationChannelPlugin;
import com.zalvevio.baseimplementation.session.ApplicationContextImpl;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.plugin.PluginRegistrantNotificationChannel;
import com.zalvevio.server.plugin.PluginRegistrantServerCommand;
import com.zalvevio.server.plugin.PluginRegistrantServerDirectCommand;
import com.zalvevio.server.plugin.ServerPluginManager;
import com.zalvevio.server.plugin.ServerTaskMonitor;

import java.io.File;
import java.util.List;

public final class ServerApplication extends ApplicationContextImpl {

	private PluginRegistrant<ServerCommand> serverCommandRegistrant;
	
	
	private PluginRegistrant<? extends ClcPlugin> directCommandRegistrant;

	private PluginRegistrant<NotificationChannelPlugin> notificationChannelRegistrant;

	public ServerApplication() throws Exception {
		ProgramInfo.setProductHomeDir(ServerConfigurationHelper.getServerWebInfFilePath());
	
		setPluginManager(new ServerPluginManager(this));
	}

	
	@Override
	public void createPluginRegistrants() {

		// The inherited registrants are created first. The three server-specific ones are then
		// added to the same plugin manager.
		super.createPluginRegistrants();
		
		serverCommandRegistrant = new PluginRegistrantServerCommand(
				ServerCommand.class, this);
		
		directCommandRegistrant = new PluginRegistrantServerDirectCommand(
				DirectServerCommand.class, this);
		
		notificationChannelRegistrant = new PluginRegistrantNotificationChannel(
				NotificationChannelPlugin.class, this);
		
		getPluginManager().addPluginRegistrant(serverCommandRegistrant);
		getPluginManager().addPluginRegistrant(directCommandRegistrant);
		getPluginManager().addPluginRegistrant(notificationChannelRegistrant);
	}

	public void installPluginFile(File file) throws Exception {		
		// Each install gets its own new ServerTaskMonitor, while removePluginForSession uses the
		// monitor its caller passes in.
		getPluginManager()
				.installPluginFromFile(file, new ServerTaskMonitor());
	}

	public void loadCommandPlugins() {
		
		ClcLogger.PluginManager.info(pluginManagerLogMessage);
		
		// Each registrant installs all its entries and reports failures to the application's
		// exception handler register.
		serverCommandRegistrant.installAllEntries(getExceptionHandlerRegister());
		
		directCommandRegistrant
				.installAllEntries(getExceptionHandlerRegister());

		notificationChannelRegistrant
				.installAllEntries(getExceptionHandlerRegister());
	}
	
	/**
	 * Uninstalls an already installed plugin, on behalf of the given user.
	 */
	public void removePluginForSession(String pluginId,
			ServerTaskMonitor taskMonitor, CLCServerApplicationSession session) throws Exception {
		// The log line names the session's user, but the uninstall itself does not depend on the
		// session.
		ClcLogger.PluginManager.info("Uninstalling plugin " + pluginId + " for " + session.getUsername());
		getPluginManager().uninstallPlugin(pluginId, taskMonitor);		
	}
	
	public List<Throwable> loadAllPlugins(){
		// Scanning must come before registering jars. The returned list is the one produced by
		// registerPluginJars.
		getPluginManager().scanPluginsAndResources();
		
		List<Throwable> loadingProblems = getPluginManager().registerPluginJars();
		
		loadImportPlugins();
		loadExportPlugins();
		
		// Command plugins are loaded last, after the import and export plugins.
		loadCommandPlugins();
		
		return loadingProblems;
	}

	/**
	 * Decodes a string stored XOR-masked with a rotating five-value mask.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats every five characters: indexes 0, 5, 10 use 99, indexes 1, 6, 11
			// use 24, and so on.
			switch (i % 5) {
			case 0:
				mask = 99;
				break;
			case 1:
				mask = 24;
				break;
			case 2:
				mask = 9;
				break;
			case 3:
				mask = 12;
				break;
			default:
				mask = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	private static final String pluginManagerLogMessage = decode("");	
}
