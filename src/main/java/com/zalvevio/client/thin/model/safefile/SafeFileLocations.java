/*
 * Holds a list of SafeFileLocation entries plus two single locations, superLocation and
 * continuationLocation, returned together as one serializable unit; the list starts empty and both
 * single locations start null.
 */
package com.zalvevio.client.thin.model.safefile;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SafeFileLocations implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private SafeFileLocation continuationLocation;
    private List<SafeFileLocation> safeFileLocations = new ArrayList<>();
    private SafeFileLocation superLocation;

    public SafeFileLocations() {
    }

    public SafeFileLocation getContinuationLocation() {
        return continuationLocation;
    }

    public List<SafeFileLocation> getSafeFileLocations() {
        return safeFileLocations;
    }

    public SafeFileLocation getSuperLocation() {
        return superLocation;
    }

    public void setContinuationLocation(SafeFileLocation continuationLocation) {
        this.continuationLocation = continuationLocation;
    }

    /**
     * This overload is chosen for ArrayList arguments and assigns the same field as the List
     * overload below, so either call replaces the whole list rather than adding to it.
     */
    public void setSafeFileLocations(ArrayList<SafeFileLocation> safeFileLocations) {
        this.safeFileLocations = safeFileLocations;
    }

    public void setSafeFileLocations(List<SafeFileLocation> safeFileLocations) {
        this.safeFileLocations = safeFileLocations;
    }

    public void setSuperLocation(SafeFileLocation superLocation) {
        this.superLocation = superLocation;
    }
}
