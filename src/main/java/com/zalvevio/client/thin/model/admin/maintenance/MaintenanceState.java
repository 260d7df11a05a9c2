/*
 * Names three maintenance states, one each for logout, shutdown and restart.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

public enum MaintenanceState {
    MAINTENANCE_ON_LOGOUT, MAINTENANCE_ON_SHUTDOWN, MAINTENANCE_ON_RESTART;
}
