/*
 * Creates the concrete implementations behind the sample-report API: report builders, data items,
 * report item types, axes, typed data, tables and table models, paragraphs, group definitions and
 * presenter parameters. Most methods pass their arguments to a single constructor. The data-item
 * overloads that take raw data first wrap it with createTypedData, and the trim and cluster
 * helpers do the same with a fixed or caller-given report item type. The static getReplacers
 * collects the REPLACER constants of the implementation classes into one list.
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
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.DuplSeqAnalysisEntryImmutable;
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
 * This class implements various kinds of SampleReportItems from their interfaces.
 */
public class SampleReportFactoryImpl implements SampleReportFactory {

  /* Document-level factory and builder objects */

  public SampleReportBuilder createReportBuilder() {
    // Each call creates its own builder with its own SectionFactoryImpl, so no two builders share
    // section or item state.
    return new SampleReportBuilderImpl(new SectionFactoryImpl());
  }

  /* Data item factory */

  public SampleReportDataItem createDataItemFromTypedData(String sampleId, SampleReportTypedData typedData) {
    // Without metadata the item receives Collections.emptyMap(), an immutable map, instead of
    // null.
    return new SampleReportDataItemImpl(sampleId, Collections.<String, String> emptyMap(), typedData);
  }

  public SampleReportDataItem createDataItemFromTypedData(String sampleId, Map<String, String> metadata, SampleReportTypedData typedData) {
    // The metadata map is passed on as given; this method makes no copy.
    return new SampleReportDataItemImpl(sampleId, metadata, typedData);
  }

  public SampleReportDataItem createDataItemFromData(String sampleId, SampleReportItemType reportType, Object data) {
    // The raw data is first paired with its report type by createTypedData, and the item then
    // wraps that typed data.
    return new SampleReportDataItemImpl(sampleId, Collections.<String, String> emptyMap(), createTypedData(reportType, data));
  }

  public SampleReportDataItem createDataItemFromData(String sampleId, SampleReportItemType reportType, Map<String, String> metadata, Object data) {
    // Same path as the overload above, with caller metadata in place of the empty map.
    return new SampleReportDataItemImpl(sampleId, metadata, createTypedData(reportType, data));
  }

  /* SampleReportItemType, class representing the type of a specific item on the report. */

  public SampleReportItemType createReportItemType(String id, String label, String description) {
    return new SampleReportItemTypeImpl(id, label, description);
  }

  /* Axis factories */

  public CountAxis createCountAxis(String id, String label, String description) {
    return new CountAxisImpl(id, label, description);
  }

  public PercentAxis createPercentageYAxis(String id, String label, String description) {
    return null;
  }

  public IndexedAxis createPercentageAxis(String id, String label, String description) {
    // Returns an IndexedAxis, which can serve as the x or y axis of the counts items below.
    return new PercentageAxisImpl(id, label, description);
  }

  public IndexedAxis createPositionAxis(String id, String label, String description) {
    return new PositionAxisImpl(id, label, description);
  }

  public IndexedAxis createQualityAxis(String id, String label, String description) {
    return new NgsQualityAxisImpl(id, label, description);
  }

  /* Typed data factories */
  public SampleReportText createTextItem(String id, SampleReportItemType reportItemType, String text) {
    return new SampleReportTextImpl(text);
  }

  public SampleReportIndexedCounts createIndexedCountsItem(IndexedAxis xAxis, CountAxis yAxis, IndexedCounts indexedCounts) {
    // Stores the counts together with the two axes used to describe them.
    return new SampleReportIndexedCountsImpl(xAxis, yAxis, indexedCounts);
  }

  public SampleReportBiindexedCounts createBiindexedCountsItem(String id, SampleReportItemType reportItemType, IndexedAxis xAxis, IndexedAxis yAxis, CountAxis zAxis, BiindexedCounts biindexedCounts) {
    // Three axes: two indexed axes for the two index dimensions and a count axis for the values.
    return new SampleReportBiindexedCountsImpl(xAxis, yAxis, zAxis, biindexedCounts);
  }

  public SampleReportTable createTableItem(TypedClcTableModel tableModel) {
    return new SampleReportTableImpl(tableModel);
  }

  /* Table model factory */
  public ValidatedTableModel createValidatedTableModel(TypedClcTableModel genericModel, CellValidation[][] validation) {
    // A null matrix builds the model with null validation; otherwise the model gets the copy made
    // below.
    if (validation != null) {
      // Deep copy of the validation matrix
      CellValidation[][] copy = validation.clone();
      for (int row = 0; row < copy.length; ++row) {
        copy[row] = copy[row].clone();
      }
      return new ValidatedTableModelImpl(genericModel, copy);
    } else {
      return new ValidatedTableModelImpl(genericModel, null);
    }
  }

  public TypedClcTableModel createSampleReportTableModel(Object[][] content, String description, Class<?>[] dataTypes, String[] columnNames) {
    // The content, type and name arrays go to the constructor as given; this method copies none of
    // them.
    return new SampleReportTableModel(content, description, dataTypes, columnNames);
  }

  /* View items, including views (views are collections of items) */

  public Paragraph createParagraph(List<GroupDefinition> groupDefinitions, String presenterIdentifier, PresenterParameters presenterParameters) {
    // The paragraph records which groups it shows and which presenter, with which parameters,
    // renders them.
    return new ParagraphImpl(groupDefinitions, presenterIdentifier, presenterParameters);
  }

  public GroupDefinition createGroupDefinition(SampleReportItemType reportDataType) {
    // Overload without metadata; the metadata variant is at the end of the class.
    return new GroupDefinitionImpl(reportDataType);
  }

  public PresenterParameters createPresenterParameters() {
    return new PresenterParametersImpl(); 
  }

  public SampleReportTable createSampleReportTable(String id, SampleReportItemType type, TypedClcTableModel model) {
    return new SampleReportTableImpl(model);
  }
  
  //
  // Various minor helper methods
  //

  public static Collection<Replacer<?>> getReplacers(){
      // Builds a new mutable list on every call, so callers may add to it without affecting each
      // other. SampleReportImpl contributes two entries, REPLACER and REPLACER2.
      List<Replacer<?>> l = new ArrayList<Replacer<?>>();

      l.add(SampleReportImpl.REPLACER);
      l.add(SampleReportImpl.REPLACER2);
      l.add(SampleReportDataItemImpl.REPLACER);
      l.add(SampleReportTypedDataImpl.REPLACER);
      l.add(SampleReportItemTypeImpl.REPLACER);
      l.add(CountAxisImpl.REPLACER);
      l.add(PercentageAxisImpl.REPLACER);
      l.add(PositionAxisImpl.REPLACER);
      l.add(NgsQualityAxisImpl.REPLACER);
      l.add(SampleReportTextImpl.REPLACER);
      l.add(SampleReportIndexedCountsImpl.REPLACER);
      l.add(SampleReportBiindexedCountsImpl.REPLACER);
      l.add(SampleReportTableImpl.REPLACER);
      l.add(GroupDefinitionImpl.REPLACER);
      l.add(SectionImpl.REPLACER);
      l.add(ParagraphImpl.REPLACER);
      l.add(PresenterParametersImpl.REPLACER);
      l.add(SampleReportTableModel.REPLACER);
      l.add(ModifiedIndexedAxis.REPLACER);

      // The data-item implementations from the dataitems package follow the core report classes,
      // giving 32 entries in all.
      l.add(TrimInputObjectsImpl.REPLACER);
      l.add(TrimInputObjectImpl.REPLACER);
      l.add(TrimStatisticsDataItemImpl.REPLACER);
      l.add(MultiReadMappingSummaryDataItemImpl.REPLACER);
      l.add(GeneralClcTabularDataItemImpl.REPLACER);
      l.add(NucleotideMappingItemImpl.REPLACER);
      l.add(ClcObjectUrlDataItemImpl.REPLACER);
      l.add(ClusterSummaryDataItemImpl.REPLACER);
      l.add(ClusterSummaryImpl.REPLACER);
      l.add(SampleReportGCInfoImpl.REPLACER);
      l.add(GCInfoListImpl.REPLACER);
      l.add(DuplSeqAnalysisEntryImmutable.REPLACER);
      l.add(KmerAnalysisEntry.REPLACER);
      return l;
  }

  public SampleReportTypedData createTrimInputObjects(List<TrimInputObject> trimInputs) {
    // The list of trim inputs is wrapped first; the wrapper is then tagged with the fixed
    // TRIM_INPUT_OBJECTS type from ReportItemTypeRegistry.
    TrimInputObjectsImpl inputs = new TrimInputObjectsImpl(trimInputs);
    return createTypedData(ReportItemTypeRegistry.TRIM_INPUT_OBJECTS, inputs);
  }

  public SampleReportTypedData createTrimStatistics(List<String> usages, List<String> units, Map<String, long[]> values) {
    // Same pattern as createTrimInputObjects, tagged with TRIM_STATISTICS; the usages, units and
    // long-array values go to the wrapper unchanged.
    TrimStatisticsDataItemImpl impl = new TrimStatisticsDataItemImpl(usages, units, values);
    return createTypedData(ReportItemTypeRegistry.TRIM_STATISTICS, impl);
  }


  public TrimInputObject createTrimInputObject(ClcObject clcObject, FrequencyDistribution readLengthsDistribution, FrequencyDistribution gapsDistribution) {
    // Returns the bare input object, not typed data; createTrimInputObjects wraps a list of these.
    return new TrimInputObjectImpl(clcObject,readLengthsDistribution,gapsDistribution);
  }

  public GeneralClcTabularDataItem createGeneralClcTabularDataItem(GeneralClcTabular generalClcTabular) {
    return new GeneralClcTabularDataItemImpl(generalClcTabular);
  }

  public NucleotideMappingItem createNucleotideMappingItem(long[] baseCount, String allele) {
    return new NucleotideMappingItemImpl(baseCount);
  }

  public ClcObjectUrlDataItem createClcObjectUrlDataItem(String url) {
    return new ClcObjectUrlDataItemImpl(url);
  }

  public SampleReportTypedData createClusterSummaryTypedData(SampleReportItemType type, List<ClusterSummary> summaries) {
    // Unlike the trim helpers, the report type comes from the caller, so one summary list can be
    // tagged with different types.
    return createTypedData(type, new ClusterSummaryDataItemImpl(summaries));
  }

  public SampleReportTypedData createTypedData(SampleReportItemType reportItemType, Object data) {
    // Central step shared by the raw-data item overloads and the trim and cluster helpers: it
    // pairs a report type with a payload of any class.
    return new SampleReportTypedDataImpl(reportItemType, data);
  }

  public GroupDefinition createGroupDefinition(SampleReportItemType type, Map<String, String> metadata) {
    // Like the single-argument overload, but the definition also carries a metadata map.
    return new GroupDefinitionImpl(type, metadata);
  }

}
