/*
 * Builds a band track for a genome: the constructor gives AbstractTrackBuilder a new BandTrackImpl
 * for that genome, and finish completes it with BandTrackType.INSTANCE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class BandTrackBuilderImpl extends AbstractTrackBuilder<Feature, BandTrack, BandTracklet> implements BandTrackBuilder {

    /**
     * Package-private, so only code in this package can create the builder.
     */
    BandTrackBuilderImpl(String name, Genome genome) {
        super(name, new BandTrackImpl(genome));
    }

    /**
     * Narrows the superclass's finish to BandTrack by fixing the track type.
     */
    public BandTrack finish() {
        return super.finish(BandTrackType.INSTANCE);
    }
}
