/*
 * Scores the regions of a feature track against a peak-shape filter and returns the scored track.
 * validate checks regions before running the base checks, and call() then picks the
 * PeakShapeTracks.buildTracks overload by mode: the fixed-window modes pass a bin size, while
 * REGION does not. History is attached to the result before it is returned.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSScoreRegionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.genomics.base.algo.peakshape.PeakShapeTracks;

final class ScoreRegionBuilderImpl extends PeakShapeBuilderBase<PKSScoreRegionBuilder> implements PKSScoreRegionBuilder {

   private FeatureTrack regions = null;
   /**
    * When minScore is never set, NaN is what reaches buildTracks.
    */
   private double minScore = Double.NaN;

   public ScoreRegionBuilderImpl() {
      super("Scoring regions");
   }

   @Override
   public PKSScoreRegionBuilder regions(FeatureTrack regions) {
      this.regions = regions;
      return this;
   }

   @Override
   public PKSScoreRegionBuilder minScore(double val) {
      this.minScore = val;
      return this;
   }

   @Override
   void validate() {
      // Regions are checked before the base checks, so a missing regions track is reported first.
      Null.check(regions);
      super.validate();
   }

   @Override
   public FeatureTrack call() throws InterruptedException {
      validate();
      if (!Null.isEmpty(getActivityName())) {
         getActivity().setCurrentActivity(getActivityName());
      }
      final FeatureTrack result;
      // validate has already null-checked the mode, so the switch never sees null;
      // FIXED_AROUND_CENTER and FIXED_AROUND_MAX share the bin-size path.
      switch (getMode()) {
         case FIXED_AROUND_CENTER:
         case FIXED_AROUND_MAX:
            result = PeakShapeTracks.buildTracks(getName2(), getSize(), getBinSize(), getInputs(), getFilter(), regions, minScore, getActivity());
            break;
         case REGION:
            result = PeakShapeTracks.buildTracks(getName2(), getSize(), getInputs(), getFilter(), regions, minScore, getActivity());
            break;
         default:
            throw new IllegalStateException();
      }
      AlgoHistoryWriter.addEnrichedHistory(result, getHistory(), getIgnoredKeys());
      return result;
   }

   @Override
   public String toString() {
      // Reads the inputs list, so it assumes inputs were already set.
      return String.format("[Score region: name=%s, mode=%s, ninputs=%d, nbins=%d, binSize=%d ]",
              getName2(), getMode(), getInputs().size(), getSize(), getBinSize());
   }

   @Override
   public PKSScoreRegionBuilder build() {
      return this;
   }
}
