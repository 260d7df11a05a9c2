/*
 * Builds a match track of scattered local alignments on a new MatchTrackImpl for the given genome
 * and finishes it with the single match track type. Adding tracklets is left to the base builder;
 * only finishing is defined here.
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
 * Match track builder.
 */
public class MatchTrackBuilderImpl extends AbstractTrackBuilder<ScatteredLocalAlignment, MatchTrack, MatchTracklet> implements MatchTrackBuilder
{

  MatchTrackBuilderImpl(final String baseName, final Genome genome)
  {
    super(baseName, new MatchTrackImpl(genome));
  }


  @Override
  public MatchTrack finish()
  {
    // Always finishes with MatchTrackType.INSTANCE, leaving the name to the base builder.
    return super.finish(MatchTrackType.INSTANCE);
  }

  @Override
  public MatchTrack finish(final String name)
  {
    // Passes the caller's name on with the fixed match track type.
    return super.finish(MatchTrackType.INSTANCE, name);
  }

}
