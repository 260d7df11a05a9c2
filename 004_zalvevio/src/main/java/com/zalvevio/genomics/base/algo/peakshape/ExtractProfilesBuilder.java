/*
 * Builds a list of binned signal profiles, one per region of a feature track, taken across every
 * input. The fluent setters only store settings, and call() checks them through validate() before
 * it does any work. The mode picks the collector: REGION uses a ProfileListSink, and the
 * fixed-width modes use a FixedCenterProfileCollector. Both collectors are driven through
 * ProfileExtractionTools.extractProfiles.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSExtractProfilesBuilder;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.List;

/**
 * Builder for collecting profile graphs within peaks.
 */
public class ExtractProfilesBuilder implements PKSExtractProfilesBuilder {

  private List<PKSBoundedInput> inputs = null;
  private FeatureTrack track = null;
  private PKSTools.Mode mode = null;
  private int binCount = 0;
  private int binSize = 0;
  private Activity activity = null;

  @Override
  public PKSExtractProfilesBuilder input(List<PKSBoundedInput> inputs) {
    try {
      // A null or empty input list is rejected at once, so inputs.size() later in call() and
      // toString() has at least one sample.
      if (Null.isEmpty(inputs)) {throw new IllegalArgumentException();}
    } catch (IllegalArgumentException ex) {
      throw passThrough(ex);
    }this.inputs = inputs;

    return this;
  }

  @Override
  public PKSExtractProfilesBuilder extractResize(int nbins) {
    // Any earlier binSize is kept, but REGION mode never reads it.
    this.binCount = nbins;
    this.mode = PKSTools.Mode.REGION;
    return this;
  }

  @Override
  public PKSExtractProfilesBuilder extractAroundCenter(int nbins, int binSize) {
    this.binCount = nbins;
    this.binSize = binSize;
    // Calling this after extractResize replaces the mode, because the last setter called wins.
    this.mode = PKSTools.Mode.FIXED_AROUND_CENTER;
    return this;
  }

  @Override
  public PKSExtractProfilesBuilder regions(FeatureTrack track) {
    this.track = track;
    return this;
  }

  @Override
  public PKSExtractProfilesBuilder activity(Activity activity) {
    this.activity = activity;
    return this;
  }

  /**
   * Runs at the start of call(), so a builder left half configured fails before any track is read.
   */
  void validate() {
    try {
      Null.check(inputs, track, mode);
      if (binCount <= 0) {throw new IllegalStateException();}

      // Only the fixed-width modes need a bin size. Any nonzero value passes this check.
      if (!PKSTools.Mode.REGION.equals(mode)) {
        if (binSize != 0) {
          ;
        } else {throw new IllegalStateException();}
      }
      // A missing activity becomes the shared no-op activity, so the extraction code never has to
      // test for null.
      if (activity == null) {
        activity = NullActivity.INSTANCE;
      }
    } catch (IllegalArgumentException ex) {
      throw passThrough(ex);
    }
  }

  @Override
  public ProfileList call() throws InterruptedException {
    validate();
    switch (mode) {
      case REGION:
        ProfileListSink collector = new ProfileListSink(
          inputs.size(), binCount);
        ProfileExtractionTools.extractProfiles(inputs, 
          track, 
          collector, activity);
        return collector.build();
      case FIXED_AROUND_CENTER:
      // FIXED_AROUND_MAX shares the centred collector, so it gets the same centre-based window as
      // FIXED_AROUND_CENTER.
      case FIXED_AROUND_MAX:
        FixedCenterProfileCollector centerCollector = 
          new FixedCenterProfileCollector(inputs.size(), binCount, binSize);
        
        ProfileExtractionTools.extractProfiles(inputs, 
          track, 
          centerCollector, activity);
        
        return centerCollector.build();
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public String toString() {
    return String.format("[Extract profiles: mode=%s, ninputs=%d, nbins=%d, binSize=%d ]",
      mode, inputs.size(), binCount, binSize);
  }

  private static IllegalArgumentException passThrough(IllegalArgumentException ex) {
    return ex;
  }
}
