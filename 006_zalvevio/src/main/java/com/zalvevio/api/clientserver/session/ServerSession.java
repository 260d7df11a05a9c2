/*
 * Wraps one logged-in server session: the constructor builds a SessionHolder from the credentials
 * and a ServerFacade over it, and invalidate or close logs out and clears the facade.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.SessionHolder;
import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

import java.io.Closeable;

public class ServerSession implements Closeable {

    private CLCServerFacade facade;

    public ServerSession (CLCServerApi serverApi, String username, String password) throws ServiceException {
        SessionHolder sessionManager = new SessionHolder (serverApi, username, password);
        facade = new ServerFacade (sessionManager, serverApi);
    }

    public CLCServerFacade getFacade() {
        return facade;
    }

    /** Logs out and drops the facade; a vetoed logout leaves the session as it was. */
    public void invalidate() {
        try {
            if (facade != null) {
            	facade.getLoginManager().doLogout (true);
            }
            // Only reached when logout was not vetoed, so a vetoed session keeps its facade and a
            // later close tries the logout again.
            facade = null;
        } catch (LogoutVetoedException ex) {}
    }

    @Override
    public void close() {
        // Once the facade is null, repeated calls do nothing.
        if (facade != null) {
            invalidate();
        }
    }

}
