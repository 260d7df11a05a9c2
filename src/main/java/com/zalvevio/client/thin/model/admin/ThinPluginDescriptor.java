package com.zalvevio.client.thin.model.admin;

public class ThinPluginDescriptor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object betaVersion;
    private java.lang.Object buildId;
    private java.lang.Object classification;
    private boolean cpaFile;
    private java.lang.Object deniedMsg;
    private java.lang.Object description;
    private java.lang.String id;
    private java.lang.String name;
    private java.lang.Object vendorName;
    private com.zalvevio.client.thin.model.admin.ThinPluginVersion version;
    private boolean beta;
    private boolean denied;
    private boolean disabled;

    public ThinPluginDescriptor() {
    }

    public java.lang.Object getBetaVersion() {
        return betaVersion;
    }

    public java.lang.Object getBuildId() {
        return buildId;
    }

    public java.lang.Object getClassification() {
        return classification;
    }

    public boolean getCpaFile() {
        return cpaFile;
    }

    public java.lang.Object getDeniedMsg() {
        return deniedMsg;
    }

    public java.lang.Object getDescription() {
        return description;
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.Object getVendorName() {
        return vendorName;
    }

    public com.zalvevio.client.thin.model.admin.ThinPluginVersion getVersion() {
        return version;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isDenied() {
        return denied;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setId(java.lang.String arg0) {
        this.id = arg0;
    }

    public void setName(java.lang.String arg0) {
        this.name = arg0;
    }
}
