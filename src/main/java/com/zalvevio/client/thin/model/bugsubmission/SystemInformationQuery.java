/*
 * Describes which system information to collect. It holds four flags (audit log, configurations,
 * setup status and server log files), an audit log query, three user-supplied text fields, and a
 * nested query of the same type. It is serializable for Java and GWT RPC, and it only stores
 * choices without acting on them.
 */
package com.zalvevio.client.thin.model.bugsubmission;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.log.LogQuery;

import java.io.Serializable;

public class SystemInformationQuery implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * These three free-text fields are null until set and are stored exactly as given, with no
     * format check on the email address.
     */
    private String addStaticUserEmailAddress;
    private String addStaticUserErrorDescription;
    private String addStaticUserStackTrace;
    /**
     * Kept separately from queryAuditlog, so the query may be set while the flag is false, or the
     * reverse.
     */
    private LogQuery auditLogQuery;
    /**
     * Has the same type as this class, so one query can carry another; it is null until set.
     */
    private SystemInformationQuery jobnodesQuery;
    /**
     * All four flags default to false, so a new query asks for none of these items.
     */
    private boolean queryAuditlog;
    private boolean queryConfigurations;
    private boolean queryServerCheckSetupStatus;
    private boolean queryServerLogFiles;

    public SystemInformationQuery() {
    }

    public String getAddStaticUserEmailAddress() {
        return addStaticUserEmailAddress;
    }

    public String getAddStaticUserErrorDescription() {
        return addStaticUserErrorDescription;
    }

    public String getAddStaticUserStackTrace() {
        return addStaticUserStackTrace;
    }

    public LogQuery getAuditLogQuery() {
        return auditLogQuery;
    }

    public SystemInformationQuery getJobnodesQuery() {
        return jobnodesQuery;
    }

    public boolean isQueryAuditlog() {
        return queryAuditlog;
    }

    public boolean isQueryConfigurations() {
        return queryConfigurations;
    }

    public boolean isQueryServerCheckSetupStatus() {
        return queryServerCheckSetupStatus;
    }

    public boolean isQueryServerLogFiles() {
        return queryServerLogFiles;
    }

    public void setAddStaticUserEmailAddress(String addStaticUserEmailAddress) {
        this.addStaticUserEmailAddress = addStaticUserEmailAddress;
    }

    public void setAddStaticUserErrorDescription(String addStaticUserErrorDescription) {
        this.addStaticUserErrorDescription = addStaticUserErrorDescription;
    }

    public void setAddStaticUserStackTrace(String addStaticUserStackTrace) {
        this.addStaticUserStackTrace = addStaticUserStackTrace;
    }

    public void setAuditLogQuery(LogQuery auditLogQuery) {
        this.auditLogQuery = auditLogQuery;
    }

    public void setJobnodesQuery(SystemInformationQuery jobnodesQuery) {
        this.jobnodesQuery = jobnodesQuery;
    }

    public void setQueryAuditlog(boolean queryAuditlog) {
        this.queryAuditlog = queryAuditlog;
    }

    public void setQueryConfigurations(boolean queryConfigurations) {
        this.queryConfigurations = queryConfigurations;
    }

    public void setQueryServerCheckSetupStatus(boolean queryServerCheckSetupStatus) {
        this.queryServerCheckSetupStatus = queryServerCheckSetupStatus;
    }

    public void setQueryServerLogFiles(boolean queryServerLogFiles) {
        this.queryServerLogFiles = queryServerLogFiles;
    }
}
