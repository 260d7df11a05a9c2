/*
 * Declares a per-sample report entry with typed data, string metadata and a content comparison.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import java.util.Map;

public interface SampleReportDataItem {

	String getSampleId();
	
	SampleReportTypedData getTypedData();
	
	Map<String, String> getMetadata();

	boolean sameContentsAs(SampleReportDataItem obj);

}
