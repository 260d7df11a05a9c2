package com.zalvevio.client.thin.model.clcurl;

public class ClcUrlParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String clcShortUrl;
    private java.lang.String clcUrl;
    private java.lang.String persistenceModelId;
    private java.lang.String resourceName;
    private String url;
    private boolean empty;

    public ClcUrlParameter() {
    }

    public ClcUrlParameter(java.lang.String name, java.lang.String url) {
        this.clcUrl = name;
        this.url = url;
    }

    public String getClcShortUrl() {
        return clcShortUrl;
    }

    public java.lang.String getClcUrl() {
        return clcUrl;
    }

    public java.lang.String getPersistenceModelId() {
        return persistenceModelId;
    }

    public java.lang.String getResourceName() {
        return resourceName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setClcUrl(java.lang.String arg0) {
        this.clcUrl = arg0;
    }

    public void setResourceName(java.lang.String arg0) {
        this.resourceName = arg0;
    }
}
