/*
 * Serializable bean (plain Java and GWT RPC) carrying server facts: which containerization types
 * external applications support, how many job nodes there are, a maintenance value, the product
 * name, a facade version number and five boolean flags. Every value arrives through a setter; the
 * class computes nothing and checks nothing.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization.ContainerizationType;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerInformation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list rather than null; the getter returns this same list, so changes made
     * through it land here.
     */
    private List<ContainerizationType> externalApplicationSupportedContainerizationTypes = new ArrayList<>();
    /**
     * Count kept as an int, 0 until set.
     */
    private int jobNodes;
    /**
     * Whatever MaintenanceValue object is set; null on a new instance.
     */
    private MaintenanceValue maintenanceValue;
    private String productName;
    /**
     * A single long, unlike the three int parts of VersionValue.
     */
    private long serverFacadeVersion;
    /**
     * The five flags below default to false, so an instance fresh from the no-arg constructor
     * reports no upload permission, no database, no debug or limited mode and no valid license
     * until set.
     */
    private boolean binaryUploadAllowed;
    private boolean databaseEnabled;
    private boolean debugMode;
    private boolean limitedMode;
    private boolean validLicense;

    public ServerInformation() {
    }

    public List<ContainerizationType> getExternalApplicationSupportedContainerizationTypes() {
        return externalApplicationSupportedContainerizationTypes;
    }

    public int getJobNodes() {
        return jobNodes;
    }

    public MaintenanceValue getMaintenanceValue() {
        return maintenanceValue;
    }

    public String getProductName() {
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

    public void setBinaryUploadAllowed(boolean binaryUploadAllowed) {
        this.binaryUploadAllowed = binaryUploadAllowed;
    }

    public void setDatabaseEnabled(boolean databaseEnabled) {
        this.databaseEnabled = databaseEnabled;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setExternalApplicationSupportedContainerizationTypes(List<ContainerizationType> externalApplicationSupportedContainerizationTypes) {
        this.externalApplicationSupportedContainerizationTypes = externalApplicationSupportedContainerizationTypes;
    }

    public void setJobNodes(int jobNodes) {
        this.jobNodes = jobNodes;
    }

    public void setLimitedMode(boolean limitedMode) {
        this.limitedMode = limitedMode;
    }

    public void setMaintenanceValue(MaintenanceValue maintenanceValue) {
        this.maintenanceValue = maintenanceValue;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setServerFacadeVersion(long serverFacadeVersion) {
        this.serverFacadeVersion = serverFacadeVersion;
    }

    public void setValidLicense(boolean validLicense) {
        this.validLicense = validLicense;
    }
}
