package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.clientserver.bridge.SessionHolder;
import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

import java.io.Closeable;

/**
 * Represents a logged in user session.</br>
 * 
 * A new user session may be created by using the factory {@link ConnectionFactory}. A session object is used
 * to interact with the CLC Server in an authenticated manner.
 * 
 */
public class ServerSession implements Closeable 
{

    private CLCServerFacade facade;
 
    public ServerSession( CLCServerApi clcServerApi, String username, String password ) 
        throws ServiceException {
        SessionHolder sessionHolder = new SessionHolder( clcServerApi, username, password );
        facade = new ServerFacade( sessionHolder, clcServerApi );
    }
    
    public CLCServerFacade getFacade()
    {
        return facade;
    }

    /**
     * Invalidate the session, deallocating resources 
     */
    public void invalidate() 
    {
        try {
            if( facade!= null ) 
            {
                facade.getLoginManager().doLogout( true );
            }           
            // Reached only when logout returns normally; a vetoed logout skips this, so the facade
            // stays set and a later invalidate or close tries again.
            facade = null;
        } catch( LogoutVetoedException e ) {
            // A vetoed logout leaves the session in place
        }  
        return;
    }

    @Override
    public void close() {
        // After a completed invalidate the facade is null, so repeated close calls do nothing.
        if (facade != null) {
            invalidate();
        }
    }

}
