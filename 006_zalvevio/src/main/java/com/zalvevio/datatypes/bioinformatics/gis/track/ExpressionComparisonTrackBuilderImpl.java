/*
 * Builder for expression comparison tracks: the constructor hands a new
 * ExpressionComparisonTrackImpl for the genome and expression type to AbstractTrackBuilder, and
 * finish completes it with the expression comparison track type and casts the result back.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class ExpressionComparisonTrackBuilderImpl extends AbstractTrackBuilder<Feature, ExpressionComparisonTrack, FeatureTracklet> implements ExpressionComparisonTrackBuilder {

    /**
     * The constructor is package-private, so builders can only be created from within this
     * package.
     */
    ExpressionComparisonTrackBuilderImpl(final String name, final Genome genome, final ExpressionComparisonTrack.ExpressionType type) {
        super(name, new ExpressionComparisonTrackImpl(genome, type));
    }

    @Override
    public ExpressionComparisonTrack finish() {
        return (ExpressionComparisonTrack) super.finish(ExpressionComparisonTrackType.INSTANCE);
    }
}
