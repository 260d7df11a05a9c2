package com.zalvevio.client.thin.model.direct.cloud;

public class SafeFileCopyRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyEntity> safeFileCopyEntities;

    public SafeFileCopyRequest() {
    }

    public java.util.List<com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyEntity> getSafeFileCopyEntities() {
        return safeFileCopyEntities;
    }
}
