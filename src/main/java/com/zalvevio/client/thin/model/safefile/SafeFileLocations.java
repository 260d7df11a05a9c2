package com.zalvevio.client.thin.model.safefile;

public class SafeFileLocations implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.safefile.SafeFileLocation continuationLocation;
    private java.util.List<com.zalvevio.client.thin.model.safefile.SafeFileLocation> safeFileLocations;
    private com.zalvevio.client.thin.model.safefile.SafeFileLocation superLocation;

    public SafeFileLocations() {
    }

    public com.zalvevio.client.thin.model.safefile.SafeFileLocation getContinuationLocation() {
        return continuationLocation;
    }

    public java.util.List<com.zalvevio.client.thin.model.safefile.SafeFileLocation> getSafeFileLocations() {
        return safeFileLocations;
    }

    public com.zalvevio.client.thin.model.safefile.SafeFileLocation getSuperLocation() {
        return superLocation;
    }

    public void setContinuationLocation(com.zalvevio.client.thin.model.safefile.SafeFileLocation arg0) {
        this.continuationLocation = arg0;
    }

    public void setSafeFileLocations(java.util.ArrayList<com.zalvevio.client.thin.model.safefile.SafeFileLocation> arg0) {
        this.safeFileLocations = arg0;
    }

    public void setSafeFileLocations(java.util.List<com.zalvevio.client.thin.model.safefile.SafeFileLocation> arg0) {
        this.safeFileLocations = arg0;
    }

    public void setSuperLocation(com.zalvevio.client.thin.model.safefile.SafeFileLocation arg0) {
        this.superLocation = arg0;
    }
}
