/*
 * Gives IndexedCounts classes a shared sameContentsAs that compares bounds and frequency
 * distributions, so array-backed and distribution-backed counts can match.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

/**
 * Abstract base class helper methods for {@link IndexedCounts}s. 
 */
abstract class AbstractIndexedCounts implements IndexedCounts {

	@Override
	public boolean sameContentsAs(IndexedCounts other) {
		return getLowIndex() == other.getLowIndex() &&
		       getHighIndex() == other.getHighIndex() &&
		       this.asFrequencyDistribution().equals(other.asFrequencyDistribution());
	}
	
}
