package com.zalvevio.client.thin.model.direct.cloud;

public class CloudStorageValidationResponses implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public CloudStorageValidationResponses() {
    }
}
