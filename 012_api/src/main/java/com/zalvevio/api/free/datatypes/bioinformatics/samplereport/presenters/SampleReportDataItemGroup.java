package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;

import java.util.List;

/**
 * The domain of the SampleReportDataItem objects in the group must all be of the same type. The main idea here is
 * that it must be possible to group these data items together in a bi-indexed representation.
 *
 */
public interface SampleReportDataItemGroup {
	String getName();
	SampleReportItemType getReportType();
	/**
	 * All returned items need the same domain type; otherwise they cannot form one bi-indexed
	 * result.
	 */
	List<SampleReportDataItem> getItems();
}
