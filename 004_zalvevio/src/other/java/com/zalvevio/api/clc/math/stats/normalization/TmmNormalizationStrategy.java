package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;

import java.util.List;

/**
 * This defines a simple way to calculate offsets given values for the defined
 * context. Here the defined context is based on a tool that calculates calibration
 * or normalization factors.
 */
public final class TmmNormalizationStrategy implements NormalizationStrategy {

    /**
     * The class holds no state, so one shared instance serves all callers.
     */
    public static final TmmNormalizationStrategy INSTANCE = new TmmNormalizationStrategy();
    private TmmNormalizationStrategy() {}
    
    @Override
    public double[] computeOffset(List<TagSpecificInfoContainer> list) {
        final double[][] counts = NormalizationStrategyTools.extractCounts(list);
        final double[] factors = TmmNormalization.getFactors(counts);
        final double[] sampleTotals = MathArrayTools.rowSums(counts);
        final double[] offset = new double[factors.length];
        for (int i=0; i<factors.length; i++) {
            // The offset is the log of the effective library size. A factor of 0.5 with a total of
            // 2e6 gives log(1e6), about 13.8.
            offset[i] = Math.log(factors[i] * sampleTotals[i]);
        }
        return offset;
    }

}
