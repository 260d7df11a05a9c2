package com.zalvevio.client.thin.model.direct.cloud;

public class ResolveSizeResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.direct.cloud.ResolvedDataItem> dataItems;

    public ResolveSizeResult() {
    }

    public java.util.List<com.zalvevio.client.thin.model.direct.cloud.ResolvedDataItem> getDataItems() {
        return dataItems;
    }
}
