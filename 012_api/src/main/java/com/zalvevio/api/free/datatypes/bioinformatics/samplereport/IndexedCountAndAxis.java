/*
 * Pairs a list of IndexedCounts with one IndexedAxis, so a caller gets both from a single object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.List;

public interface IndexedCountAndAxis {
	public List<IndexedCounts> getIndexedCounts();
	public IndexedAxis getIndexedAxis();
}
