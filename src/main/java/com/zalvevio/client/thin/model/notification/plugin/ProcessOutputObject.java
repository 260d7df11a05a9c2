package com.zalvevio.client.thin.model.notification.plugin;

public class ProcessOutputObject implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String clcUrl;
    private java.lang.String originatingProcessId;
    private java.lang.String resourceName;
    private java.lang.String processID;

    public ProcessOutputObject() {
    }

    public ProcessOutputObject(java.lang.String resourceName, java.lang.String clcUrl, java.lang.String clcShortUrl, java.lang.String processID) {
        this.resourceName = resourceName;
        this.clcUrl = clcUrl;
        this.originatingProcessId = clcShortUrl;
        this.processID = processID;
    }

    public java.lang.String getClcUrl() {
        return clcUrl;
    }

    public java.lang.String getOriginatingProcessId() {
        return originatingProcessId;
    }

    public java.lang.String getResourceName() {
        return resourceName;
    }
}
