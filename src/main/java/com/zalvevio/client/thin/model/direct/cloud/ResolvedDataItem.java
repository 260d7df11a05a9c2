/*
 * Describes one resolved data item: its size as a long, a reason text for when it could not be
 * resolved, and three flags. A fresh item reads size 0, a null reason and all flags false. A zero
 * size alone cannot tell an empty item from one whose size was never set. The class has no logic
 * tying the reason to the other fields.
 */
package com.zalvevio.client.thin.model.direct.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ResolvedDataItem implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private long size;
    private String unResolvableReason;
    private boolean clcReferencesData;
    private boolean folder;
    private boolean inCloudCache;

    public ResolvedDataItem() {
    }

    public long getSize() {
        return size;
    }

    public String getUnResolvableReason() {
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

    public void setClcReferencesData(boolean clcReferencesData) {
        this.clcReferencesData = clcReferencesData;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setInCloudCache(boolean inCloudCache) {
        this.inCloudCache = inCloudCache;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUnResolvableReason(String unResolvableReason) {
        this.unResolvableReason = unResolvableReason;
    }
}
