/*
 * Bundles what merging clonotypes with slightly different CDR3 needs: the clonotypes, the absorb
 * callback, an activity, and four tuning values (the count ratio, the error limit, the low quality
 * threshold and the extra low quality error limit). Callers obtain a Builder through begin(), set
 * what they need, and call finish(), which requires clonotypes and a callback. The getters then
 * return the values unchanged. The Builder does no range checks, so values outside the ranges
 * declared in ImmuneRepertoireMergeParameterConstants pass through.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.util.Collection;

public class MergeByCdr3Input<C extends MergeableClonotype> {
    /**
     * As in the ambiguous segments input, the Class argument only fixes C, and each call gives a
     * new Builder holding the default values.
     */
    public static <C extends MergeableClonotype> Builder<C> begin(Class<C> clazz) {
        return new Builder<>();
    }
    
    private final Collection<C> clonotypes;
    private final MergeClonotypeCallback<C> callback;
    /**
     * This is the ratio of counts between the larger and the smaller clonotype; with 4.0, a
     * clonotype of count 5 pairs only with one of count 20 or more.
     */
    private final double minClusterRatio;
    private final int maxErrors;
    private final double lowQualDifferenceThreshold;
    private final int maxLowQualErrors;
    private final Activity activity;
    
    private MergeByCdr3Input(Collection<C> clonotypes, MergeClonotypeCallback<C> callback,
            double minClusterRatio, int maxErrors, double lowQualDifferenceThreshold,
            int maxLowQualErrors, Activity activity) {
        this.clonotypes = clonotypes;
        this.callback = callback;
        this.minClusterRatio = minClusterRatio;
        this.maxErrors = maxErrors;
        this.lowQualDifferenceThreshold = lowQualDifferenceThreshold;
        this.maxLowQualErrors = maxLowQualErrors;
        this.activity = activity;
    }

    public Collection<C> getClonotypes() {
        return clonotypes;
    }

    public MergeClonotypeCallback<C> getCallback() {
        return callback;
    }

    public double getMinClusterRatio() {
        return minClusterRatio;
    }

    public int getMaxErrors() {
        return maxErrors;
    }

    public double getLowQualDifferenceThreshold() {
        return lowQualDifferenceThreshold;
    }

    public int getMaxLowQualErrors() {
        return maxLowQualErrors;
    }

    public Activity getActivity() {
        return activity;
    }

    public static class Builder<C extends MergeableClonotype> {
        private Collection<C> clonotypes;
        private MergeClonotypeCallback<C> callback;
        /**
         * These literals equal MIN_COUNT_RATIO_DEFAULT, MAX_ERRORS_DEFAULT,
         * LOW_QUAL_DIFFERENCE_THRESHOLD_DEFAULT and MAX_LOW_QUAL_ERRORS_DEFAULT but are written
         * out here, so changing one of those constants does not change the Builder's defaults.
         */
        private double minClusterRatio = 4.0;
        private int maxErrors = 1;
        private double lowQualDifferenceThreshold = 1.0;
        private int maxLowQualErrors = 3;
        private Activity activity = NullActivity.INSTANCE;
        
        public Builder<C> clonotypes(Collection<C> clonotypes) {
            this.clonotypes = clonotypes;
            return this;
        }
        
        public Builder<C> callback(MergeClonotypeCallback<C> callback) {
            this.callback = callback;
            return this;
        }
        
        public Builder<C> minClusterRatio(double minClusterRatio) {
            this.minClusterRatio = minClusterRatio;
            return this;
        }
        
        public Builder<C> maxErrors(int maxErrors) {
            this.maxErrors = maxErrors;
            return this;
        }
        
        public Builder<C> lowQualDifferenceThreshold(double lowQualDifferenceThreshold) {
            this.lowQualDifferenceThreshold = lowQualDifferenceThreshold;
            return this;
        }
        
        public Builder<C> maxLowQualErrors(int maxLowQualErrors) {
            this.maxLowQualErrors = maxLowQualErrors;
            return this;
        }
        
        public Builder<C> activity(Activity activity) {
            this.activity = activity;
            return this;
        }
        
        /**
         * Each finish() builds a new input from the Builder's current values, so one Builder can
         * produce several inputs, and all of them share the same collection and callback objects.
         */
        public MergeByCdr3Input<C> finish() {
            if (clonotypes == null) {
                throw new IllegalStateException("Clonotypes have not been set");
            }
            if (callback == null) {
                throw new IllegalStateException("Callback has not been set");
            }
            return new MergeByCdr3Input<>(
                    clonotypes, callback, minClusterRatio, maxErrors, lowQualDifferenceThreshold,
                    maxLowQualErrors, activity);
        }
    }
}
