package com.zalvevio.server.configuration;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * Implement this interface if you want to be notified when a server configuration change has been applied.
 */
public interface ServerConfigurationChangeListener {

    /**
     * The server configuration change has been applied.
     * You can install new plugins, or anything similar needed for the change to take effect.
     *
     * @param conf The new configuration
     * @param oldConf the old configuration - use for determining what might have changed.
     * @param ctx The CLCServerApplicationSession
     * @throws com.zalvevio.client.thin.model.exceptions.ServiceException
     */
    public void serverConfigurationChange(ServerConfiguration conf, ServerConfiguration oldConf, CLCServerApplicationSession ctx)
        throws ServiceException;

    /**
     * Something happened during the server configuration change.
     * The application should roll back its changes. If you had started background processes, such as plugin installation, you should terminate it.
     * @param conf The new requested configuration
     * @param oldConf The old configuration, which may not have been changed yet.
     * @param ctx The CLCServerApplicationSession
     */
    public void serverConfigurationChangeFailed(ServerConfiguration conf, ServerConfiguration oldConf, CLCServerApplicationSession ctx);

    /**
     * What module are you interested in?
     * @return The ServerConfigurationModule you are interested in.
     */
    public ServerConfigurationModule getCallBackModuleOfInterest();
}
