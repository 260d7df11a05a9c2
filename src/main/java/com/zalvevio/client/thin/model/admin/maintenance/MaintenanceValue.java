package com.zalvevio.client.thin.model.admin.maintenance;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class MaintenanceValue implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String maintenanceMessage;
    private boolean maintenanceModeEnabled;

    public MaintenanceValue() {
    }

    public String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public boolean getMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public void setMaintenanceMessage(String maintenanceMessage) {
        this.maintenanceMessage = maintenanceMessage;
    }

    public void setMaintenanceModeEnabled(boolean maintenanceModeEnabled) {
        this.maintenanceModeEnabled = maintenanceModeEnabled;
    }
}
