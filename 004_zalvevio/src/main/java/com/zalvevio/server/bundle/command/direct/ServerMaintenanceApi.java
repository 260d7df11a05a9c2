/*
 * Exposes server maintenance operations by forwarding every call unchanged to the maintenance API
 * held by the injected direct server context. These cover invalidating a user's HTTP sessions,
 * switching and reading maintenance mode, shutting down or restarting all nodes, and listing
 * crashed threads. The class keeps no state beyond directContext, so that field must be set before
 * any method runs, or each call fails with NullPointerException. ServiceExceptions from the
 * delegate pass through as they are.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.clc.commands.direct.model.maintenance.ServerMaintenanceApiDirect;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;

public class ServerMaintenanceApi implements ServerMaintenanceApiDirect {

    @DirectResource
    public DirectServerContext directContext;

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.ServerMaintenanceManger";
    }

    @Override
    public String getName() {
        return "Admin Maintenance External API";
    }

    @Override
    public void invalidateUserHttpSessions(String userid) throws ServiceException {
        directContext.getServerMaintenanceApi().invalidateUserHttpSessions(userid);
    }

    @Override
    public void setMaintenanceModeEnabled(MaintenanceValue isEnabled) throws ServiceException {
        directContext.getServerMaintenanceApi().setMaintenanceModeEnabled(isEnabled);
    }

    /**
     * Only the two read-only queries are marked never to be audit-logged; the state-changing calls
     * carry no such annotation.
     */
    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public MaintenanceValueState isMaintenanceModeEnabled() throws ServiceException {
        return directContext.getServerMaintenanceApi().isMaintenanceModeEnabled();
    }

    @Override
    public void serverShutDownAllNodes() throws ServiceException {
        directContext.getServerMaintenanceApi().serverShutDownAllNodes();
    }

    @Override
    public void serverRestartAllNodes() throws ServiceException {
        directContext.getServerMaintenanceApi().serverRestartAllNodes();
    }

    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException {
        return directContext.getServerMaintenanceApi().maintenanceRequestListOfCrashedThreads();
    }
}
