package com.zalvevio.api.clc;

import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;

/**
 * Interface providing basic framework for
 * any algorithm performing normalization.
 *
 */
public interface Normalizer {

    /**
     * Configures this Normalizer.
     */
    void setNormalizationStrategy(NormalizationStrategy normalizationStrategy);

}
