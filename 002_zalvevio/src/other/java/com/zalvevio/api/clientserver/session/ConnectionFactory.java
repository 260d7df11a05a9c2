/*
 * Creates server sessions, reusing ServerPort objects kept in a bounded static cache and matched
 * by ServerPort equality. createSession builds a candidate port, adds it if no equal one is
 * cached, then uses the cached instance so equal requests share one port. Each call still builds a
 * fresh SessionApi and ServerSession.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.ServerPort;
import com.zalvevio.api.clientserver.bridge.SessionApi;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A factory for creating a <code>ServerSession</code>
 */
public class ConnectionFactory
{

	/**
	 * Creates a session for the specified client credential.<br>
	 * The server url part is split into "serverurl" and "port" number.
	 */
	public static ServerSession createSession(String serverUrl, String baseUrlPath, String user, String passord)
			throws MalformedURLException, ProcessNotFoundException, ServiceException
	{
		ServerPort serverPort = null;
		// Locking the list makes the contains, add, indexOf and get calls one atomic step. A
		// synchronizedList alone guards only single calls.
		synchronized (cachedPorts)
		{
			serverPort = new ServerPort(serverUrl, baseUrlPath);
			if (!cachedPorts.contains(serverPort))
			{
				ConnectionFactory.addToCache(serverPort);
			}
			// This takes the cached equal instance, so the new candidate is dropped when one
			// already existed.
			serverPort = cachedPorts.get(cachedPorts.indexOf(serverPort));
		}
		return ConnectionFactory.createFromCached(serverPort, user, passord);
	}

	/**
	 * Server ports are cached and reused between sessions.
	 */

	private static List<ServerPort> cachedPorts = Collections.synchronizedList(new ArrayList<ServerPort>());
	private static int maxPorts = 10;

	private static void addToCache(ServerPort port)
	{
		// The check runs before the add, so the cache can hold 11 ports. At 10 entries nothing is
		// evicted and the add makes 11. At 11 the oldest entry (index 0) is removed, then the add
		// restores 11.
		if (cachedPorts.size() > maxPorts)
		{
			cachedPorts.remove(0);
		}
		cachedPorts.add(port);
	}

	private static ServerSession createFromCached(ServerPort port, String user, String passord) throws MalformedURLException, ProcessNotFoundException, ServiceException
	{
		SessionApi sessionApi = new SessionApi(port);
		return new ServerSession(sessionApi.getApi(), user, passord);
	}

}
