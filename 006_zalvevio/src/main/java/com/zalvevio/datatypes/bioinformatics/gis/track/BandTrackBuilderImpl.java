/*
 * Builds a BandTrack for a genome. It hands a name and a new BandTrackImpl to the generic track
 * builder, then finishes with the band track type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Builder implementation for {@link BandTrack} instances.
 *
 */
public class BandTrackBuilderImpl extends AbstractTrackBuilder<Cytoband, BandTrack, BandTracklet> implements BandTrackBuilder {
    /**
     * Package-private, so instances are created only within this package.
     */
    BandTrackBuilderImpl(String name, Genome genome) {
        super(name, new BandTrackImpl(genome));
    }

    @Override
    public BandTrack finish() {
        // Finishes with the BandTrackType singleton. The cast to BandTrack matches the
        // BandTrackImpl passed to the base constructor.
        return (BandTrack) super.finish((TrackType) BandTrackType.INSTANCE);
    }


}
