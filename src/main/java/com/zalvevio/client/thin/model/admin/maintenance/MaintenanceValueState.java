package com.zalvevio.client.thin.model.admin.maintenance;

public class MaintenanceValueState implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String maintenanceMessage;
    private boolean maintenanceModeEnabled;
    private com.zalvevio.client.thin.model.admin.maintenance.MaintenanceState maintenanceState;

    public MaintenanceValueState() {
    }

    public void setMaintenanceMessage(java.lang.String arg0) {
        this.maintenanceMessage = arg0;
    }

    public void setMaintenanceModeEnabled(boolean arg0) {
        this.maintenanceModeEnabled = arg0;
    }

    public void setMaintenanceState(com.zalvevio.client.thin.model.admin.maintenance.MaintenanceState arg0) {
        this.maintenanceState = arg0;
    }
}
