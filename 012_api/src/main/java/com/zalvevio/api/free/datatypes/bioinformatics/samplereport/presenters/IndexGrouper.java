/*
 * Declares grouping of several indexed count series into one count-and-axis result for plotting.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.IndexedCountAndAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.List;

public interface IndexGrouper {
	
	/**
	 * The aggregation strategy chooses whether values that land in the same group are summed or
	 * averaged.
	 */
	public IndexedCountAndAxis group(long maxIndex,
			long numberOfColumns,
			List<IndexedCounts> indexedCounts,
			AggregationStrategy aggregationStrategy,
			IndexedAxis domainAxis);
}
