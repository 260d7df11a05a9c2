package com.zalvevio.client.thin.model.direct.pluginmanager;

public class LicenseRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public LicenseRequest() {
    }
}
