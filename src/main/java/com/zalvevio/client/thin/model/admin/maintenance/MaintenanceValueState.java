/*
 * Maintenance status returned by ServerMaintenanceApi.isMaintenanceModeEnabled: a message, an
 * enabled flag and the MaintenanceState that applies, serializable for Java and GWT RPC.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class MaintenanceValueState implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String maintenanceMessage;
    /**
     * Null until set, so readers must handle the case where no state was chosen.
     */
    private MaintenanceState maintenanceState;
    /**
     * A primitive, so it reads false, never null, when unset.
     */
    private boolean maintenanceModeEnabled;

    public MaintenanceValueState() {
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public MaintenanceState getMaintenanceState() {
        return maintenanceState;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public void setMaintenanceMessage(String maintenanceMessage) {
        this.maintenanceMessage = maintenanceMessage;
    }

    public void setMaintenanceModeEnabled(boolean maintenanceModeEnabled) {
        this.maintenanceModeEnabled = maintenanceModeEnabled;
    }

    public void setMaintenanceState(MaintenanceState maintenanceState) {
        this.maintenanceState = maintenanceState;
    }
}
