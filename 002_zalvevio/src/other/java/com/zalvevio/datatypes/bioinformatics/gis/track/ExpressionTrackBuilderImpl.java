/*
 * Builds an expression track. The constructor creates an empty track for the given genome and
 * expression view and passes it, with the name, to the generic track builder. finish completes the
 * build by handing the inherited finish the expression track type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Implementation of {@linkplain ExpressionTrackBuilder}
 *
 */
public class ExpressionTrackBuilderImpl
	extends AbstractTrackBuilder<Feature, ExpressionTrack, ExpressionTracklet>
	implements ExpressionTrackBuilder
{
	/**
	 * Package-private; the chosen view is fixed here because it is passed into the track when the
	 * track is created.
	 */
	ExpressionTrackBuilderImpl(String name, Genome genome, ExpressionView.View view)
	{
		super(name, new ExpressionTrackImpl(genome, view));
	}

	@Override
	public ExpressionTrack finish()
	{
		// Supplies the singleton expression track type to the generic finish.
		return super.finish(ExpressionTrackType.INSTANCE);
	}
}
