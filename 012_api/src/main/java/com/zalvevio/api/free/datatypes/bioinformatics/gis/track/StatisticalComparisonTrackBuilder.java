package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;

import java.util.Map;

/**
 * Builder for {@link StatisticalComparisonTrack}
 *
 */
public interface StatisticalComparisonTrackBuilder extends TrackBuilder<StatisticalComparisonTrackItem, StatisticalComparisonTrack, StatisticalComparisonTracklet> {

  /** Add a non-track item to be included in the track.
      Opposite to track items, these non-track items cannot be expected to have any genomic annotation */
  StatisticalComparisonTrackBuilder addNonTrackItem(StatisticalComparisonNonTrackItem item);
  
  /** Set the factor compared for this calculation */
  StatisticalComparisonTrackBuilder factor(String factor);

  /** Set the pairwise comparison made, as the two samples or factor values included. */
  StatisticalComparisonTrackBuilder pairwiseFactorValues(String factorValue1, String factorValue2)
      throws IllegalArgumentException;
  
  /** Finish this builder and return a StatisticalComparisonTrack. 
   * 
   * @param activity an activity, p-values with FDR correction are calculated
   * @return a calculated track
   * @throws InterruptedException if {@code activity} is cancelled
   */
  StatisticalComparisonTrack finishWithPValueCorrection(Activity activity) throws InterruptedException;

  /** Finish this builder and return a StatisticalComparisonTrack. 
   * @param maximumPValue the maximum p-value
   * @param pValues p-values of the items
   * @param activity an activity, p-values with FDR correction are calculated
   * @return a calculated track
   * @throws InterruptedException if {@code activity} is cancelled
   */
  StatisticalComparisonTrack finishWithPValueCorrection(double maximumPValue, Map<StatisticalComparisonItem, Double> pValues,
      Activity activity) throws InterruptedException;

  /**
   * Finish this builder and return a StatisticalComparisonTrack without performing P-value correction.
   * 
   * @return the track
   */
  StatisticalComparisonTrack finishWithoutPvalueCorrection();

}
