/*
 * Adds direct server commands to the maintenance API: ending a user's HTTP sessions, switching and
 * querying maintenance mode, shutting down or restarting all nodes, listing crashed threads and
 * reading or writing the user home configuration.
 */
package com.zalvevio.api.clc.commands.direct.model.maintenance;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.admin.userhome.PersistenceModelUserHomeConfiguration;
import com.zalvevio.client.thin.model.admin.userhome.UserHomeConfigurationWrite;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ServerMaintenanceApiDirect extends ServerMaintenanceApi, DirectServerCommand {

    /**
     * Every method in this interface declares ServiceException as its only checked exception.
     */
    void invalidateUserHttpSessions(String user) throws ServiceException ;
    void setMaintenanceModeEnabled(MaintenanceValue mv) throws ServiceException;
    /**
     * The query returns a MaintenanceValueState, not a boolean, while the setter takes a
     * MaintenanceValue, so the two directions use different types.
     */
    MaintenanceValueState isMaintenanceModeEnabled() throws ServiceException;
    void serverShutDownAllNodes() throws ServiceException;
    void serverRestartAllNodes() throws ServiceException;
    CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException;
    
    /**
     * Reading returns PersistenceModelUserHomeConfiguration, but writing takes the separate
     * UserHomeConfigurationWrite type, so a value read cannot be passed straight back.
     */
    PersistenceModelUserHomeConfiguration readPersistenceModelsUserHomeConfiguration() throws ServiceException;
    void writePersistenceModelUserHomeConfiguration(UserHomeConfigurationWrite uhcw) throws ServiceException;    
}
