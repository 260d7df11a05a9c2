/*
 * Tracklet typed on DoubleSource, bound to a GraphTrack, exposing its values through
 * asDoubleSource.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;

public interface GraphTracklet extends Tracklet<DoubleSource> {

    @Override
    public GraphTrack getTrack();

    public DoubleSource asDoubleSource();
}
