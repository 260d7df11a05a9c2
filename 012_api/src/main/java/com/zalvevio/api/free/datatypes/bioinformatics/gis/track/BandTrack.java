/*
 * Track of cytobands whose tracklets are typed as BandTracklet.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

public interface BandTrack extends Track<Cytoband> {

    public static final String FEATURE_TYPE = "Cytoband";

    @Override
    BandTracklet getTracklet(Chromosome chromosome);

    @Override
    default List<BandTracklet> getTracklets() {
        List<BandTracklet> tracklets = new ArrayList<>();
        for (Chromosome chromosome : getGenome()) {
            tracklets.add(getTracklet(chromosome));
        }
        return tracklets;
    }
}
