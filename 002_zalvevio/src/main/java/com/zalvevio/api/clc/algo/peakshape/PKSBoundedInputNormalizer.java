package com.zalvevio.api.clc.algo.peakshape;

/**
 * Simple normalization interface to transform a peak count value
 * to a normalized PKS input
 */
public interface PKSBoundedInputNormalizer {
	/** Normalizes a read count */
	double normalize(int coverage);
	/** Normalizes profile value */
	double normalize(double coverage);
}
