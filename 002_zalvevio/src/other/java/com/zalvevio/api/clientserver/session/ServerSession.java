/*
 * Wraps a server facade built from an API handle and credentials, and ends the session by logging
 * out through the facade's login manager. After a successful logout the facade becomes null, so
 * further calls do nothing and getFacade returns null. A vetoed logout is swallowed and leaves the
 * facade set, so close can try again.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.SessionHolder;
import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

import java.io.Closeable;

public class ServerSession implements Closeable
{

	private CLCServerFacade facade;

	public ServerSession(CLCServerApi api, String user, String password) throws ServiceException
	{

		SessionHolder sessionApi = new SessionHolder(api, user, password);
		facade = new ServerFacade(sessionApi, api);
	}

	public CLCServerFacade getFacade()
	{
		return facade;
	}

	public void invalidate()
	{
		try
		{
			if (facade != null)
			{
				facade.getLoginManager().doLogout(true);
			}
			facade = null;

		}
		catch (LogoutVetoedException e)
		{
			/* ignore */
		}
	}

	@Override
	public void close()
	{
		if (facade != null)
		{
			invalidate();
		}
	}

}
