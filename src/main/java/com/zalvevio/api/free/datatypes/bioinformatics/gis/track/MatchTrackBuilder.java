package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public interface MatchTrackBuilder extends TrackBuilder<ScatteredLocalAlignment, MatchTrack, MatchTracklet> {

    MatchTrack finish();

    /**
     * Finishes the track; a genome made from the tracklets' chromosomes gets the given name.
     */
    MatchTrack finish(String genomeName);
}
