package com.zalvevio.client.thin.model.direct.cloud;

public class SafeFileCopyResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> destinationFiles;

    public SafeFileCopyResponse() {
    }

    public java.util.List<com.zalvevio.client.thin.model.clcurl.ClcUrlParameter> getDestinationFiles() {
        return destinationFiles;
    }
}
