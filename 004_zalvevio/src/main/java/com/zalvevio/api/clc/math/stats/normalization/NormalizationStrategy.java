package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;

import java.util.List;

/**
 * A Strategy Pattern interface for different normalization strategies.
 * The interface allows operating on different forms of data to calculate offset
 * values for GLM calculations.
 * 
 * @see TagSpecificInfoContainer
 */
public interface NormalizationStrategy {
    /**
     * This allows an offset to be calculated for the given data using different
     * strategies. This usually means normalization.
     * @param list the containers holding the responses per tag
     * @return the offset per sample
     */
    double[] computeOffset(List<TagSpecificInfoContainer> list);
}
