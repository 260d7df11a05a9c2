package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportIndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.List;

/**
 * Takes one or more indexed counts and lifts those up to a superlative indexed count.
 * 
 *
 */
public interface SampleReportIndexedCountsAggregator {
	/**
	 * Combines several reports into one set of counts; the result does not keep their axes.
	 */
	IndexedCounts getIndexedCounts(List<SampleReportIndexedCounts> irs);
}
