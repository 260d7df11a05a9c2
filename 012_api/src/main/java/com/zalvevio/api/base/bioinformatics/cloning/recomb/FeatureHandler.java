package com.zalvevio.api.base.bioinformatics.cloning.recomb;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Interface for an object that handles features in a recombination.
 *
 */
public interface FeatureHandler {

  /**
   * Handle a feature that is outside the recombination region.
   *
   * @param beyond the feature beyond the recombination region
   * @return the desired handling action
   */
  FeatureAction handleBeyondFeature(Feature beyond);


  /**
   * Handle a feature that is inside the recombination region.
   *
   * @param between the feature inside the recombination region
   * @return the desired handling action
   */
  FeatureAction handleBetweenFeature(Feature between);


  /**
   * Handle a feature that overlaps a recombination boundary.
   * If this method returns <tt>TRUNCATE</tt> the feature will be
   * cut at the recombination boundary and included in the
   * recombination product.
   * If this method returns <tt>INCLUDE</tt> the feature will be
   * included in the recombination product without being cut.
   *
   * @param boundary the feature overlapping the boundary
   * @param sequence the sequence containing the feature
   * @return the desired handling action
   */
  FeatureAction handleBoundaryFeature(Feature boundary, BasicSequence sequence);


  /**
   * Default instance that simply truncates any feature which
   * overlaps a recombination boundary, and includes anything
   * else.
   */
  FeatureHandler TRUNCATE_BOUNDARY_FEATURE_HANDLER = new FeatureHandler() {

    /**
     * {@inheritDoc}.
     * INCLUDE
     */
    @Override
    public FeatureAction handleBetweenFeature(Feature between) {
      // Features lying wholly inside the transferred region are always kept.
      return FeatureAction.INCLUDE;
    }

    /**
     * {@inheritDoc}.
     * INCLUDE
     */
    @Override
    public FeatureAction handleBeyondFeature(Feature beyond) {
      // Features lying wholly outside the recombination region are always kept.
      return FeatureAction.INCLUDE;
    }

    /**
     * {@inheritDoc}.
     * TRUNCATE
     */
    @Override
    public FeatureAction handleBoundaryFeature(Feature boundary, BasicSequence sequence) {
      // Boundary features are always cut at the boundary. The sequence argument is not consulted.
      return FeatureAction.TRUNCATE;
    }
  };


  /**
   * Default instance that retains any feature that overlaps a recombination
   * boundary, and includes anything else. This implies that
   * regions that overlap recombination boundaries are retained unsplit.
   */
  FeatureHandler INCLUDE_BOUNDARY_FEATURE_HANDLER = new FeatureHandler() {

    /**
     * {@inheritDoc}.
     * INCLUDE
     */
    @Override
    public FeatureAction handleBetweenFeature(Feature between) {
      return FeatureAction.INCLUDE;
    }

    /**
     * {@inheritDoc}.
     * INCLUDE
     */
    @Override
    public FeatureAction handleBeyondFeature(Feature beyond) {
      return FeatureAction.INCLUDE;
    }

    /**
     * {@inheritDoc}.
     * INCLUDE
     */
    @Override
    public FeatureAction handleBoundaryFeature(Feature boundary, BasicSequence sequence) {
      // Boundary features are kept whole, so they may extend past the recombination boundary in
      // the product.
      return FeatureAction.INCLUDE;
    }
  };
}
