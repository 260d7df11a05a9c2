package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.List;

/**
 * Groups tracks together.
 * <p>
 * The ordering of tracks in the container is important, but which
 * specific order it is, is not.
 */
public interface TrackContainer {

    /**
     * @return The tracks of this container.
     * The order of the tracks is important.
     */
    public List<Track<?>> getTracks();
    
    /**
     * @return The number of tracks.
     */
    public int size();
    
    /**
     * Adds a new track to this track list.
     * @param track Track to add 
     * @param pos Position to add a track
     * @return {@code true} if the track was added, {@code false} otherwise.
     */
    public boolean add(Track<?> track, int pos);
    
    /**
     * Removes a track from this track list.
     * @param track Track to remove 
     * @return {@code true} if the track was removed, {@code false} otherwise.
     */
    public boolean remove(Track<?> track);
    
    /**
     * 
     * @param track The track to find the index of
     * @return The index of the specified track, or {@code -1} if this track list does
     * not contain this track. 
     */
    public int indexOf(Track<?> track);
}
