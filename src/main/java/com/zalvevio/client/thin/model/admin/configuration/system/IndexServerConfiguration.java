package com.zalvevio.client.thin.model.admin.configuration.system;

public class IndexServerConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private boolean local;

    public IndexServerConfiguration() {
    }

    public String getUrl() {
        return url;
    }

    public boolean isLocal() {
        return local;
    }
}
