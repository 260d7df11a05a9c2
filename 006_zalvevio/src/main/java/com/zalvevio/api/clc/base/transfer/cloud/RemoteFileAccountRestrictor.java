package com.zalvevio.api.clc.base.transfer.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents which remote file accounts that are configured on a CLC Server
 * and actually allowed to be used when browsing for a location to browse from.
 */
public class RemoteFileAccountRestrictor {

    private List<String> browsableRemoteFileAccountIDs;

    /**
     * With no IDs, the list stays empty and the public-buckets ID is not added.
     */
    public RemoteFileAccountRestrictor() {
        this(Collections.emptyList());
    }

    public RemoteFileAccountRestrictor(List<String> browsableRemoteFileAccountIDs) {
        // The input is copied, so later changes to the caller's list have no effect here. The
        // public-buckets ID is appended only when at least one account ID is given.
        this.browsableRemoteFileAccountIDs = new ArrayList<>(browsableRemoteFileAccountIDs);
        // If the list of browsable account IDs is not empty, we need to add
        // the public-buckets-location-account-id to the list:
        if (!browsableRemoteFileAccountIDs.isEmpty()) {
            this.browsableRemoteFileAccountIDs.add("public-buckets-location-account-id");
        }
    }

    public List<String> getBrowsableRemoteFileAccountIDs() {
        return browsableRemoteFileAccountIDs;
    }

    /**
     * The list includes the added public-buckets ID, and element order counts for equality.
     */
    @Override
    public int hashCode() {
        return Objects.hash(browsableRemoteFileAccountIDs);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof RemoteFileAccountRestrictor))
            return false;
        RemoteFileAccountRestrictor other = (RemoteFileAccountRestrictor) obj;
        return Objects.equals(browsableRemoteFileAccountIDs, other.browsableRemoteFileAccountIDs);
    }

}
