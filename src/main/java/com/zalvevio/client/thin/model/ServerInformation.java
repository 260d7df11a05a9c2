package com.zalvevio.client.thin.model;

public class ServerInformation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object externalApplicationSupportedContainerizationTypes;
    private java.lang.Object jobNodes;
    private boolean maintenanceValue;
    private java.lang.Object productName;
    private long serverFacadeVersion;
    private boolean binaryUploadAllowed;
    private boolean databaseEnabled;
    private boolean debugMode;
    private boolean limitedMode;
    private boolean validLicense;

    public ServerInformation() {
    }

    public java.lang.Object getExternalApplicationSupportedContainerizationTypes() {
        return externalApplicationSupportedContainerizationTypes;
    }

    public java.lang.Object getJobNodes() {
        return jobNodes;
    }

    public boolean getMaintenanceValue() {
        return maintenanceValue;
    }

    public java.lang.Object getProductName() {
        return productName;
    }

    public long getServerFacadeVersion() {
        return serverFacadeVersion;
    }

    public boolean isBinaryUploadAllowed() {
        return binaryUploadAllowed;
    }

    public boolean isDatabaseEnabled() {
        return databaseEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLimitedMode() {
        return limitedMode;
    }

    public boolean isValidLicense() {
        return validLicense;
    }
}
