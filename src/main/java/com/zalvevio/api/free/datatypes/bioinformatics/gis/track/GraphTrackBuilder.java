/*
 * Specializes the track builder to double-value sources, graph tracks and graph tracklets.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;

public interface GraphTrackBuilder extends TrackBuilder<DoubleSource, GraphTrack, GraphTracklet> {

    GraphTrack finish();
}
