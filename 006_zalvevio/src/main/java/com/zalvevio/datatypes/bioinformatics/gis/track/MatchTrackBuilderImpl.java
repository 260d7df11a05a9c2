/*
 * Builds a match track for a genome. The constructor creates an empty match track for that genome
 * and hands it, with the name, to the shared track builder base. Both finish variants complete the
 * track as the one match track type, and the second also passes on a genome name.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Impl of MatchTrackBuilder interface.
 */
public class MatchTrackBuilderImpl extends AbstractTrackBuilder<ScatteredLocalAlignment, MatchTrack, MatchTracklet> implements MatchTrackBuilder {
    /**
     * Package-private, so instances come from code in this package.
     */
    MatchTrackBuilderImpl(String name, Genome genome) {
        super(name, new MatchTrackImpl(genome));
    }

    public MatchTrack finish() {
        // Always uses the single shared match track type instance.
        return finish(MatchTrackType.INSTANCE);
    }

    public MatchTrack finish(String genomeName) {
        return finish(MatchTrackType.INSTANCE, genomeName);
    }
}
