package com.zalvevio.client.thin.model.direct.cloud;

public class SafeFileCopyEntity implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter clcServerObjectUrl;
    private com.zalvevio.client.thin.model.clcurl.ClcUrlParameter destinationUrl;
    private boolean booleanValue;

    public SafeFileCopyEntity() {
    }

    public SafeFileCopyEntity(com.zalvevio.client.thin.model.clcurl.ClcUrlParameter clcServerObjectUrl, com.zalvevio.client.thin.model.clcurl.ClcUrlParameter destinationUrl, boolean arg2) {
        this.clcServerObjectUrl = clcServerObjectUrl;
        this.destinationUrl = destinationUrl;
        this.booleanValue = arg2;
    }
}
