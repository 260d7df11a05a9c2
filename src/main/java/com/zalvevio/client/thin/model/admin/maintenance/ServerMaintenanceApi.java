/*
 * Declares the server maintenance operations: ending user HTTP sessions with a message, reading
 * and setting maintenance mode, listing crashed threads, and restarting or shutting down all
 * nodes; each may throw ServiceException.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ServerMaintenanceApi {

    void invalidateUserHttpSessions(String message) throws ServiceException;

    MaintenanceValueState isMaintenanceModeEnabled() throws ServiceException;

    CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException;

    void serverRestartAllNodes() throws ServiceException;

    void serverShutDownAllNodes() throws ServiceException;

    void setMaintenanceModeEnabled(MaintenanceValue maintenanceState) throws ServiceException;
}
