package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.ServerPort;
import com.zalvevio.api.clientserver.bridge.SessionApi;
import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.MalformedURLException;

/**
 * This Factory must be initialized with the server's host and port, at creation time.
 * Subsequent sessions opened will go to this Server.<P>
 * Typical usage:
 * <PRE>
 *     ConnectionFactoryDefault connectionFactoryDefault = new ConnectionFactoryDefault (host, port);
 *     ServerSession session = connectionFactoryDefault.createSession(login, password);
 * </PRE>
 */
public class ConnectionFactoryDefault extends ConnectionFactory
{
    private CLCScienceServerService service;

    /**
     * The port is built once here, so a malformed address fails at construction and not per
     * session.
     */
    public ConnectionFactoryDefault (String defaultHost, String defaultPort) throws MalformedURLException
    {
        ServerPort defaultBridge = new ServerPort (defaultHost, defaultPort);
        service = defaultBridge.getService();
    }

    /**
     * Every call opens a new SessionApi and ServerSession over the same service; the static cache
     * in ConnectionFactory is not used.
     */
    public ServerSession createSession (String username, String password) throws ServiceException 
    {
        SessionApi sa = new SessionApi (service);
        return new ServerSession (sa.getApi(), username, password);
    }

}
