package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

/**
 * Aggregation strategy.
 *
 */
public enum AggregationStrategy {
	/** Sum the values */
	TOTAL,
	/** Average the values (the sum will be divided by the number of values) */
	AVERAGE
}
