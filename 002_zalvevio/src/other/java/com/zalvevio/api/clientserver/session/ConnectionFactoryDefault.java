/*
 * Resolves one server service when constructed and creates sessions from it with the given
 * credentials. Unlike ConnectionFactory.createSession, it bypasses the shared port cache, and its
 * ServerPort is kept only long enough to get the service.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.ServerPort;
import com.zalvevio.api.clientserver.bridge.SessionApi;
import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.MalformedURLException;

public class ConnectionFactoryDefault extends ConnectionFactory
{
	private CLCScienceServerService service;

	public ConnectionFactoryDefault(String serverUrl, String baseUrlPath) throws MalformedURLException
	{
		service = new ServerPort(serverUrl, baseUrlPath).getService();
	}

	public ServerSession createSession(String user, String passord) throws ServiceException
	{
		SessionApi sessionApi = new SessionApi(service);
		return new ServerSession(sessionApi.getApi(), user, passord);
	}

}
