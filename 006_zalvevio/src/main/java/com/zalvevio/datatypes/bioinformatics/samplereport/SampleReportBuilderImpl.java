/*
 * Collects the pieces of a sample report in three steps: one call to createDataItemsBuilder, one
 * call to createSectionBuilder, then done. Data items gather in a list, either added directly or
 * produced through per-sample targets, and setMetadataMap can replace the metadata map created at
 * construction. done asks the factory to build the root section, then adds every collected item
 * and the metadata map to a new SampleReportImpl. Calling either create method twice, or calling
 * done before both, throws IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SampleReportBuilderImpl implements SampleReportBuilder {

	/**
	 * Replaced wholesale, never merged, by setMetadataMap on the data items builder.
	 */
	private Map<String, Map<String,String>> metadataMap = CreateMap.of();
	private final List<SampleReportDataItem> dataItems = CreateList.of();
	private SectionBuilder rootSectionBuilder;
	private SectionBuilderFactory sectionBuilderFactory;
	private DataItemsBuilder dataItemsBuilder;

	SampleReportBuilderImpl(SectionBuilderFactory sectionBuilderFactory) {
		this.sectionBuilderFactory = sectionBuilderFactory;
	}

	@Override
	public DataItemsBuilder createDataItemsBuilder() {
		// The stored builder object marks creation, so a second call fails even if the first
		// builder was never used.
		if (isDataItemsBuilderCreated()) {
			throw new IllegalStateException("Method can only be called once");
		}
		dataItemsBuilder = new DataItemsBuilder() {

			public void setMetadataMap(Map<String, Map<String, String>> metadataMap) {
				Null.check(metadataMap);
				SampleReportBuilderImpl.this.metadataMap = metadataMap;
			}

			@Override
			public void add(SampleReportDataItem currentItem) {
				dataItems.add(currentItem);
			}

			@Override
			public Target<SampleReportTypedData> createTypedDataTarget(final String sampleId,
					final Map<String, String> metadata) {
				// The metadata is copied once here, so later changes by the caller do not reach
				// the items. It is copied again on each put, so every item gets its own map.
				final Map<String, String> metadataCopy = new HashMap<>(metadata);
				return new Target<SampleReportTypedData>() {
					@Override
					public void put(SampleReportTypedData t) {
						dataItems.add(new SampleReportDataItemImpl(sampleId,
								new HashMap<>(metadataCopy), t));
					}
				};
			}
		};

		return dataItemsBuilder;
	}

	@Override
	public SectionBuilder createSectionBuilder(String heading, String description) {
		if (isSectionBuilderCreated()) {
			throw new IllegalStateException("Method can only be called once");
		}
		// A null result is refused here rather than left for done, where it would look as if no
		// section builder had been created.
		SectionBuilder sectionBuilder = sectionBuilderFactory.createSectionBuilder(heading,
				description);
		if (sectionBuilder == null) {
			throw new NullPointerException(
					"The view section builder factory is not allowed to return null");
		}
		rootSectionBuilder = sectionBuilder;
		return rootSectionBuilder;
	}

	@Override
	public SampleReport done() {
		if (!isDataItemsBuilderCreated() || !isSectionBuilderCreated()) {
			throw new IllegalStateException("Must have created both data and section builders.");
		}
		SampleReportImpl sampleReportImpl = new SampleReportImpl();
		sampleReportImpl.setSection(sectionBuilderFactory.build(rootSectionBuilder));

		// The section is set before the block opens. All item additions and the metadata
		// assignment happen between startNoUndoBlock and endNoUndoBlock.
		sampleReportImpl.startNoUndoBlock();
		for (SampleReportDataItem dataItem : dataItems) {
			sampleReportImpl.add(dataItem);
		}
		sampleReportImpl.setMetadataMap(metadataMap);
		sampleReportImpl.endNoUndoBlock();
		return sampleReportImpl;
	}

	private boolean isDataItemsBuilderCreated() {
		return dataItemsBuilder != null;
	}

	private boolean isSectionBuilderCreated() {
		return rootSectionBuilder != null;
	}
}
