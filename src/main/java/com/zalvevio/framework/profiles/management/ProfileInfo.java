package com.zalvevio.framework.profiles.management;

import java.util.Objects;

/**
 * What the profile repository keeps about one user profile: its identity, the product and version
 * it is made for, where it comes from (remote) and where its local copy is. Written to and read
 * from the repository file with Jackson, through the getters and setters. Profiles are equal when
 * their ids are.
 */
public class ProfileInfo {

    private String id;
    private String name;
    private String productId;
    private String productVersion;
    private String version;
    private String remoteLocation;
    private String localLocation;
    private long lastUsed;
    private boolean synced;

    public ProfileInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    /**
     * The version of the profile itself; a remote profile with another version is copied again.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(String remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public String getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(String localLocation) {
        this.localLocation = localLocation;
    }

    /**
     * When the profile was last made active, in milliseconds since the epoch.
     */
    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProfileInfo)) {
            return false;
        }
        return Objects.equals(id, ((ProfileInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
