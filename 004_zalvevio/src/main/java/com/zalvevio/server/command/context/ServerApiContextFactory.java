/*
 * Builds a DirectServerContext through which a server-side direct command reaches its managers and
 * facades. createContext returns an anonymous context that creates most services on first request
 * and reuses them for its lifetime, all bound to the constructor's session and servlet context.
 * Subclasses pick the LocalServerFacade behind the local facade by implementing createFacade,
 * which runs only on the first getLocalServerFacade call, including one made through
 * createDirectCommandInstance.
 */
package com.zalvevio.server.command.context;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.managers.direct.SafeFileManagerDirect;
import com.zalvevio.server.managers.direct.SettingsManagerDirect;
import com.zalvevio.server.managers.maintenance.ServerMaintenanceManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.services.local.LocalServerFacade;

import java.net.MalformedURLException;

import javax.servlet.ServletContext;

public abstract class ServerApiContextFactory
{
	/**
	 * Session whose user, password and admin rights every object made by the context is bound to;
	 * subclasses also read it in createFacade.
	 */
	protected CLCServerApplicationSession userContext;
	protected ServletContext servletContext;

	public ServerApiContextFactory(CLCServerApplicationSession userContext, ServletContext servletContext)
	{
		this.userContext = userContext;
		this.servletContext = servletContext;
	}

	abstract protected LocalServerFacade createFacade();

	public DirectServerContext createContext()
	{
		DirectServerContext context = new DirectServerContext()
		{

			// Lazily filled caches: each getter below fills its field on first call, so repeated
			// calls on one context return the same instance, while every new context from
			// createContext starts empty.
			private SafeFileManagerDirect safeFileManagerDirect = null;
			private PersistenceModelDirect persistenceModelDirect = null;
			private CLCServerFacade localServerFacade = null;
			private CLCServerFacade masterFacade = null;
			private SettingsManagerDirect settingsManagerDirect = null;

			@Override
			public SafeFileManagerDirect getSafeFileManagerDirect() throws ServiceException
			{
				if (safeFileManagerDirect == null)
				{
					safeFileManagerDirect = new SafeFileManagerDirect(userContext, SafeFileManager.getInstance());
				}
				return safeFileManagerDirect;
			}

			@Override
			public PersistenceModelDirect getPersistenceModelDirect() throws ServiceException
			{
				if (persistenceModelDirect == null)
				{
					persistenceModelDirect = new PersistenceModelDirect(userContext);
				}
				return persistenceModelDirect;
			}

			@Override
			public CLCServerFacade getLocalServerFacade() throws ServiceException
			{
				if (localServerFacade == null)
				{
					localServerFacade = createFacade().getLocalServerFacade();
				}
				return localServerFacade;
			}

			@Override
			public SettingsManagerDirect getSettingsManagerDirect() throws ServiceException
			{
				if (settingsManagerDirect == null)
				{
					settingsManagerDirect = new SettingsManagerDirect(userContext);
				}
				return settingsManagerDirect;
			}

			@Override
			public ServerMaintenanceApi getServerMaintenanceApi() throws ServiceException
			{
				// Unlike the other getters, this one builds a new ServerMaintenanceManager on
				// every call.
				return new ServerMaintenanceManager(userContext, servletContext);
			}

			// Builds the command through ServerDirectCommandFactory with the base class loader and
			// the local facade, so the first call here also triggers createFacade; clazz.cast
			// throws ClassCastException if the factory returns an object that is not a clazz.
			@Override
			public <T extends DirectServerCommand> T createDirectCommandInstance(java.lang.Class<T> clazz)
				throws ServiceException
			{
				// instantiate the implementation object for the direct
				// command
				T commandImplementation = clazz.cast(new ServerDirectCommandFactory(BaseImplementationProvider.getClassLoader(), getLocalServerFacade())
					.createDirectServerCommand(clazz));
				return commandImplementation;
			}

			@Override
			public CLCServerFacade getMasterFacade()
				throws ServiceException, MalformedURLException
			{
				CLCServerFacade result = null;
				// Any other server state yields null and no connection is attempted, so callers
				// must handle a null master facade.
				if (!ServerState.EXECUTION_NODE.equals(SlaveNodeManagerImpl.getInstance().getServerState()))
				{
					return null;
				}

				if (masterFacade == null)
				{
					Node masterNode = SlaveNodeManagerImpl.getInstance().getMasterNode();
					// The first call on an execution node opens a session to the master node's
					// service host and port with the current user's name and password and caches
					// its facade; later calls reuse it.
					result = masterFacade = ConnectionFactory
						.createSession(masterNode.getServiceHost(), masterNode.getServicePort(), userContext.getUsername(), String.valueOf(userContext.getPassword()))
						.getFacade();
				}
				else
				{
					result = masterFacade;
				}
				return result;
			}
		};
		return context;
	}
}
