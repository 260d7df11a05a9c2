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
 * Factory for creating server sessions.
 * 
 * Note: currently this class designed as a static factory, so a static list is needed for caching. The current solution
 * is not the best solution if the number of client server connection is large (hundreds or more).
 */
public class ConnectionFactory {
    
    /**
     * Shared by all callers; the list's own monitor also guards the check-then-add sequence in
     * createSession.
     */
    private static List<ServerPort> cachedPorts = Collections.synchronizedList(new ArrayList<ServerPort>());
    private static int maxPorts = 10;
    

    /**
     * Creates a new session using the supplied parameters. May or may not create new SOAP ports based on what is
     * already in the cache.
     * 
     * @param hostName Server hostname
     * @param port Server port
     * @param username Username
     * @param password Password
     * @return ServerSession based on the parameters
     * @throws MalformedURLException when specified server and port does not conform to HTTP specification
     * @throws ServiceException
     * @throws ProcessNotFoundException
     */

    public static ServerSession createSession( String hostName, String port, String username, String password )
            throws MalformedURLException, ProcessNotFoundException, ServiceException {
        ServerPort serverPort;
        // Locking the list makes contains, add and lookup one atomic step, so two threads asking
        // for the same host and port share one cached ServerPort.
        synchronized( cachedPorts ) {
            ServerPort newPort = new ServerPort( hostName, port );

            // Lookup relies on ServerPort equality; the new port object is kept only when no equal
            // one is cached yet.
            if( ! cachedPorts.contains( newPort ) ) {
                // Purge entries to avoid system getting clogged with SOAP ports.
                addToCache( newPort );
               
            }
            serverPort = cachedPorts.get( cachedPorts.indexOf( newPort ) );
        }

        // Session creation runs outside the lock, so a slow server call does not hold up other
        // callers.
        return createFromCached( serverPort, username, password );

    }

    /**
     * Adds a the specified serverPort to the cache, purging if too many entries
     * @param serverPort ServerPort to add
     */
    private static void addToCache( ServerPort serverPort ) {
        // The size is checked before adding, so the list can reach maxPorts + 1 entries (11 with
        // 10); the oldest, at index 0, is dropped first.
        if( cachedPorts.size() > maxPorts ) {
            cachedPorts.remove( 0 );
        }
        cachedPorts.add( serverPort );
    }

    /**
     * Creates a session object by using the cached port.
     * @param serverPort Cached ServerPort object
     * @param username Username to use
     * @param password Password to use 
     * @return ServerSession object using the specified port and credentials
     * @throws MalformedURLException When the ServerPort object does not contain a valid WSDL url
     * @throws ProcessNotFoundException When the specified service could not be found using the parameters
     * @throws ServiceException When the CLC Server web service threw an exception 
     */
    private static ServerSession createFromCached( ServerPort serverPort, String username, String password )
            throws MalformedURLException,
            ProcessNotFoundException, ServiceException {
        SessionApi port = new SessionApi( serverPort );
        return new ServerSession( port.getApi(), username, password );
    }
    
}
