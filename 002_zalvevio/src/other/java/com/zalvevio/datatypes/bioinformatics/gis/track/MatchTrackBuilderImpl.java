/*
 * Builds a match track from scattered local alignments. The constructor creates an empty track for
 * the genome and passes it, with a name, to the generic builder. The finish methods complete the
 * build with the match track type, and one of them also passes a name.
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
 * Default Implementation of {@linkplain MatchTrackBuilder}
 *
 */
public class MatchTrackBuilderImpl
	extends AbstractTrackBuilder<ScatteredLocalAlignment, MatchTrack, MatchTracklet>
	implements MatchTrackBuilder
{
	/**
	 * Package-private, so builders are created only from this package.
	 */
	MatchTrackBuilderImpl(String name, Genome genome)
	{
		super(name, new MatchTrackImpl(genome));
	}

	@Override
	public MatchTrack finish()
	{
		return super.finish(MatchTrackType.INSTANCE);
	}

	/**
	 * Same as finish() but also hands a name to the inherited finish, for callers that name the
	 * track only when the build is completed.
	 */
	public MatchTrack finish(String name)
	{
		return super.finish(MatchTrackType.INSTANCE, name);
	}
}
