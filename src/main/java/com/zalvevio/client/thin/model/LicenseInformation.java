package com.zalvevio.client.thin.model;

public class LicenseInformation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private int borrowPeriod;
    private String comment;
    private int expires;
    private String featureId;
    private String featureName;
    private String licensee;
    private int majorVersion;
    private int minorVersion;
    private String path;
    private int type;
    private java.lang.String orderId;

    public LicenseInformation() {
    }

    public int getBorrowPeriod() {
        return borrowPeriod;
    }

    public String getComment() {
        return comment;
    }

    public int getExpires() {
        return expires;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getLicensee() {
        return licensee;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public void setBorrowPeriod(int arg0) {
        this.borrowPeriod = arg0;
    }

    public void setComment(java.lang.String arg0) {
        this.comment = arg0;
    }

    public void setExpires(int arg0) {
        this.expires = arg0;
    }

    public void setFeatureId(java.lang.String arg0) {
        this.featureId = arg0;
    }

    public void setFeatureName(java.lang.String arg0) {
        this.featureName = arg0;
    }

    public void setLicensee(java.lang.String arg0) {
        this.licensee = arg0;
    }

    public void setOrderId(java.lang.String arg0) {
        this.orderId = arg0;
    }

    public void setPath(java.lang.String arg0) {
        this.path = arg0;
    }

    public void setType(int arg0) {
        this.type = arg0;
    }
}
