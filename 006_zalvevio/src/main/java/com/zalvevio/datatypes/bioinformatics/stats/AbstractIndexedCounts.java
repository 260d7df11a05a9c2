package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

/**
 * Partial implementation of {@link IndexedCounts} for implementations backed by e.g., a {@link FrequencyDistribution}
 */
abstract class AbstractIndexedCounts implements IndexedCounts {

	@Override
	public boolean sameContentsAs(IndexedCounts other) {
		// Ranges are compared first. Two distributions with equal counts but different ranges, for
		// example one that extends with zero counts, are not the same contents.
		if (this.getLowIndex() != other.getLowIndex() || this.getHighIndex() != other.getHighIndex()) {
			return false;
		}
		return this.asFrequencyDistribution().equals(other.asFrequencyDistribution());
	}
}
