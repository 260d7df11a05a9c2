/*
 * Turns RNA-Seq mapping statistics into a report with captioned sections, tables, histograms and
 * coverage plots, and mirrors key figures as data items in a sample report. The constructor reads
 * the run options from the parameter interpreter and creates the empty distributions and builders.
 * Callers then supply data through setInputObjects, setMappingStatistics, addTranscriptCounts,
 * addTranscriptsPerGene and the package-private setters, and may call selectSpikeInMix, before
 * calling createReport. createReport runs the section methods in a fixed order. They share
 * dataItemsBuilder and the running totalReads, which addInputTable accumulates before the mapping
 * sections divide by it.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.api.genomics.base.report.EvaluationResult;
import com.zalvevio.genomics.base.algo.rnaseq.RnaSeqReportIdentifiers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Extends AbstractProgressMeasurable so createReport can attach the caller's Activity. Most fields
 * are plain holders written by the setters below and read only while createReport runs. Setters
 * that are never called leave null references or zero counts behind.
 */
public class RnaSeqReport extends AbstractProgressMeasurable {

    public static final String PAIRED_DISTANCE_TITLE = "Paired distance";
    public static final String BIOTYPE_TITLE = "Distribution of biotypes";
    /**
     * Key whose biotype fraction is read through this constant; addBiotypeSection pulls that key
     * out of the sorted rows and appends it as the last row.
     */
    public static final String UNKNOWN_BIOTYPE = "unknown";
    public static final String LENGTH_COVERAGE_TITLE = "Transcript length coverage";
    public static final String STRAND_SPECIFICITY_TITLE = "Strand specificity";
    public static final String ADAPTER_READ_THROUGH_TITLE = "Adapter read-through";
    /**
     * Shown in place of the read-through table when the constructor's nonStandardOrientation flag
     * is true.
     */
    public static final String ADAPTER_NOT_ASSESSED_TEXT = "Adapter read-through cannot be assessed, " +
            "as the inputs include paired end reads that are not in forward-reverse orientation.";
    /**
     * getCountingSchemeText returns this text when brokenPairCounting is true and
     * DEFAULT_COUNTING_TEXT otherwise. It appears under the fragment tables and in a data item.
     */
    public static final String BROKEN_PAIRS_COUNTING_TEXT = "'Include broken pairs' counting scheme: A pair is " +
            "counted as two, a single read as one.";
    public static final String DEFAULT_COUNTING_TEXT = "Default counting scheme ('Fragment counts'): An " +
            "intact pair is counted as one, broken pairs are ignored.";
    public static final String PAIRED_READS_TEXT = "For paired data, there are two reads in a pair.";
    /**
     * Read by addInputTable, which loops over it directly, so it must be set before createReport.
     */
    private List<ClcObject> inputObjects;
    /**
     * The three reference histograms are filled one value per transcript or gene through
     * addTranscriptCounts and addTranscriptsPerGene. removeSpikeInCounts then takes the spike-in
     * entries out again before plotting.
     */
    private final FrequencyDistribution exonsPerTranscript;
    private final FrequencyDistribution transcriptLengths;
    private final FrequencyDistribution transcriptsPerGene;
    /**
     * Optional per-input paired-distance results. The table is built only when Null.isEmpty
     * reports the map as non-empty.
     */
    private Map<ClcObject, PairDistResult> pairDistResults;
    /**
     * Supplies flagged and total counts per hit location, insert sizes and reference totals. It
     * must be set before createReport, because several sections read it without a null check.
     */
    private RnaReadCounter mappingStats;
    /**
     * False selects fragment counting, where paired read counts are halved to pairs and broken
     * pairs are dropped. True counts every paired read, including reads from broken pairs.
     */
    private final boolean brokenPairCounting;
    private final RnaSeqInterpreter.StrandSpecific strandSpecific;
    private final RnaSeqInterpreter.CoverageBias coverageBias;
    private final RnaSeqInterpreter.SpikeInEvaluationMethod spikeInEvaluationMethod;
    /**
     * Match-count distributions: key 0 holds unmapped reads, key 1 uniquely mapped reads, and
     * larger keys reads with several match positions. Their cumulative count is the number of
     * reads of that kind.
     */
    private final FrequencyDistribution singleReadMatches;
    private final FrequencyDistribution pairedReadMatches;
    private final FrequencyDistribution brokenPairMatches;
    /**
     * Null unless setBiotypeCounts was called. createReport skips the biotype section when it is
     * null or has no non-zero count.
     */
    private MapOfCounts<String> biotypeCounts;
    /**
     * Coverage counts keyed by normalized transcript position 0 to 100, one map per transcript
     * length band. createLengthSeries and computeCoverageBias read all four, so each must be set.
     */
    private MapOfCounts<Integer> length500to1000Counts;
    private MapOfCounts<Integer> length1001to2000Counts;
    private MapOfCounts<Integer> length2001to5000Counts;
    private MapOfCounts<Integer> length5001to10000Counts;
    /**
     * Passed unchanged to every SpikeInCalibration built in selectSpikeInMix, so it must be set
     * before that call.
     */
    private long spikeInBaseline;
    private long spikeInReference;
    /**
     * Denominator for the share of reads on transcripts longer than 10000 bp. percentOfLong yields
     * 0 when it stays 0.
     */
    private long totalTranscriptReads;
    private long veryLongTranscriptReads;
    private FrequencyDistribution transcriptLengthDistribution;
    /**
     * Strand counts. Their sum decides whether the strand specificity section appears at all.
     */
    private long forwardReads;
    private long reverseReads;
    private long wrongStrandReads;
    /**
     * Read-through counts. The section appears only when candidates is positive, and
     * readThroughReads / readThroughCandidates gives its percentage.
     */
    private long readThroughCandidates;
    private long readThroughReads;
    private final RnaSeqInterpreter.ReferenceType referenceType;
    private final ApplicationContext applicationContext;
    /**
     * When true, the read-through section shows ADAPTER_NOT_ASSESSED_TEXT instead of a table.
     */
    private final boolean nonStandardOrientation;
    /**
     * Starts at 0 and grows in addInputTable by each input's read count. It is the denominator for
     * the mapping data items added later in createReport.
     */
    private long totalReads;
    /**
     * Stays null until selectSpikeInMix keeps its best calibration. createReport adds the spike-in
     * section only when it is set.
     */
    private SpikeInCalibration spikeInResult;
    private final String reportName;
    /**
     * Fetched once when the class is initialised and shared by all instances to create the builder
     * and every data item.
     */
    private final static SampleReportFactory sampleReportFactory = FactoryManager.getInstance().getSampleReportFactory();
    private final SampleReportBuilder reportBuilder;
    private final DataItemsBuilder dataItemsBuilder;
    /**
     * True when the spike-in option equals SPIKE_IN. It gates the removal of spike-in entries from
     * the reference histograms and the reference table's adjustment.
     */
    private final boolean hasSpikeIn;
    private SpikeInControl spikeInControl;

    /**
     * Copies the options needed later out of params, because the report reads only these fields
     * and never params again. It also starts the sample report with one section before creating
     * the data items builder.
     */
    public RnaSeqReport(String basename, ApplicationContext context, RnaSeqInterpreter params, boolean nonStandardOrientation) {
        referenceType = params.referenceType.get();
        applicationContext = context;
        brokenPairCounting = params.brokenPairCountingScheme.get();
        strandSpecific = params.strandSpecific.get();
        // Both the expected coverage bias and the spike-in evaluation method come from the chosen
        // library type.
        coverageBias = params.libraryType.get().getCoverageBias();
        this.nonStandardOrientation = nonStandardOrientation;
        hasSpikeIn = params.spikeInOptions.get().equals(RnaSeqInterpreter.SpikeInSettings.SPIKE_IN);
        spikeInEvaluationMethod = params.libraryType.get().getSpikeInEvaluationMethod();
        // Resolved against the context and cast whether or not hasSpikeIn is set. Only spike-in
        // code paths use it.
        spikeInControl = (SpikeInControl) params.spikeIn.getClcObject(context);
        exonsPerTranscript = new FrequencyDistribution();
        transcriptLengths = new FrequencyDistribution();
        transcriptsPerGene = new FrequencyDistribution();
        singleReadMatches = new FrequencyDistribution();
        pairedReadMatches = new FrequencyDistribution();
        brokenPairMatches = new FrequencyDistribution();
        reportBuilder = sampleReportFactory.createReportBuilder();
        reportBuilder.createSectionBuilder("RNA-Seq report", "This section contains RNA-Seq report data");
        dataItemsBuilder = reportBuilder.createDataItemsBuilder();
        reportName = basename;
    }

    /**
     * Sections are added in reading order. The order also carries data: addInputSection fills
     * totalReads before addMappingStatistics divides by it, and addReferenceSection removes
     * spike-in values from the shared distributions. Each call therefore changes that state again.
     */
    public Report createReport(Activity activity) {
        setActivity(activity);
        ReportBuilder builder = new ReportBuilder().identifier(RnaSeqReportIdentifiers.RNA_SEQ);
        addFrontPage(builder);
        addInputSection(builder);
        addReferenceSection(builder);
        // The spike-in section needs a calibration chosen by selectSpikeInMix. Without one it is
        // left out.
        if (spikeInResult != null) {
            addSpikeInQualityControl(builder);
        }
        addReadQualityControl(builder);
        addMappingStatistics(builder);
        addFragmentStatistics(builder);
        if (biotypeCounts != null && biotypeCounts.hasNonZeroCount()) {
            addBiotypeSection(builder);
        }
        addTranscriptLengthCoverage(builder);

        // Checked only after the sections are built, as the last guard before the sample report is
        // finished and attached.
        if (mappingStats == null) {
            throw new IllegalStateException("Data for report is not set, can't create a report");
        }
        // The finished sample report, holding every data item added while the sections were built,
        // is handed to the main builder before finish().
        builder.sampleReport(reportBuilder.done());
        SimpleReport report = builder.finish();
        report.startNoUndoBlock();
        // The name is made from the basename given to the constructor, retagged with "RNA-Seq
        // report", and set between startNoUndoBlock and endNoUndoBlock.
        report.setName(AlgoOutputNamingTools.createRetaggedName(reportName, "RNA-Seq report"));
        report.endNoUndoBlock();
        return report;
    }

    private void addFrontPage(ReportBuilder builder) {
        // The front page shows the current user's name and the time at which the report is built.
        builder.frontPageElement("Generated by: " + applicationContext.getUserContext().getUsername());
        builder.frontPageElement("Date: " + new Date());
    }

    /**
     * Builds a nested structure: an outer composite holds one composite for the read inputs and
     * one for the references. Each beginComposite is closed by its own finishComposite, innermost
     * first.
     */
    private void addInputSection(ReportBuilder builder) {
        ReportCompositeElementBuilder reportCompositeElementBuilder = builder.beginComposite().caption("Selected input sequences");

        ReportCompositeElementBuilder readsCompositeElementBuilder = reportCompositeElementBuilder.beginComposite().caption("Sequence reads");
        addInputTable(readsCompositeElementBuilder);
        // The paired-data note sits under the input table because that table counts the reads of a
        // pair separately.
        addPairedDataNote(readsCompositeElementBuilder);
        readsCompositeElementBuilder.finishComposite();

        ReportCompositeElementBuilder referencesCompositeElementBuilder = reportCompositeElementBuilder.beginComposite().caption("Reference Sequences");
        addReferenceTable(referencesCompositeElementBuilder);
        referencesCompositeElementBuilder.finishComposite();
        reportCompositeElementBuilder.finishComposite();
    }

    /**
     * Spike-in values are removed first so the histograms below describe only the real reference.
     * Histograms appear only for references with transcript annotations, and only for
     * distributions that still have data.
     */
    private void addReferenceSection(ReportBuilder builder) {
        removeSpikeInCounts();
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("References");
        if (referenceType.hasTranscriptAnnotations()) {
            if (!transcriptsPerGene.isEmpty()) {
                ReportCompositeElementBuilder compositeHisto = composite.beginComposite().caption("Transcripts per gene");
                addHistogramPlot(compositeHisto, transcriptsPerGene, "Transcripts per gene", "Transcripts", "Number of genes");
                compositeHisto.finishComposite();
            }
            if (!exonsPerTranscript.isEmpty()) {
                ReportCompositeElementBuilder compositeHisto = composite.beginComposite().caption("Exons per transcript");
                addHistogramPlot(compositeHisto, exonsPerTranscript, "Exons per transcript", "Exons", "Number of transcripts");
                compositeHisto.finishComposite();
            }
            if (!transcriptLengths.isEmpty()) {
                ReportCompositeElementBuilder compositeHisto = composite.beginComposite().caption("Length of transcripts");
                addHistogramPlot(compositeHisto, transcriptLengths, "Length of transcripts", "Length (bp)", "Number of transcripts");
                compositeHisto.finishComposite();
            }
        }
        composite.finishComposite();
    }


    /**
     * Runs only with a spike-in. For each spike-in chromosome it removes the value 1 once from
     * transcripts per gene, once from exons per transcript, and the chromosome's length from
     * transcript lengths. Three spike-in sequences therefore trigger three removals from each
     * distribution.
     */
    private void removeSpikeInCounts(){
        if(hasSpikeIn){
            for (Chromosome chromosome : spikeInControl.getGenome()) {
                removeCount(transcriptsPerGene, 1L);
                removeCount(exonsPerTranscript, 1L);
                removeCount(transcriptLengths, chromosome.getLength());
            }
        }
    }
    /**
     * Calls remove only when the value currently has a positive count, so a value that was never
     * added is skipped.
     */
    private static void removeCount(FrequencyDistribution distribution, long value) {
        if (distribution.getCount(value) > 0)
            distribution.remove(value);
    }

    /**
     * Builds one table of counted fragments by hit location for a read type. The "Uniquely mapped"
     * cell is the flagged count, "Mapped" is the total count, and "Non-specifically mapped" is
     * their difference. Percentages are relative to the mapped total of all locations. Example:
     * exon 80 and exon-exon 20 flagged give 100; introns 30 give a gene figure of 130. With 160
     * mapped on genes and 40 intergenic, mTotal is 200, and the gene row reads 130, 30, 160, 80.0.
     */
    private void addCountsByTypeTable(ReportCompositeElementBuilder composite, RnaReadCounter.ReadType readType, String descriptor) {
        ReportCompositeElementBuilder compositeHisto = composite.beginComposite().caption("Counted fragments by type (" + descriptor + ")");
        ReportTableElementBuilder table = compositeHisto.beginTable();
        String[] headers = { "Type", "Uniquely mapped", "Non-specifically mapped", "Mapped" };
        for (String header : headers) {
            table.column(header);
        }
        table.beginColumn().caption("% of total mapped with type").identifier(RnaSeqReportIdentifiers.PERCENTAGE_COLUMN).finishColumn();

        int rExons = mappingStats.getFlaggedCount(readType, HitResolver.HitLocation.EXON);
        int rExonExon = mappingStats.getFlaggedCount(readType, HitResolver.HitLocation.EXON_EXON);
        // Exon and exon-exon hits add up to the exon total, exons plus introns give the gene
        // total, and gene plus intergenic gives the overall total. The mapped counts below follow
        // the same sums.
        int rAllExon = rExons + rExonExon;
        int rIntrons = mappingStats.getFlaggedCount(readType, HitResolver.HitLocation.INTRON);
        int rGene = rIntrons + rAllExon;
        int rIntergenic = mappingStats.getFlaggedCount(readType, HitResolver.HitLocation.INTERGENIC);
        int rTotal = rGene + rIntergenic;

        int mExons = mappingStats.getTotalCount(readType, HitResolver.HitLocation.EXON);
        int mExonExon = mappingStats.getTotalCount(readType, HitResolver.HitLocation.EXON_EXON);
        int mAllExon = mExons + mExonExon;
        int mIntrons = mappingStats.getTotalCount(readType, HitResolver.HitLocation.INTRON);
        int mGene = mIntrons + mAllExon;
        int mIntergenic = mappingStats.getTotalCount(readType, HitResolver.HitLocation.INTERGENIC);
        int mTotal = mGene + mIntergenic;

        addIdentifiedRow(table, "Gene (total)", rGene, mGene, mTotal, RnaSeqReportIdentifiers.GENE_ROW);
        // Intron and exon breakdown rows appear only when the reference has transcript
        // annotations.
        if (referenceType.hasTranscriptAnnotations()) {
            addRow(table, "  - Intron", rIntrons, mIntrons, mTotal);
            addRow(table, "  - Exon (total)", rAllExon, mAllExon, mTotal);
            addRow(table, "      - Exon", rExons, mExons, mTotal);
            addRow(table, "      - Exon-exon", rExonExon, mExonExon, mTotal);
        }
        // Intergenic and Total rows appear only for an annotated genome. Without them the table
        // shows just the gene row.
        if (referenceType.annotatedGenome()) {
            addIdentifiedRow(table, "Intergenic", rIntergenic, mIntergenic, mTotal, RnaSeqReportIdentifiers.INTERGENIC_ROW);
            addRow(table, "Total", rTotal, mTotal, mTotal);
        }
        // Only the TOTAL read type tags the table with the fragment-statistics identifier and adds
        // the mapping percentage data items, so the single and paired tables do not add them a
        // second time.
        if(readType.equals(RnaReadCounter.ReadType.TOTAL)) {
            table.identifier(RnaSeqReportIdentifiers.FRAGMENT_STATISTICS);
            addMappingPercentItems(mGene, mIntergenic, mTotal);
        }
        table.finishTable();
        compositeHisto.finishComposite();
    }

    /**
     * Data items use the mapped counts, not the unique ones. Example: 160 on genes out of 200
     * gives 80.0. The intergenic share is added only for an annotated genome, which is the only
     * case in which those rows exist.
     */
    private void addMappingPercentItems(int mGene, int mIntergenic, int mTotal){
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_FRAGMENTS_MAPPED_TO_GENES_PERCENT,
                percentOfLong(mGene, mTotal)));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_FRAGMENT_COUNTING_SCHEME_TEXT,
                getCountingSchemeText()));
        if (referenceType.annotatedGenome()) {
            dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_INTERGENIC_PERCENT,
                    percentOfLong(mIntergenic, mTotal)));
        }
    }
    /**
     * want is the uniquely mapped count and have the total mapped count. The row therefore shows
     * want, have - want, have, and have as a percentage of max. The percentage is 0 when max is 0.
     */
    private void addIdentifiedRow(ReportTableElementBuilder table, String name, int want, int have, int max, ReportTableRowIdentifier identifier) {
        ReportTableElementBuilder.RowBuilder row = table.beginRow();
        if (identifier != null)
            row.identifier(identifier);

        row.stringCell(name).integerCell(want).integerCell(have - want).integerCell(have).
                decimalCell(percentOfLong(have, max)).finishRow();
    }

    private void addRow(ReportTableElementBuilder table, String name, int want, int have, int max) {
        addIdentifiedRow(table, name, want, have, max, null);
    }

    /**
     * Unmapped single reads are the count at key 0 and all single reads are the cumulative count,
     * so mapped = total - unmapped. Example: 1000 reads with 50 at key 0 give 950 mapped (95.0%)
     * and 5.0% unmapped, which is passed to checkUnmappedRate.
     */
    private void addSingleReads(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Single reads");
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.SINGLE_READS);
        table.column("").beginColumn().caption("Number of sequences").identifier(RnaSeqReportIdentifiers.COUNT_COLUMN).finishColumn().column("%");
        long reads = singleReadMatches.getCount(0);
        long total = singleReadMatches.getCummulativeCount();
        long map = total - reads;
        double percent = percentOfLong(reads, total);
        EvaluationResult unmappedStatus = RnaQualityChecks.checkUnmappedRate(percent);

        String notMapped = "Reads not mapped";
        table.beginRow().identifier(RnaSeqReportIdentifiers.MAPPED_ROW).stringCell("Reads mapped").integerCell(map).
                decimalCell(percentOfLong(map, total)).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED_ROW).stringCell(notMapped).beginCell().
                integer(reads).color(unmappedStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().
                decimalCell(percent).finishRow();
        table.beginRow().stringCell("Total").integerCell(total).decimalCell(100.0).finishRow();
        table.finishTable();

        // These data items divide by totalReads from the input table rather than by the
        // single-read total. With 2000 input reads, the same example gives 47.5 and 2.5.
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_SINGLE_MAPPED_PERCENT,
                percentOfLong(map, totalReads)));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_SINGLE_PERCENT,
                percentOfLong(reads, totalReads)));

        addStrandNote(composite, notMapped);
        if (unmappedStatus.isProblem())
            addProblemNote(composite, notMapped, unmappedStatus);
        composite.finishComposite();
    }

    /**
     * Combines the intact-pair and broken-pair distributions. Unmapped reads are key 0 of both.
     * "Mapped in pairs" counts only mapped reads of intact pairs, and "broken" counts mapped reads
     * of broken pairs. Example: 1000 intact-pair reads with 100 unmapped and 200 broken-pair reads
     * with 20 unmapped give a total of 1200. Of these, 900 are mapped in pairs (75.0%), 180 are
     * broken (15.0%) and 120 are unmapped (10.0%).
     */
    private void addPairedReads(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Paired reads");
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.PAIRED_READS);
        table.column("").beginColumn().caption("Number of sequences").identifier(RnaSeqReportIdentifiers.COUNT_COLUMN).finishColumn().column("%");
        long reads = brokenPairMatches.getCount(0) + pairedReadMatches.getCount(0);
        long total = brokenPairMatches.getCummulativeCount() + pairedReadMatches.getCummulativeCount();
        long map = pairedReadMatches.getCummulativeCount() - pairedReadMatches.getCount(0);
        long broken = brokenPairMatches.getCummulativeCount() - brokenPairMatches.getCount(0);

        String brokenText = "Reads mapped in broken pairs";
        String nonSpecificText = "Reads not mapped";
        // The broken and unmapped percentages are computed once and used both for the quality
        // checks and for the coloured cells, so both always show the same number.
        double percentBroken = percentOfLong(broken, total);
        double percentUnmapped = percentOfLong(reads, total);
        EvaluationResult brokenPairsStatus = RnaQualityChecks.checkBrokenPairRate(percentBroken);
        EvaluationResult unmappedStatus = RnaQualityChecks.checkUnmappedRate(percentUnmapped);

        table.beginRow().identifier(RnaSeqReportIdentifiers.MAPPED_ROW).stringCell("Reads mapped in pairs").integerCell(map).
        decimalCell(percentOfLong(map, total)).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.BROKEN_ROW).stringCell(brokenText).integerCell(broken).beginCell().
        decimal(percentBroken).color(brokenPairsStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED_ROW).stringCell(nonSpecificText).integerCell(reads).beginCell().
                decimal(percentUnmapped).color(unmappedStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.beginRow().stringCell("Total").integerCell(total).decimalCell(100.0).finishRow();
        table.finishTable();


        // As for single reads, the data items use the input read total as denominator, not the
        // paired-read total used in the table.
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_MAPPED_PAIRED_PERCENT,
                percentOfLong(map, totalReads)));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_BROKEN_PAIR_PERCENT,
                percentOfLong(broken, totalReads)));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_PAIRED_PERCENT,
                percentOfLong(reads, totalReads)));

        addPairedDataNote(composite);
        addStrandNote(composite, nonSpecificText);
        // Problem notes are added through the builder passed in, the parent of this subsection's
        // composite.
        if (brokenPairsStatus.isProblem())
            addProblemNote(builder, brokenText, brokenPairsStatus);
        if (unmappedStatus.isProblem())
            addProblemNote(builder, nonSpecificText, unmappedStatus);
        composite.finishComposite();
    }

    /**
     * The same wording serves single and paired tables. Only the row label quoted in it differs.
     */
    private static void addStrandNote(ReportCompositeElementBuilder composite, String unmappedLabel) {
        composite.textElement("If a strand specific setting was used, '" + unmappedLabel +
                "' will include those reads that were ignored because they mapped to the wrong strand.");
    }

    /**
     * Each subsection depends on data: strand counts must be positive, read-through candidates
     * must be positive, and paired distance is added when lacksPairedDistance is true.
     * lacksPairedDistance returns the negation of mappingStats.hasInsertSizes().
     */
    private void addReadQualityControl(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Read quality control");
        if(hasStrandedReads()) {
            addStrandSpecificity(composite);
        }
        if(hasReadThrough()) {
            addAdapterReadThrough(composite);
        }
        if(lacksPairedDistance()) {
            addPairedDistance(composite);
        }
        composite.finishComposite();
    }

    /**
     * Plots the insert size distribution from mappingStats as a histogram. The per-input estimate
     * table follows only when paired-distance results were supplied.
     */
    private void addPairedDistance(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption(PAIRED_DISTANCE_TITLE);
        addHistogramPlot(composite, mappingStats.getInsertSizeDistribution(), PAIRED_DISTANCE_TITLE, "distance", "Number of reads");
        composite.textElement("The graph shows the distribution of paired-end distances, which is equivalent to " +
                "the distribution of sequenced RNA fragment sizes. There should be a single broad peak at the target " +
                "fragment size. An asymmetric peak may indicate problems in size selection.");
        if(!Null.isEmpty(pairDistResults)) {
            addPairedDistanceTable(composite);
        }
        composite.finishComposite();
    }

    private boolean lacksPairedDistance() {
        return !mappingStats.hasInsertSizes();
    }

    /**
     * Single reads are the cumulative single count. Paired reads combine intact-pair and
     * broken-pair reads, halved under fragment counting. Under broken-pair counting the
     * broken-pair reads are also kept separately. Each table appears only when its count is
     * positive. With fragment counting, a lone paired read gives 1 / 2 = 0, so no paired table is
     * added.
     */
    private void addMappingStatistics(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Mapping statistics");
        long unpairedReads = singleReadMatches.getCummulativeCount();
        long actualPairedReads = 0;
        long virtualPairedReads = brokenPairMatches.getCummulativeCount() + pairedReadMatches.getCummulativeCount();
        if(!brokenPairCounting)
            virtualPairedReads /= 2;
        else
            actualPairedReads = brokenPairMatches.getCummulativeCount();
        if (unpairedReads > 0)
            addSingleReads(composite);
        if (virtualPairedReads > 0 || actualPairedReads > 0)
            addPairedReads(composite);
        // Match specificity histograms need at least one non-empty single or intact-pair
        // distribution. Broken pairs are not plotted.
        if (!singleReadMatches.isEmpty() || !pairedReadMatches.isEmpty())
            addMatchSpecificity(composite);
        composite.finishComposite();
    }

    /**
     * Splits fragments into unique, multi-mapped and unmapped for single reads and paired data.
     * Example: 1000 intact-pair reads have 600 unique, 300 multi and 100 unmapped; 200 broken-pair
     * reads have 150 unique, 30 multi and 20 unmapped. Fragment counting gives 300 unique and 150
     * multi pairs out of 1200 / 2 = 600, leaving 150 uncounted. Broken-pair counting gives 750
     * unique and 330 multi out of 1200, leaving 120 uncounted.
     */
    private void addFragmentStatistics(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Fragment statistics");

        long uniqueReads = singleReadMatches.getCount(1);
        long unmappedReads = singleReadMatches.getCount(0);
        // Multi-mapped reads are everything outside keys 0 and 1 of the distribution.
        long multiReads = singleReadMatches.getCummulativeCount() - uniqueReads - unmappedReads;

        long uniquePaired = pairedReadMatches.getCount(1);
        long unmappedPaired = pairedReadMatches.getCount(0);
        long multiPaired = pairedReadMatches.getCummulativeCount() - uniquePaired - unmappedPaired;

        long virtualPairedMapped = brokenPairMatches.getCummulativeCount() + pairedReadMatches.getCummulativeCount();
        // Fragment counting halves paired read counts into pairs. Broken-pair reads are not added
        // here, so they land in the uncounted remainder computed next.
        if(!brokenPairCounting) {
            uniquePaired /= 2;
            multiPaired /= 2;
            virtualPairedMapped /= 2;
        } else {
            uniquePaired += brokenPairMatches.getCount(1);
            multiPaired += brokenPairMatches.getCummulativeCount() - brokenPairMatches.getCount(1) - brokenPairMatches.getCount(0);
        }
        // Unmapped paired fragments are derived as the remainder rather than read from key 0.
        // Under fragment counting this remainder also holds the broken pairs.
        long unmappedPairedFragments = virtualPairedMapped - uniquePaired - multiPaired;
        long uniqueFragments = uniqueReads + uniquePaired;
        long unmappedFragments = unmappedReads + unmappedPairedFragments;
        long multiFragments = multiReads + multiPaired;

        long allMapped = uniqueFragments + multiFragments;
        long singleMapped = uniqueReads + multiReads;
        long pairedMapped = uniquePaired + multiPaired;
        long allFragments = uniqueFragments + unmappedFragments + multiFragments;
        long singleFragments = singleMapped + unmappedReads;

        ReportCompositeElementBuilder second = null;
        // The per-kind tables and their wrapping composite appear only when both single and paired
        // fragments exist. Otherwise the total table alone goes directly into the section.
        if (singleFragments > 0 && virtualPairedMapped > 0)
            second = composite.beginComposite().caption("Fragment counting");
        ReportCompositeElementBuilder target = second == null ? composite : second;
        addFragmentCountingTable(target, "total", uniqueFragments, multiFragments, unmappedFragments, allMapped, allFragments);
        if (singleFragments > 0 && virtualPairedMapped > 0) {
            addFragmentCountingTable(target, "single reads", uniqueReads, multiReads, unmappedReads, singleMapped, singleFragments);
            addFragmentCountingTable(target, "paired reads", uniquePaired, multiPaired, unmappedPairedFragments, pairedMapped, virtualPairedMapped);
        }
        target.textElement(getCountingSchemeText());
        if(second != null)
            second.finishComposite();

        // The by-type split uses mappingStats' own paired and single flags rather than the
        // fragment counts above. The tables exist only for an annotated genome.
        boolean paired = mappingStats.hasPairedReads();
        boolean single = mappingStats.hasSingleReads();
        if (referenceType.annotatedGenome()) {
            ReportCompositeElementBuilder host = null;
            if (paired && single)
                host = composite.beginComposite().caption("Counted fragments by type");
            ReportCompositeElementBuilder hosted = host == null ? composite : host;
            addCountsByTypeTable(hosted, RnaReadCounter.ReadType.TOTAL, "total");
            if (paired && single) {
                addCountsByTypeTable(hosted, RnaReadCounter.ReadType.SINGLE, "single reads");
                addCountsByTypeTable(hosted, RnaReadCounter.ReadType.PAIRED, "paired reads");
            }
            hosted.beginText().content(getCountingSchemeText()).identifier(RnaSeqReportIdentifiers.COUNTING_SCHEME).finishText();
            if (host != null)
                host.finishComposite();
        }
        composite.finishComposite();
    }

    /**
     * Each row is shown as a percentage of totalFragments, which is 0 when totalFragments is 0.
     * The counted row is the sum of the unique and non-specific rows passed in.
     */
    private void addFragmentCountingTable(ReportCompositeElementBuilder composite, String descriptor, long uniqueFragments, long multiFragments, long unmappedFragments, long countedFragments, long totalFragments) {
        String descriptorText = "Fragment counting (" + descriptor + ")";
        ReportCompositeElementBuilder compositeTable = composite.beginComposite().caption(descriptorText);
        ReportTableElementBuilder fragmentsCountingTable = compositeTable.beginTable();
        fragmentsCountingTable.column("").column("Fragments").column("% of total");
        fragmentsCountingTable.beginRow().stringCell("Counted fragments").integerCell(countedFragments).decimalCell(percentOfLong(countedFragments, totalFragments)).finishRow();
        fragmentsCountingTable.beginRow().stringCell("  - unique fragments").integerCell(uniqueFragments).decimalCell(percentOfLong(uniqueFragments, totalFragments)).finishRow();
        fragmentsCountingTable.beginRow().stringCell("  - non-specifically").integerCell(multiFragments).decimalCell(percentOfLong(multiFragments, totalFragments)).finishRow();
        fragmentsCountingTable.beginRow().stringCell("Uncounted fragments").integerCell(unmappedFragments).decimalCell(percentOfLong(unmappedFragments, totalFragments)).finishRow();
        fragmentsCountingTable.beginRow().stringCell("Total fragments").integerCell(totalFragments).decimalCell(100.0).finishRow();
        fragmentsCountingTable.finishTable();
        compositeTable.finishComposite();
    }

    /**
     * Builds the biotype table from count fractions, shown as percentages. Rows are sorted by
     * fraction, largest first, with the "unknown" biotype held back and appended as the last row.
     * The rRNA row is coloured when its share fails the rRNA check.
     */
    private void addBiotypeSection(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption(BIOTYPE_TITLE);
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.BIOTYPES_DISTRIBUTION);
        String percentText = "% of total";
        table.beginColumn().caption("Biotype").identifier(RnaSeqReportIdentifiers.BIOTYPE_COLUMN).finishColumn().beginColumn().caption(percentText).identifier(RnaSeqReportIdentifiers.PERCENTAGE_COLUMN).finishColumn();
        Map<String, Double> fractions = biotypeCounts.asFrequencies();
        // The data item receives the raw fractions between 0 and 1, not the percentages shown in
        // the table.
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_BIOTYPES_FRACTIONS,
                fractions));
        Double pRrna = fractions.get(FeatureTypes.RRNA);
        // asFrequencies gives fractions, so the rRNA fraction is scaled to percent before
        // checking. With no rRNA key the status is OK, and no cell is coloured.
        EvaluationResult rrnaStatus = pRrna != null ? RnaQualityChecks.checkRrnaRate(100 * pRrna) : EvaluationResult.OK;
        // The comparator negates compareTo to sort descending. Example: fractions 0.7, 0.2, 0.1
        // produce rows 70.0, 20.0, 10.0 in that order.
        fractions.entrySet().stream().filter(e -> !e.getKey().equals("unknown")).sorted((a, b) -> -(a.getValue().compareTo(b.getValue())))
                .forEach(e -> {
                        table.beginRow().identifier(RnaSeqReportIdentifiers.biotypeRow(e.getKey()))
                                .stringCell(e.getKey())
                                .beginCell().decimal(percentOfDouble(e.getValue()))
                                .color(rrnaStatus.isProblem() && e.getKey().equals(FeatureTypes.RRNA), RnaQualityChecks.PROBLEM_COLOR)
                                .finishCell().finishRow();
        });
        if(fractions.containsKey("unknown")) {
            table.beginRow().identifier(RnaSeqReportIdentifiers.biotypeRow("unknown"))
                    .stringCell("unknown").decimalCell(percentOfDouble(fractions.get(UNKNOWN_BIOTYPE))).finishRow();
        }
        table.finishTable();
        composite.textElement("This table is generated from biotype annotations present on the input gene or mRNA " +
                "tracks. For a poly-A enrichment experiment, it is expected that the majority of reads correspond to " +
                "protein-coding regions. For an rRNA depletion protocol, a variety of non-coding RNA regions may also " +
                "be observed. The percentage of reads mapping to rRNA should usually be <15%.");
        if(rrnaStatus.isProblem())
            addProblemNote(composite, percentText, rrnaStatus);
        composite.finishComposite();
    }

    private boolean hasStrandedReads() {
        return countStrandedReads() > 0;
    }

    /**
     * Builds the strand table. The ignored share is wrong / (forward + reverse + wrong), while the
     * forward and reverse shares use only forward + reverse. Example: 900 forward, 60 reverse and
     * 40 wrong give 1000 stranded reads, 4.0% ignored, 93.75% forward and 6.25% reverse. The
     * setting cell is coloured if either orientation check against the chosen strand setting
     * fails.
     */
    private void addStrandSpecificity(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption(STRAND_SPECIFICITY_TITLE);
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_OPTION,
                strandSpecific.getName()));
        long counts = countStrandedReads();
        double pMapMinus = percentOfLong(wrongStrandReads, counts);
        double pForward = percentOfLong(forwardReads, forwardReads + reverseReads);
        double pReverse = percentOfLong(reverseReads, forwardReads + reverseReads);
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_FORWARD_MAPPING_PERCENTAGE,
                pForward));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_REVERSE_MAPPING_PERCENTAGE,
                pReverse));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_IGNORED_READS,
                wrongStrandReads));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_COUNTED_READS,
                counts));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_IGNORED_READS_PERCENTAGE,
                pMapMinus));
        String setting = "Strand specific setting";
        String ignoredMapping = "Ignored reads % (wrong strand)";
        EvaluationResult forwardMapStatus = RnaQualityChecks.checkOrientationBias(pForward, strandSpecific);
        EvaluationResult reverseMapStatus = RnaQualityChecks.checkOrientationBias(pReverse, strandSpecific);
        EvaluationResult strandSpecificStatus = RnaQualityChecks.checkStrandFilteredReads(pMapMinus, strandSpecific);
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.STRANDEDNESS);
        table.column("").beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE_COLUMN).finishColumn();
        table.beginRow().identifier(RnaSeqReportIdentifiers.SETTING).stringCell(setting).beginCell().
                string(strandSpecific.getName()).
                color(forwardMapStatus.isProblem() || reverseMapStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.FORWARD).stringCell("Forward % of reads mapped").decimalCell(pForward).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.REVERSE).stringCell("Reverse % of reads mapped").decimalCell(pReverse).finishRow();
        table.beginRow().stringCell("Reads with known strand").integerCell(counts).finishRow();
        table.beginRow().stringCell("Ignored reads (wrong strand)").integerCell(wrongStrandReads).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.IGNORED).stringCell(ignoredMapping).beginCell().
                decimal(pMapMinus).color(strandSpecificStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.finishTable();
        composite.textElement("Strand specificity refers to whether a read is generated by sequencing an RNA " +
                "fragment in the Forward (5' to 3') or Reverse (3' to 5') orientation. In a strand-specific " +
                "protocol almost all reads are generated from a specific orientation. In other protocols a mix of " +
                "both orientations is expected.");
        if(forwardMapStatus.isProblem())
            addProblemNote(composite, setting, forwardMapStatus);
        if(reverseMapStatus.isProblem())
            addProblemNote(composite, setting, reverseMapStatus);
        if(strandSpecificStatus.isProblem())
            addProblemNote(composite, ignoredMapping, strandSpecificStatus);
        composite.finishComposite();
    }

    /**
     * Includes reads on the wrong strand, so the ignored percentage is a share of every read with
     * a known strand.
     */
    private long countStrandedReads() {
        return forwardReads + reverseReads + wrongStrandReads;
    }

    /**
     * Combines the coverage plot, the bias value, the share of reads on transcripts above 10000
     * bp, and the length band rows from longest to shortest. It needs all four coverage maps and
     * transcriptLengthDistribution set, and totalTranscriptReads for the long-transcript share.
     */
    private void addTranscriptLengthCoverage(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption(LENGTH_COVERAGE_TITLE);
        FunctionPlot functionPlot = createCoveragePlot();
        composite.graphicsElement(functionPlot);
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.LENGTH_COVERAGE);
        table.column("").beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE_COLUMN).finishColumn();
        double bias = computeCoverageBias(length500to1000Counts, length1001to2000Counts, length2001to5000Counts,
                length5001to10000Counts);
        EvaluationResult coverageBiasStatus = RnaQualityChecks.checkCoverageBias(bias, coverageBias);
        double pVeryLong = percentOfLong(veryLongTranscriptReads, totalTranscriptReads);
        EvaluationResult veryLongTranscriptStatus = RnaQualityChecks.checkLongFeatureRate(pVeryLong);
        table.beginRow().identifier(RnaSeqReportIdentifiers.EXPECTED_BIAS).stringCell("Expected coverage bias").beginCell().string(coverageBias.getName()).finishCell().finishRow();
        String sBias = "Difference between average 3’ and 5’ normalized counts";
        table.beginRow().identifier(RnaSeqReportIdentifiers.BIAS).stringCell(sBias).beginCell().
                decimal(bias).color(coverageBiasStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        String sLong = "% reads mapping to transcripts > 10000 bp";
        table.beginRow().identifier(RnaSeqReportIdentifiers.VERY_LONG).stringCell(sLong).beginCell().
                decimal(pVeryLong).color(veryLongTranscriptStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        addLengthRangeRow(table, transcriptLengthDistribution, 5001, 10000);
        addLengthRangeRow(table, transcriptLengthDistribution, 2001, 5000);
        addLengthRangeRow(table, transcriptLengthDistribution, 1001, 2000);
        addLengthRangeRow(table, transcriptLengthDistribution, 500, 1000);
        addLessThanLengthRow(table, transcriptLengthDistribution, 499);
        table.finishTable();

        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_PERCENTAGE_MAPPING_TO_VERY_LONG,
                pVeryLong));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_BIAS_VALUE,
                bias));

        composite.textElement("The plot shows the normalized coverage across a transcript body for four " +
                "different groupings of transcript length. The lines should be flat in the center of the plot, " +
                "and the plot should be approximately symmetric. An erratic line may indicate that there are few " +
                "transcripts in the given length range.");
        if(coverageBiasStatus.isProblem())
            addProblemNote(composite, sBias, coverageBiasStatus);
        if(veryLongTranscriptStatus.isProblem())
            addProblemNote(composite, sLong, veryLongTranscriptStatus);
        composite.finishComposite();
    }

    /**
     * The range runs from 0 to max, and the label prints max + 1. The call with 499 therefore
     * reads "< 500 bp".
     */
    private void addLessThanLengthRow(ReportTableElementBuilder table, FrequencyDistribution lengths, int max) {
        double p = cumulativePercent(lengths, 0, max);
        String label = String.format("%% reads mapping to transcripts < %d bp", max + 1);
        table.beginRow().stringCell(label).beginCell().decimal(p).finishCell().finishRow();
    }

    /**
     * Both bounds are printed as given, for example "500 - 1000 bp", and passed unchanged to
     * cumulativePercent.
     */
    private void addLengthRangeRow(ReportTableElementBuilder table, FrequencyDistribution lengths, int min, int max) {
        double p = cumulativePercent(lengths, min, max);
        String label = String.format("%% reads mapping to transcripts %d - %d bp", min, max);
        table.beginRow().stringCell(label).beginCell().decimal(p).finishCell().finishRow();
    }

    /**
     * Subtracts the cumulative fraction at min - 1 from that at max, which covers lengths from min
     * through max when getCummulativeFraction counts values up to and including its argument. For
     * 500 to 1000 it subtracts the fraction at 499 from the fraction at 1000.
     */
    private double cumulativePercent(FrequencyDistribution lengths, int min, int max) {
        return 100.0 * (lengths.getCummulativeFraction(max) - lengths.getCummulativeFraction(min - 1));
    }

    /**
     * Each of the four series is scaled so its highest position is 100. The Y range of 0 to 110
     * keeps those peaks below the top edge. The plot is returned for the caller to embed.
     */
    private FunctionPlot createCoveragePlot() {
        String title = "Coverage along normalized transcript length";
        FunctionPlot functionPlot = new FunctionPlotImpl(title);
        functionPlot.startNoUndoBlock();
        functionPlot.setName(title);
        functionPlot.setPreferredAxisRangeY(AxisRange.createRange(0.0, 110.0));
        functionPlot.addData(createLengthSeries("500-1000", length500to1000Counts));
        functionPlot.addData(createLengthSeries("1001-2000", length1001to2000Counts));
        functionPlot.addData(createLengthSeries("2001-5000", length2001to5000Counts));
        functionPlot.addData(createLengthSeries("5001-10000", length5001to10000Counts));
        functionPlot.addHistory(new HistoryEntry(title + " plot created", applicationContext));
        functionPlot.endNoUndoBlock();
        return functionPlot;
    }

    /**
     * Produces 101 points at normalized positions 0 to 100, with y = 100 * count / largest count.
     * Example: with a maximum of 400, a position holding 200 plots at 50.0. An empty map has a
     * largest count of 0, so n becomes 1 to avoid dividing by zero, and every point plots at 0.
     */
    private static DataSeries createLengthSeries(String label, MapOfCounts<Integer> distribution) {
        int n = distribution.getMaxCount();
        if (n == 0)
            n = 1;
        String title = "Lengths " + label;
        double[] x = new double[101];
        double[] y = new double[101];
        for (int i = 0; i < x.length; i++) {
            x[i] = i;
            y[i] = 100.0 * distribution.get(i) / n;
        }
        return new AssociativeDataSeries(title, "Normalized transcript length", "Normalized count", x, y);
    }    

    private boolean hasReadThrough() {
        return readThroughCandidates > 0;
    }

    /**
     * With standard orientation, the estimate is readThroughReads / readThroughCandidates as a
     * percentage. Example: 30 of 1000 candidates gives 3.0, which is checked, shown and added as a
     * data item. With non-standard orientation only an explanatory text is added.
     */
    private void addAdapterReadThrough(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption(ADAPTER_READ_THROUGH_TITLE);
        if (!nonStandardOrientation) {
            ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.ADAPTER);
            table.column("").beginColumn().caption("").identifier(RnaSeqReportIdentifiers.PERCENTAGE_COLUMN).finishColumn();
            double percent = percentOfLong(readThroughReads, readThroughCandidates);
            String readThrough = "Estimated % containing read-through adapters";
            EvaluationResult evaluation = RnaQualityChecks.checkAdapterRate(percent);
            table.beginRow().identifier(RnaSeqReportIdentifiers.READ_THROUGH_ADAPTERS).stringCell(readThrough).beginCell().
                    decimal(percent).color(evaluation.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
            table.finishTable();
            dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_READ_THROUGH_ADAPTERS_PERCENT,
                    percent));
            composite.textElement("This value is estimated from the number of " +
                    "mapped paired-end reads where one read is longer than the sequenced RNA fragment.\n" +
                    "A small percentage of read-through adapters is unlikely to affect the quantification of " +
                    "expression, but their presence may lead to false positive variant calls. To remove a " +
                    "read-through adapter, run the \"Trim Reads\" tool on the input reads, using either " +
                    "Automatic read-through adapter trimming or a Trim Adapter List configured to remove the " +
                    "adapter sequence from the 3' end.");
            if(evaluation.isProblem())
                addProblemNote(composite, readThrough, evaluation);
        } else {
            composite.textElement(ADAPTER_NOT_ASSESSED_TEXT);
        }
        composite.finishComposite();
    }

    /**
     * One row per input. The interval comes from the result when it has one, otherwise from a
     * paired list's own minimum and maximum distance, otherwise it reads "no info available". %,d
     * adds grouping separators, so a distance of 1500 prints as "1,500".
     */
    private void addPairedDistanceTable(ReportCompositeElementBuilder builder) {
        ReportTableElementBuilder table = builder.beginTable();
        table.column("Reads").column("Paired distance estimates").column("Messages");
        for(Map.Entry<ClcObject, PairDistResult> e : pairDistResults.entrySet()) {
            PairDistResult result = e.getValue();
            ClcObject clcObject = e.getKey();
            String sInterval;
            if (result.getInterval() != null) {
                sInterval = String.format("%,d to %,d bp", result.getInterval().n1, result.getInterval().n2);
            } else {
                if(PairedSequenceListTools.isPairedSequenceList(clcObject)) {
                    int min = PairedSequenceListTools.getMinDistance(clcObject);
                    int max = PairedSequenceListTools.getMaxDistance(clcObject);
                    sInterval = String.format("%,d to %,d bp", min, max);
                } else {
                    sInterval = "no info available";
                }
            }
            table.beginRow().stringCell(clcObject.getName()).stringCell(sInterval).stringCell(result.getStatus().getStatusText()).finishRow();
        }
        table.finishTable();
    }

    private String getCountingSchemeText() {
        if(brokenPairCounting) {
            return BROKEN_PAIRS_COUNTING_TEXT;
        }
        return DEFAULT_COUNTING_TEXT;
    }

    private static void addPairedDataNote(ReportCompositeElementBuilder composite) {
        composite.stringElement(PAIRED_READS_TEXT);
    }

    /**
     * A wrapping "Match specificity" composite exists only when both single and intact-pair
     * histograms are shown. With just one, its composite goes directly under the builder. The
     * wrapper is finished only if it was opened.
     */
    private void addMatchSpecificity(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = null;
        if(!singleReadMatches.isEmpty() && !pairedReadMatches.isEmpty())
            composite = builder.beginComposite().caption("Match specificity");
        if(!singleReadMatches.isEmpty()) {
            ReportCompositeElementBuilder histo = composite == null ? builder.beginComposite() : composite.beginComposite();
            histo.caption("Match specificity (single)");
            addHistogramPlot(histo, singleReadMatches, "Match specificity", "Number of match positions", "Number of reads");
            histo.finishComposite();
        }
        if (!pairedReadMatches.isEmpty()) {
            ReportCompositeElementBuilder histo = composite == null ? builder.beginComposite() : composite.beginComposite();
            histo.caption("Match specificity (paired)");
            addHistogramPlot(histo, pairedReadMatches, "Match specificity (paired)", "Number of match positions", "Number of reads");
            histo.finishComposite();
        }
        if(composite != null) {
            composite.finishComposite();
        }
    }

    /**
     * Called once per transcript, so each call adds one exon count and one length.
     */
    void addTranscriptCounts(int exons, int length) {
        exonsPerTranscript.add(exons);
        transcriptLengths.add(length);
    }

    /**
     * Called once per gene with its transcript count.
     */
    void addTranscriptsPerGene(int count) {
        transcriptsPerGene.add(count);
    }

    /**
     * Returns 0 for a zero total instead of dividing by zero. Example: 25 of 200 gives 12.5. The
     * result is a percentage between 0 and 100 when value does not exceed total.
     */
    private static double percentOfLong(long value, long total) {
        if (total == 0)
            return 0.0;
        return 100.0 * value / total;
    }

    /**
     * Converts a fraction to a percentage, so 0.15 becomes 15.0. A zero input returns 0.0
     * directly.
     */
    private static double percentOfDouble(double value) {
        if(value == 0.0)
            return 0.0;
        return 100.0 * value;
    }
    /**
     * Wraps the histogram series built by DataSeriesTools in a FunctionPlot marked as a histogram,
     * adds a history entry and attaches the plot to the given composite.
     */
    private void addHistogramPlot(ReportCompositeElementBuilder builder, FrequencyDistribution distribution, String title, String axisX, String axisY) {
        FunctionPlot functionPlot = new FunctionPlotImpl(title);
        functionPlot.startNoUndoBlock();
        functionPlot.setName(title);
        functionPlot.setHistogram(true);
        functionPlot.addData(DataSeriesTools.getHistogramDataSeriesFor(distribution, 100, title, axisX, axisY, true));
        functionPlot.addHistory(new HistoryEntry(title + " plot created", applicationContext));
        functionPlot.endNoUndoBlock();
        builder.graphicsElement(functionPlot);
    }

    /**
     * One row per input with its read count and longest sequence. A single sequence reports its
     * own length, a list reports its maximum sequence length and whether it is a valid paired
     * list, and a track reports its longest chromosome. Any other object type throws
     * IllegalStateException.
     */
    private void addInputTable(ReportCompositeElementBuilder builder) {
        ReportTableElementBuilder table = builder.beginTable();
        table.column("Name").column("Number of reads").column("Longest read").column("Paired");
        for (ClcObject clcObject : inputObjects) {
            String name = clcObject.getName();
            long numSeq = countReads(clcObject);
            int maxLength = 0;
            String paired = "no";
            if (clcObject instanceof Sequence) {
                maxLength = ((Sequence) clcObject).getLength();
            } else if (clcObject instanceof SequenceList) {
                maxLength = ((SequenceList) clcObject).getStatistics().getMaxSequenceLength();
                if (PairedSequenceListTools.isValidPairedSequenceList(clcObject)) {
                    paired = "yes";
                }
            } else if (clcObject instanceof Track) {
                int length = 0;
                Set<Chromosome> chromosomes = ((Track) clcObject).getGenome().getChromosomes();
                for (Chromosome chromosome : chromosomes) {
                    length = Math.max(length, chromosome.getLength());
                }
                maxLength = length;
            }
            else {
                throw new IllegalStateException("Unknown object type");
            }
            // Each input's count is added to totalReads, the denominator that later mapping data
            // items use. addInputTable therefore has to run before those sections, and a second
            // run would add the counts again.
            totalReads += numSeq;
            table.beginRow().stringCell(name).integerCell(numSeq).integerCell(maxLength).stringCell(paired).finishRow();
        }
        table.finishTable();
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_TOTAL_READS,
                totalReads));
    }

    /**
     * The cells take mappingStats' mappedReads, totalReads, readCount and unmappedReads in that
     * order. The last one appears only as a Transcripts cell for references with transcript
     * annotations.
     */
    private void addReferenceTable(ReportCompositeElementBuilder builder) {
        ReportTableElementBuilder table = builder.beginTable();
        table.column("References").column("Length").column("Genes");
        if (referenceType.hasTranscriptAnnotations())
            table.column("Transcripts");

        int rCount = mappingStats.mappedReads;
        long rTotal = mappingStats.totalReads;
        long rGCount = mappingStats.readCount;
        long rTCount = mappingStats.unmappedReads;
        // With a spike-in, the spike-in genome's sequence count is subtracted from three cells and
        // its total length from the Length cell, so the row describes the reference without the
        // spike-in sequences.
        if (hasSpikeIn) {
            rCount -= spikeInControl.getGenome().size();
            rTotal -= spikeInControl.getGenome().getLength();
            rGCount -= spikeInControl.getGenome().size();
            rTCount -= spikeInControl.getGenome().size();
        }
        ReportTableElementBuilder.RowBuilder row = table.beginRow().integerCell(rCount).integerCell(rTotal).integerCell(rGCount);
        if (referenceType.hasTranscriptAnnotations())
            row.integerCell(rTCount);
        row.finishRow();
        table.finishTable();
    }

    /**
     * Matches each expression record to its spike-in plasmid by chromosome name, keeping record
     * order so concentrations line up with records. For every mix index it builds one calibration
     * from that mix's concentrations, then keeps the calibration with the largest getR. If
     * getMixesSize is 0, mixResults stays empty and get(0) throws IndexOutOfBoundsException.
     */
    public void selectSpikeInMix(List<ExpressionRecord> expressionRecordList, SpikeInControl spikeIn) {
        List<SpikeInControlPlasmid> referenceSequenceList = expressionRecordList.stream().map(expressionRecord -> expressionRecord.getChromosome().getName())
                .map(sequenceName -> spikeIn.getPlasmidFromSequenceName(sequenceName)).collect(Collectors.toList());
        List<SpikeInCalibration> mixResults = new ArrayList<>();

        // A MutableInt serves as the loop counter because the lambda below may only capture
        // effectively final variables, and the object reference stays fixed while its value
        // advances.
        MutableInt spikeInIndex = new MutableInt();
        while (spikeInIndex.intValue() < spikeIn.getMixesSize()){
            List<Double> mixConcentrations = referenceSequenceList.stream()
                    .map(plasmid -> plasmid.getMixConcentrations().get(spikeInIndex.intValue())).collect(Collectors.toList());
            SpikeInCalibration result = new SpikeInCalibration(spikeInIndex.intValue(), expressionRecordList,
                    mixConcentrations, spikeInBaseline, spikeInReference);
            mixResults.add(result);
            spikeInIndex.increment();
        }
        // The comparator compares h2 to h1, which sorts in descending order of R so the
        // best-fitting mix ends up at index 0.
        mixResults.sort(new Comparator<SpikeInCalibration>() {
            @Override
            public int compare(SpikeInCalibration h1, SpikeInCalibration h2) {
                return h2.getR().compareTo(h1.getR());
            }
        });
        spikeInResult = mixResults.get(0);
    }

    /**
     * With fewer than two points passing the threshold, a text replaces the scatter plot. The
     * summary table is added in every case.
     */
    private void addSpikeInQualityControl(ReportBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Spike-in quality control");
        ReportCompositeElementBuilder spikeInPlot = composite.beginComposite().caption("Spike-in plot");
        
        if (spikeInResult.pointCount() < 2) {
            spikeInPlot.textElement("No plot shown: fewer than two features passed the threshold lower bound.");
        } else {
            spikeInPlot.graphicsElement(createSpikeInPlot(spikeInResult.getDataSeries(), spikeInResult.getRegressionSeries()));
            spikeInPlot.textElement("The plot shows the expression of each spike-in (y-axis) as a function of " +
                    "the known concentration of that spike-in (x-axis). The points should fall close to the " +
                    "regression line at high concentrations, but may become spread out towards the origin. For " +
                    "experiments with replicates, detection of differential expression is possible even in the " +
                    "non-linear region near the origin, but for un-replicated experiments, " +
                    "fold changes are only reliable where the points follow the regression line.\n" +
                    "Spike-ins often come in multiple mixes. The mix that has been used is detected automatically.");
        }
        spikeInPlot.finishComposite();
        addSpikeInSummary(composite);
        composite.finishComposite();
    }

    /**
     * The detected count is shown as "detected/total", for example "12/20". This string, R squared
     * and the spike-in read count are each checked against the evaluation method from the library
     * type, and a failing check colours its cell and adds a note.
     */
    private void addSpikeInSummary(ReportCompositeElementBuilder builder) {
        ReportCompositeElementBuilder composite = builder.beginComposite().caption("Summary");
        ReportTableElementBuilder table = composite.beginTable().identifier(RnaSeqReportIdentifiers.SPIKE_IN);
        table.column("").beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE_COLUMN).finishColumn();
        String spikeInEvaluationMethodTxt = "Method used to evaluate spike-in quality";
        String numberOfSpikeInText = "Number of spike-ins detected";
        String coefficientOfCorrelationText = "R\u00B2";
        String readsMappedText = "Reads mapped to spike-ins";
        
        String spikeInText = spikeInResult.pointCount() + "/" + spikeInControl.getSpikeInSize();
        EvaluationResult numberOfSpikeInStatus = RnaQualityChecks.checkSpikeInDetected(spikeInText, spikeInEvaluationMethod);
        EvaluationResult coefficientOfCorrelationStatus = RnaQualityChecks.checkSpikeInCorrelation(
                spikeInResult.getRSquared(), spikeInEvaluationMethod);
        EvaluationResult readsMappedStatus = RnaQualityChecks.checkSpikeInReadCount(
                spikeInResult.getSpikeInMolecules(), spikeInEvaluationMethod);
        table.beginRow().identifier(RnaSeqReportIdentifiers.SPIKE_IN_EVALUATION).stringCell(spikeInEvaluationMethodTxt)
                .stringCell(spikeInEvaluationMethod.getName()).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.NUMBER_DETECTED).stringCell(numberOfSpikeInText).beginCell().
                string(spikeInText).
                color(numberOfSpikeInStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.COEFFICIENT_OF_CORRELATION).stringCell(coefficientOfCorrelationText).beginCell().
                decimal(spikeInResult.getRSquared()).
                color(coefficientOfCorrelationStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.READS_MAPPED).stringCell(readsMappedText).beginCell().
                integer(spikeInResult.getSpikeInMolecules()).
                color(readsMappedStatus.isProblem(), RnaQualityChecks.PROBLEM_COLOR).finishCell().finishRow();
        // getRatio is a fraction, so percentOfDouble scales it to a percentage for both the table
        // and the data item.
        table.beginRow().identifier(RnaSeqReportIdentifiers.PERCENT_READS_MAPPED).stringCell("% of reads mapped to spike-ins")
                .decimalCell(percentOfDouble(spikeInResult.getRatio())).finishRow();
        table.beginRow().identifier(RnaSeqReportIdentifiers.LOWER_LIMIT_OF_DETECTION)
                .stringCell("Lower limit of detection (attomoles/\u03BCL)")
                .decimalCell(spikeInResult.getMinConcentration()).finishRow();
        table.finishTable();
        addSpikeInDataItems();
        composite.textElement("The table provides more details on spike-in detection.\n" +
                " \u2022 It is not uncommon for some spike-ins to remain undetected if they have very low concentration.\n" +
                " \u2022 For bulk RNA-seq, a result should have high correlation (R\u00B2 close to 1) between known " +
                "spike-in concentrations and their measured expression.\n" +
                " \u2022 The percentage of reads mapping to spike-ins is typically 0.1-5%, and a larger fraction may indicate " +
                "that less spike-in could be used in future experiments.\n" +
                " \u2022 The lower limit of detection is the lowest concentration spike-in to which at least 3 reads map. " +
                "It provides a rough estimate of the minimal concentration of mRNA that can be detected in this sample.");
        if(numberOfSpikeInStatus.isProblem())
            addProblemNote(composite, numberOfSpikeInText, numberOfSpikeInStatus);
        if(coefficientOfCorrelationStatus.isProblem())
            addProblemNote(composite, coefficientOfCorrelationText, coefficientOfCorrelationStatus);
        if(readsMappedStatus.isProblem())
            addProblemNote(composite, readsMappedText, readsMappedStatus);
        composite.finishComposite();
    }

    /**
     * Adds the same six spike-in figures as the summary table as data items, including the total
     * from the control and the detected point count.
     */
    private void addSpikeInDataItems() {
        int total = spikeInControl.getSpikeInSize();
        int count = spikeInResult.pointCount();
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_NUMBER_OF_SPIKE_INS,
                total));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_DETECTED_SPIKE_INS,
                count));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_COEFFICIENT_OF_CORRELATION,
                spikeInResult.getRSquared()));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_READS_MAPPED_TO_SPIKE_INS,
                spikeInResult.getSpikeInMolecules()));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_PERCENT_READS_MAPPED_TO_SPIKE_INS,
                percentOfDouble(spikeInResult.getRatio())));
        dataItemsBuilder.add(sampleReportFactory.createDataItemFromData(reportName, ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_LOWER_LIMIT_OF_DETECTION,
                spikeInResult.getMinConcentration()));
    }
    /**
     * The regression series is added before the measured points.
     */
    private final Plot createSpikeInPlot(DataSeries spikeInDataSeries, DataSeries regressionDataSeries) {
        String title = "Spike-in Controls";
        MAScatterPlot functionPlot = new MAScatterPlot(title);
        functionPlot.startNoUndoBlock();
        functionPlot.setName(title);
        functionPlot.addData(regressionDataSeries);
        functionPlot.addData(spikeInDataSeries);
        functionPlot.addHistory(new HistoryEntry("Spike-in Controls plot created", applicationContext));
        functionPlot.endNoUndoBlock();
        return functionPlot;
    }

    /**
     * Writes the row label and the check's explanation as one text line, for example "Reads not
     * mapped: " followed by the explanation.
     */
    private static void addProblemNote(ReportCompositeElementBuilder builder, String quality, EvaluationResult result) {
        builder.textElement(quality + ": " + result.getExplanation());
    }

    /**
     * A track counts as the size of its genome. Any other input counts all its sequences through
     * SequenceTools.
     */
    private static long countReads(ClcObject object) {
        if(object instanceof Track) {
            return ((Track) object).getGenome().size();
        } else {
            return SequenceTools.getSequenceCount(SequenceType.ALL, object);
        }
    }

    public void setInputObjects(List<ClcObject> list) {
        inputObjects = list;
    }

    public void setPairDistResults(Map<ClcObject, PairDistResult> map) {
        pairDistResults = map;
    }

    /**
     * Keeps the counter and passes its single, intact-pair and broken-pair distributions to addAll
     * on this report's own distributions, which the constructor created empty.
     */
    void setMappingStatistics(RnaReadCounter stats) {
        mappingStats = stats;
        singleReadMatches.addAll(stats.getSingleDistribution());
        pairedReadMatches.addAll(stats.getPairedDistribution());
        brokenPairMatches.addAll(stats.getBrokenDistribution());

    }

    /**
     * Optional. When it is never set, createReport leaves out the biotype section.
     */
    void setBiotypeCounts(MapOfCounts<String> mapOfCounts) {
        biotypeCounts = mapOfCounts;
    }

    /**
     * The four band setters must all be called before createReport, because the coverage plot and
     * the bias computation read every band.
     */
    void setLength500to1000Counts(MapOfCounts<Integer> mapOfCounts) {
        length500to1000Counts = mapOfCounts;
    }

    void setLength1001to2000Counts(MapOfCounts<Integer> mapOfCounts) {
        length1001to2000Counts = mapOfCounts;
    }

    void setLength2001to5000Counts(MapOfCounts<Integer> mapOfCounts) {
        length2001to5000Counts = mapOfCounts;
    }
    void setLength5001to10000Counts(MapOfCounts<Integer> mapOfCounts) {
        length5001to10000Counts = mapOfCounts;
    }

    /**
     * Used only as the denominator for the percentage of reads on transcripts above 10000 bp.
     */
    void setTotalTranscriptReads(long totalReads) {
        totalTranscriptReads = totalReads;
    }

    /**
     * Both spike-in values are read when selectSpikeInMix builds its calibrations, so they must be
     * set before that call.
     */
    void setSpikeInBaseline(long baseline) {
        spikeInBaseline = baseline;
    }
    void setSpikeInReference(long reference) {
        spikeInReference = reference;
    }

    /**
     * The length band rows are computed from this distribution, so it must be set before
     * createReport.
     */
    void setTranscriptLengthDistribution(FrequencyDistribution tLengths) {
        transcriptLengthDistribution = tLengths;
    }

    void setVeryLongTranscriptReads(long reads) {
        veryLongTranscriptReads = reads;
    }

    /**
     * The three strand setters feed countStrandedReads. If all stay 0, the strand specificity
     * section is left out.
     */
    void setForwardReads(long value) {
        forwardReads = value;
    }
    void setReverseReads(long value) {
        reverseReads = value;
    }
    void setWrongStrandReads(long value) {
        wrongStrandReads = value;
    }

    /**
     * If candidates stays 0, the read-through section is left out, which also avoids a zero
     * denominator.
     */
    void setReadThroughCandidates(long value) {
        readThroughCandidates = value;
    }

    void setReadThroughReads(long value) {
        readThroughReads = value;
    }

    // Compares the summed counts after position 50 of the normalized transcript length with those before it.
    private static double computeCoverageBias(MapOfCounts<Integer> c500to1000, MapOfCounts<Integer> c1001to2000, MapOfCounts<Integer> c2001to5000, MapOfCounts<Integer> c5001to10000) {
        // Merges the four length band maps into one count per normalized position before comparing
        // the halves.
        MapOfCounts<Integer> c = MapOfCounts.createEmpty();
        c.add(c500to1000);
        c.add(c1001to2000);
        c.add(c2001to5000);
        c.add(c5001to10000);
        // The largest merged count scales the result. Empty maps give 0, which is replaced by 1 to
        // avoid dividing by zero.
        int n = c.getMaxCount();
        if (n == 0)
            n = 1;
        int left = 0;
        int right = 0;
        for (Map.Entry<Integer, Integer> entry : c) {
            int key = entry.getKey();
            int value = entry.getValue();
            // Positions 0 to 49 go to the left sum and 51 to 100 to the right sum. Position 50 is
            // counted on neither side, so each side spans 50 positions.
            if (key < 50) {
                left += value;
                continue;
            }
            if (key > 50) {
                right += value;
            }
        }
        // Dividing by n * 50 turns each sum into the average normalized height of its half, in
        // percent of the peak. The result is right average minus left average. Example: with a
        // peak of 200, left 9000 and right 10000, the bias is 100 * 1000 / 10000 = 10.0.
        return 100.0 * (right - left) / (n * 50);
    }
}
