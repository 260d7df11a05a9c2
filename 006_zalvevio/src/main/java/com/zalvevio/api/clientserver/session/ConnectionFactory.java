/*
 * Hands out ServerSession objects and keeps a shared, lock-guarded list of ServerPort bridges, so
 * a call whose host and port give a bridge equal to a cached one reuses that bridge. createSession
 * finds or inserts the bridge under the list's lock. It then builds a SessionApi over the bridge
 * and wraps its API in a new session outside the lock.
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

/*
 * Caches ServerPort instances so that API clients creating sessions against the same
 * server share one bridge instead of each building their own.
 */
public class ConnectionFactory {

    private static List<ServerPort> cachedPorts;

    /**
     * The limit is checked before each insert, so the list can reach maxPorts + 1 entries: at 11
     * entries an insert first drops index 0, which leaves 11 again.
     */
    private static int maxPorts = 10;

    static {
        cachedPorts = Collections.synchronizedList( new ArrayList<ServerPort>() );
    }

    public static ServerSession createSession (String host, String port, String username, String password)
        throws MalformedURLException, ProcessNotFoundException, ServiceException
    {

        ServerPort cachedBridge = null;
        synchronized (cachedPorts) {
            ServerPort bridge = new ServerPort (host, port);
            if (!cachedPorts.contains (bridge)) {
                addToCache (bridge);
            }
            // indexOf relies on ServerPort equality; if an equal bridge was already cached, that
            // older instance is returned and the new one is dropped.
            cachedBridge = cachedPorts.get (cachedPorts.indexOf (bridge));
        }

        return createFromCached (cachedBridge, username, password);
     }

    private static void addToCache (ServerPort bridge) {
        // evict the oldest entry once the cache is over its limit
        if (cachedPorts.size() > maxPorts) {
            cachedPorts.remove (0);
        }
        cachedPorts.add (bridge);
    }

    private static ServerSession createFromCached (ServerPort bridge, String username, String password)
            throws MalformedURLException, ProcessNotFoundException, ServiceException {
        SessionApi sessionApi = new SessionApi (bridge);
        return new ServerSession (sessionApi.getApi(), username, password);
    }

}
