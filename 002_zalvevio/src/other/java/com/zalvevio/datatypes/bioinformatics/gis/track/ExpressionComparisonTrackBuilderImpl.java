/*
 * Builds an expression comparison track. The constructor creates an empty track for the given
 * genome and expression type and passes it, with the name, to the generic track builder. finish
 * completes the build by handing the inherited finish the comparison track type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Implementation of {@linkplain ExpressionComparisonTrackBuilder}
 *
 */
public class ExpressionComparisonTrackBuilderImpl
	extends AbstractTrackBuilder<Feature, ExpressionComparisonTrack, FeatureTracklet>
	implements ExpressionComparisonTrackBuilder
{
	/**
	 * Package-private, so builders are created only from this package; the expression type goes
	 * into the new track, not into the builder.
	 */
	ExpressionComparisonTrackBuilderImpl(String name, Genome genome, ExpressionComparisonTrack.ExpressionType type)
	{
		super(name, new ExpressionComparisonTrackImpl(genome, type));
	}

	@Override
	public ExpressionComparisonTrack finish()
	{
		// Supplies the singleton comparison track type to the generic finish.
		return super.finish(ExpressionComparisonTrackType.INSTANCE);
	}
}
