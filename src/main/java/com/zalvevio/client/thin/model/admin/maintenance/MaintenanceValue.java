package com.zalvevio.client.thin.model.admin.maintenance;

public class MaintenanceValue implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String maintenanceMessage;
    private boolean maintenanceModeEnabled;

    public MaintenanceValue() {
    }

    public java.lang.String getMaintenanceMessage() {
        return maintenanceMessage;
    }

    public boolean getMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }
}
