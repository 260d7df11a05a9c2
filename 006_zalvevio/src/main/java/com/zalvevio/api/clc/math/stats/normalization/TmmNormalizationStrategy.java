/*
 * Turns the containers' counts into one log offset per sample: counts are extracted as one row per
 * sample, then TMM factors and row sums are computed from that matrix, and each offset is the
 * natural log of factor times row sum.
 */
package com.zalvevio.api.clc.math.stats.normalization;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;

import java.util.List;

/**
 * 
 * Performs the TMM (Trimmed Mean of M values) normalization as in the EdgeR package.
 * 
 */
public final class TmmNormalizationStrategy implements NormalizationStrategy {

	/**
	 * Shared instance; the private constructor keeps this the only one.
	 */
	public static final TmmNormalizationStrategy INSTANCE = new TmmNormalizationStrategy();

	private TmmNormalizationStrategy(){}
	
	@Override
	public double[] computeOffset(List<TagSpecificInfoContainer> geneListContainers) {
	
		double[][] counts = NormalizationStrategyTools.extractCounts(geneListContainers);
		
		double[] normFactors = TmmNormalization.getFactors(counts);
	
		double[] librarySize = MathArrayTools.rowSums(counts);
	
		double[] offset = new double[normFactors.length];
		for (int sample = 0; sample < normFactors.length; sample++) {
			// Both arrays are indexed by sample, so factor and row sum must come from the same
			// counts matrix.
			offset[sample] = Math.log(normFactors[sample] * librarySize[sample]);
		}
		return offset;
	}
}
