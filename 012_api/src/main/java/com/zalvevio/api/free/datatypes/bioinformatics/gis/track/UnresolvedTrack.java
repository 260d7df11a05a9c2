/*
 * Track over untyped items whose tracklets are looked up one chromosome at a time.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

/**
 * Track interface of the {@link UnresolvedTrackType}.
 */
public interface UnresolvedTrack extends Track<Object> {

    UnresolvedTracklet getTracklet(Chromosome chromosome);

    default List<UnresolvedTracklet> getTracklets() {
        List<UnresolvedTracklet> resolvedTracks = new ArrayList<>();
        // Builds a new list on each call, with one tracklet per chromosome in the genome's
        // iteration order.
        for (Chromosome chromosome : getGenome()) {
            resolvedTracks.add(getTracklet(chromosome));
        }
        return resolvedTracks;
    }

}
