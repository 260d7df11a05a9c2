package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.List;

/**
 * Contains an ordered set of Tracks.
 */
public interface TrackCollection {

    /**
     * Gets the Tracks.
     *
     * @return All Tracks.
     */
    List<Track<?>> getTracks();

    /**
     * Gets the number of tracks.
     *
     * @return Number of tracks.
     */
    public int getCount();

    /**
     * Determines if a track can be placed at the specified index.
     *
     * @param track Track to potentially place.
     * @param index Index to place the specified track at.
     * @return {@code true} if the specified track can be placed at the given
     * index, {@code false} otherwise.
     */
    boolean canPlaceAt(Track<?> track, int index);

    /**
     * Determines if a track can be placed in the track collection.
     *
     * @param track Track to potentially place.
     * @return {@code true} if the specified track can be placed, {@code false}
     * otherwise.
     */
    boolean accepts(Track<?> track);

   

    /**
     * Gives the index of the track in this TrackCollection.
     */
     int indexOf(Track<?> track);
}
