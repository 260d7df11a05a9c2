package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

/**
 * Builds a graphlet tracklet for one chromosome, graphlet by graphlet. cleanup() discards a
 * builder that is not finished.
 */
public interface GraphletTrackletBuilder extends Cleanupable {

    void add(Graphlet graphlet);

    GraphletTracklet finish();
}
