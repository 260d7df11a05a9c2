/*
 * Creates an empty track builder that matches the kind of an existing feature track, for the same
 * genome and with a new name, and forwards all tracklet calls to it. Expression comparison tracks
 * get an expression comparison builder that keeps the source track's expression type. Every other
 * track gets a plain feature track builder. build() finishes whichever builder was made, so
 * callers can fill and finish either kind through one type.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrack;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.ExpressionComparisonTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class FeatureTrackBuilderWrapper implements TrackBuilder<Feature, FeatureTrack, FeatureTracklet> {

  private final FeatureTrack track;
  /**
   * Holds either an ExpressionComparisonTrackBuilder or a FeatureTrackBuilder, depending on the
   * source track seen in the constructor.
   */
  private final TrackBuilder<Feature, ? extends FeatureTrack, FeatureTracklet> builder;

  public FeatureTrackBuilderWrapper(FeatureTrack track, String name) {
    this.track = track;


    Genome genome = track.getGenome();
    if (track instanceof ExpressionComparisonTrack) {
      ExpressionComparisonTrack expTrack = (ExpressionComparisonTrack) track;
      builder = ClcFactoryManager.getInstance().getClcTrackFactory().
        createExpressionComparisonTrackBuilder(name, genome,
        expTrack.getExpressionType());
    } else {
      // The factory returns a FeatureTrackBuilder, and a raw cast is used to store it in the
      // wildcard-typed field.
      builder = (TrackBuilder) FactoryManager.getInstance().getTrackFactory().
        createFeatureTrackBuilder(name, genome);
    }
  }

  public FeatureTrack build() {
    try {
      // The expression builder is finished without arguments, because its track type comes from
      // the expression type given at creation.
      if (builder instanceof ExpressionComparisonTrackBuilder) {
        return ((ExpressionComparisonTrackBuilder) builder).finish();
      }
    } catch (IllegalStateException ex) {
      throw passThrough(ex);
    }

    try {
      if ((Object) builder instanceof FeatureTrackBuilder) {
        FeatureTrackBuilder f = (FeatureTrackBuilder) (Object) builder;
        // The plain builder is finished with the source track's own type, so the result has the
        // same feature track type as its source.
        return f.finish((FeatureTrackType) track.getTrackType());
      }
    } catch (IllegalStateException ex) {
      throw passThrough(ex);
    }
    // Reached only if the builder is neither of the two kinds the constructor creates.
    throw new IllegalStateException();
  }

  @Override
  public void add(FeatureTracklet tracklet) {
    builder.add(tracklet);
  }

  @Override
  public void put(int i, FeatureTracklet tracklet) {
    builder.put(i, tracklet);
  }

  @Override
  public void putAtChromosomePosition(FeatureTracklet tracklet) {
    builder.putAtChromosomePosition(tracklet);
  }

  @Override
  public void cleanup() {
    builder.cleanup();
  }

  private static IllegalStateException passThrough(IllegalStateException ex) {
    return ex;
  }
}
