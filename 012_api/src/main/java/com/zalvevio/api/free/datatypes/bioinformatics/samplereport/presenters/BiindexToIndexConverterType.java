package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

/**
 * Has the same constants as AggregationStrategy, but the two enums are distinct types.
 */
public enum BiindexToIndexConverterType {
	/** Sum the values */
	TOTAL,
	/** Average the values (the sum will be divided by the number of values) */
	AVERAGE,
	;
}
