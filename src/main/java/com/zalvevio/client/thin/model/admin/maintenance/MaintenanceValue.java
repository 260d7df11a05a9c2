/*
 * Carries a maintenance message and a maintenance-mode flag; it is the argument type of
 * ServerMaintenanceApi.setMaintenanceModeEnabled.
 */
package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class MaintenanceValue implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String maintenanceMessage;
    /**
     * A boxed Boolean, so it is null until set, unlike the primitive flag in
     * MaintenanceValueState.
     */
    private Boolean maintenanceModeEnabled;

    public MaintenanceValue() {
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public Boolean getMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public void setMaintenanceMessage(String maintenanceMessage) {
        this.maintenanceMessage = maintenanceMessage;
    }

    public void setMaintenanceModeEnabled(Boolean maintenanceModeEnabled) {
        this.maintenanceModeEnabled = maintenanceModeEnabled;
    }
}
