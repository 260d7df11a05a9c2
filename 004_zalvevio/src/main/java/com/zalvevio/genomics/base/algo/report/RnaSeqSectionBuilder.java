package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.CoverageBias;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.SpikeInEvaluationMethod;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.StrandSpecific;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.ElementData;
import com.zalvevio.api.genomics.base.report.EvaluationResult;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.api.genomics.base.report.SectionData;
import com.zalvevio.genomics.base.algo.rnaseq.RnaSeqReportIdentifiers;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds individual sections for the RNA-Seq report, including both the
 * top-level RNA-Seq analysis section and a section per category.
 */
public class RnaSeqSectionBuilder extends SectionBuilder {
    /**
     * Mapping from keys used for biotypes to total percentage in all datasets.
     */
    private Map<String,Double> totalsByKey = new HashMap<>();

    /**
     * Collection of all counting schemes recorded amongst samples.
     */
    private Set<String> countingSchemes = new HashSet<>();

    /**
     * List of biotypes sorted by total % in descending order.
     */
    private List<String> sortedKeys;

    /**
     * Constructor.
     * 
     * @param builder 
     *        The builder to construct content for.
     */
    public RnaSeqSectionBuilder(
        ReportElementContainerBuilder builder, boolean useCombined,
        boolean doMapping, boolean includeEmpty) {
        super(builder,useCombined,doMapping,includeEmpty);
    }

    @Override
    public String getCaption() {
        return "RNA-Seq analysis";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.rna.seq.section";
    }

    @Override
    protected void addValuesFromCombinedReport(SampleIdentifier sample, String sampleId,
            Section outerSection) {
        
        // Only category subsections carry data. Any other section is ignored here and in the other
        // overrides.
        if (!(outerSection instanceof CategorySection)) {
            return;
        }
        
        RnaSeqCategory category = ((CategorySection)outerSection).category;
        
        // biotypes have to be treated separately
        if (category.equals(RnaSeqCategory.BIOTYPES)) {
            ReportQuerying querying = ReportQuerying
                    .forReport(sample.getReport());
            ReportElement elem = querying
                    .tryForElement(category.elementIdentifier);
            if (elem instanceof ReportStructuredTableElement) {
                addStructuredTableValues(
                        (ReportStructuredTableElement)elem,sampleId);
            } else if (elem instanceof ReportGraphicsElement) {
                Object o = ((ReportGraphicsElement)elem).getOriginLink();
                
                if (o instanceof CombinedReportBoxPlot) {
                    addBoxPlotValues(
                            outerSection,(CombinedReportBoxPlot)o);
                }
            }
            addProblemExplanations(querying,0,category.elementIdentifier);
        } else {
            super.addValuesFromCombinedReport(
                sample,sampleId,outerSection);
        
            // Counting schemes in a combined report are found in the explanation elements of the
            // fragment count element. They are collected so that getExplanations can show them or
            // warn about conflicts.
            if (category.equals(RnaSeqCategory.FRAGMENT_COUNT)) {
                ReportQuerying querying = ReportQuerying
                        .forReport(sample.getReport());
        
                for (ReportElement elem : querying
                        .forPartialElements(SectionBuilderUtils
                                .getExplanationIdentifier(
                                    RnaSeqCategory.FRAGMENT_COUNT.elementIdentifier))) {
                    if (elem instanceof ReportTextElement) {
                        countingSchemes.add(
                            ((ReportTextElement)elem).getContent());
                    }
                }
            }
        }
    }
    
    @Override
    protected void addMissingSamples(Section outerSection, int sectionIndex,
            Set<SampleIdentifier> missingSamples) {
        
        if (!(outerSection instanceof CategorySection)) {
            return;
        }
        RnaSeqCategory category = ((CategorySection)outerSection).category;
        
        if (!category.equals(RnaSeqCategory.BIOTYPES)) {
            super.addMissingSamples(outerSection, sectionIndex,missingSamples);
        } else {
            // A missing sample gets one null (value, name) pair so it keeps a row, in the same way
            // as a sample without biotype values.
            for (SampleIdentifier si : missingSamples) {
                addValue(si,NullType.DOUBLE,0);
                addValue(si,NullType.STRING,1);
            }
        }
    }

    @Override
    protected void addValuesFromReport(
            SampleIdentifier sid, Section outerSection) {
        
        if (!(outerSection instanceof CategorySection)) {
            return;
        }
        RnaSeqCategory category = ((CategorySection)outerSection).category;
                
        ReportQuerying reportQuery = ReportQuerying
                .forReport(sid.getReport());
        ReportTableQuerying tableQuery = reportQuery.tryForTable(category.elementIdentifier);
        
        switch (category) {
            case READ_COUNT:
                addReadCounts(sid,reportQuery);
                break;
            case FRAGMENT_COUNT:
                addFragmentCountValues(sid,reportQuery,tableQuery);
                break;
            case SPIKE_IN:
                addSpikeInValues(sid,tableQuery);
                break;
            case STRANDEDNESS:
                addStrandednessValues(sid,tableQuery);
                break;
            case BIOTYPES:
                addBiotypeValues(sid,tableQuery);
                break;
            case ADAPTER_READ_THROUGH:
                addAdapterReadThrough(sid,tableQuery);
                break;
            case GENE_TRANSCRIPT:
                addCoverageBiasValues(sid,tableQuery);
                break;
            default:
                break;
        }
    }

    @Override
    protected SectionData postprocessData(
            SectionData data, Section outerSection) {
        if (!(outerSection instanceof CategorySection)) {
            return data;
        }        
        // Empty data is passed through untouched, so reorderBiotypes only ever sees non-empty
        // data.
        if ( data.isEmpty() ) {
            return data;
        }
        
        RnaSeqCategory category = ((CategorySection)outerSection).category;
                
        // Only biotypes need reordering. The other categories have fixed column orders.
        switch (category) {
            case BIOTYPES:
                return reorderBiotypes(data,outerSection);
            default:
                return data;
        }
    }
    
    /**
     * Adds values from {@code ReportStructuredTableElement}.
     * 
     * @param elem 
     *        The element to add values from.
     * @param sampleId
     *        An optional ID to extract sample information from.
     */
    private void addStructuredTableValues(ReportStructuredTableElement elem, String sampleId) {
        
        List<ReportTableColumnIdentifier> colIds = SectionBuilderUtils
                .getColumnIdentifiers(elem);
        
        for (ReportTableRow row : elem.getTable().getRows()) {
            SampleIdentifier sample = SectionBuilderUtils.getSampleIdentifier(
                row.getIdentifier(), sampleId);
            if (!sample.isValidId()) {
                continue;
            }
            
            int totalIndex = 0;
            
            // Column 0 is skipped, and values start at column 1. Each cell value must be numeric,
            // or the cast fails.
            for (int j = 1; j < colIds.size(); ++j) {
                ReportTableCell cell = row.getCells().get(j);
                String biotype = RnaSeqReportIdentifiers
                        .shortNameOfColumn(colIds.get(j));
                // totalIndex continues across columns, so each row fills consecutive (value, name)
                // pairs.
                totalIndex = addValueAndTotal(sample,biotype,
                    ((Number)cell.getValue().getValue()).doubleValue(),totalIndex);
            }
        }
    }
    
    /**
     * Adds values from the report element of a box plot generated for a combined report.
     * 
     * @param outerSection
     *        The section to add values to.
     * @param boxplot 
     *        The element to add values from.
     */
    private void addBoxPlotValues(Section outerSection, CombinedReportBoxPlot boxplot) {
        ReportTableRowIdentifier[] rowIds = boxplot.getRowIdentifiers();
        
        // Row i of the box plot corresponds to element i of every series' y data.
        for (int i = 0; i < rowIds.length; ++i) {
            SampleIdentifier sample = SectionBuilderUtils.getSampleIdentifier(rowIds[i],null);
            
            int totalIndex = 0;
            
            // Each series is one biotype, named by the series name.
            for (int j = 0; j < boxplot.getSeriesCount(); ++j) {
                String biotype = boxplot.getSeries(j).getName();
                totalIndex = addValueAndTotal(sample,biotype,boxplot.getSeries(j).getYdata()[i],totalIndex);
            }
        }
    }
    
    /**
     * Reorders values of the biotypes data set, so that the
     * biotypes are in order of descending total percentage.
     * 
     * @param outerData
     *        The data to reorder.
     * @param outerSection
     *        The section of the data.
     * 
     * @return The reordered data.
     */
    private SectionData reorderBiotypes(SectionData outerData, Section outerSection) {
        // Each CategorySection reports exactly one element, so exactly one ElementData is
        // expected.
        if (outerData.size() != 1) {
            throw new IllegalArgumentException("Expected a data of size 1, " +
                    "but has instead size " + outerData.size());
        }
        
        // If no biotype value was ever recorded, sortedKeys is not rebuilt here and the data is
        // returned unchanged.
        if (totalsByKey.isEmpty()) {
            return outerData;
        }
                
        // The sort must run before buildSectionData, because that method places values by their
        // index in sortedKeys.
        sortKeysByTotal();      
        
        return buildSectionData(outerSection,outerData.get(0));
    }

    /**
     * Sorts the biotypes by total percentage in descending order.
     */
    private void sortKeysByTotal() {
        // Sorting covers every biotype seen in any sample. The result is the column order used by
        // both buildSectionData and getTableColumns.
        sortedKeys = new ArrayList<>(totalsByKey.keySet());
        
        Collections.sort(sortedKeys,new Comparator<String>() {
            
            @Override
            public int compare(String o1, String o2) {
                // o2 is compared with o1, so the order is descending. For example, totals of mRNA
                // 150.0 and rRNA 30.0 give [mRNA, rRNA].
                return totalsByKey.get(o2).compareTo(totalsByKey.get(o1));
            }
            
        });
    }
    
    /**
     * Returns the given {@code elementData} as an instance of {@code SectionData}.
     * 
     * @param section
     *        The section to add data to.
     * @param elementData
     *        The data to add.
     * 
     * @return The section data with the values in sorted key order.
     */
    private SectionData buildSectionData(Section section, ElementData elementData) {
        SectionData sectionData = new SectionData(section,1);
        
        for (SampleIdentifier sample : elementData.getSamples()) {
            // Each sample gets one slot per biotype in sortedKeys order, and every slot starts as
            // (0.0, no pattern, no problem). A biotype that a sample lacks therefore shows as 0
            // rather than shifting the later columns.
            List<Triple<Object,String,Boolean>> values = sortedKeys.stream()
                    .map(x -> Triple.<Object,String,Boolean>of(0.0, null, false))
                    .collect(Collectors.toList());
            
            // Biotype data is stored in (value, name) pairs, so the loop moves two indices at a
            // time. Value i is the percentage and value i+1 is the biotype name.
            for (int i = 0; i < elementData.getSize(sample); i += 2) {
                Object val;
                String key;
                // This runs at most once. When the name slot holds the null string marker, the
                // entry is recorded under the key "unknown" with value 100.0. Otherwise the stored
                // value and name are used.
                while (true) {
                    if (!elementData.getValue(sample, i+1)
                        .equals(NullType.STRING)) {
                        val = elementData.getValue(sample, i);
                        key = (String)elementData.getValue(sample, i+1);
                        break;
                    }
                    key = "unknown";
                    val = 100.0;
                    break;
                }
                
                // The slot is found by the biotype name, so the output column order follows
                // sortedKeys and not the order the values were added in.
                int index = sortedKeys.indexOf(key);
                values.set(index,Triple.of(
                        val, elementData.getPattern(sample, i),
                        elementData.isProblem(sample, i)));
            }
            
            sectionData.put(0,sample,values);
        }
        
        return sectionData;
    }
    
    /**
     * Adds the adapter read-through value for the given sample.
     * 
     * @param sample
     *        The source sample.
     * @param querying
     *        {@code ReportTableQuerying} of the outer report.
     */
    private void addAdapterReadThrough(
            SampleIdentifier sample,
            ReportTableQuerying querying) {
        Double reads = null;
        
        if (!querying
                .equals(ReportTableQuerying.NULL_INSTANCE)) {
            reads = querying.forCell(
                    RnaSeqReportIdentifiers.ADAPTER_READ_THROUGH_ROW,
                    RnaSeqReportIdentifiers.PERCENT_COLUMN).getDecimal();
        }
        
        if (reads == null) {
            addValue(sample,NullType.DOUBLE,0);
        } else {
            addValue(sample,reads,0,RnaQualityChecks.checkAdapterRate(reads));
        }
    }
    
    /**
     * Adds values for biotype distribution.
     * 
     * @param sample
     *        The source sample.
     * @param querying
     *        {@code ReportTableQuerying} of the outer
     *        report.
     */
    private void addBiotypeValues(
            SampleIdentifier sample,
            ReportTableQuerying querying) {
        
        Map<String,Double> values = new HashMap<>();
        
        if (!querying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            for (ReportTableRowIdentifier rowId : querying.getRowIdentifiers()) {
                values.put(
                    RnaSeqReportIdentifiers.shortNameOfRow(rowId),
                    querying.forCell(rowId,RnaSeqReportIdentifiers.PERCENT_COLUMN)
                        .getDecimal()    
                );
            }
        }
        
        // if there are no biotype values, add null values
        // in order to keep track of this sample
        if (values == null || values.isEmpty()) {
            // One null pair is kept so that the sample still appears in the section.
            addValue(sample,NullType.DOUBLE,0);
            addValue(sample,NullType.STRING,1);
            return;
        }
        
        // add each biotype to the section data
        
        int totalIndex = 0;
        
        // Biotypes are added in map iteration order. postprocessData later puts them into sorted
        // column order.
        for (Map.Entry<String,Double> e : values.entrySet()) {
            totalIndex = addValueAndTotal(sample,e.getKey(),e.getValue(),totalIndex);
        }
    }
    
    /**
     * Adds the given {@code val} for the key with the given {@code biotype}
     * to the section data and the total in {@code totalsByKey}
     * 
     * @param sample
     *        The sample the value is from.
     * @param biotype
     *        The biotype to add the value for.
     * @param val
     *        The value to add for the given {@code biotype}.
     * @param valIndex 
     *        The index of the value.
     * 
     * @return The next value index.
     */
    private int addValueAndTotal(SampleIdentifier sample,
            String biotype, Double val, int valIndex) {
        // This writes two slots, the value at valIndex and the name at valIndex+1. Only an rRNA
        // value is flagged by the quality check.
        addValue(sample,val,valIndex++,evaluateRrnaFraction(biotype,val));
        addValue(sample,biotype,valIndex++);
        // The value is also added to the running total for this biotype across samples. A biotype
        // seen for the first time starts its total at this value.
        Double total = totalsByKey.get(biotype);
        if (total == null) {
            totalsByKey.put(biotype,val);
        } else {
            totalsByKey.put(biotype,total + val);
        }
        // This returns the index after the pair. For example, a call with valIndex 0 fills 0 and 1
        // and returns 2, so the next biotype goes to 2 and 3.
        return valIndex;
    }
    
    /**
     * Adds fragment counting values for the sample identified by
     * {@code sample} with the given queryings.
     *       
     * @param sample
     *        The sample the value is from.
     * @param reportQuery
     *        Querying of the report.
     * @param tableQuery
     *        Querying of the table of the report.
     */
    private void addFragmentCountValues(
            SampleIdentifier sample,
            ReportQuerying reportQuery,
            ReportTableQuerying tableQuery) {
        Double mappedGenes = null;
        Double mappedIntergenic = null;
        
        String countingScheme = null;
        
        if (!tableQuery.equals(
                ReportTableQuerying.NULL_INSTANCE)) {
            mappedGenes = tableQuery.forCell(
                    RnaSeqReportIdentifiers.MAPPED_TO_GENES_ROW,
                    RnaSeqReportIdentifiers.PERCENT_COLUMN).getDecimal();
            mappedIntergenic = tableQuery.forCell(
                    RnaSeqReportIdentifiers.MAPPED_TO_INTERGENIC_ROW,
                    RnaSeqReportIdentifiers.PERCENT_COLUMN).getDecimal();
        }
        
        ReportElement elem = reportQuery.tryForElement(RnaSeqReportIdentifiers.COUNTING_SCHEME_ELEMENT);
        if (elem != null && elem instanceof ReportTextElement) {
            countingScheme = ((ReportTextElement)elem).getContent();
        }
                
        // The genes percentage decides whether the row is filled. The intergenic value may still
        // be null when the genes value is present.
        if (mappedGenes == null) {
            addValue(sample,NullType.DOUBLE,0);
            addValue(sample,NullType.DOUBLE,1);
        } else {
            addValue(sample,mappedGenes,0);
            addValue(sample,mappedIntergenic,1);
            // A counting scheme is only recorded for samples that have fragment count values.
            if (countingScheme != null) {
                countingSchemes.add(countingScheme);
            }
        }
    }
    
    /**
     * Adds coverage bias values for the sample identified by
     * {@code sample} with the given {@code querying}.
     *
     * @param sample
     *        The sample the value is from.
     * @param querying
     *        The querying for the table of the report.
     */
    private void addCoverageBiasValues(
            SampleIdentifier sample,
            ReportTableQuerying querying) {
        CoverageBias cb = null;
        Double bias = null;
        Double longRate = null;
        
        if (!querying.equals(
                ReportTableQuerying.NULL_INSTANCE)) {
            cb = CoverageBias.fromName(querying.forCell(
                    RnaSeqReportIdentifiers.COVERAGE_BIAS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getString());                
            bias = querying.forCell(
                    RnaSeqReportIdentifiers.COVERAGE_DIFFERENCE_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
            longRate = querying.forCell(
                    RnaSeqReportIdentifiers.LONG_TRANSCRIPT_READS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
        }
        
        // The difference value decides whether the row is filled. When it is present, the bias
        // name, the difference and the long-transcript rate are written together.
        if (bias == null) {
            addValue(sample,NullType.STRING,0);
            addValue(sample,NullType.DOUBLE,1);
            addValue(sample,NullType.DOUBLE,2);
        } else {
            addValue(sample,cb.getName(),0);
            addValue(sample,bias,1,RnaQualityChecks.checkCoverageBias(bias,cb));
            addValue(sample,longRate,2,RnaQualityChecks.checkLongFeatureRate(longRate));
        }                
    }
    
    /**
     * Adds read count values for the sample identified by
     * {@code sample} with the given {@code reportQuery}.
     * 
     * @param sample
     *        The sample the value is from.
     * @param reportQuery
     *        Querying object of the report.
     */
    private void addReadCounts(
            SampleIdentifier sample,
            ReportQuerying reportQuery) {
        // counter1 and counter4 both use MAPPED, which is never flagged. counter1 holds paired
        // mapped reads and counter4 holds single mapped reads.
        ReadCounter counter1 = new ReadCounter(
            ReadCategory.MAPPED);
        ReadCounter counter2 = new ReadCounter(
            ReadCategory.BROKEN);
        ReadCounter counter3 = new ReadCounter(
            ReadCategory.PAIR_NOT_MAPPED);
        ReadCounter counter4 = new ReadCounter(
        	    ReadCategory.MAPPED);
        ReadCounter counter5 = new ReadCounter(
            ReadCategory.SINGLE_NOT_MAPPED);
                    
        collectPairedCounts(reportQuery,
                counter1,counter2,counter3);
        collectSingleCounts(reportQuery,
                counter4,counter5);

        int count = 0;
        // Counters with no value add 0 here. The total counts reads from both the paired and the
        // single tables.
        Long totalCount = counter1.getCount() + 
            counter2.getCount() +
            counter3.getCount() +
            counter4.getCount() +
            counter5.getCount();
        
        // A zero total is shown as a null count and not as 0.
        if (totalCount > 0) {
            addValue(sample, totalCount,count++);        
        } else {
            addValue(sample,NullType.LONG,count++);
        }        
        
        // The order of these calls must match the READ_COUNT column order: single mapped, single
        // not mapped, paired mapped, broken pairs, paired not mapped.
        addCountPercent(sample,counter4,totalCount,count++);
        addCountPercent(sample,counter5,totalCount,count++);
        addCountPercent(sample,counter1,totalCount,count++);
        addCountPercent(sample,counter2,totalCount,count++);
        addCountPercent(sample,counter3,totalCount,count++);
    }
    
    /**
     * Adds value for the count contained in the given
     * {@code counter}, as a percentage. If the count is null,
     * add a null value. 
     * 
     * @param sid
     *        The source sample ID.
     * @param counter
     *        The counter to take the count from.
     * @param total
     *        The total number of counts.
     * @param index
     *        The index of the added value. 
     */
    private void addCountPercent(SampleIdentifier sid, 
            ReadCounter counter, Long total, int index) {
        // A counter whose table was absent shows a null value. This check also keeps
        // computePercent from running on a null count.
        if (counter.count == null) {
            addValue(sid,NullType.DOUBLE,index);
        } else {
            // This gives the percentage of all reads. For example, 250 of 1000 gives 25.0, and the
            // category check receives the same value.
            addValue(sid,
                100.0 * counter.count / total,
                index,
                counter.category.evaluate(
                    counter.computePercent(total)));
        }
    }
    
    /**
     * Adds values for spike-in evaluation for the sample identified by
     * {@code sample} with the given {@code querying}.
     * 
     * @param sample
     *        The sample the value is from.
     * @param querying
     *        Querying of the table of the report.
     */
    private void addSpikeInValues(
            SampleIdentifier sample,
            ReportTableQuerying querying) {
        SpikeInEvaluationMethod sem = null;
        String detected = null;
        Double r2 = null;
        Long mapped = null;
        Double percent = null;
        Double limit = null;
        
        if (!querying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            sem = SpikeInEvaluationMethod
                .fromName(
                    querying.forCell(RnaSeqReportIdentifiers.SPIKE_IN_METHOD_ROW,
                            RnaSeqReportIdentifiers.VALUE_COLUMN).getString());
            detected = querying.forCell(RnaSeqReportIdentifiers.DETECTED_SPIKE_INS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getString();
            r2 = querying.forCell(RnaSeqReportIdentifiers.SPIKE_IN_R2_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
            mapped = querying.forCell(RnaSeqReportIdentifiers.SPIKE_IN_READ_COUNT_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getLong();
            percent = querying.forCell(RnaSeqReportIdentifiers.SPIKE_IN_READ_PERCENT_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
            limit = querying.forCell(RnaSeqReportIdentifiers.DETECTION_LIMIT_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
        }
        
        int count = 0;
        
        // R² decides whether all five spike-in slots are filled. When it is null, they are all
        // null with types matching the columns.
        if (r2 == null) {
            addValue(sample,NullType.STRING,count++);
            addValue(sample,NullType.DOUBLE,count++);
            addValue(sample,NullType.LONG,count++);
            addValue(sample,NullType.DOUBLE,count++);
            addValue(sample,NullType.DOUBLE,count++);
            return;
        }
        
        // Detected count, R² and read count are each checked against the evaluation method. The
        // percentage and the detection limit are not evaluated.
        EvaluationResult er = RnaQualityChecks
               .checkSpikeInDetected(detected,sem);
        addValue(sample,detected,count++,er);
                
        er = RnaQualityChecks
                .checkSpikeInCorrelation(r2,sem);
        addValue(sample,r2,count++,er);
        
        er = RnaQualityChecks
                .checkSpikeInReadCount(mapped,sem);
        addValue(sample,mapped,count++,er);
        
        addValue(sample,percent,count++);
        addValue(sample,limit,count++);
    }
    
    /**
     * Adds strand-specific values for the sample identified by
     * {@code sample} with the given {@code querying}.
     * 
     * @param sample
     *        The sample identifier of the added sample.
     * @param querying
     *        Querying of the table of the report.
     */
    private void addStrandednessValues(
            SampleIdentifier sample,            
            ReportTableQuerying querying) {
        String ss = null;
        Double fwd = null;
        Double rev = null;
        Double ignored = null;
        
        if (!querying
                .equals(ReportTableQuerying.NULL_INSTANCE)) {
            ss = querying.forCell(RnaSeqReportIdentifiers.STRAND_SETTING_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getString();
            fwd = querying.forCell(RnaSeqReportIdentifiers.FORWARD_READS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
            rev = querying.forCell(RnaSeqReportIdentifiers.REVERSE_READS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
            ignored = querying.forCell(RnaSeqReportIdentifiers.IGNORED_READS_ROW,
                    RnaSeqReportIdentifiers.VALUE_COLUMN).getDecimal();
        }
        
        int count = 0;
        
        // The strand setting decides whether the row is filled. When it is present, its name must
        // match a StrandSpecific value, or strandSpecificFromName throws.
        if (ss == null) {
            addValue(sample,NullType.STRING,count++);
            addValue(sample,NullType.DOUBLE,count++);
            addValue(sample,NullType.DOUBLE,count++);
            addValue(sample,NullType.DOUBLE,count++);
            return;
        }
        
        StrandSpecific ssimpl = strandSpecificFromName(ss);
        EvaluationResult er = evaluateStrandedness(fwd,rev,ssimpl);
        addValue(sample,ss,count++,er);
        addValue(sample,fwd,count++);
        addValue(sample,rev,count++);
        
        er = RnaQualityChecks
                .checkStrandFilteredReads(ignored,ssimpl);
        addValue(sample,ignored,count++,er);
    }
    
    /**
     * Collects the counts for the paired read categories from the
     * table of paired read counts, if present.
     * 
     * @param reportQuery
     *        Querying object of the report.
     * @param counter1
     *        The counter to store the {@code MAPPED} count in.
     * @param counter2
     *        The counter to store the {@code BROKEN} count in.
     * @param counter3
     *        The counter to store the {@code PAIR_NOT_MAPPED} count in.
     */
    private void collectPairedCounts(ReportQuerying reportQuery,
            ReadCounter counter1, ReadCounter counter2, ReadCounter counter3) {
        ReportTableQuerying querying = 
        reportQuery.tryForTable(
            RnaSeqReportIdentifiers.PAIRED_COUNT_TABLE);
        
        if (querying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            return;
        }
        counter1.setCount(querying.forCell(
            RnaSeqReportIdentifiers.MAPPED_ROW,
            RnaSeqReportIdentifiers.COUNT_COLUMN).getLong());
        counter2.setCount(querying.forCell(
            RnaSeqReportIdentifiers.BROKEN_ROW,
            RnaSeqReportIdentifiers.COUNT_COLUMN).getLong());
        counter3.setCount(querying.forCell(
            RnaSeqReportIdentifiers.NOT_MAPPED_ROW,
            RnaSeqReportIdentifiers.COUNT_COLUMN).getLong());
    }
    
    /**
     * Collects the counts for the single read categories from the
     * table of single read counts, if present.
     * 
     * @param reportQuery
     *        Querying object of the report.
     * @param counter1
     *        The counter to store the {@code MAPPED} count in.
     * @param counter2
     *        The counter to store the {@code SINGLE_NOT_MAPPED} count in.
     */
    private void collectSingleCounts(ReportQuerying reportQuery,
            ReadCounter counter1, ReadCounter counter2) {
        ReportTableQuerying querying = 
        reportQuery.tryForTable(
            RnaSeqReportIdentifiers.SINGLE_COUNT_TABLE);
        
        if (querying.equals(ReportTableQuerying.NULL_INSTANCE)) {
            return;
        }
        counter1.setCount(querying.forCell(
            RnaSeqReportIdentifiers.MAPPED_ROW,
            RnaSeqReportIdentifiers.COUNT_COLUMN).getLong());
        counter2.setCount(querying.forCell(
            RnaSeqReportIdentifiers.NOT_MAPPED_ROW,
            RnaSeqReportIdentifiers.COUNT_COLUMN).getLong());
    }
    
    /**
     * Evaluates the percentage of a biotype; only rRNA is checked.
     * 
     * @param biotype
     *        The biotype of the value.
     * @param frac
     *        The percentage to evaluate.
     * 
     * @return 
     *        An {@code EvaluationResult} instance.
     */
    private EvaluationResult evaluateRrnaFraction(String biotype, double frac) {
        if (biotype.equals(FeatureTypes.RRNA)) {
            return RnaQualityChecks.checkRrnaRate(frac);
        }
        return EvaluationResult.OK;
    }
    
    /**
     * Evaluates the forward and reverse mapped read percentages and
     * returns the forward result if it is a problem, else the reverse result.
     * 
     * @param fwd
     *        The forward reads mapped percentage.
     * @param rev
     *        The reverse reads mapped percentage.
     * @param ss
     *        The strand specific setting.
     * 
     * @return 
     *        An {@code EvaluationResult} instance.
     */
    private EvaluationResult evaluateStrandedness(Double fwd, Double rev,
            StrandSpecific ss) {
        EvaluationResult fwdResult = RnaQualityChecks.checkStrandedReadRate(fwd, ss);
        EvaluationResult revResult = RnaQualityChecks.checkStrandedReadRate(rev, ss);
        // The forward result takes precedence when it is a problem. Otherwise the reverse result
        // is returned, whether or not it is a problem.
        return fwdResult.isProblem() ? fwdResult : revResult;
    }
    
    /**
     * Keeps track of a count for a {@code ReadCategory}.
     */ 
    private class ReadCounter {
        private Long count;
        private final ReadCategory category;
        
        private ReadCounter(ReadCategory category) {
            this.category = category;
        }
                
        private void setCount(Long val) {
            count = val;
        }
        
        private long getCount() {
            if (count == null) {
                return 0;
            }
            return count;
        }
        
        /**
         * Callers must first make sure count is non-null; addCountPercent does this.
         */
        private double computePercent(long sum) {
            return 100.0 * count / sum;
        }
    }
    
    /**
     * Checks quality of the given read category.
     */
    private enum ReadCategory {
        MAPPED {
            @Override
            protected EvaluationResult evaluate(double frac){
                return EvaluationResult.OK;
            }
        },
        BROKEN {
            @Override
            protected EvaluationResult evaluate(double frac){
                return RnaQualityChecks.checkBrokenPairRate(frac);
            }
                        
        },
        SINGLE_NOT_MAPPED {
            @Override
            protected EvaluationResult evaluate(double frac){
                return RnaQualityChecks.checkUnmappedRate(frac);
            }
        },
        PAIR_NOT_MAPPED {
            @Override
            protected EvaluationResult evaluate(double frac){
                return RnaQualityChecks.checkUnmappedRate(frac);
            }
        };
                
        /**
         * Evaluates the fraction of a read category.
         * 
         * @param frac
         *        The fraction to evaluate [0,100].
         * 
         * @return 
         *        An {@code EvaluationResult} instance.
         */
        protected abstract EvaluationResult evaluate(double frac);
    }
    
    /**
     * Returns the {@code StrandSpecific} instance corresponding to the
     * given name (see {@code StrandSpecific#getName}).
     * 
     * @param name
     *        The name to find a {@code StrandSpecific} instance
     *        for.
     * 
     * @return 
     *        The corresponding {@code StrandSpecific} instance.
     */
    private static StrandSpecific strandSpecificFromName(String name) {
        // Names are matched exactly and are case-sensitive. An unknown name throws
        // IllegalArgumentException and is never mapped to null.
        for (StrandSpecific ss : StrandSpecific.values()) {
            if (ss.getName().equals(name)) {
                return ss;
            }
        }
        throw new IllegalArgumentException("No equivalent found " +
                "for strandedness option: " + name);
    }
    
    @Override
    public List<Section> getSubsections() {
        // There is one subsection per category, in enum declaration order, which is the order the
        // sections appear in.
        return Arrays.stream(RnaSeqCategory.values())
                .map(category -> new CategorySection(category))
                .collect(Collectors.toList());
    }
    
    /**
     * Enum of the categories of the RNA-Seq report.
     */
    enum RnaSeqCategory {
        /**
         * Column order here must match the value indices written by the matching add method.
         */
        READ_COUNT("Read count statistics", "read.count",
            RnaSeqReportIdentifiers.READ_COUNT_ELEMENT,
            List.of(Pair.of("Read count",RnaSeqReportIdentifiers.READ_COUNT),
                Pair.of("Single, mapped (%)",RnaSeqReportIdentifiers.SINGLE_MAPPED),
                Pair.of("Single, not mapped (%)",RnaSeqReportIdentifiers.SINGLE_NOT_MAPPED),
                Pair.of("Paired, mapped pairs (%)",RnaSeqReportIdentifiers.PAIR_MAPPED),
                Pair.of("Paired, broken pairs (%)",RnaSeqReportIdentifiers.PAIR_BROKEN),
                Pair.of("Paired, not mapped (%)",RnaSeqReportIdentifiers.PAIR_NOT_MAPPED))),
        FRAGMENT_COUNT("Fragment counting statistics", "fragment.count",
            RnaSeqReportIdentifiers.FRAGMENT_COUNT_ELEMENT,
            List.of(Pair.of("Mapped to genes (%)",
                    RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.MAPPED_TO_GENES_ROW)),
                    Pair.of("Mapped to intergenic (%)",
                    RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.MAPPED_TO_INTERGENIC_ROW))),"Mapped (%)"),
        SPIKE_IN("Spike-in quality control", "spike.in",
                RnaSeqReportIdentifiers.SPIKE_IN_ELEMENT,
                List.of(
                    Pair.of("Detected spike-ins",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.DETECTED_SPIKE_INS_ROW)),
                    Pair.of("R\u00b2",RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.SPIKE_IN_R2_ROW)),
                    Pair.of("Reads mapped to spike-ins (#)",RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.SPIKE_IN_READ_COUNT_ROW)),
                    Pair.of("Reads mapped to spike-ins (%)",RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.SPIKE_IN_READ_PERCENT_ROW)),
                    Pair.of("Lower limit of detection (attomoles/\u03bcL)",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.DETECTION_LIMIT_ROW)))),
        STRANDEDNESS("Strand specificity", "strand.specificity",
            	RnaSeqReportIdentifiers.STRANDEDNESS_ELEMENT,
            	List.of(Pair.of("Strand specific setting",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.STRAND_SETTING_ROW)),
           		Pair.of("Forward reads mapped (%)",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.FORWARD_READS_ROW)),
               	Pair.of("Reverse reads mapped (%)",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.REVERSE_READS_ROW)),
                Pair.of("Ignored reads (wrong strand) (%)",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.IGNORED_READS_ROW)))),
        ADAPTER_READ_THROUGH("Adapter read-through","adapter.read.through",
                RnaSeqReportIdentifiers.ADAPTER_READ_THROUGH_ELEMENT,
                List.of(Pair.of("Estimated % containing read-through adapters",
                        RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.ADAPTER_READ_THROUGH_ROW))),"%"),
        /**
         * Columns are null because biotype columns are only known after all samples have been
         * read.
         */
        BIOTYPES("Distribution of biotypes","biotypes",
                RnaSeqReportIdentifiers.BIOTYPES_ELEMENT,null,"%"),
        GENE_TRANSCRIPT("Transcript length coverage","transcript.length.coverage",
                RnaSeqReportIdentifiers.TRANSCRIPT_COVERAGE_ELEMENT,
                List.of(
                    Pair.of("Expected coverage bias",RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.COVERAGE_BIAS_ROW)),
                    Pair.of("Difference between average 3\u2019 and 5\u2019 normalized counts",
                            RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.COVERAGE_DIFFERENCE_ROW)),
                    Pair.of("Reads mapping to transcripts that are longer than 10,000 bp (%)",
                            RnaSeqReportIdentifiers.columnForRow(RnaSeqReportIdentifiers.LONG_TRANSCRIPT_READS_ROW))));
        
        private final String caption;
        final String key;        
        final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String,ReportTableColumnIdentifier>> columns;
        private final String plotYTitle;
        
        RnaSeqCategory(String caption, String id, 
            ReportElementIdentifier elementIdentifier,
            List<Pair<String,ReportTableColumnIdentifier>> columns,
            String plotYTitle) {
            this.caption = caption;
            this.key = id;            
            this.elementIdentifier = elementIdentifier;
            this.columns = columns;
            this.plotYTitle = plotYTitle;
        }
        
        RnaSeqCategory(String caption, String id, 
            ReportElementIdentifier elementIdentifier,
            List<Pair<String,ReportTableColumnIdentifier>> columns) {
            // An empty plot title marks the category as not plottable.
            this(caption,id,elementIdentifier,columns,"");
        }
    }
    
    /**
     * Section for a single {@code RnaSeqCategory}.
     */
    private class CategorySection implements Section {
        private final RnaSeqCategory category;
        
        private CategorySection(RnaSeqCategory category) {
            this.category = category;
        }
        
        @Override
        public String getCaption() {
            return category.caption;
        }

        @Override
        public String getKey() {
            // The key is this builder's section key plus the category key, so category keys must
            // stay unique.
            return "qiagen.gxwb.rna.seq.section." + category.key;
        }

        @Override
        public int getNumberOfElements() {
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return category.elementIdentifier;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> 
            getTableColumns(int index) {
            // BIOTYPES is the only category without fixed columns. Its columns come from
            // sortedKeys, so they exist only after postprocessing has sorted the biotypes, and
            // they are empty before that.
            return 
                category.columns == null ? (sortedKeys == null) ? 
                    List.of() 
                    : sortedKeys.stream()
                        .map(key -> Pair.of(key,RnaSeqReportIdentifiers.columnForName(key)))
                        .collect(Collectors.toList()) 
                    : category.columns;
        }    
        
        @Override
        public List<String> getExplanations(int index, boolean accountForDetailed) {
            if (category.equals(RnaSeqCategory.FRAGMENT_COUNT)) {
                // With one scheme it is shown as is. With several a conflict warning is shown, and
                // with none nothing is shown.
                if (countingSchemes.size() == 1) {
                    return List.of(countingSchemes.iterator().next());
                } else if (countingSchemes.size() > 1) {
                    return List.of("Warning: conflicting counting schemes in input samples.");
                }
            } else if (category.equals(RnaSeqCategory.READ_COUNT)) {
                return List.of("For paired data, there are two reads in a pair.");
            }            
            return List.of();
        }

        @Override
        public boolean couldBePlot(int index) {
            // Only categories built with a y-axis title can be plotted: fragment count, adapter
            // read-through and biotypes.
            return !category.plotYTitle.isEmpty();
        }
        
        @Override
        public String getPlotYTitle(int index) {
            return category.plotYTitle;
        }
    }
}
