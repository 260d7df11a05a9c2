/*
 * Decides what to do with a sequence feature according to where it lies: between, on a boundary,
 * or beyond. Each case has its own method returning a FeatureAction. Two shared instances are
 * provided, and they differ only for boundary features: one truncates them and the other includes
 * them whole.
 */
package com.zalvevio.api.base.bioinformatics.cloning.recomb;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface FeatureHandler {
    public static FeatureHandler TRUNCATE_BOUNDARY_FEATURE_HANDLER = new FeatureHandler() {
        public FeatureAction handleBetweenFeature(Feature f) {
            return FeatureAction.INCLUDE;
        }
        public FeatureAction handleBoundaryFeature(Feature f, BasicSequence s) {
            return FeatureAction.TRUNCATE;
        }
        public FeatureAction handleBeyondFeature(Feature f) {
            return FeatureAction.INCLUDE;
        }
    };

    public static FeatureHandler INCLUDE_BOUNDARY_FEATURE_HANDLER = new FeatureHandler() {
        public FeatureAction handleBetweenFeature(Feature f) {
            return FeatureAction.INCLUDE;
        }
        public FeatureAction handleBoundaryFeature(Feature f, BasicSequence s) {
            return FeatureAction.INCLUDE;
        }
        public FeatureAction handleBeyondFeature(Feature f) {
            return FeatureAction.INCLUDE;
        }
    };

    /**
     * The boundary case also receives the sequence, so an implementation can inspect it before
     * choosing an action.
     */
    public FeatureAction handleBetweenFeature(Feature f);
    public FeatureAction handleBoundaryFeature(Feature f, BasicSequence s);
    public FeatureAction handleBeyondFeature(Feature f);

}
