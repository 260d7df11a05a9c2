package com.zalvevio.server.managers.settings.api;

import com.zalvevio.api.clc.commands.direct.model.setting.SettingsApiDirect;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * This class obtains a session with the master node and from there generates
 * the SettingsApi
 */
public class SettingsRemote extends Settings {

	/** The node where to connect */
	private Node node;

	public SettingsRemote(CLCServerApplicationSession user, Node node) {
		super(user);
		this.node = node;
	}

	/**
	 * @see Settings#createApi()
	 */
	@Override
	public SettingsApi createApi() throws ServiceException {
		// Opens a new client session to the master on each call. Settings caches the result, so
		// this runs once per Settings object.
		try {

			// create a client session to the master node and obtain a facade in
			// order to instantiate the command with it
			CLCServerFacade facade = ConnectionFactory.createSession(node.getServiceHost(), node.getServicePort(),
					user.getUsername(), new String(user.getPassword())).getFacade();

			// Create a command factory
			ServerDirectCommandFactory factory = new ServerDirectCommandFactory(BaseImplementationProvider.getInstance(),
					facade);

			// this is the command to execute
			SettingsApiDirect settingsApiDirect = (SettingsApiDirect) factory
					.createDirectServerCommand(SettingsApiDirect.class);

			return settingsApiDirect;

		} catch (ServiceException e) {
			// A ServiceException passes through unchanged. Any other failure, including runtime
			// exceptions from the connection, is wrapped, so callers only ever see
			// ServiceException.
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

}
