package com.zalvevio.client.thin.model.admin.configuration;

public class ConfigurationRevision implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long downloadedAtEpoch;
    private String downloadedFromUrl;
    private java.lang.Object lastChangeByUser;
    private long lastChangeDate;
    private java.lang.Object lastChangeProductName;
    private long lastChangeProductVersion;
    private String zoneId;
    private java.lang.String username;

    public ConfigurationRevision() {
    }

    public ConfigurationRevision(java.lang.String username, long arg1) {
        this.username = username;
        this.downloadedAtEpoch = arg1;
    }

    public long getDownloadedAtEpoch() {
        return downloadedAtEpoch;
    }

    public String getDownloadedFromUrl() {
        return downloadedFromUrl;
    }

    public java.lang.Object getLastChangeByUser() {
        return lastChangeByUser;
    }

    public long getLastChangeDate() {
        return lastChangeDate;
    }

    public java.lang.Object getLastChangeProductName() {
        return lastChangeProductName;
    }

    public long getLastChangeProductVersion() {
        return lastChangeProductVersion;
    }

    public String getZoneId() {
        return zoneId;
    }
}
