/*
 * Builds an expression track for a genome: the constructor gives AbstractTrackBuilder a new
 * ExpressionTrackImpl for that genome, and finish completes it with ExpressionTrackType.INSTANCE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class ExpressionTrackBuilderImpl extends AbstractTrackBuilder<Feature, ExpressionTrack, ExpressionTracklet> implements ExpressionTrackBuilder {
    /**
     * Package-private, so only code in this package can create the builder.
     */
    ExpressionTrackBuilderImpl(String name, Genome genome) {
        super(name, new ExpressionTrackImpl(genome));
    }

    /**
     * Narrows the superclass's finish to ExpressionTrack by fixing the track type.
     */
    public ExpressionTrack finish() {
        return super.finish(ExpressionTrackType.INSTANCE);
    }
}
