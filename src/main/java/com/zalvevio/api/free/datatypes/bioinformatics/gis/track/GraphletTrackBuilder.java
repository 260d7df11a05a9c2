package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

public interface GraphletTrackBuilder extends TrackBuilder<Graphlet, GraphletTrack, GraphletTracklet> {

    GraphletTrack finish();

    /**
     * Finishes the track; a genome made from the tracklets' chromosomes gets the given name.
     */
    GraphletTrack finish(String name);
}
