package com.zalvevio.datatypes.bioinformatics.sequence.feature;

/**
 * Optional bin-size hint; AbstractFeatureContainer reports the largest value among its bins.
 */
public interface MaxBinSizeProvider {
	/**
	 * Used to hint at the largest bin. A larger bin can not always be stored with the same 
	 * optimization throughout, if the hint is set sensible, it can give good performance.
	 * 
	 * The method CAN be safely ignored.
	 * Returning Integer.MIN_VALUE will leave it up to heuristics.
	 */
	int getMaximumBinSize();
}
