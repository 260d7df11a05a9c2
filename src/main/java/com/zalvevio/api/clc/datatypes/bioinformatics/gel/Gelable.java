package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * A data object that can be shown as a simulated agarose gel: lanes of bands, and markers the user
 * places.
 */
public interface Gelable extends ClcObject {

    int nrOfLanes();

    void addLane(GelLane lane);

    void removeLane(int nr);

    void removeLane(GelLane lane);

    List<GelLane> getLanes();

    /**
     * @return the length of the shortest band of all lanes
     */
    int getMinBandLength();

    /**
     * @return the lowest band position, as last calculated
     */
    float getMinBandPosition();

    /**
     * Calculates the lowest band position of all lanes.
     */
    float calculateMinBandPosition();

    /**
     * Scales the band positions of all lanes to the given minimum band length.
     */
    void normalize(int min);

    List<Integer> getUserMarkers();

    /**
     * @return true when the markers changed
     */
    boolean setUserMarkers(List<Integer> markers);
}
