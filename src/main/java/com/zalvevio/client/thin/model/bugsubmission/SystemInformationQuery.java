package com.zalvevio.client.thin.model.bugsubmission;

public class SystemInformationQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String addStaticUserEmailAddress;
    private String addStaticUserErrorDescription;
    private String addStaticUserStackTrace;
    private com.zalvevio.client.thin.model.log.LogQuery auditLogQuery;
    private com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery jobnodesQuery;
    private boolean queryAuditlog;
    private boolean queryConfigurations;
    private boolean queryServerCheckSetupStatus;
    private boolean queryServerLogFiles;

    public SystemInformationQuery() {
    }

    public java.lang.String getAddStaticUserEmailAddress() {
        return addStaticUserEmailAddress;
    }

    public String getAddStaticUserErrorDescription() {
        return addStaticUserErrorDescription;
    }

    public String getAddStaticUserStackTrace() {
        return addStaticUserStackTrace;
    }

    public com.zalvevio.client.thin.model.log.LogQuery getAuditLogQuery() {
        return auditLogQuery;
    }

    public com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery getJobnodesQuery() {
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

    public void setAddStaticUserEmailAddress(java.lang.String arg0) {
        this.addStaticUserEmailAddress = arg0;
    }

    public void setAddStaticUserErrorDescription(java.lang.String arg0) {
        this.addStaticUserErrorDescription = arg0;
    }

    public void setAddStaticUserStackTrace(java.lang.String arg0) {
        this.addStaticUserStackTrace = arg0;
    }

    public void setJobnodesQuery(com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery arg0) {
        this.jobnodesQuery = arg0;
    }

    public void setQueryAuditlog(boolean arg0) {
        this.queryAuditlog = arg0;
    }

    public void setQueryConfigurations(boolean arg0) {
        this.queryConfigurations = arg0;
    }

    public void setQueryServerLogFiles(boolean arg0) {
        this.queryServerLogFiles = arg0;
    }
}
