/*
 * Declares the server maintenance operations as direct server commands by joining
 * ServerMaintenanceApi with DirectServerCommand. Each inherited operation is re-declared with
 * @Override and keeps its signature and its ServiceException. An implementer of this type supplies
 * session invalidation, switching and querying maintenance mode, shutdown and restart of all
 * nodes, and the crashed-thread listing.
 */
package com.zalvevio.api.clc.commands.direct.model.maintenance;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ServerMaintenanceApiDirect extends ServerMaintenanceApi, DirectServerCommand {

    @Override
    void invalidateUserHttpSessions(String userName) throws ServiceException;

    @Override
    void setMaintenanceModeEnabled(MaintenanceValue value) throws ServiceException;

    @Override
    MaintenanceValueState isMaintenanceModeEnabled() throws ServiceException;

    @Override
    void serverShutDownAllNodes()  throws ServiceException;

    @Override
    void serverRestartAllNodes()  throws ServiceException;

    @Override
    CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException;

}
