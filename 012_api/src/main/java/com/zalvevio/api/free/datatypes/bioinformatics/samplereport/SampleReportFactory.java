/*
 * Declares the factory methods that produce every piece of a sample report: item types, axes,
 * tables, typed data, data items, paragraphs and their parameters. A SampleReportItemType from
 * createReportItemType is the key that most other methods take. Typed data pairs that type with a
 * payload, and createDataItemFromTypedData then gives it a name. createDataItemFromData does both
 * steps in one call. Axes from the axis methods feed the counts-item methods. A model from
 * createSampleReportTableModel is what the table methods consume.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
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

import java.util.List;
import java.util.Map;

/**
 * Factory for creating data items
 */
public interface SampleReportFactory {

    /**
     * Create a sample report builder that can be used to annotate any data
     * items that get created by calling the methods of this factory
     *
     * @return A sample report builder
     */
    public SampleReportBuilder createReportBuilder();

    /**
     * The returned type is passed to createTextItem, createBiindexedCountsItem,
     * createSampleReportTable, createGroupDefinition, createTypedData, createDataItemFromData and
     * createClusterSummaryTypedData.
     */
    public SampleReportItemType createReportItemType(String id, String name, String description);

    public SampleReportText createTextItem(String itemName, SampleReportItemType itemType, String text);

    public CountAxis createCountAxis(String Name, String units, String description);

    /**
     * Percentage, position and quality axes share the IndexedAxis return type. That type is what
     * the indexedAxis parameters of createIndexedCountsItem and createBiindexedCountsItem accept.
     */
    public IndexedAxis createPercentageAxis(String Name, String units, String description);

    public IndexedAxis createPositionAxis(String Name, String units, String description);

    public IndexedAxis createQualityAxis(String Name, String units, String description);

    /**
     * Wraps a table model together with a two-dimensional array of CellValidation values.
     */
    public ValidatedTableModel createValidatedTableModel(TypedClcTableModel tcm, final CellValidation[][] validatedCells);

    /**
     * Unlike the bi-indexed variant, this takes no item name or item type, only one indexed axis,
     * one count axis and the counts.
     */
    public SampleReportIndexedCounts createIndexedCountsItem(IndexedAxis indexedAxis, CountAxis countAxis, IndexedCounts indexedCounts);

    /**
     * Takes two indexed axes, one for each index of the BiindexedCounts, and a single count axis
     * for the values.
     */
    public SampleReportBiindexedCounts createBiindexedCountsItem(String itemName, SampleReportItemType itemType, IndexedAxis indexedAxis0, IndexedAxis indexedAxis1, CountAxis countAxis, BiindexedCounts biindexedCounts);

    /**
     * Returns a PercentAxis rather than the IndexedAxis that createPercentageAxis returns.
     */
    PercentAxis createPercentageYAxis(String Name, String units, String description);

    /**
     * Takes only a table model, while createSampleReportTable also takes an item name and an item
     * type.
     */
    SampleReportTable createTableItem(TypedClcTableModel tctm);

    /**
     * Builds the TypedClcTableModel that createTableItem, createSampleReportTable and
     * createValidatedTableModel consume, from raw object rows plus column classes and names.
     */
    TypedClcTableModel createSampleReportTableModel(Object[][] data, String name, Class<?>[] colTypes, String[] colNames);

    /**
     * Combines group definitions from createGroupDefinition and parameters from
     * createPresenterParameters with the paragraph text.
     */
    Paragraph createParagraph(List<GroupDefinition> groupDefinitions, String text, PresenterParameters presenterParameters);

    PresenterParameters createPresenterParameters();

    GroupDefinition createGroupDefinition(SampleReportItemType itemType);

    /**
     * Same as the single-argument overload, plus a map of string attributes.
     */
    GroupDefinition createGroupDefinition(SampleReportItemType itemType, Map<String, String> attributes);

    SampleReportTable createSampleReportTable(String itemName, SampleReportItemType itemType, TypedClcTableModel tabular);

    /**
     * The stats map has the same shape as TrimStatisticsDataItem.getStatistics, a String key to a
     * long array.
     */
    SampleReportTypedData createTrimStatistics(List<String> keys, List<String> labels, Map<String, long[]> stats);

    /**
     * Each result is meant to be collected into the list that createTrimInputObjects takes.
     */
    TrimInputObject createTrimInputObject(ClcObject inputObject, FrequencyDistribution beforeDist, FrequencyDistribution afterDist);

    SampleReportTypedData createTrimInputObjects(List<TrimInputObject> trimInputObjects);

    /**
     * Takes a GeneralClcTabular, whereas the returned item exposes a TypedClcTableModel through
     * getTabular.
     */
    GeneralClcTabularDataItem createGeneralClcTabularDataItem(GeneralClcTabular tabular);

    /**
     * The counts arrive as a flat long array; the returned item reads them back through
     * two-nucleotide getCount lookups.
     */
    NucleotideMappingItem createNucleotideMappingItem(long[] countMatrix, String description);

    /**
     * Creates a single link to an object.
     *
     * @param link a link to a {@link ClcObject}
     * @return a {@link ClcObjectUrlDataItem}.
     */
    ClcObjectUrlDataItem createClcObjectUrlDataItem(String link);

    /**
     * Despite its name, imageFormat is a SampleReportItemType. The result's getData(Class) lets a
     * reader retrieve the payload as a chosen class.
     */
    SampleReportTypedData createTypedData(SampleReportItemType imageFormat, Object data);

    SampleReportDataItem createDataItemFromTypedData(String itemName, SampleReportTypedData itemData);

    /**
     * Same as the two-argument overload, plus a map of string annotations.
     */
    SampleReportDataItem createDataItemFromTypedData(String itemName, Map<String, String> annotations, SampleReportTypedData itemData);

    /**
     * Builds the typed data and the named item in one step instead of going through
     * createTypedData.
     */
    SampleReportDataItem createDataItemFromData(String itemName, SampleReportItemType itemType, Object data);

    SampleReportDataItem createDataItemFromData(String itemName, SampleReportItemType itemType, Map<String, String> properties, Object data);

    /**
     * Pairs the given type with a list of ClusterSummary records.
     */
    SampleReportTypedData createClusterSummaryTypedData(SampleReportItemType clusterSummaryType, List<ClusterSummary> clusterSummaries);

}
