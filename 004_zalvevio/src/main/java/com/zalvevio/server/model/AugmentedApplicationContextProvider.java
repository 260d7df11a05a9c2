package com.zalvevio.server.model;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.UserContext;
import com.zalvevio.api.clc.base.transfer.FileTransferManager;
import com.zalvevio.api.clc.base.transfer.FileTransferManagerFactory;
import com.zalvevio.api.clientserver.provider.SessionServiceProvider;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.command.context.ServerApiContextFactoryCommands;
import com.zalvevio.server.managers.settings.plugin.PluginSetting;
import com.zalvevio.server.model.command.direct.DirectServerContext;

import javax.servlet.ServletContext;

/**
 * Class to augment application context with commands user context. Implements
 * the session provider to allow for commands management
 */
public class AugmentedApplicationContextProvider extends AugmentedApplicationContext implements SessionServiceProvider {

	/** Context for the direct server context */
	private DirectServerContext directContext;

	/** Factory of contexts to generate */
	private ServerApiContextFactoryCommands contextFactory;

	/**
	 * Default builder
	 * 
	 * @param applicationContext
	 * @param session
	 * @param userContext
	 * @param servletContext
	 *            the servlet context
	 */
	public AugmentedApplicationContextProvider(ApplicationContext applicationContext,
			CLCServerApplicationSession session, UserContext userContext, ServletContext servletContext) {
		// Commands and settings come from a direct context built for this session and servlet
		// context. That context is only created on first use.
		super(applicationContext, userContext);

		this.contextFactory = new ServerApiContextFactoryCommands(session, servletContext);
		this.directContext = null;
	}

	/**
	 * Create the context in a lazy manner
	 */
	private synchronized DirectServerContext getDirectContext() {
		// Synchronized so that concurrent first calls share one direct context. If creation fails,
		// the field stays null and the next call tries again.
		if (directContext == null) {
			directContext = contextFactory.createContext();
		}
		return directContext;

	}

	public SettingsApiPlugin createSettingsApiPlugin() throws ServiceException {

		// Each call wraps the direct context's settings API in a new PluginSetting. Because the
		// API is handed over directly, PluginSetting never builds one from a session.
		SettingsApi settingsApi = getDirectContext().getSettingsManagerDirect().getSettingsApi();
		return new PluginSetting(settingsApi);
	}

	/** @see SessionServiceProvider#createDirectCommandProxyInstance(Class) */
	@Override
	public <T extends DirectServerCommand> T createDirectCommandProxyInstance(Class<T> desiredCommandClass)
			throws ServiceException {

		// Every command instance from this provider comes from the one shared direct context.
		return (getDirectContext()).createDirectCommandInstance(desiredCommandClass);

	}

	/** @see SessionServiceProvider#createFileTransferManager() */
	@Override
	public FileTransferManager createFileTransferManager() throws ServiceException {
		// The server registers no cloud provider configuration, so every protocol gets none.
		return FileTransferManagerFactory.getInstance().createFileTransferManager(protocol -> null);
	}

}
