package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

/**
 * Tracklet of an {@link UnresolvedTrack}: stands for the tracklet of a track that is not (yet)
 * resolved.
 */
public interface UnresolvedTracklet extends Tracklet<Object> {

    @Override
    UnresolvedTrack getTrack();
}
