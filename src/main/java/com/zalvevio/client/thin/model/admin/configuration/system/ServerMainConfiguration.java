/*
 * Top-level server settings, extending ServerConfiguration: file compression, index server, upload
 * size limit, persistence models, mail and session timeout. The index and model parts are created
 * up front but the mail part is not, so a new instance has non-null index and model objects and a
 * null SMTP object.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;

public class ServerMainConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compressed as new files are by default (PackedFileImpl), until the administrator says otherwise.
     */
    private Boolean clcFileCompressionEnabled = Boolean.TRUE;
    /**
     * A fresh server has no index server URL, so it indexes in-process.
     */
    private IndexServerConfiguration indexServerConfiguration = new IndexServerConfiguration();
    /**
     * Zero after construction; the class applies no limit or range check of its own.
     */
    private long maxServletUploadSizeBytes;
    /**
     * Starts as an empty ModelConfiguration whose arrays are all null, so the getter is non-null
     * until the setter is passed null.
     */
    private ModelConfiguration modelConfiguration = new ModelConfiguration();
    /**
     * Unlike the index and model parts, this starts null, so callers must create one before
     * filling in mail settings.
     */
    private SMTPConfiguration smtpConfiguration;
    /**
     * Counted in seconds and zero after construction, with no range check here.
     */
    private int userSessionTimeOutSeconds;

    public ServerMainConfiguration() {
    }

    /**
     * Returns a boxed Boolean, so the setter may have stored null, and auto-unboxing that value
     * throws NullPointerException.
     */
    public Boolean getClcFileCompressionEnabled() {
        return clcFileCompressionEnabled;
    }

    public IndexServerConfiguration getIndexServerConfiguration() {
        return indexServerConfiguration;
    }

    public long getMaxServletUploadSizeBytes() {
        return maxServletUploadSizeBytes;
    }

    public ModelConfiguration getModelConfiguration() {
        return modelConfiguration;
    }

    public SMTPConfiguration getSmtpConfiguration() {
        return smtpConfiguration;
    }

    public int getUserSessionTimeOutSeconds() {
        return userSessionTimeOutSeconds;
    }

    public void setClcFileCompressionEnabled(Boolean clcFileCompressionEnabled) {
        this.clcFileCompressionEnabled = clcFileCompressionEnabled;
    }

    public void setIndexServerConfiguration(IndexServerConfiguration indexServerConfiguration) {
        this.indexServerConfiguration = indexServerConfiguration;
    }

    public void setMaxServletUploadSizeBytes(long maxServletUploadSizeBytes) {
        this.maxServletUploadSizeBytes = maxServletUploadSizeBytes;
    }

    public void setModelConfiguration(ModelConfiguration modelConfiguration) {
        this.modelConfiguration = modelConfiguration;
    }

    public void setSmtpConfiguration(SMTPConfiguration smtpConfiguration) {
        this.smtpConfiguration = smtpConfiguration;
    }

    public void setUserSessionTimeOutSeconds(int userSessionTimeOutSeconds) {
        this.userSessionTimeOutSeconds = userSessionTimeOutSeconds;
    }
}
