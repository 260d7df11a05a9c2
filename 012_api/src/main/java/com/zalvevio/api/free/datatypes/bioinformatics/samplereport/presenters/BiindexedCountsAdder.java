package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;

import java.util.List;

/**
 * Merges several sets of biindexed counts into a single result.
 */
public interface BiindexedCountsAdder {
	/** Adds one or more instances of BiindexedCounts */
	BiindexedCounts addBiindexedCounts(List<BiindexedCounts> biindexedCountsList);
}
