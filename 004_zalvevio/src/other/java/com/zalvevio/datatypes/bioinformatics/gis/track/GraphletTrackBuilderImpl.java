package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;

/**
 * Graphlet track builder.
 */
public class GraphletTrackBuilderImpl extends AbstractTrackBuilder<Graphlet, GraphletTrack, GraphletTracklet> implements GraphletTrackBuilder
{
  GraphletTrackBuilderImpl(final String baseName, final Genome genome)
  {
    super(baseName, new GraphletTrackImpl(genome));
  }


  @Override
  public GraphletTrack finish()
  {
    // The track type is always the shared GraphletTrackType.INSTANCE; no checks on the added
    // tracklets are made here.
    return super.finish(GraphletTrackType.INSTANCE);
  }

  /**
   * Same as finish(), but the base builder receives the supplied name together with the fixed
   * track type.
   */
  public GraphletTrack finish(final String name)
  {
    return super.finish(GraphletTrackType.INSTANCE, name);
  }

}
