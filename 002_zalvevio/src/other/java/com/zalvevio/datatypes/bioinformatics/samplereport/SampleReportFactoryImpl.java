/*
 * Builds the concrete sample-report objects behind the SampleReportFactory interface, with each
 * method constructing one implementation class from its arguments. Typed data links many of them:
 * createTypedData pairs a report item type with a value object, the trim and cluster methods wrap
 * their inputs in data-item classes and pass them through it, and the createDataItemFrom methods
 * wrap typed data again with a description and a metadata map. The static getReplacers gathers the
 * REPLACER constants of the report and data-item classes into one list.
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

public class SampleReportFactoryImpl implements SampleReportFactory {

    @Override
    public SampleReportBuilder createReportBuilder() {
        // Each report builder is given its own new SectionFactoryImpl, so builders created here
        // share no factory instance.
        return new SampleReportBuilderImpl(new SectionFactoryImpl());
    }

    @Override
    public SampleReportItemType createReportItemType(String name, String key, String summary) {
        return new SampleReportItemTypeImpl(name, key, summary);
    }

    @Override
    public CountAxis createCountAxis(String name, String id, String description) {
        return new CountAxisImpl(name, id, description);
    }    

    public IndexedAxis createPercentageAxis(String name, String id, String description) {
        return new PercentageAxisImpl(name, id, description);
    }    

    @Override
    public IndexedAxis createPositionAxis(String name, String id, String description) {
        return new PositionAxisImpl(name, id, description);
    }

    public IndexedAxis createQualityAxis(String name, String id, String description) {
        return new NgsQualityAxisImpl(name, id, description);
    }

    public SampleReportText createTextItem(String name, SampleReportItemType reportItemType, String text) {
        return new SampleReportTextImpl(text);
    }    
    
    @Override
    public SampleReportIndexedCounts createIndexedCountsItem(IndexedAxis xAxis, CountAxis yAxis, IndexedCounts indexedCounts) {
        return new SampleReportIndexedCountsImpl(xAxis, yAxis, indexedCounts);
    }
    
    public SampleReportBiindexedCounts createBiindexedCountsItem(String key, SampleReportItemType reportItemType, IndexedAxis xAxis, IndexedAxis yAxis, CountAxis zAxis, BiindexedCounts biindexedCounts) {
        return new SampleReportBiindexedCountsImpl(xAxis, yAxis, zAxis, biindexedCounts);
    }

    public SampleReportTable createTableItem(TypedClcTableModel model) {
        return new SampleReportTableImpl(model);
    }

    /**
     * Null and non-null maps take separate paths; a non-null map must have no null rows, because
     * each row is cloned and a null row would throw NullPointerException.
     */
    public ValidatedTableModel createValidatedTableModel(TypedClcTableModel model, CellValidation[][] validationMap) {
        if(validationMap != null) {
            // Deep copy so later changes to the caller's array do not affect the model
            CellValidation[][] copiedMap = validationMap.clone();
            for (int i = 0; i < copiedMap.length; i++) {
                // Cloning each row gives new row arrays that still point to the same
                // CellValidation objects, so putting a new cell into the caller's map is not seen
                // here while changes inside a CellValidation are; rows of lengths 3 and 5 keep
                // those lengths in the copy.
                copiedMap[i] = copiedMap[i].clone();
            }
            return new ValidatedTableModelImpl(model, copiedMap);
        } else {
            // With no map, the model answers null validation for every cell instead of failing.
            return new ValidatedTableModelImpl(model, (CellValidation[][])null);
        }
    }

    @Override
    public TypedClcTableModel createSampleReportTableModel(Object[][] data, String headerText, Class<?>[] columnClasses, String[] columnNames) {
        return new SampleReportTableModel(data, headerText, columnClasses, columnNames);
    }

    public Paragraph createParagraph(List<GroupDefinition> groupDefinitions, String description, PresenterParameters presenterParameters) {
        return new ParagraphImpl(groupDefinitions, description, presenterParameters);
    }

    public GroupDefinition createGroupDefinition(SampleReportItemType reportItemType) {
        return new GroupDefinitionImpl(reportItemType);
    }

    public PresenterParameters createPresenterParameters() {
        return new PresenterParametersImpl();
    }

    public SampleReportTable createSampleReportTable(String key, SampleReportItemType reportItemType, TypedClcTableModel tableModel) {
        return new SampleReportTableImpl(tableModel);
    }
    
    /**
     * Builds a new ArrayList on every call, holding 32 entries in the order added below, so a
     * caller may change the returned list without affecting later calls.
     */
    public static Collection<Replacer<?>> getReplacers() {
        List<Replacer<?>> replacers = new ArrayList<Replacer<?>>();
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
        
        // The data-item classes from the dataitems package are added after the core report
        // classes.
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
        replacers.add(DuplSeqAnalysisEntryImmutable.REPLACER);
        replacers.add(KmerAnalysisEntry.REPLACER);
        
        return replacers;
    }

    public PercentAxis createPercentageYAxis(String name, String id, String description) {return null;}

    /**
     * Tags the wrapped list with the fixed TRIM_INPUT_OBJECTS type from ReportItemTypeRegistry, so
     * the caller does not choose the item type.
     */
    public SampleReportTypedData createTrimInputObjects(List<TrimInputObject> inputObjects) {
        final Object dataValue = new TrimInputObjectsImpl(inputObjects);
        return createTypedData(ReportItemTypeRegistry.TRIM_INPUT_OBJECTS, dataValue);
    }

    /**
     * Same pattern as createTrimInputObjects: the names, headers and statistics map of long arrays
     * are wrapped together and tagged with TRIM_STATISTICS.
     */
    public SampleReportTypedData createTrimStatistics(List<String> sampleNames, List<String> meanHeaders, Map<String, long[]> statistics) {
        final Object dataValue = new TrimStatisticsDataItemImpl(sampleNames, meanHeaders, statistics);
        return createTypedData(ReportItemTypeRegistry.TRIM_STATISTICS, dataValue);
    }

    public TrimInputObject createTrimInputObject(ClcObject object, FrequencyDistribution leftTrimmedLengthDistribution, FrequencyDistribution rightTrimmedLengthDistribution) {
        return new TrimInputObjectImpl(object, leftTrimmedLengthDistribution, rightTrimmedLengthDistribution);
    }

    public GeneralClcTabularDataItem createGeneralClcTabularDataItem(GeneralClcTabular dataValue) {
        return new GeneralClcTabularDataItemImpl(dataValue);
    }

    public NucleotideMappingItem createNucleotideMappingItem(long[] nucleotideCoverages, String referenceName) {
        return new NucleotideMappingItemImpl(nucleotideCoverages);
    }

    public ClcObjectUrlDataItem createClcObjectUrlDataItem(String s) {
        return new ClcObjectUrlDataItemImpl(s);
    }

    /**
     * Unlike the trim methods, the item type here comes from the caller, while the list is always
     * wrapped in ClusterSummaryDataItemImpl.
     */
    public SampleReportTypedData createClusterSummaryTypedData(SampleReportItemType reportItemType, List<ClusterSummary> dataValue) {
        return createTypedData(reportItemType, new ClusterSummaryDataItemImpl(dataValue));
    }

    /**
     * Every typed-data method in this class ends here; the type and value are paired exactly as
     * given.
     */
    public SampleReportTypedData createTypedData(SampleReportItemType reportItemType, Object dataValue) {
        return new SampleReportTypedDataImpl(reportItemType, dataValue);
    }

    /**
     * When no metadata is given, an empty map from Collections.emptyMap is passed rather than
     * null, and that map rejects additions.
     */
    public SampleReportDataItem createDataItemFromTypedData(String description, SampleReportTypedData validData) {
        return new SampleReportDataItemImpl(description, Collections.<String, String>emptyMap(), validData);
    }

    public SampleReportDataItem createDataItemFromTypedData(String description, Map<String, String> metaData, SampleReportTypedData validData) {
        return new SampleReportDataItemImpl(description, metaData, validData);
    }

    @Override
    public SampleReportDataItem createDataItemFromData(String description, SampleReportItemType reportItemType, Object dataValue) {
        // Gives the same result as createDataItemFromTypedData(description,
        // createTypedData(reportItemType, dataValue)), with empty metadata.
        return new SampleReportDataItemImpl(description, Collections.<String, String>emptyMap(), createTypedData(reportItemType, dataValue));
    }

    /**
     * Like the single-argument overload, but attaches a metadata map to the group.
     */
    public GroupDefinition createGroupDefinition(SampleReportItemType reportItemType, Map<String, String> metadata) {
        return new GroupDefinitionImpl(reportItemType, metadata);
    }

    /**
     * Metadata variant of createDataItemFromData: it builds the typed data first, then the item
     * around it.
     */
    public SampleReportDataItem createDataItemFromData(String description, SampleReportItemType reportItemType, Map<String, String> metaData, Object dataValue) {
        return new SampleReportDataItemImpl(description, metaData, createTypedData(reportItemType, dataValue));
    }
}
