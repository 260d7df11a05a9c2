package com.zalvevio.client.thin.model.direct.cloud;

public class ResolvedDataItem implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object size;
    private java.lang.Object unResolvableReason;
    private boolean clcReferencesData;
    private boolean folder;
    private boolean inCloudCache;

    public ResolvedDataItem() {
    }

    public java.lang.Object getSize() {
        return size;
    }

    public java.lang.Object getUnResolvableReason() {
        return unResolvableReason;
    }

    public boolean isClcReferencesData() {
        return clcReferencesData;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isInCloudCache() {
        return inCloudCache;
    }
}
