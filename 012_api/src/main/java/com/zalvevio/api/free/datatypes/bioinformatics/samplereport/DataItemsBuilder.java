package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.misc.Target;

import java.util.Map;

/**
 * Class implementing DataItemsBuilder should accept a set of data items (and group definitions).
 *
 */
public interface DataItemsBuilder {
	/**
	 * Create a target to which a datum of the given type can be passed.
	 *
	 * @param typeStr The class key for the datum.
	 * @return A target to which {@code SampleReportTypedData} can be added.
	 */
	public Target<SampleReportTypedData> createTypedDataTarget(String typeStr, Map<String,String> parameters);
	/**
	 * Add a {@code SampleReportDataItem} for later inclusion in the built data items.
	 *
	 * @param item A {@code SampleReportItem} to add.
	 */
	public void add(SampleReportDataItem item);

	/**
	 * Each outer key maps to its own map of string metadata.
	 */
	public void setMetadataMap(Map<String, Map<String,String>> map);
}
