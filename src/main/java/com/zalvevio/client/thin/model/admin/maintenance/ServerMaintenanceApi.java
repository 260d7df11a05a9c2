package com.zalvevio.client.thin.model.admin.maintenance;

public interface ServerMaintenanceApi {

    void invalidateUserHttpSessions(java.lang.String message) throws com.zalvevio.client.thin.model.exceptions.ServiceException;

    com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState isMaintenanceModeEnabled();

    com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads maintenanceRequestListOfCrashedThreads() throws com.zalvevio.client.thin.model.exceptions.ServiceException;

    void serverRestartAllNodes() throws com.zalvevio.client.thin.model.exceptions.ServiceException;

    void serverShutDownAllNodes() throws com.zalvevio.client.thin.model.exceptions.ServiceException;

    void setMaintenanceModeEnabled(com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue maintenanceState);
}
