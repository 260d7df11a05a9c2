package com.zalvevio.client.thin.model.direct.pluginmanager;

public class LicenseRequestResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public LicenseRequestResult() {
    }
}
