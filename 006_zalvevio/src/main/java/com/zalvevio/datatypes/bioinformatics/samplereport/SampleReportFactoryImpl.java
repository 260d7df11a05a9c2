/*
 * Creates the sample report's objects: builders, report item types, plot axes, count plots, text
 * and table items, paragraphs, group definitions, and typed data for trimming, clustering, mapping
 * and tabular results. Most methods just construct the matching implementation class. The
 * typed-data methods wrap a payload with its report type through createTypedData, and the
 * data-item methods wrap that typed data with a sample id and metadata in a
 * SampleReportDataItemImpl. The static getReplacers gathers the REPLACER objects that turn these
 * classes into serialized value forms and back.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportText;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClcObjectUrlDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.GeneralClcTabularDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.NucleotideMappingItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimInputObjects;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimStatisticsDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.PercentAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportBiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportIndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.CellValidation;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.SampleReportTable;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.ValidatedTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.Replacer;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.ClcObjectUrlDataItemImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryDataItemImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.GCInfoListImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.GeneralClcTabularDataItemImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.MultiReadMappingSummaryDataItemImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.NucleotideMappingItemImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfoImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.TrimInputObjectImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.TrimInputObjectsImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.TrimStatisticsDataItemImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This is the implementation of the SampleReportFactory.
 * 
 */

public class SampleReportFactoryImpl implements SampleReportFactory {

	@Override
	public SampleReportBuilder createReportBuilder() {
		// Every call returns a new builder with its own new DefaultSectionBuilderFactory instance.
		return new SampleReportBuilderImpl(new DefaultSectionBuilderFactory());
	}

	@Override
	public SampleReportItemType createReportItemType(String id, String name, String description) {
		return new SampleReportItemTypeImpl(id, name, description);
	}

	@Override
	public CountAxis createCountAxis(String id, String name, String description) {
		return new CountAxisImpl(id, name, description);
	}

	public IndexedAxis createPercentageAxis(String id, String name, String description) {
		return new PercentageAxisImpl(id, name, description);
	}

	@Override
	public IndexedAxis createPositionAxis(String id, String name, String description) {
		return new PositionAxisImpl(id, name, description);
	}

	public IndexedAxis createQualityAxis(String id, String name, String description) {
		return new NgsQualityAxisImpl(id, name, description);
	}

	public SampleReportText createTextItem(String sampleId, SampleReportItemType reportType, String text) {
		// Only the text reaches the item; sampleId and reportType are not used here.
		return new SampleReportTextImpl(text);
	}

	@Override
	public SampleReportIndexedCounts createIndexedCountsItem(IndexedAxis domainAxis, CountAxis valueAxis,
			IndexedCounts counts) {
		// The axes and counts are handed to the plot item unchanged, with no sample id or report
		// type attached.
		return new SampleReportIndexedCountsImpl(domainAxis, valueAxis, counts);
	}

	public SampleReportBiindexedCounts createBiindexedCountsItem(String sampleId, SampleReportItemType reportType,
			IndexedAxis majorDomainAxis, IndexedAxis minorDomainAxis, CountAxis valueAxis, BiindexedCounts counts) {
		// Only the axes and counts reach the item; sampleId and reportType are not used.
		return new SampleReportBiindexedCountsImpl(majorDomainAxis, minorDomainAxis, valueAxis, counts);
	}

	public SampleReportTable createTableItem(TypedClcTableModel clcTableModel) {
		// Gives the same result as createSampleReportTable, which also ignores its id and type
		// arguments.
		return new SampleReportTableImpl(clcTableModel);
	}

	public ValidatedTableModel createValidatedTableModel(TypedClcTableModel tableModel, CellValidation[][] cellValidations) {
		// A null validation array is passed on as null, so the model then has no per-cell
		// validation.
		if (cellValidations != null) {
			// Both the outer array and each row are cloned, so later edits to the caller's arrays
			// do not reach the model. For example, a 2x3 input yields a new outer array of length
			// 2 holding two new rows of length 3, while the CellValidation objects themselves are
			// shared. A null row throws NullPointerException in this loop.
			CellValidation[][] validationClone = cellValidations.clone();
			for (int i = 0; i < validationClone.length; i++) {
				validationClone[i] = validationClone[i].clone();
			}
			return new ValidatedTableModelComposite(tableModel, validationClone);
		} else
			return new ValidatedTableModelComposite(tableModel, null);
	}

	@Override
	public TypedClcTableModel createSampleReportTableModel(final Object[][] dataArray, final String headerText,
			final Class<?>[] columnClass, final String[] columnNames) {
		// The arrays are passed straight to SampleReportTableModel.
		return new SampleReportTableModel(dataArray, headerText, columnClass, columnNames);
	}

	@Override
	public Paragraph createParagraph(List<GroupDefinition> grouping, String presenterClassKey,
			PresenterParameters parameters) {
		return new ParagraphImpl(grouping, presenterClassKey, parameters);
	}

	@Override
	public GroupDefinition createGroupDefinition(SampleReportItemType reportType) {
		return new GroupDefinitionImpl(reportType);
	}

	@Override
	public PresenterParameters createPresenterParameters() {
		return new PresenterParametersImpl();
	}

	public SampleReportTable createSampleReportTable(final String sampleId, final SampleReportItemType reportType,
			final TypedClcTableModel typedClcTableModel) {
		return new SampleReportTableImpl(typedClcTableModel);
	}

	public static Collection<Replacer<?>> getReplacers() {
		// Builds a new list on each call, in a fixed order. SampleReportImpl contributes two
		// replacers and every other class one. A new class that takes part in serialization needs
		// its REPLACER added here to be included.
		final List<Replacer<?>> replacers = new ArrayList<Replacer<?>>();
		replacers.add(SampleReportImpl.REPLACER);
		replacers.add(SampleReportImpl.REPLACER2);
		replacers.add(SampleReportDataItemImpl.REPLACER);
		replacers.add(SampleReportTypedDataImpl.REPLACER);
		replacers.add(SampleReportItemTypeImpl.REPLACER);
		replacers.add(CountAxisImpl.REPLACER);
		replacers.add(PercentageAxisImpl.REPLACER);
		replacers.add(PositionAxisImpl.REPLACER);
		replacers.add(NgsQualityAxisImpl.REPLACER);
		replacers.add(SampleReportTextImpl.REPLACER);
		replacers.add(SampleReportIndexedCountsImpl.REPLACER);
		replacers.add(SampleReportBiindexedCountsImpl.REPLACER);
		replacers.add(SampleReportTableImpl.REPLACER);
		replacers.add(GroupDefinitionImpl.REPLACER);
		replacers.add(SectionImpl.REPLACER);
		replacers.add(ParagraphImpl.REPLACER);
		replacers.add(PresenterParametersImpl.REPLACER);
		replacers.add(SampleReportTableModel.REPLACER);
		replacers.add(ModifiedIndexedAxis.REPLACER);
		replacers.add(TrimInputObjectsImpl.REPLACER);
		replacers.add(TrimInputObjectImpl.REPLACER);
		replacers.add(TrimStatisticsDataItemImpl.REPLACER);
		replacers.add(MultiReadMappingSummaryDataItemImpl.REPLACER);
		replacers.add(GeneralClcTabularDataItemImpl.REPLACER);
		replacers.add(NucleotideMappingItemImpl.REPLACER);
		replacers.add(ClcObjectUrlDataItemImpl.REPLACER);
		replacers.add(ClusterSummaryDataItemImpl.REPLACER);
		replacers.add(ClusterSummaryImpl.REPLACER);
		replacers.add(SampleReportGCInfoImpl.REPLACER);
		replacers.add(GCInfoListImpl.REPLACER);
		replacers.add(KmerAnalysisEntry.REPLACER);
		return replacers;
	}

	public PercentAxis createPercentageYAxis(String id, String name, String description) {
		return null;
	}

	@Override
	public SampleReportTypedData createTrimInputObjects(List<TrimInputObject> objects) {
		// The list is wrapped as one TrimInputObjects payload and tagged with the registry's fixed
		// TRIM_INPUT_OBJECTS type.
		TrimInputObjects trimInputObjectsImpl = new TrimInputObjectsImpl(objects);
		return createTypedData(ReportItemTypeRegistry.TRIM_INPUT_OBJECTS, trimInputObjectsImpl);
	}

	@Override
	public SampleReportTypedData createTrimStatistics(List<String> description, List<String> shortDescription,
			Map<String, long[]> statsMap) {
		// The three collections go into one statistics payload, tagged with the registry's
		// TRIM_STATISTICS type.
		TrimStatisticsDataItem trimStatisticsDataItemImpl = new TrimStatisticsDataItemImpl(description,
				shortDescription, statsMap);
		return createTypedData(ReportItemTypeRegistry.TRIM_STATISTICS, trimStatisticsDataItemImpl);
	}

	@Override
	public TrimInputObject createTrimInputObject(ClcObject object, FrequencyDistribution in, FrequencyDistribution out) {
		// Pairs a source object with two frequency distributions, one passed as in and one as out.
		// The result is not typed data on its own and is meant to be collected into
		// createTrimInputObjects.
		return new TrimInputObjectImpl(object, in, out);
	}

	public GeneralClcTabularDataItem createGeneralClcTabularDataItem(GeneralClcTabular tabular) {
		return new GeneralClcTabularDataItemImpl(tabular);
	}

	public NucleotideMappingItem createNucleotideMappingItem(long[] counts, String sampleId) {
		// Only the counts reach the item; sampleId is not used.
		return new NucleotideMappingItemImpl(counts);
	}

	public ClcObjectUrlDataItem createClcObjectUrlDataItem(String clcUrl) {
		return new ClcObjectUrlDataItemImpl(clcUrl);
	}

	@Override
	public SampleReportTypedData createClusterSummaryTypedData(SampleReportItemType reportType, List<ClusterSummary> list) {
		// Unlike the trim methods, here the caller chooses the report type, and the list is
		// wrapped as a cluster summary payload.
		return createTypedData(reportType, new ClusterSummaryDataItemImpl(list));
	}

	@Override
	public SampleReportTypedData createTypedData(SampleReportItemType reportType, Object data) {
		// Every typed-data method in this factory ends in this call, which pairs a report type
		// with an arbitrary payload object.
		return new SampleReportTypedDataImpl(reportType, data);
	}

	public SampleReportDataItem createDataItemFromTypedData(String sampleId, SampleReportTypedData typedData) {
		// Empty metadata is copied by the item constructor into a mutable HashMap. A null sampleId
		// or typedData goes to Null.check.
		return new SampleReportDataItemImpl(sampleId, Collections.emptyMap(), typedData);
	}

	public SampleReportDataItem createDataItemFromTypedData(String sampleId, Map<String, String> metadata,
			SampleReportTypedData typedData) {
		// The caller's metadata is copied, so later changes to that map do not affect the item.
		return new SampleReportDataItemImpl(sampleId, metadata, typedData);
	}

	@Override
	public SampleReportDataItem createDataItemFromData(String sampleId, SampleReportItemType reportType, Object data) {
		// Builds the typed data and the data item in one step, with empty metadata. For example,
		// ("s1", type, payload) gives an item whose getTypedData().getReportType() is that type.
		return new SampleReportDataItemImpl(sampleId, Collections.emptyMap(), createTypedData(reportType, data));
	}

	@Override
	public GroupDefinition createGroupDefinition(SampleReportItemType reportType, Map<String, String> metadata) {
		// Same as the single-argument createGroupDefinition, with metadata added to the
		// definition.
		return new GroupDefinitionImpl(reportType, metadata);
	}

	public SampleReportDataItem createDataItemFromData(String sampleId, SampleReportItemType reportType,
			Map<String, String> metadata, Object data) {
		// Same as the three-argument createDataItemFromData, but with caller-supplied metadata
		// that the item copies.
		return new SampleReportDataItemImpl(sampleId, metadata, createTypedData(reportType, data));
	}
}
