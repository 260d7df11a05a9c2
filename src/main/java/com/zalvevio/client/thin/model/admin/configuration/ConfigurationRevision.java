/*
 * Serializable record of a configuration's provenance: who last changed it and when, with which
 * product name and version, plus where and when it was downloaded and a zone id string. All values
 * are stored as given; times are longs, and nothing here converts them using zoneId.
 */
package com.zalvevio.client.thin.model.admin.configuration;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ConfigurationRevision implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private long downloadedAtEpoch;
    private String downloadedFromUrl;
    private String lastChangeByUser;
    /**
     * A long, not a date object; a new instance holds 0 unless it is set here or through the
     * two-argument constructor.
     */
    private long lastChangeDate;
    private String lastChangeProductName;
    /**
     * A single long version, like the facade version in ServerInformation.
     */
    private long lastChangeProductVersion;
    private String zoneId;

    public ConfigurationRevision() {
    }

    /**
     * Sets only the change user and date; download fields, product fields and zoneId keep their
     * defaults of null or 0 until set.
     */
    public ConfigurationRevision(String lastChangeByUser, long lastChangeDate) {
        this.lastChangeByUser = lastChangeByUser;
        this.lastChangeDate = lastChangeDate;
    }

    public long getDownloadedAtEpoch() {
        return downloadedAtEpoch;
    }

    public String getDownloadedFromUrl() {
        return downloadedFromUrl;
    }

    public String getLastChangeByUser() {
        return lastChangeByUser;
    }

    public long getLastChangeDate() {
        return lastChangeDate;
    }

    public String getLastChangeProductName() {
        return lastChangeProductName;
    }

    public long getLastChangeProductVersion() {
        return lastChangeProductVersion;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setDownloadedAtEpoch(long downloadedAtEpoch) {
        this.downloadedAtEpoch = downloadedAtEpoch;
    }

    public void setDownloadedFromUrl(String downloadedFromUrl) {
        this.downloadedFromUrl = downloadedFromUrl;
    }

    public void setLastChangeByUser(String lastChangeByUser) {
        this.lastChangeByUser = lastChangeByUser;
    }

    public void setLastChangeDate(long lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public void setLastChangeProductName(String lastChangeProductName) {
        this.lastChangeProductName = lastChangeProductName;
    }

    public void setLastChangeProductVersion(long lastChangeProductVersion) {
        this.lastChangeProductVersion = lastChangeProductVersion;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }
}
