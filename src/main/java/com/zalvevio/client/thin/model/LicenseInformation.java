/*
 * Plain serializable bean holding one license's details: feature id and name, licensee, order id,
 * path, comment and several int values. It only stores what its setters are given, with no checks
 * or derived values; ints start at 0 and strings at null.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class LicenseInformation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private int borrowPeriod;
    private String comment;
    /**
     * An int like borrowPeriod; this class fixes no unit for it, and 0 is just the unset default.
     */
    private int expires;
    /**
     * featureId and featureName are separate strings; nothing here keeps them in step.
     */
    private String featureId;
    private String featureName;
    private String licensee;
    /**
     * The version is split across majorVersion and minorVersion, so 2.5 is held as 2 and 5.
     */
    private int majorVersion;
    private int minorVersion;
    private String orderId;
    private String path;
    /**
     * Bare int code; no enum or range check limits which values it takes.
     */
    private int type;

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

    public String getOrderId() {
        return orderId;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public void setBorrowPeriod(int borrowPeriod) {
        this.borrowPeriod = borrowPeriod;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }
}
