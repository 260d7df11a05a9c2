/*
 * Declares a report object that exposes its metadata, one section and a list of data items, and
 * takes its metadata as nested string maps.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;
import java.util.Map;

public interface SampleReport extends ClcObject {

	SampleReportMetadata getMetadata();

	Section getSection();

	List<SampleReportDataItem> getItems();

	void setMetadataMap(Map<String, Map<String, String>> map);
	
}
