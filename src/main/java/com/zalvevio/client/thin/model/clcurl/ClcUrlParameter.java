/*
 * Holds a reference to a stored resource as several string forms (full URL, short URL, plain URL,
 * model id) plus a resource name.
 */
package com.zalvevio.client.thin.model.clcurl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ClcUrlParameter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String clcShortUrl;
    private String clcUrl;
    private String persistenceModelId;
    private String resourceName;
    private String url;

    public ClcUrlParameter() {
    }

    /**
     * Sets only resourceName and clcUrl; the other three strings stay null.
     */
    public ClcUrlParameter(String resourceName, String clcUrl) {
        this.resourceName = resourceName;
        this.clcUrl = clcUrl;
    }

    public String getClcShortUrl() {
        return clcShortUrl;
    }

    public String getClcUrl() {
        return clcUrl;
    }

    public String getPersistenceModelId() {
        return persistenceModelId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Looks at clcUrl alone: with url set to a value but clcUrl set to "", this still returns
     * true.
     */
    public boolean isEmpty() {
        return clcUrl == null || clcUrl.length() == 0;
    }

    public void setClcShortUrl(String clcShortUrl) {
        this.clcShortUrl = clcShortUrl;
    }

    public void setClcUrl(String clcUrl) {
        this.clcUrl = clcUrl;
    }

    public void setPersistenceModelId(String persistenceModelId) {
        this.persistenceModelId = persistenceModelId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
