/*
 * Provides a generic loop that walks a feature track chromosome by chromosome and feeds each
 * accepted feature's region values to a ProfileHandler. The handler decides which features count,
 * creates one accumulator per feature and receives the filled accumulator. It is also told when
 * each chromosome starts and ends. PeakTrackCollector is a handler that turns each feature into a
 * peak at its highest value, and MaxValueAccumulator tracks that maximum. Progress is set up from
 * a first pass that counts the accepted features.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputTools;
import com.zalvevio.api.clc.algo.peakshape.PKSPeak;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.genomics.base.algo.peakshape.tools.ProgressTracker;

import java.util.Iterator;
import java.util.List;

/**
 *
 * The ProfileExtractionTools class bundles various code for extracting profiles
 * from data tracks.
 * 
 */
public class ProfileExtractionTools {

  /**
   * Position marking that no value has been recorded.
   */
  final static int NULL_POSITION = -1;

  /**
   * Returns true if region non-empty.
   * 
   * @param feature Feature
   * @return True if and only if region non-empty
   */
  final static boolean isNonEmpty(Feature feature) {
    // Regions of size zero are skipped by every handler here, so no accumulator is built for an
    // empty window.
    return feature.getRegion().getSize() > 0;
  }
  
  /**
   * Makes a full pass over the track before extraction, so that the progress tracker knows how
   * many accepted features to expect.
   */
  final static int countFeatures(FeatureTrack track, ProfileHandler<Feature, ?> handler) {
    int sum = 0;
    for (Chromosome cm : track.getGenome().getChromosomes()) {
      for (Iterator<Feature> itr = track.getTracklet(cm).asFeatureIterable().getFeatureIterator();
	itr.hasNext();) {
	if (handler.accepts(itr.next())) {
	  sum++;
	}
      }
    }
    
    return sum;
  }
  
  final static ProgressTracker createProgress(Activity activity, FeatureTrack track, ProfileHandler<Feature, ?> handler) {
    // The total is the number of accepted features, counted with the same handler that extraction
    // will use.
    return new ProgressTracker(activity, countFeatures(track, handler), 0, 0.01);
  }

  /**
   * Builds a peak track from the maximal value within each feature.
   */
  public static class PeakTrackCollector implements ProfileHandler<Feature, MaxValueAccumulator> {

    /**
     * A new tracklet builder is made from this factory for each chromosome.
     */
    final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
    FeatureTrackBuilder trackBuilder;
    FeatureTrackletBuilder trackletBuilder;

    public PeakTrackCollector(FeatureTrackBuilder trackBuilder) {
      this.trackBuilder = trackBuilder;
    }

    @Override
    public boolean accepts(Feature feature) {
      return isNonEmpty(feature);
    }

    @Override
    public MaxValueAccumulator createAccumulator(Feature feature) {
      Region region = feature.getRegion();
      return new MaxValueAccumulator(region);
    }

    @Override
    public void startChromosome(Chromosome cmsm) {
      // Starts a fresh tracklet for each chromosome. This must happen before accumulate adds peaks
      // to it.
      trackletBuilder = trackFactory.createFeatureTrackletBuilder(cmsm);
    }

    @Override
    public void endChromosome(Chromosome cmsm) {
      // Closes the current chromosome's tracklet and appends it, so tracklets enter the track in
      // the order the genome gives its chromosomes.
      trackBuilder.add(trackletBuilder.finish());
    }

    @Override
    public void accumulate(Feature feature, MaxValueAccumulator accumulator) {
      // The peak keeps the full feature region and marks the position and value of its highest
      // signal.
      trackletBuilder.add(new PKSPeak(null, feature.getRegion(), accumulator.getBestPosition(),
        accumulator.getBestValue()).asFeature());
    }
  }

  public static interface ProfileAccumulator {

    /**
     * Returns the region over which values are accumulated.
     * @return the region
     */
    public Region getRegion();
    
    /**
     * Consumes a value.
     * @param sample Sample index
     * @param pos Position at which the value is located
     * @param value Value
     */
    public void accept(int sample, int pos, double value);
  }
  
  public static final class MaxValueAccumulator implements ProfileAccumulator {
    private final Region region;
    /**
     * Starts equal to NULL_POSITION, which is how getBestValue tells that no value has won.
     */
    private int bestPosition = -1;
    private double bestValue = Double.NEGATIVE_INFINITY;
    
    public MaxValueAccumulator(Region region) {
      this.region = region;
    }
    
    public Region getRegion() {
      return region;
    }

    public void accept(int sample, int pos, double value) {
      // The comparison is strict, so on a tie the first position seen stays. A NaN value never
      // wins.
      if (value > bestValue) {
	this.bestPosition = pos;
	this.bestValue = value;
      }
    }
    
    public int getBestPosition() {
      return bestPosition;
    }
    
    public double getBestValue() {
      // If no value ever beat negative infinity, for example when every value is NaN, the result
      // is NaN instead of negative infinity.
      return bestPosition == NULL_POSITION ? Double.NaN : bestValue;
    }
  }
  
  public static interface ProfileHandler<T, V extends ProfileAccumulator> {

    boolean accepts(T item);

    V createAccumulator(T item);
    
    void startChromosome(Chromosome cmsm);

    void endChromosome(Chromosome cmsm);

    void accumulate(T item, V accumulator);
  }

  /**
   * Extract profiles around all input objects.
   * @param inputs Input objects
   * @param track Track in which input objects are located
   * @param handler Handles the processing of the individual input objects
   * @throws InterruptedException if the computation is interrupted.
   */
  public static final <T, V extends ProfileAccumulator> void extractProfiles(List<PKSBoundedInput> inputs, FeatureTrack track, ProfileHandler<Feature, V> handler, Activity activity) throws InterruptedException {
    ProgressTracker prog = createProgress(activity, track, handler);
    // Chromosomes are handled one at a time, and start and end calls bracket each chromosome's
    // features.
    for (Iterator<Chromosome> itr = track.getGenome().iterator(); itr.hasNext();) {
      Chromosome cmsm = itr.next();
      handler.startChromosome(cmsm);

      // The inputs are viewed as one value source per sample, restricted to this chromosome.
      accumulateProfiles(
        PKSBoundedInputTools.asSourceArray(inputs, cmsm),
        track.getTracklet(cmsm).asFeatureIterable().getFeatureIterator(),
        handler,
        prog);

      handler.endChromosome(cmsm);
    }
  }

  static final <T, V extends ProfileAccumulator> void accumulateProfiles(
    DoubleSource[] samples, 
    Iterator<? extends T> iterator, 
    ProfileHandler<T, V> handler,
    ProgressTracker progress) throws InterruptedException {
    
    while (iterator.hasNext()) {
      T item = iterator.next();
      if (handler.accepts(item)) {
        V accumulator = handler.createAccumulator(item);
        // A region may consist of several intervals. Each interval is read separately, and
        // intervals are half-open.
        for (Iterator<Interval> domainItr = accumulator.getRegion().iterator(); domainItr.hasNext();) {
          Interval i = domainItr.next();
          int pos = i.getFirstPos().getMin();
          // The buffer length is end minus start. For the interval [79, 129), that is 50 values.
          double[] buf = new double[i.getLastPos().getMax() - pos];
          for (int s = 0; s < samples.length; ++s) {
            samples[s].arrayCopy(pos, buf, 0, buf.length);
            for (int k = 0; k < buf.length; ++k) {
              // Each value is passed on with its sample index and absolute position, so
              // accumulators can place it in the right bin or track the best position.
              accumulator.accept(s, pos + k, buf[k]);
            }
          }
        }
        
        handler.accumulate(item, accumulator);
      }
      // Progress advances once for every feature read, including features the handler rejects.
      progress.stepAndCheck();
    }
  }
}
