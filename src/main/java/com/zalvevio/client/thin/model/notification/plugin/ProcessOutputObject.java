/*
 * A ClcUrlParameter that also records which process produced it. It declares only Serializable,
 * not GWT's IsSerializable.
 */
package com.zalvevio.client.thin.model.notification.plugin;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class ProcessOutputObject extends ClcUrlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originatingProcessId;

    public ProcessOutputObject() {
    }

    /**
     * Fills the three inherited values through their setters, because those fields belong to
     * ClcUrlParameter, and then stores originatingProcessId.
     */
    public ProcessOutputObject(String resourceName, String clcUrl, String clcShortUrl, String originatingProcessId) {
        setResourceName(resourceName);
        setClcUrl(clcUrl);
        setClcShortUrl(clcShortUrl);
        this.originatingProcessId = originatingProcessId;
    }

    public String getOriginatingProcessId() {
        return originatingProcessId;
    }

    public void setOriginatingProcessId(String originatingProcessId) {
        this.originatingProcessId = originatingProcessId;
    }
}
