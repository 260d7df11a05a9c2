/*
 * Keeps a named list of sample report data items that all share one report type. The type is taken
 * from the first item and checked against every item once, in the constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SampleReportDataItemGroup;

import java.util.List;

public class SampleReportDataItemGroupImpl implements SampleReportDataItemGroup {
	private String name;
	private List<SampleReportDataItem> items;
	private SampleReportItemType reportType;

	public SampleReportDataItemGroupImpl(final List<SampleReportDataItem> items) {
		// The single-argument form gives the group an empty name.
		this(items, "");
	}

	public SampleReportDataItemGroupImpl(final List<SampleReportDataItem> items, final String name) {
		this.name = name;
		this.items = items;
		// items must be non-empty, because an empty list makes get(0) throw before any check runs.
		// The list reference is stored as passed, not copied.
		this.reportType = items.get(0).getTypedData().getReportType();
		for (final SampleReportDataItem item : items) {
			final SampleReportItemType reportType2 = item.getTypedData().getReportType();
			// Any item whose report type is not equal to the first one's makes construction fail
			// with IllegalArgumentException.
			if (!this.reportType.equals(reportType2))
				throw new IllegalArgumentException();
		}
	}

	public String getName() {
		return this.name;
	}

	@Override
	public SampleReportItemType getReportType() {
		return reportType;
	}

	@Override
	public List<SampleReportDataItem> getItems() {
		return this.items;
	}

}
