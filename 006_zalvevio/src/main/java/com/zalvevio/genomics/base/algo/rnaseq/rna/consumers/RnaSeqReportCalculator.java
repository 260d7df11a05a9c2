/*
 * Turns statistics gathered during an RNA-Seq mapping run into a structured report, and fills a
 * set of per-sample data items alongside it. Callers first feed the calculator through addData,
 * the package-private setters, addTranscriptInfo, addGeneInfo, setReadSource, setPairedDistanceMap
 * and addSpikeInSummary. createReport then builds the sections in a fixed order. Each section
 * reads the shared fields, adds tables, plots and text to the report builder, and pushes key
 * percentages into the sample report's data items builder. The read total gathered while building
 * the reads table is reused later by the mapping statistics, so the section order matters.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.combine.EvaluationResult;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControlPlasmid;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqReportIdentifiers;
import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;
import com.zalvevio.genomics.base.algo.rnaseq.rna.SpikeInMapping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.collections.api.map.primitive.ObjectIntMap;

/**
 * The progress activity inherited from the base class is set at the start of createReport. The
 * collecting methods below only store or accumulate values and build nothing until that call.
 */
public class RnaSeqReportCalculator extends AbstractProgressMeasurable {

    public static final String SELECTED_INPUT_SEQUENCES_CAPTION = "Selected input sequences";
    public static final String SEQUENCE_READS_CAPTION = "Sequence reads";
    public static final String REFERENCE_SEQUENCES_CAPTION = "Reference sequences";
    public static final String REFERENCES_CAPTION = "References";
    public static final String SPIKE_IN_QUALITY_CONTROL_CAPTION = "Spike-in quality control";
    public static final String READ_QUALITY_CONTROL_CAPTION = "Read quality control";
    public static final String STRANDEDNESS_SECTION_CAPTION = "Strand specificity";
    public static final String READ_THROUGH_ADAPTERS_SECTION_CAPTION = "Adapter read-through";
    public static final String PAIRED_DISTANCE_SECTION_CAPTION = "Paired distance";
    public static final String MAPPING_STATISTICS_CAPTION = "Mapping statistics";
    public static final String FRAGMENT_STATISTICS_CAPTION = "Fragment statistics";
    public static final String FRAGMENT_COUNTING_CAPTION = "Fragment counting";
    public static final String UMI_FRAGMENT_COUNTING_CAPTION = "UMI fragment counting";
    public static final String COUNTED_FRAGMENTS_BY_TYPE_CAPTION = "Counted fragments by type";
    public static final String COUNTED_UMI_FRAGMENTS_BY_TYPE_CAPTION = "Counted UMI fragments by type";
    public static final String BIOTYPE_SECTION_CAPTION = "Distribution of biotypes";
    public static final String FEATURE_LENGTH_COVERAGE_SECTION_CAPTION = "Transcript length coverage";
    public static final String UNKNOWN_BIOTYPE = "unknown";
    /**
     * Shown in place of the adapter table when any valid paired input list is not in
     * forward-reverse orientation, because the estimate assumes that orientation.
     */
    public static final String READ_THROUGH_ADAPTER_NOT_ASSESSED = "Adapter read-through cannot be assessed, " +
            "as the inputs include paired end reads that are not in forward-reverse orientation.";

    /**
     * These four column headers are shared by the fragment and UMI by-type tables. Each table then
     * adds a fifth percentage column, whose caption says whether it is a share of all mapped
     * fragments or of fragments mapped to genes.
     */
    private static final String[] COUNTED_FRAGMENTS_BY_TYPE_TABLE_HEADERS =
            new String[] {"Type", "Uniquely mapped", "Non-specifically mapped", "Mapped"};

    /**
     * The leading spaces in these row labels indent the rows to show nesting. Intron and exon
     * total sit under gene, and exon and exon-exon sit under exon total, matching how the sums are
     * built in the by-type tables.
     */
    private static final String GENE_TOTAL_ROW = "Gene (total)";
    private static final String INTRON_ROW = "  - Intron";
    private static final String EXON_TOTAL_ROW = "  - Exon (total)";
    private static final String EXON_ROW = "      - Exon";
    private static final String EXON_EXON_ROW = "      - Exon-exon";

    /**
     * Added after both the UMI counting table and the UMI by-type table, because the UMI tables
     * have no intergenic rows.
     */
    private static final String NO_UMIS_OUTSIDE_GENES_COMMENT =
            "UMI fragments can only be counted for genes and are therefore not reported for intergenic regions.";

    /**
     * Placed under the input reads table and the paired mapping table, because both count reads
     * rather than pairs, so each pair adds two to the figures.
     */
    public static final String READ_TEXT =
            "For paired data, there are two reads in a pair.";

    /**
     * Joins the detected and total spike-in counts into one string such as "7/10". That string is
     * what the summary table shows and what the evaluator receives.
     */
    public static final String SPIKE_IN_DETECTED_VS_TOTAL_SEPARATOR = "/";
    public static final String NUMBER_OF_SPIKE_INS_DETECTED = "Number of spike-ins detected";
    /**
     * Uses the superscript-two character so the label reads as R squared. It doubles as the
     * warning header for the correlation evaluation.
     */
    public static final String R_2 = "R\u00b2";
    public static final String READS_MAPPED_TO_SPIKE_INS = "Reads mapped to spike-ins";
    /**
     * Used both as the table row label and as the warning header when the share of matches to
     * these long transcripts is flagged.
     */
    public static final String FEATURE_COVERAGE_VERY_LONG = "% reads mapping to transcripts > 10000 bp";

    private final ReportIdentifier reportIdentifier;
    /**
     * The reference distributions are filled by addTranscriptInfo and addGeneInfo. They still
     * include the spike-in chromosomes until addReference strips them out.
     */
    private final FrequencyDistribution exonsPerTranscript;
    private final FrequencyDistribution lengthPerTranscript;
    private final FrequencyDistribution transcriptsPerGene;
    /**
     * Optional. The per-input distance estimate table is drawn only when this map is set and not
     * empty.
     */
    private PairedDistanceMap pairedDistanceMap;
    /**
     * Set by addData. buildRefsTable, the by-type tables, the paired distance section and the UMI
     * checks read it directly, so it has to be present before createReport.
     */
    private RnaSeqReportData reportData;
    private final RnaSeqInterpreter.PairedReadsCountingScheme pairedReadsCountingScheme;
    private final RnaSeqInterpreter.StrandSpecific strandSpecific;
    private final RnaSeqInterpreter.CoverageBias coverageBias;
    private final RnaSeqInterpreter.SpikeInEvaluationMethod spikeInEvaluationMethod;
    private final FrequencyDistribution multiMatchCountSingle;  // total 0, remapped 1-~ (all single reads)
    private final FrequencyDistribution multiMatchCountPaired;  // total 0, remapped 1-~ (all reads, 2*number of pairs)
    private final FrequencyDistribution multiMatchCountBroken;  // total 0, remapped 1-~ (all reads, 2*number of pairs)
    private final FrequencyDistribution multiUmiCountSingle;  // total 0, remapped 1-~ (UMI counted as single reads)
    /**
     * Maps each biotype name to its read count. The biotype section is skipped when this is null
     * or the counts sum to zero.
     */
    private ObjectIntMap<String> biotypeCounts;
    /**
     * Counts per normalized transcript position (0 to 100) for each transcript length group. They
     * feed both the coverage plot series and the 3'/5' bias value.
     */
    private MapOfCounts<Integer> featureLengthCoverage500to1000;
    private MapOfCounts<Integer> featureLengthCoverage1001to2000;
    private MapOfCounts<Integer> featureLengthCoverage2001to5000;
    private MapOfCounts<Integer> featureLengthCoverage5001to10000;
    /**
     * totalMatches and spikeInMatches are handed unchanged to every spike-in statistics object
     * built for each mix.
     */
    private long totalMatches;
    private long spikeInMatches;
    /**
     * Denominator for the share of matches to transcripts longer than 10000 bp. A zero gives a 0.0
     * share through getPercentage.
     */
    private long totalCoverageMatches;
    private long matchesToFeaturesLongerThan10000;
    /**
     * Lengths of the matched features. The percentage rows by length interval are read from its
     * cumulative fractions.
     */
    private FrequencyDistribution featureLengthDistribution;
    /**
     * Strandedness counters. Forward plus reverse is the denominator for the orientation
     * percentages, and the wrong-strand count joins them for the ignored percentage.
     */
    private long numberOfReadsAssignedForward;
    private long numberOfReadsAssignedReverse;
    private long numberOfReadsOnlyMappedToWrongStrand;
    /**
     * Counters for the adapter read-through estimate. A zero proper-pair total suppresses the
     * whole adapter subsection.
     */
    private long numberOfProperPairedReadsMapped;
    private long numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter;
    private final RnaSeqInterpreter.ReferenceType type;
    private final ApplicationContext context;
    /**
     * Running total of reads over all input objects, built up by buildReadsTable. The mapping
     * percentages sent to the data items divide by it, so they come out as 0.0 when the reads are
     * unknown and this stays zero.
     */
    private long count;
    /**
     * Statistics of the best-correlating spike-in mix, chosen by addSpikeInSummary. The spike-in
     * quality control section is built only when this is non-null.
     */
    private SpikeInReportStatistics spikeInEstimation;
    private final String sampleName;
    /**
     * Shared factory for the sample report builder and every data item. It is fetched once for the
     * class from the factory manager.
     */
    private static final SampleReportFactory SRF = FactoryManager.getInstance().getSampleReportFactory();
    private final SampleReportBuilder sampleReportBuilder;
    private final DataItemsBuilder dataItemsBuilder;
    /**
     * True exactly when the parameters supplied a spike-in control. It decides whether spike-in
     * chromosomes are subtracted from the reference figures and distributions.
     */
    private final boolean useSpikeIn;
    private SpikeInControl control;
    /**
     * The input read objects. Null means the reads are not available, and the read-dependent
     * sections then show a notice instead.
     */
    private Iterable<? extends NucleotideSequenceSource> reads;

    /**
     * Copies the analysis settings from the parameters and prepares empty distributions. The
     * sample report builder gets its RNA-Seq section before the data items builder is created from
     * it, and every later data item goes into that builder.
     */
    public RnaSeqReportCalculator(String sampleName, ApplicationContext context,
                                  RnaSeqParameters parameters) {
        this.reportIdentifier = parameters.getReportIdentifier();
        this.type = parameters.getReferenceType();
        this.context = context;
        this.pairedReadsCountingScheme = parameters.getPairedReadsCountingScheme();
        this.strandSpecific = parameters.getStrandSpecific();
        this.coverageBias = parameters.getCoverageBias();
        // The control is kept, not just the flag, so that its genome can later be subtracted from
        // the reference counts and distributions.
        this.control = parameters.getSpikeIn(context);
        this.useSpikeIn = control != null;
        this.spikeInEvaluationMethod = parameters.getSpikeInEvaluationMethod();

        exonsPerTranscript = new FrequencyDistribution();
        lengthPerTranscript = new FrequencyDistribution();
        transcriptsPerGene = new FrequencyDistribution();
        multiMatchCountSingle = new FrequencyDistribution();
        multiMatchCountPaired = new FrequencyDistribution();
        multiMatchCountBroken = new FrequencyDistribution();
        multiUmiCountSingle = new FrequencyDistribution();
        sampleReportBuilder = SRF.createReportBuilder();
        sampleReportBuilder.createSectionBuilder("RNA-Seq report", "This section contains RNA-Seq report data");
        dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
        this.sampleName = sampleName;
    }

    /**
     * Builds the sections in this order: front page, inputs, references, optional spike-in quality
     * control, read quality control, mapping statistics, fragment statistics, optional biotypes
     * and transcript length coverage. The inputs section has to come before mapping statistics,
     * because it accumulates count, which the mapping data items divide by. Finally the finished
     * sample report is attached and the built report is returned.
     */
    public Report createReport(final Activity pm) {
        // set the progress monitor
        setActivity(pm);
        // create report object
        final ReportBuilder builder = new ReportBuilder().identifier(reportIdentifier).helpId("rnaseqreport");

        // create front page
        createFrontPage(builder);
        // create first part: read objects and reference
        addReadObjects(builder);
        // Strips the spike-ins from the shared reference distributions in place before the
        // histograms are drawn.
        addReference(builder);
        if (spikeInEstimation != null) createSpikeInSection(builder);
        createReadQualityControl(builder);
        createMappingStatisticsElement(builder);
        createFragmentStatisticsElement(builder);
        // Skipped when no biotype counts were set or they sum to zero. This also keeps the
        // fraction division in the biotype section away from a zero total.
        if (biotypeCounts != null && biotypeCounts.values().sum() > 0L) createBiotypeCountElement(builder);
        // Always added, so the four coverage maps and featureLengthDistribution have to be set
        // before createReport.
        createFeatureLengthCoverageElement(builder);

        if (reportData == null)
            throw new IllegalStateException("Data for report is not set, can't create a report");
        // The sample report is completed only after every section has added its data items, so it
        // carries all of them.
        builder.sampleReport(sampleReportBuilder.done());
        // create report
        final SimpleReport report = builder.finish();
        return report;
    }

    private void createFrontPage(ReportBuilder parent) {
        // The front page names the current user and records the moment the report is built.
        parent.frontPageElement("Generated by: " + context.getUserContext().getUsername());
        parent.frontPageElement("Date: " + new Date());
    }

    /**
     * Groups the input reads table and the reference summary under one caption.
     */
    private void addReadObjects(ReportBuilder parent) {

        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(SELECTED_INPUT_SEQUENCES_CAPTION);
        ReportCompositeElementBuilder readsBuilder = compositeBuilder.beginComposite().caption(SEQUENCE_READS_CAPTION);
        // When the reads are unknown, a notice replaces the reads table and count stays zero.
        if (areReadsKnown()) {
            buildReadsTable(readsBuilder);
            createReadCountText(readsBuilder);
        } else {
            addReadsNotKnown(readsBuilder);
        }
        readsBuilder.finishComposite();
        ReportCompositeElementBuilder refsBuilder = compositeBuilder.beginComposite().caption(REFERENCE_SEQUENCES_CAPTION);
        buildRefsTable(refsBuilder);
        refsBuilder.finishComposite();
        compositeBuilder.finishComposite();
    }

    private void addReadsNotKnown(ReportCompositeElementBuilder target) {
        target.beginText().content("The input reads are not available.").finishText();
    }

    /**
     * Only references with transcript annotations get histograms, and each histogram is drawn only
     * when its distribution has entries. Without annotations the composite stays empty apart from
     * its caption.
     */
    private void addReference(ReportBuilder parent) {
        // exclude the spike-ins from the reference distributions
        removeSpikeInsFromReferenceDistributions();

        final ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(REFERENCES_CAPTION);
        if (type.hasTranscriptAnnotations()) {
            if (!transcriptsPerGene.isEmpty()) {
                final ReportCompositeElementBuilder builder = compositeBuilder.beginComposite().caption("Transcripts per gene");
                createHistogram(builder, transcriptsPerGene, RnaSeqReportIdentifiers.TRANSCRIPTS_PER_GENE_HISTOGRAM,
                        "Transcripts per gene", "Transcripts", "Number of genes");
                builder.finishComposite();
            }
            if (!exonsPerTranscript.isEmpty()) {
                final ReportCompositeElementBuilder builder = compositeBuilder.beginComposite().caption("Exons per transcript");
                createHistogram(builder, exonsPerTranscript, RnaSeqReportIdentifiers.EXONS_PER_TRANSCRIPT_HISTOGRAM,
                        "Exons per transcript", "Exons", "Number of transcripts");
                builder.finishComposite();
            }
            if (!lengthPerTranscript.isEmpty()) {
                final ReportCompositeElementBuilder builder = compositeBuilder.beginComposite().caption("Length of transcripts");
                createHistogram(builder, lengthPerTranscript, RnaSeqReportIdentifiers.LENGTH_OF_TRANSCRIPTS_HISTOGRAM,
                        "Length of transcripts", "Length (bp)", "Number of transcripts");
                builder.finishComposite();
            }
        }
        compositeBuilder.finishComposite();
    }

    /**
     * Mutates the shared distributions, so anything that reads them afterwards sees values without
     * the spike-ins.
     */
    private void removeSpikeInsFromReferenceDistributions() {
        // each spike-in counts as one gene with one single-exon transcript of the chromosome's length
        if (useSpikeIn) {
            for (Chromosome chr : control.getGenome()) {
                decrementFrequencyDistribution(transcriptsPerGene, 1L);
                decrementFrequencyDistribution(exonsPerTranscript, 1L);
                decrementFrequencyDistribution(lengthPerTranscript, chr.getLength());
            }
        }
    }

    /**
     * Calls remove only for a value whose count is positive, so a spike-in value that was never
     * recorded leaves the distribution as it was.
     */
    private static void decrementFrequencyDistribution(FrequencyDistribution dist, long element) {
        if (dist.getCount(element) > 0L) dist.remove(element);
    }

    /**
     * Builds one fragments-by-type table for the chosen read kind: total, single or paired. The
     * gene count is composed from its parts, and the table total adds intergenic. For example,
     * exon 70, exon-exon 20, intron 10 and intergenic 25 give gene 100 and total 125, so the gene
     * row shows 80.0 %.
     */
    private void createReadFragmentsByTypeTable(ReportCompositeElementBuilder parent,
                                                RnaSeqReportData.ReportTableType rtType, String tableType) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite()
                .caption(COUNTED_FRAGMENTS_BY_TYPE_CAPTION + tableType);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable();
        for (String columnName : COUNTED_FRAGMENTS_BY_TYPE_TABLE_HEADERS) tableBuilder.column(columnName);
        tableBuilder.beginColumn().caption("% of total mapped with type")
                .identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();

        // Unique counts and total counts are gathered separately. Each row's non-specific cell is
        // the difference between the two.
        int uniqueExon = reportData.getUniqueCount(rtType, HitTypeTools.HitType.EXON);
        int uniqueExonExon = reportData.getUniqueCount(rtType, HitTypeTools.HitType.EXON_EXON);
        int uniqueSumExon = uniqueExon + uniqueExonExon;
        int uniqueIntron = reportData.getUniqueCount(rtType, HitTypeTools.HitType.INTRON);
        int uniqueGene = uniqueIntron + uniqueSumExon;
        int uniqueIntergenic = reportData.getUniqueCount(rtType, HitTypeTools.HitType.INTERGENIC);
        int uniqueSum = uniqueGene + uniqueIntergenic;

        int totalExon = reportData.getTotalCount(rtType, HitTypeTools.HitType.EXON);
        int totalExonExon = reportData.getTotalCount(rtType, HitTypeTools.HitType.EXON_EXON);
        int totalSumExon = totalExon + totalExonExon;
        int totalIntron = reportData.getTotalCount(rtType, HitTypeTools.HitType.INTRON);
        int totalGene = totalIntron + totalSumExon;
        int totalIntergenic = reportData.getTotalCount(rtType, HitTypeTools.HitType.INTERGENIC);
        int totalSum = totalGene + totalIntergenic;

        createReadsElementRow(tableBuilder, GENE_TOTAL_ROW, uniqueGene, totalGene, totalSum,
                RnaSeqReportIdentifiers.GENE);
        // The intron and exon breakdown needs transcript annotations. Without them only the gene
        // row and, for an annotated genome, the intergenic and total rows appear.
        if (type.hasTranscriptAnnotations()) {
            createReadsElementRow(tableBuilder, INTRON_ROW, uniqueIntron, totalIntron, totalSum);
            createReadsElementRow(tableBuilder, EXON_TOTAL_ROW, uniqueSumExon, totalSumExon, totalSum,
                    RnaSeqReportIdentifiers.EXON);
            createReadsElementRow(tableBuilder, EXON_ROW, uniqueExon, totalExon, totalSum);
            createReadsElementRow(tableBuilder, EXON_EXON_ROW, uniqueExonExon, totalExonExon, totalSum);
        }
        // The intergenic and total rows appear only for an annotated genome. The percentages still
        // divide by totalSum either way.
        if (type.annotatedGenome()) {
            createReadsElementRow(tableBuilder, "Intergenic", uniqueIntergenic, totalIntergenic, totalSum,
                    RnaSeqReportIdentifiers.INTERGENIC);
            createReadsElementRow(tableBuilder, "Total", uniqueSum, totalSum, totalSum);
        }

        // Only the combined table gets the fragment statistics identifier and feeds the data
        // items, so the single and paired tables never add duplicate items.
        if (rtType.equals(RnaSeqReportData.ReportTableType.TOTAL)) {
            tableBuilder.identifier(RnaSeqReportIdentifiers.FRAGMENT_STATISTICS);
            addFragmentCountingToDataItemsBuilder(totalGene, totalIntergenic, totalSum);
        }

        tableBuilder.finishTable();
        compositeBuilder.finishComposite();
    }

    /**
     * UMI variant of the by-type table. No intergenic UMI counts exist, so the percentages are of
     * the gene total rather than of all mapped fragments. For example, exon 60, exon-exon 30 and
     * intron 10 make gene 100, so each part's percentage equals its count.
     */
    private void createUmiFragmentsByTypeTable(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite()
                .caption(COUNTED_UMI_FRAGMENTS_BY_TYPE_CAPTION);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable();

        for (String columnName : COUNTED_FRAGMENTS_BY_TYPE_TABLE_HEADERS) tableBuilder.column(columnName);
        tableBuilder.beginColumn().caption("% of total mapped to gene")
                .identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();

        int uniqueExon = reportData.getUniqueUmiCount(HitTypeTools.HitType.EXON);
        int uniqueExonExon = reportData.getUniqueUmiCount(HitTypeTools.HitType.EXON_EXON);
        int uniqueSumExon = uniqueExon + uniqueExonExon;
        int uniqueIntron = reportData.getUniqueUmiCount(HitTypeTools.HitType.INTRON);
        int uniqueGene = uniqueIntron + uniqueSumExon;

        int totalExon = reportData.getTotalUmiCount(HitTypeTools.HitType.EXON);
        int totalExonExon = reportData.getTotalUmiCount(HitTypeTools.HitType.EXON_EXON);
        int totalSumExon = totalExon + totalExonExon;
        int totalIntron = reportData.getTotalUmiCount(HitTypeTools.HitType.INTRON);
        int totalGene = totalIntron + totalSumExon;

        createReadsElementRow(tableBuilder, GENE_TOTAL_ROW, uniqueGene, totalGene, totalGene,
                RnaSeqReportIdentifiers.GENE);
        if (type.hasTranscriptAnnotations()) {
            createReadsElementRow(tableBuilder, INTRON_ROW, uniqueIntron, totalIntron, totalGene);
            createReadsElementRow(tableBuilder, EXON_TOTAL_ROW, uniqueSumExon, totalSumExon, totalGene,
                    RnaSeqReportIdentifiers.EXON);
            createReadsElementRow(tableBuilder, EXON_ROW,uniqueExon, totalExon, totalGene);
            createReadsElementRow(tableBuilder, EXON_EXON_ROW,uniqueExonExon, totalExonExon, totalGene);
        }

        // The identifier is set just before the table is finished. It marks this as the UMI
        // fragment statistics table.
        tableBuilder.identifier(RnaSeqReportIdentifiers.UMI_FRAGMENT_STATISTICS);
        tableBuilder.finishTable();
        compositeBuilder.beginText().content(NO_UMIS_OUTSIDE_GENES_COMMENT).finishText();
        compositeBuilder.finishComposite();
    }

    /**
     * Pushes the gene share of all mapped fragments and the counting scheme's description. For an
     * annotated genome it also pushes the intergenic share. Both shares use totalSum from the
     * combined table.
     */
    private void addFragmentCountingToDataItemsBuilder(int totalGene, int totalIntergenic, int totalSum) {
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_FRAGMENTS_MAPPED_TO_GENES_PERCENT,
                getPercentage(totalGene, totalSum)));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_FRAGMENT_COUNTING_SCHEME_TEXT, pairedReadsCountingScheme.getDescription()));
        if (type.annotatedGenome()) {
            dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                    ReportItemTypeRegistry.RNA_SEQ_INTERGENIC_PERCENT,
                    getPercentage(totalIntergenic, totalSum)));
        }
    }

    /**
     * Fills the cells label, unique, non-specific, all mapped, and the percentage of totalMapped.
     * Non-specific is derived as the difference, so 80 unique out of 100 mapped gives 20. A
     * totalMapped of zero yields 0.0 through getPercentage.
     */
    private void createReadsElementRow(ReportTableElementBuilder tableBuilder,
                                 String col, int unique, int uniqueAndNonSpecific, int totalMapped,
                                 ReportTableRowIdentifier identifier) {
        ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();
        if (identifier != null) {
            rowBuilder.identifier(identifier);
        }
        rowBuilder.stringCell(col)
                .integerCell(unique)
                .integerCell(uniqueAndNonSpecific - unique)
                .integerCell(uniqueAndNonSpecific)
                .decimalCell(getPercentage(uniqueAndNonSpecific, totalMapped))
                .finishRow();
    }

    /**
     * Overload for rows that need no row identifier. It passes null, which the main method treats
     * as "no identifier".
     */
    private void createReadsElementRow(ReportTableElementBuilder tableBuilder,
                                 String col, int unique, int uniqueAndNonspecific, int totalMapped) {
        createReadsElementRow(tableBuilder, col, unique, uniqueAndNonspecific, totalMapped, null);
    }

    /**
     * Single-read mapping table built from the single-read multi-match distribution, where entries
     * at 0 are unmapped and the rest are mapped. For example, 1000 reads with 150 at 0 give 850
     * mapped (85.0 %) and 150 unmapped (15.0 %). The table's percentages divide by the
     * distribution's total, while the data items divide by count.
     */
    private void createReadsElementSingle(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption("Single reads");
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.SINGLE_READS);
        tableBuilder.column("").beginColumn().caption("Number of sequences").identifier(RnaSeqReportIdentifiers.COUNT).finishColumn()
                .beginColumn().caption("%").identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();
        // The count at 0 is the number of unmapped reads. The cumulative count is every read
        // recorded in the distribution.
        long nonMapped = multiMatchCountSingle.getCount(0);
        long total = multiMatchCountSingle.getCummulativeCount();
        long mapped = total-nonMapped;
        double nonMappedPercentage = getPercentage(nonMapped, total);
        EvaluationResult nonMappedEvaluation = RnaSeqReportValueEvaluator.evaluateReadsNotMappedPercentage(nonMappedPercentage);
        String nonMappedHeader = "Reads not mapped";
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.MAPPED).stringCell("Reads mapped").integerCell(mapped)
                .decimalCell(getPercentage(mapped, total)).finishRow();
        // The unmapped percentage cell is coloured when the evaluator flags it. The same
        // evaluation later decides whether the warning text is added.
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED).stringCell(nonMappedHeader).integerCell(nonMapped)
                .beginCell().decimal(nonMappedPercentage).color(nonMappedEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).finishCell()
                .finishRow();
        tableBuilder.beginRow().stringCell("Total").integerCell(total).decimalCell(100.0).finishRow();
        tableBuilder.finishTable();
        // These data items use count, gathered from the input objects, as the denominator instead
        // of the table total.
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_SINGLE_MAPPED_PERCENT,
                getPercentage(mapped, count)));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_SINGLE_PERCENT,
                getPercentage(nonMapped, count)));
        createReadsNotMappedExplanation(compositeBuilder, nonMappedHeader);
        if (nonMappedEvaluation.isProblem()) {
            createWarningText(compositeBuilder, nonMappedHeader, nonMappedEvaluation);
        }
        compositeBuilder.finishComposite();
    }

    /**
     * Paired mapping table built from the paired and broken distributions, all in reads. For
     * example, paired 800 with 40 at 0 and broken 200 with 60 at 0 give 760 mapped in pairs, 140
     * mapped in broken pairs and 100 not mapped, for a total of 1000.
     */
    private void createReadsElementPaired(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption("Paired reads");
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.PAIRED_READS);

        tableBuilder.column("").beginColumn().caption("Number of sequences").identifier(RnaSeqReportIdentifiers.COUNT).finishColumn()
                .beginColumn().caption("%").identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();
        long nonMappedBoth = multiMatchCountPaired.getCount(0);
        long nonMappedBroken = multiMatchCountBroken.getCount(0);
        long nonMapped = nonMappedBoth+nonMappedBroken;
        // The total adds both cumulative counts, so every read from intact and broken pairs is in
        // the denominator of the table percentages.
        long total = multiMatchCountBroken.getCummulativeCount()+multiMatchCountPaired.getCummulativeCount();
        long paired = multiMatchCountPaired.getCummulativeCount() - nonMappedBoth;
        long broken = multiMatchCountBroken.getCummulativeCount() - nonMappedBroken;
        String brokenPairHeader = "Reads mapped in broken pairs";
        String nonMappedHeader = "Reads not mapped";
        double brokenPercentage = getPercentage(broken, total);
        double nonMappedPercentage = getPercentage(nonMapped, total);
        // The broken-pair threshold depends on the counting scheme, so the evaluator is given the
        // scheme along with the percentage.
        EvaluationResult brokenPairEvaluation =
                RnaSeqReportValueEvaluator.evaluateBrokenPairsPercentage(pairedReadsCountingScheme, brokenPercentage);
        EvaluationResult nonMappedEvaluation = RnaSeqReportValueEvaluator.evaluateReadsNotMappedPercentage(nonMappedPercentage);
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.MAPPED).stringCell("Reads mapped in pairs").integerCell(paired)
                .decimalCell(getPercentage(paired, total)).finishRow();
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.MAPPED_BROKEN).stringCell(brokenPairHeader).integerCell(broken)
                .beginCell().decimal(brokenPercentage).color(brokenPairEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).finishCell()
                .finishRow();
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED).stringCell(nonMappedHeader).integerCell(nonMapped)
                .beginCell().decimal(nonMappedPercentage).color(nonMappedEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).finishCell()
                .finishRow();
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED_BROKEN).stringCell(" - from broken pairs").integerCell(nonMappedBroken)
                .decimalCell(getPercentage(nonMappedBroken, total)).finishRow();
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.NOT_MAPPED_BOTH).stringCell(" - both reads from a pair").integerCell(nonMappedBoth)
                .decimalCell(getPercentage(nonMappedBoth, total)).finishRow();
        tableBuilder.beginRow().stringCell("Total").integerCell(total).decimalCell(100.0).finishRow();
        tableBuilder.finishTable();
        // As with single reads, these data items divide by count from the input objects, not by
        // the table total.
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_MAPPED_PAIRED_PERCENT,
                getPercentage(paired, count)));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_BROKEN_PAIR_PERCENT,
                getPercentage(broken, count)));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_NOT_MAPPED_PAIRED_PERCENT,
                getPercentage(nonMapped, count)));
        // The two-reads note is repeated here because the paired table counts reads rather than
        // pairs.
        createReadCountText(compositeBuilder);
        createReadsNotMappedExplanation(compositeBuilder, nonMappedHeader);
        if (brokenPairEvaluation.isProblem()) {
            createWarningText(compositeBuilder, brokenPairHeader, brokenPairEvaluation);
        }
        if (nonMappedEvaluation.isProblem()) {
            createWarningText(compositeBuilder, nonMappedHeader, nonMappedEvaluation);
        }

        compositeBuilder.finishComposite();
    }

    /**
     * Added only when strandedness is restricted, because only then are wrong-strand reads ignored
     * and counted as unmapped.
     */
    private void createReadsNotMappedExplanation(ReportCompositeElementBuilder parent, String readsNotMappedHeader) {
        if (strandSpecific != RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS) {
            parent.textElement("'" + readsNotMappedHeader + "' includes those reads that were ignored " +
                    "because they mapped to the wrong strand.");
        }
    }

    /**
     * With reads present, each quality control subsection appears only when its data exists.
     * Without reads, a single notice replaces them all.
     */
    private void createReadQualityControl(ReportBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(READ_QUALITY_CONTROL_CAPTION);
        if (areReadsKnown()) {
            if (shouldAddStrandSpecificityElement()) createStrandSpecificityElement(compositeBuilder);
            if (shouldAddReadThroughAdapterElement()) createReadThroughAdapterElement(compositeBuilder);
            if (shouldAddPairedDistanceElement()) createPairedDistanceElement(compositeBuilder);
        } else {
            addReadsNotKnown(compositeBuilder);
        }
        compositeBuilder.finishComposite();
    }

    /**
     * Draws a histogram of the distances held in reportData. Per-input estimates follow when a
     * distance map was supplied.
     */
    private void createPairedDistanceElement(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder =
                parent.beginComposite().caption(PAIRED_DISTANCE_SECTION_CAPTION);
        createHistogram(compositeBuilder, reportData.getDistances(), RnaSeqReportIdentifiers.PAIRED_DISTANCE_HISTOGRAM,
                "Paired distance", "distance", "Number of reads");

        compositeBuilder.textElement(
                "The graph shows the distribution of paired-end distances, which is equivalent to the distribution of sequenced RNA fragment sizes. " +
                "There should be a single broad peak at the target fragment size. " +
                "An asymmetric peak may indicate problems in size selection.");

        // The estimate table is drawn only when a distance map was set and holds at least one
        // entry.
        if (pairedDistanceMap != null && !pairedDistanceMap.isEmpty()) {
            createEstimatedDistances(compositeBuilder);
        }

        compositeBuilder.finishComposite();
    }

    private boolean shouldAddPairedDistanceElement() {
        return !reportData.hasPairedDistance();
    }

    /**
     * The single and paired tables appear only when they have reads. The match specificity
     * histograms appear when either distribution has entries.
     */
    private void createMappingStatisticsElement(ReportBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(MAPPING_STATISTICS_CAPTION);
        long totalSingleReads = multiMatchCountSingle.getCummulativeCount();
        long totalPairedReads = getTotalPairedFragments();
        if (totalSingleReads > 0) createReadsElementSingle(compositeBuilder);
        if (totalPairedReads > 0) createReadsElementPaired(compositeBuilder);
        if (!multiMatchCountSingle.isEmpty() ||
                !multiMatchCountPaired.isEmpty()) createMultiMatchElement(compositeBuilder);
        compositeBuilder.finishComposite();
    }

    /**
     * The counting tables come first, then the by-type tables. The UMI variants follow only when
     * counting is UMI-based and single reads exist.
     */
    private void createFragmentStatisticsElement(ReportBuilder parent) {
        ReportCompositeElementBuilder mainCompositeBuilder = parent.beginComposite().caption(FRAGMENT_STATISTICS_CAPTION);

        long totalSingleReads = multiMatchCountSingle.getCummulativeCount();
        long totaPairedReads = getTotalPairedFragments();

        boolean hasPaired = totaPairedReads > 0;
        boolean hasSingle = totalSingleReads > 0;

        createFragmentCounting(mainCompositeBuilder, totalSingleReads, totaPairedReads, hasPaired, hasSingle);

        // UMI counting is shown only together with single reads, since the UMI distribution is
        // recorded for single reads.
        if (reportData.countExpressionValuesFromUmis() && hasSingle) {
            createUmiFragmentCounting(mainCompositeBuilder);
        }

        createCountedFragmentsByType(mainCompositeBuilder, hasPaired, hasSingle);

        if (reportData.countExpressionValuesFromUmis() && hasSingle) {
            createCountedUmisFragmentsByType(mainCompositeBuilder);
        }

        mainCompositeBuilder.finishComposite();
    }

    /**
     * Converts read counts into fragment counts according to the paired counting scheme. Uncounted
     * paired fragments are the remainder after unique and non-specific, so broken reads that the
     * scheme does not count end up as uncounted. For example, 600 total paired fragments with 400
     * unique and 50 non-specific leave 150 uncounted.
     */
    private void createFragmentCounting(ReportCompositeElementBuilder mainCompositeBuilder,
                                        long totalSingleReads, long totalPairedFragments, boolean hasPaired, boolean hasSingle) {

        long uniqueMappedReadsSingle = multiMatchCountSingle.getCount(1);
        long nonMappedReadsSingle = multiMatchCountSingle.getCount(0);
        long multiMappedReadsSingle = multiMatchCountSingle.getCummulativeCount() -
                uniqueMappedReadsSingle - nonMappedReadsSingle;
        long totalMappedSingleReads = uniqueMappedReadsSingle + multiMappedReadsSingle;

        // Unique paired fragments combine intact pairs and broken reads, each adjusted by the
        // scheme. Broken reads contribute 0 when the scheme gives them no count.
        long uniqueMappedPairedFragments = getAdjustedPaired(multiMatchCountPaired.getCount(1)) +
                getAdjustedBroken(multiMatchCountBroken.getCount(1));
        long multiMappedPairedFragments = getAdjustedPaired(getMultiMappedCount(multiMatchCountPaired)) +
                getAdjustedBroken(getMultiMappedCount(multiMatchCountBroken));
        // The total comes from getTotalPairedFragments, which always includes broken reads, so the
        // difference also absorbs the excluded broken reads.
        long nonMappedPairedFragments = totalPairedFragments - uniqueMappedPairedFragments - multiMappedPairedFragments;

        long totalUniqueMappedFragments = uniqueMappedReadsSingle + uniqueMappedPairedFragments;
        long totalNonMappedFragments = nonMappedReadsSingle + nonMappedPairedFragments;
        long totalMultiMappedFragments = multiMappedReadsSingle + multiMappedPairedFragments;
        long totalMappedFragments = totalUniqueMappedFragments + totalMultiMappedFragments;
        long totalMappedPairedFragments = uniqueMappedPairedFragments + multiMappedPairedFragments;
        long totalFragments = totalUniqueMappedFragments + totalNonMappedFragments + totalMultiMappedFragments;

        // An extra composite is opened only when both read kinds exist. It holds a combined table
        // plus one table per kind; otherwise the combined table goes straight into the main
        // composite. The optional composite is finished at the end of the method.
        ReportCompositeElementBuilder fragmentOptionalBuilder = null;
        if (hasSingle && hasPaired) fragmentOptionalBuilder = mainCompositeBuilder.beginComposite().caption(FRAGMENT_COUNTING_CAPTION);
        ReportCompositeElementBuilder fragmentBuilder = fragmentOptionalBuilder == null ? mainCompositeBuilder : fragmentOptionalBuilder;

        createFragmentCountingTable(fragmentBuilder, RnaSeqReportIdentifiers.FRAGMENT_COUNTING, "",
                totalUniqueMappedFragments, totalMultiMappedFragments, totalNonMappedFragments,
                totalMappedFragments, totalFragments);
        if (hasSingle && hasPaired) {
            createFragmentCountingTable(fragmentBuilder, null, " (single reads)",
                    uniqueMappedReadsSingle, multiMappedReadsSingle, nonMappedReadsSingle,
                    totalMappedSingleReads, totalSingleReads);
            createFragmentCountingTable(fragmentBuilder, null, " (paired reads)",
                    uniqueMappedPairedFragments, multiMappedPairedFragments, nonMappedPairedFragments,
                    totalMappedPairedFragments, totalPairedFragments);
        }

        if (hasPaired) fragmentBuilder.textElement(pairedReadsCountingScheme.getDescription());

        if (fragmentOptionalBuilder != null) fragmentOptionalBuilder.finishComposite();
    }

    /**
     * Builds one counting table: counted fragments (unique plus non-specific) and uncounted
     * fragments, each as a share of totalReads. A zero total gives 0.0 shares while the total row
     * still shows 100.0. The single and paired tables pass a null id.
     */
    private void createFragmentCountingTable(ReportCompositeElementBuilder parent,
                                             ReportElementIdentifier id,
                                             String tableType,
                                             long uniqueMappedReads,
                                             long multiMappedReads,
                                             long nonMappedReads,
                                             long totalMappedReads,
                                             long totalReads) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(FRAGMENT_COUNTING_CAPTION + tableType);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable().identifier(id);

        tableBuilder.column("").
                beginColumn().caption("Fragments").identifier(RnaSeqReportIdentifiers.FRAGMENTS).finishColumn().
                column("% of total");
        tableBuilder.beginRow().stringCell("Counted fragments").integerCell(totalMappedReads)
                .decimalCell(getPercentage(totalMappedReads, totalReads)).finishRow();
        tableBuilder.beginRow().stringCell("  - unique fragments").integerCell(uniqueMappedReads)
                .decimalCell(getPercentage(uniqueMappedReads, totalReads)).finishRow();
        tableBuilder.beginRow().stringCell("  - non-specifically").integerCell(multiMappedReads)
                .decimalCell(getPercentage(multiMappedReads, totalReads)).finishRow();
        tableBuilder.beginRow().stringCell("Uncounted fragments").integerCell(nonMappedReads)
                .decimalCell(getPercentage(nonMappedReads, totalReads)).finishRow();
        tableBuilder.beginRow().stringCell("Total fragments").integerCell(totalReads).
                decimalCell(100.0).finishRow();
        tableBuilder.finishTable();
        compositeBuilder.finishComposite();
    }

    /**
     * UMI counting from the single-read UMI distribution. Entries at 1 are unique and all others
     * are non-specific, so the counted total equals the cumulative count and is shown as 100 %.
     * For example, 500 UMI fragments with 450 at 1 give 50 non-specific, shown as 90.0 % and 10.0
     * %.
     */
    private void createUmiFragmentCounting(ReportCompositeElementBuilder mainCompositeBuilder) {

        long uniqueMappedUmis = multiUmiCountSingle.getCount(1);
        // Everything not counted at one position is treated as non-specific here. Unlike the read
        // counting, nothing is set apart as unmapped.
        long multiMappedUmis = multiUmiCountSingle.getCummulativeCount() - uniqueMappedUmis;
        long totalMappedUmis = uniqueMappedUmis + multiMappedUmis;

        ReportCompositeElementBuilder compositeBuilder =
                mainCompositeBuilder.beginComposite().caption(UMI_FRAGMENT_COUNTING_CAPTION);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable().identifier(RnaSeqReportIdentifiers.UMI_FRAGMENT_COUNTING);

        tableBuilder.column("").
                beginColumn().caption("Fragments").identifier(RnaSeqReportIdentifiers.FRAGMENTS).finishColumn().
                column("% of total");
        tableBuilder.beginRow().stringCell("Counted UMI fragments").integerCell(totalMappedUmis).
                decimalCell(100.0).finishRow();
        tableBuilder.beginRow().stringCell("  - unique UMI fragments").integerCell(uniqueMappedUmis)
                .decimalCell(getPercentage(uniqueMappedUmis, totalMappedUmis)).finishRow();
        tableBuilder.beginRow().stringCell("  - non-specifically").integerCell(multiMappedUmis)
                .decimalCell(getPercentage(multiMappedUmis, totalMappedUmis)).finishRow();
        tableBuilder.finishTable();
        compositeBuilder.beginText().content(NO_UMIS_OUTSIDE_GENES_COMMENT).finishText();
        compositeBuilder.finishComposite();
    }

    /**
     * By-type tables exist only for an annotated genome. Single and paired tables are added only
     * when both read kinds exist, wrapped in their own composite.
     */
    private void createCountedFragmentsByType(ReportCompositeElementBuilder mainCompositeBuilder,
                                              boolean hasPaired, boolean hasSingle) {
        if (type.annotatedGenome()) {
            ReportCompositeElementBuilder typeOptionalBuilder = null;
            if (hasPaired && hasSingle)
                typeOptionalBuilder = mainCompositeBuilder.beginComposite().
                    caption(COUNTED_FRAGMENTS_BY_TYPE_CAPTION);
            ReportCompositeElementBuilder typeBuilder = typeOptionalBuilder == null ? mainCompositeBuilder : typeOptionalBuilder;
            createReadFragmentsByTypeTable(typeBuilder, RnaSeqReportData.ReportTableType.TOTAL, "");
            if (hasPaired && hasSingle) {
                createReadFragmentsByTypeTable(typeBuilder, RnaSeqReportData.ReportTableType.SINGLE, " (single reads)");
                createReadFragmentsByTypeTable(typeBuilder, RnaSeqReportData.ReportTableType.PAIRED, " (paired reads)");
            }
            if (hasPaired)
                typeBuilder.beginText().content(pairedReadsCountingScheme.getDescription()).
                        identifier(RnaSeqReportIdentifiers.FRAGMENT_COUNTING_SCHEME).finishText();
            if (typeOptionalBuilder != null) typeOptionalBuilder.finishComposite();
        }
    }

    private void createCountedUmisFragmentsByType(ReportCompositeElementBuilder mainCompositeBuilder) {
        if (type.annotatedGenome()) {
            createUmiFragmentsByTypeTable(mainCompositeBuilder);
        }
    }

    /**
     * Total paired fragments, with broken reads always included. For example, 1000 intact-pair
     * reads and 200 broken reads, under a scheme that counts a pair once and does not count broken
     * reads, give 500 + 100 = 600.
     */
    private long getTotalPairedFragments() {
        long intactPairs = getAdjustedPaired(multiMatchCountPaired.getCummulativeCount());
        long brokenPairs = getAdjustedBroken(multiMatchCountBroken.getCummulativeCount(), true);
        return intactPairs + brokenPairs;
    }

    /**
     * Reads with two or more match positions: the cumulative count minus those at 0 and at 1. For
     * example, 1000 reads with 100 at 0 and 700 at 1 give 200.
     */
    private long getMultiMappedCount(FrequencyDistribution fD) {
        return fD.getCummulativeCount() - fD.getCount(1) - fD.getCount(0);
    }

    /**
     * When the scheme counts a pair once, two reads make one fragment, so 1000 reads become 500.
     * Otherwise each read counts as a fragment.
     */
    private long getAdjustedPaired(long count) {
        if (pairedReadsCountingScheme.getPairedCount() == 1) {
            return count/2;
        } else {
            return count;
        }
    }

    private long getAdjustedBroken(long count) {
        return getAdjustedBroken(count, false);
    }

    /**
     * When the scheme gives broken reads no count, they add 0 to the counted fragments. For
     * totals, alwaysInclude halves them instead, with integer division, so 200 reads become 100
     * and 201 also become 100. Otherwise each broken read counts as a fragment.
     */
    private long getAdjustedBroken(long count, boolean alwaysInclude) {
        if (pairedReadsCountingScheme.getBrokenCount() == 0) {
            if (alwaysInclude) {
                return count/2;
            } else {
                return 0;
            }
        } else {
            return count;
        }
    }

    /**
     * Builds the biotype table with each biotype's fraction of the summed count, largest first,
     * ties ordered by name, and 'unknown' always last. For example, protein_coding 800, lncRNA 100
     * and unknown 100 give rows of 80.0 and 10.0, with unknown at 10.0 at the bottom.
     */
    private void createBiotypeCountElement(ReportBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(BIOTYPE_SECTION_CAPTION);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.BIOTYPES_DISTRIBUTION);
        String percentageHeader = "% of total";
        tableBuilder
                .beginColumn().caption("Biotype").identifier(RnaSeqReportIdentifiers.BIOTYPE).finishColumn()
                .beginColumn().caption(percentageHeader).identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();
        // The sum is held as a double so that dividing each int count by it yields a fraction
        // instead of an integer quotient. createReport guarantees it is above zero.
        double totalBiotypeCount = biotypeCounts.values().sum();
        Map<String, Double> biotypeFractions = new HashMap<>();
        biotypeCounts.forEachKeyValue((key, value) -> {
            biotypeFractions.put(key, value / totalBiotypeCount);
        });
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_BIOTYPES_FRACTIONS, biotypeFractions));
        // rRNA is evaluated only when that biotype is present. When it is absent the result counts
        // as OK, so no cell is coloured.
        EvaluationResult rrnaEvaluation;
        Double fractionOfRrna = biotypeFractions.get(FeatureTypes.RRNA);
        if (fractionOfRrna != null) {
            rrnaEvaluation = RnaSeqReportValueEvaluator.evaluateRrnaBiotypePercentage(100.0 * fractionOfRrna);
        } else {
            rrnaEvaluation = EvaluationResult.OK;
        }
        // Sorts in descending order of fraction, then ascending by name, so biotypes with equal
        // fractions always appear in the same order.
        Comparator<Map.Entry<String, Double>> comparator =
                Comparator.comparingDouble(e -> e.getValue());
        comparator = comparator.reversed();
        comparator = comparator.thenComparing(Comparator.comparing(e -> e.getKey()));
        // 'unknown' is filtered out of the sorted rows and appended after the loop, keeping it at
        // the bottom whatever its size.
        biotypeFractions.entrySet().stream().
                filter(e -> !e.getKey().equals(UNKNOWN_BIOTYPE)).
                sorted(comparator).
                forEach(e ->
                tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.getBiotypeRowIdentifier(e.getKey())).
                stringCell(e.getKey()).
                beginCell().
                decimal(getPercentage(e.getValue())).
                color(rrnaEvaluation.isProblem() && e.getKey().equals(FeatureTypes.RRNA), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow()
        );
        // Uses the same fraction map as the sorted rows, so its percentage is on the same scale.
        if (biotypeFractions.containsKey(UNKNOWN_BIOTYPE)) {
            tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.getBiotypeRowIdentifier(UNKNOWN_BIOTYPE)).
                stringCell(UNKNOWN_BIOTYPE).
                decimalCell(getPercentage(biotypeFractions.get(UNKNOWN_BIOTYPE))).
                finishRow();
        }
        tableBuilder.finishTable();
        compositeBuilder.textElement(
                "This table is generated from biotype annotations present on the input gene or mRNA tracks. " +
                "For a poly-A enrichment experiment, it is expected that the majority of reads correspond " +
                "to protein-coding regions. For an rRNA depletion protocol, a variety of non-coding RNA regions " +
                "may also be observed. The percentage of reads mapping to rRNA should usually be <15%.");
        if (rrnaEvaluation.isProblem()) {
            createWarningText(compositeBuilder, percentageHeader, rrnaEvaluation);
        }
        compositeBuilder.finishComposite();
    }

    /**
     * The section is shown only when at least one read had a known strand, which also keeps the
     * denominators below above zero.
     */
    private boolean shouldAddStrandSpecificityElement() {
        return getTotalNumberOfReadsWithKnownStrandedness() > 0;
    }

    /**
     * The forward and reverse percentages use only assigned reads, while the ignored percentage
     * also counts wrong-strand reads. For example, 900 forward, 50 reverse and 50 wrong-strand
     * give 94.7 % forward and 5.3 % reverse, and 5.0 % ignored out of 1000.
     */
    private void createStrandSpecificityElement(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(STRANDEDNESS_SECTION_CAPTION);
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_OPTION,
                strandSpecific.getName()));

        long totalReadsKnownStrandedness = getTotalNumberOfReadsWithKnownStrandedness();
        double percentageReadsWrongStrand = getPercentage(numberOfReadsOnlyMappedToWrongStrand, totalReadsKnownStrandedness);
        // Forward and reverse share one denominator, so the two percentages add up to 100 whenever
        // any read was assigned.
        double percentageReadsForward = getPercentage(numberOfReadsAssignedForward, numberOfReadsAssignedForward + numberOfReadsAssignedReverse);
        double percentageReadsReverse = getPercentage(numberOfReadsAssignedReverse, numberOfReadsAssignedForward + numberOfReadsAssignedReverse);
        dataItemsBuilder.add(SRF.createDataItemFromData(
                sampleName, ReportItemTypeRegistry.RNA_SEQ_FORWARD_MAPPING_PERCENTAGE, percentageReadsForward));
        dataItemsBuilder.add(SRF.createDataItemFromData(
                sampleName, ReportItemTypeRegistry.RNA_SEQ_REVERSE_MAPPING_PERCENTAGE, percentageReadsReverse));
        dataItemsBuilder.add(SRF.createDataItemFromData(
                sampleName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_IGNORED_READS, numberOfReadsOnlyMappedToWrongStrand));
        dataItemsBuilder.add(SRF.createDataItemFromData(
                sampleName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_COUNTED_READS, totalReadsKnownStrandedness));
        dataItemsBuilder.add(SRF.createDataItemFromData(
                sampleName, ReportItemTypeRegistry.RNA_SEQ_STRANDEDNESS_IGNORED_READS_PERCENTAGE, percentageReadsWrongStrand));

        String strandSpecificSettingHeader = "Strand specific setting";
        String readsOnlyMappedToWrongStrandPercentageHeader = "Ignored reads % (wrong strand)";
        // Both orientation percentages are checked against the chosen setting. A problem with
        // either one colours the setting cell and adds a warning under the setting header.
        EvaluationResult forwardReadsEvaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedForwardReverse(percentageReadsForward, strandSpecific);
        EvaluationResult reverseReadsEvaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedForwardReverse(percentageReadsReverse, strandSpecific);
        EvaluationResult wrongStrandEvaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsOnlyMappedToWrongStrand(percentageReadsWrongStrand, strandSpecific);
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.STRANDEDNESS);
        tableBuilder.column("").
                beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE).finishColumn();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.SETTING).
                stringCell(strandSpecificSettingHeader).
                beginCell().
                string(strandSpecific.getName()).
                color(
                        forwardReadsEvaluation.isProblem() || reverseReadsEvaluation.isProblem(),
                        RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.FORWARD).
                stringCell("Forward % of reads mapped").
                decimalCell(percentageReadsForward).
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.REVERSE).
                stringCell("Reverse % of reads mapped").
                decimalCell(percentageReadsReverse).
                finishRow();
        tableBuilder.beginRow().
                stringCell("Reads with known strand").
                integerCell(totalReadsKnownStrandedness).
                finishRow();
        tableBuilder.beginRow().
                stringCell("Ignored reads (wrong strand)").
                integerCell(numberOfReadsOnlyMappedToWrongStrand).
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.IGNORED).
                stringCell(readsOnlyMappedToWrongStrandPercentageHeader).
                beginCell().
                decimal(percentageReadsWrongStrand).
                color(wrongStrandEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
        tableBuilder.finishTable();
        compositeBuilder.textElement(
                "Strand specificity refers to whether a read is generated by sequencing " +
                "an RNA fragment in the Forward (5' to 3') or Reverse (3' to 5') orientation. " +
                "In a strand-specific protocol almost all reads are generated from a specific " +
                "orientation. In other protocols a mix of both orientations is expected.");
        if (forwardReadsEvaluation.isProblem()) {
            createWarningText(compositeBuilder, strandSpecificSettingHeader, forwardReadsEvaluation);
        }
        if (reverseReadsEvaluation.isProblem()) {
            createWarningText(compositeBuilder, strandSpecificSettingHeader, reverseReadsEvaluation);
        }
        if (wrongStrandEvaluation.isProblem()) {
            createWarningText(compositeBuilder, readsOnlyMappedToWrongStrandPercentageHeader, wrongStrandEvaluation);
        }
        compositeBuilder.finishComposite();
    }

    /**
     * Reads with a strand assignment plus those that mapped only to the wrong strand.
     */
    private long getTotalNumberOfReadsWithKnownStrandedness() {
        return numberOfReadsAssignedForward + numberOfReadsAssignedReverse + numberOfReadsOnlyMappedToWrongStrand;
    }

    /**
     * Adds the coverage plot, then a table with the bias value, the share of matches to
     * transcripts over 10000 bp and the length-interval rows, in that order. The bias and the
     * long-transcript share also go to the data items.
     */
    private void createFeatureLengthCoverageElement(ReportBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(FEATURE_LENGTH_COVERAGE_SECTION_CAPTION);
        compositeBuilder.graphicsElement(createFeatureLengthCoveragePlot());

        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.LENGTH_COVERAGE);
        tableBuilder.column("").
                beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE).finishColumn();

        // The bias is computed from the four length groups summed together, not from any single
        // group.
        double biasValue = calculateFeatureLengthCoverageValue(featureLengthCoverage500to1000, featureLengthCoverage1001to2000,
                featureLengthCoverage2001to5000, featureLengthCoverage5001to10000);
        EvaluationResult biasEvaluation = RnaSeqReportValueEvaluator.evaluateFeatureLengthCoverageBias(biasValue, coverageBias);

        // This share uses its own counters rather than featureLengthDistribution, which the
        // interval rows below read.
        double percentageOfMatchesToFeaturesLongerThan10000 = getPercentage(matchesToFeaturesLongerThan10000, totalCoverageMatches);
        EvaluationResult readsMappedToFeatureLongerThan10000Evaluation =
                RnaSeqReportValueEvaluator.evaluatePercentageOfReadsMappedToFeaturesLongerThan10000(percentageOfMatchesToFeaturesLongerThan10000);

        String biasType = "Expected coverage bias";
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.BIAS_TYPE).
                stringCell(biasType).
                beginCell().
                string(coverageBias.getName()).
                finishCell().
                finishRow();

        String biasHeader = "Difference between average 3\u2019 and 5\u2019 normalized counts";
        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.BIAS).
                stringCell(biasHeader).
                beginCell().
                decimal(biasValue).
                color(biasEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();

        tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.VERY_LONG).
                stringCell(FEATURE_COVERAGE_VERY_LONG).
                beginCell().
                decimal(percentageOfMatchesToFeaturesLongerThan10000).
                color(readsMappedToFeatureLongerThan10000Evaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();

        // The intervals run from the longest to the shortest and end with transcripts under 500
        // bp. All of them read featureLengthDistribution.
        addPercentOfReadsMappingToTranscriptByLengthInterval(tableBuilder, featureLengthDistribution, 5001, 10000);
        addPercentOfReadsMappingToTranscriptByLengthInterval(tableBuilder, featureLengthDistribution, 2001, 5000);
        addPercentOfReadsMappingToTranscriptByLengthInterval(tableBuilder, featureLengthDistribution, 1001, 2000);
        addPercentOfReadsMappingToTranscriptByLengthInterval(tableBuilder, featureLengthDistribution, 500, 1000);
        addPercentOfReadMappingsToTranscriptSmallerThan(tableBuilder, featureLengthDistribution, 499);
        tableBuilder.finishTable();

        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_PERCENTAGE_MAPPING_TO_VERY_LONG,
                percentageOfMatchesToFeaturesLongerThan10000));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_LENGTH_COVERAGE_BIAS_VALUE,
                biasValue));

        compositeBuilder.textElement(
                "The plot shows the normalized coverage across a transcript body for four different groupings of " +
                "transcript length. The lines should be flat in the center of the plot, and the plot should be " +
                "approximately symmetric. An erratic line may indicate that there are few transcripts in the given " +
                "length range.");
        if (biasEvaluation.isProblem()) {
            createWarningText(compositeBuilder, biasHeader, biasEvaluation);
        }
        if (readsMappedToFeatureLongerThan10000Evaluation.isProblem()) {
            createWarningText(compositeBuilder, FEATURE_COVERAGE_VERY_LONG,
                    readsMappedToFeatureLongerThan10000Evaluation);
        }

        compositeBuilder.finishComposite();
    }

    /**
     * Covers lengths 0 through maxLength. The heading shows maxLength + 1, so a maxLength of 499
     * prints as "< 500 bp".
     */
    private void addPercentOfReadMappingsToTranscriptSmallerThan(ReportTableElementBuilder tableBuilder,
                                                                 FrequencyDistribution featureLengthDistribution, int maxLength) {
        double percentOfReads = computePercentInInterval(featureLengthDistribution, 0, maxLength);
        String cellHeadingTemplate = "%% reads mapping to transcripts < %d bp";
        // The doubled percent sign in the template prints a literal percent, since String.format
        // treats a single one as a format specifier.
        String cellHeading = String.format(cellHeadingTemplate, maxLength + 1);
        tableBuilder.beginRow().stringCell(cellHeading)
                .beginCell().decimal(percentOfReads).finishCell()
                .finishRow();
    }

    /**
     * The heading shows both bounds as inclusive, for example "5001 - 10000 bp", matching how
     * computePercentInInterval includes the start.
     */
    private void addPercentOfReadsMappingToTranscriptByLengthInterval(ReportTableElementBuilder tableBuilder,
                                                                      FrequencyDistribution featureLengthDistribution, int intervalStart, int intervalEnd) {
        double percentOfReads = computePercentInInterval(featureLengthDistribution, intervalStart, intervalEnd);
        String cellHeadingTemplate = "%% reads mapping to transcripts %d - %d bp";
        String cellHeading = String.format(cellHeadingTemplate, intervalStart, intervalEnd);
        tableBuilder.beginRow().stringCell(cellHeading)
                .beginCell().decimal(percentOfReads).finishCell()
                .finishRow();
    }

    /**
     * Gives the percentage of lengths in [start, end] as the difference of the cumulative
     * fractions at end and at start - 1, so the start is included. For example, 500 to 1000 takes
     * F(1000) - F(499). An empty distribution returns 0.0 instead of asking for fractions.
     */
    private double computePercentInInterval(FrequencyDistribution featureLengthDistribution, int intervalStart, int intervalEnd) {
        if (featureLengthDistribution.getCummulativeCount() == 0) {
            return 0.0;
        }
        else {
            return 100.0 * (featureLengthDistribution.getCummulativeFraction(intervalEnd) -
                            featureLengthDistribution.getCummulativeFraction(intervalStart-1));
        }
    }

    /**
     * Plots four series, one per length group, each normalized to its own maximum. The setup and
     * the history entry are made inside a no-undo block.
     */
    private FunctionPlot createFeatureLengthCoveragePlot() {
        String title = "Coverage along normalized transcript length";
        FunctionPlot featureLengthCoveragePlot = new FunctionPlotImpl(title);
        featureLengthCoveragePlot.startNoUndoBlock();
        featureLengthCoveragePlot.setName(title);
        // The preferred y range runs to 110, leaving room above the 100 peak of each normalized
        // series.
        featureLengthCoveragePlot.setAxisPropertiesY(
                PlotAxisProperties.begin().preferredRange(AxisRange.createRange(0.0, 110.0)).finish());

        featureLengthCoveragePlot.addData(createDataSeries("500-1000", featureLengthCoverage500to1000));
        featureLengthCoveragePlot.addData(createDataSeries("1001-2000", featureLengthCoverage1001to2000));
        featureLengthCoveragePlot.addData(createDataSeries("2001-5000", featureLengthCoverage2001to5000));
        featureLengthCoveragePlot.addData(createDataSeries("5001-10000", featureLengthCoverage5001to10000));

        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        featureLengthCoveragePlot.addHistory(entry);
        featureLengthCoveragePlot.endNoUndoBlock();
        return featureLengthCoveragePlot;
    }

    /**
     * Produces 101 points at normalized positions 0 to 100, scaled so the group's peak is 100. For
     * example, a count of 40 with a maximum of 80 gives 50.0. Starting the product with 100.0
     * keeps the division in floating point.
     */
    private static DataSeries createDataSeries(String lengthDescription, MapOfCounts<Integer> featureLengthCoverage) {
        int maxValue = featureLengthCoverage.getMaxCount();
        // A maximum of 0 becomes 1, so an empty group plots as zeros instead of dividing by zero.
        if (maxValue == 0) maxValue = 1;
        String name = "Lengths " + lengthDescription;
        double[] xValues = new double[101];
        double[] yValues = new double[101];
        for (int i = 0; i < xValues.length; ++i) {
            xValues[i] = i;
            yValues[i] = 100.0 * featureLengthCoverage.get(i) / maxValue;
        }
        return new AssociativeDataSeries(name,
                "Normalized transcript length",
                "Normalized count",
                xValues,
                yValues);
    }

    /**
     * Shown only when there are mapped proper pairs, which is also the denominator of the
     * estimate.
     */
    private boolean shouldAddReadThroughAdapterElement() {
        return numberOfProperPairedReadsMapped > 0;
    }

    /**
     * Scans the inputs, and any valid paired list in an orientation other than forward-reverse
     * replaces the estimate with a notice. Otherwise the estimate is the flagged share of
     * proper-paired reads, so 30 out of 1000 gives 3.0 %. reads is non-null here, because this
     * method is reached only when the reads are known.
     */
    private void createReadThroughAdapterElement(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(READ_THROUGH_ADAPTERS_SECTION_CAPTION);
        boolean containsPairedDataNotForwardReverse = false;
        for (NucleotideSequenceSource input : reads) {
            if (PairedSequenceListTools.isValidPairedSequenceList(input)) {
                if (PairedSequenceListTools.getReadOrientation(input) !=
                        PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE) {
                    containsPairedDataNotForwardReverse = true;
                    break;
                }
            }
        }
        if (!containsPairedDataNotForwardReverse) {
            ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.ADAPTER);
            tableBuilder.column("").
                beginColumn().caption("").identifier(RnaSeqReportIdentifiers.PERCENTAGE).finishColumn();

            // A zero denominator cannot reach this point, because
            // shouldAddReadThroughAdapterElement requires it to be positive.
            double percentageOfProperPairedReadsMappedWithPossibleReadThroughAdapter = getPercentage(
                    numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter, numberOfProperPairedReadsMapped);
            EvaluationResult readThroughAdapterEvaluation =
                RnaSeqReportValueEvaluator.evaluateReadThroughAdapterPercentage(percentageOfProperPairedReadsMappedWithPossibleReadThroughAdapter);
            String header = "Estimated % containing read-through adapters";
            tableBuilder.beginRow().identifier(RnaSeqReportIdentifiers.READ_THROUGH_ADAPTERS).
                stringCell(header).
                beginCell().
                decimal(percentageOfProperPairedReadsMappedWithPossibleReadThroughAdapter).
                color(readThroughAdapterEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
            tableBuilder.finishTable();
            dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_READ_THROUGH_ADAPTERS_PERCENT,
                percentageOfProperPairedReadsMappedWithPossibleReadThroughAdapter));
            compositeBuilder.textElement(
                "This value is estimated from the number of mapped paired-end reads where one read is longer than " +
                "the sequenced RNA fragment.\n" +
                "If the starts of the reads have been trimmed (5' trim), then this estimate may be inaccurate. " +
                "A small percentage of read-through adapters is unlikely to affect the quantification of expression, " +
                "but their presence may lead to false positive variant calls. To remove a read-through adapter, run the \"Trim Reads\" " +
                "tool on the input reads, using either Automatic read-through adapter trimming or a Trim Adapter List " +
                "configured to remove the adapter sequence from the 3' end.");
            if (readThroughAdapterEvaluation.isProblem()) {
                createWarningText(compositeBuilder, header, readThroughAdapterEvaluation);
            }
        } else {
            compositeBuilder.textElement(READ_THROUGH_ADAPTER_NOT_ASSESSED);
        }
        compositeBuilder.finishComposite();
    }

    /**
     * Adds one row per input in the distance map, showing the estimated interval when one exists.
     * Otherwise it shows the minimum and maximum stored on a paired list, or else a placeholder.
     * The "%,d" format adds grouping separators, so 1000 prints as 1,000 in locales that use
     * commas.
     */
    private void createEstimatedDistances(ReportCompositeElementBuilder parent) {
        ReportTableElementBuilder tableBuilder = parent.beginTable();
        tableBuilder.column("Reads")
            .column("Paired distance estimates")
            .column("Messages");
        Map<? extends ClcObject, PairDistResult> asMap = pairedDistanceMap.getMap();
        for (Map.Entry<? extends ClcObject, PairDistResult> entry : asMap.entrySet()) {
            PairDistResult pdr = entry.getValue();
            ClcObject list = entry.getKey();
            String interval;
            // The estimated interval from the distance result takes precedence over the distances
            // stored on the list.
            if (pdr.getInterval() != null) {
                interval =
                    String.format("%,d to %,d bp", pdr.getInterval().n1, pdr.getInterval().n2);
            } else if (PairedSequenceListTools.isPairedSequenceList(list)) {
                int min = PairedSequenceListTools.getMinDistance(list);
                int max = PairedSequenceListTools.getMaxDistance(list);
                interval = String.format("%,d to %,d bp", min, max);
            } else interval = "no info available";
            tableBuilder.beginRow().stringCell(list.getName()).stringCell(interval).stringCell(pdr.getStatus().getStatusText()).finishRow();
        }
        tableBuilder.finishTable();
    }

    private static void createReadCountText(ReportCompositeElementBuilder parent) {
        parent.stringElement(READ_TEXT);
    }

    /**
     * A wrapping "Match specificity" composite is opened only when both single and paired
     * histograms exist. Otherwise each histogram sits directly under the parent, and the wrapper
     * is finished only if it was opened.
     */
    private void createMultiMatchElement(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder multiMatchMainBuilder = null;
        if (!multiMatchCountSingle.isEmpty() && !multiMatchCountPaired.isEmpty()) {
            multiMatchMainBuilder = parent.beginComposite().caption("Match specificity");
        }
        if (!multiMatchCountSingle.isEmpty()) {
            ReportCompositeElementBuilder multimatchBuilder =
                multiMatchMainBuilder == null ? parent.beginComposite() : multiMatchMainBuilder.beginComposite();
            multimatchBuilder.caption("Match specificity (single)");
            createHistogram(multimatchBuilder, multiMatchCountSingle,
                    RnaSeqReportIdentifiers.MATCH_SPECIFICITY_HISTOGRAM_SINGLE,
                    "Match specificity", "Number of match positions", "Number of reads");
            multimatchBuilder.finishComposite();
        }
        if (!multiMatchCountPaired.isEmpty()) {
            ReportCompositeElementBuilder multimatchPairedBuilder =
                    multiMatchMainBuilder == null ? parent.beginComposite() : multiMatchMainBuilder.beginComposite();
            multimatchPairedBuilder.caption("Match specificity (paired)");
            createHistogram(multimatchPairedBuilder, multiMatchCountPaired,
                    RnaSeqReportIdentifiers.MATCH_SPECIFICITY_HISTOGRAM_PAIRED,
                    "Match specificity (paired)", "Number of match positions", "Number of reads");
            multimatchPairedBuilder.finishComposite();
        }
        if (multiMatchMainBuilder != null) {
            multiMatchMainBuilder.finishComposite();
        }
    }

    /**
     * Called once per transcript. Its exon count and length feed the reference histograms,
     * including the spike-in transcripts that addReference later removes.
     */
    void addTranscriptInfo(int exons, int length) {
        exonsPerTranscript.add(exons);
        lengthPerTranscript.add(length);
    }

    /**
     * Called once per gene with that gene's number of transcripts.
     */
    void addGeneInfo(int numberOfTranscripts) {
        transcriptsPerGene.add(numberOfTranscripts);
    }

    /**
     * Returns 0.0 for a zero total instead of NaN. For example, 850 of 1000 gives 85.0. Putting
     * 100.0 first forces floating-point division of the two longs.
     */
    private static double getPercentage(long paired, long total) {
        if (total == 0) {
            return 0.0;
        } else {
            return 100.0 * paired / total;
        }
    }

    /**
     * Turns a fraction into a percentage, so 0.25 gives 25.0. No zero check is needed because
     * there is no divisor.
     */
    private static double getPercentage(double fraction) {
        return 100 * fraction;
    }

    /**
     * Wraps a frequency distribution in a histogram plot, records a history entry, and adds the
     * plot to the parent as a graphic with the given identifier. The setup is done inside a
     * no-undo block.
     */
    private void createHistogram(ReportCompositeElementBuilder parent, FrequencyDistribution fd, ReportElementIdentifier plotIdentifier, String title, String xTitle, String yTitle) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.setHistogram(true);
        DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100, title, xTitle, yTitle, true);
        plot.addData(data);
        HistoryEntry entry = new HistoryEntry(title + " plot created", context);
        plot.addHistory(entry);
        plot.endNoUndoBlock();
        parent.beginGraphics().graphicalObject(plot).identifier(plotIdentifier).finishGraphics();
    }

    /**
     * Adds one row per input: name, sequence count, longest read and paired flag. The longest read
     * is a sequence's length, a list's maximum sequence length, or a track's longest chromosome.
     * Each count is added to the count field, which the total-reads data item and the later
     * mapping percentages use. Any other object type throws.
     */
    private void buildReadsTable(ReportCompositeElementBuilder parent) {
        ReportTableElementBuilder tableBuilder = parent.beginTable()
                .identifier(RnaSeqReportIdentifiers.READS_TABLE);
        tableBuilder.beginColumn().caption("Name").identifier(RnaSeqReportIdentifiers.READS_TABLE_COLUMN_NAME)
                    .finishColumn()
                .beginColumn().caption("Number of reads")
                    .identifier(RnaSeqReportIdentifiers.READS_TABLE_COLUMN_NUMBER_OF_READS)
                    .finishColumn()
                .beginColumn().caption("Longest read")
                    .identifier(RnaSeqReportIdentifiers.READS_TABLE_COLUMN_LONGEST_READ)
                    .finishColumn()
                .beginColumn().caption("Paired")
                    .identifier(RnaSeqReportIdentifiers.READS_TABLE_COLUMN_PAIRED)
                    .finishColumn();
        for (ClcObject obj : reads) {
            String name = obj.getName();
            long count = getSequenceCount(obj);
            int maxLength = 0;
            String paired = "no";
            if (obj instanceof Sequence) {
                maxLength = ((Sequence) obj).getLength();
            } else if (obj instanceof SequenceList) {
                maxLength = ((SequenceList) obj).getStatistics().getMaxSequenceLength();
                // Only lists that pass the valid paired check are marked as paired.
                if (PairedSequenceListTools.isValidPairedSequenceList(obj)) paired = "yes";
            } else if (obj instanceof Track) {
                int len = 0;
                for (Chromosome chr : ((Track) obj).getGenome().getChromosomes()) {
                    len = Math.max(len, chr.getLength());
                }
                maxLength = len;
            } else {
                throw new IllegalStateException("Unknown object type");
            }
            // Accumulates into the field rather than resetting it, so the total covers every input
            // row.
            this.count += count;
            tableBuilder.beginRow()
                    .stringCell(name)
                    .integerCell(count)
                    .integerCell(maxLength)
                    .stringCell(paired)
                    .finishRow();
        }
        tableBuilder.finishTable();
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_TOTAL_READS, this.count));
    }

    /**
     * Builds a one-row reference summary with the spike-in chromosomes subtracted: one reference,
     * one gene and one transcript each, plus their total length. For example, 30 references that
     * include a 5-chromosome control show as 25.
     */
    private void buildRefsTable(ReportCompositeElementBuilder parent) {
        ReportTableElementBuilder tableBuilder = parent.beginTable();

        tableBuilder.column("References").column("Length").column("Genes");
        if (type.hasTranscriptAnnotations()) {
            tableBuilder.column("Transcripts");
        }
        int totalReferences = reportData.totalReferences;
        long totalLengthReference = reportData.totalLengthReference;
        long totalGenes = reportData.totalGenes;
        long totalTranscripts = reportData.totalTranscripts;
        // Mirrors the removal from the distributions in addReference, so the counts and histograms
        // exclude the same spike-ins.
        if (useSpikeIn) {
            totalReferences -= control.getGenome().size();
            totalLengthReference -= control.getGenome().getLength();
            totalGenes -= control.getGenome().size();
            totalTranscripts -= control.getGenome().size();
        }
        ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();

        rowBuilder.integerCell(totalReferences)
                .integerCell(totalLengthReference)
                .integerCell(totalGenes);
        if (type.hasTranscriptAnnotations()) {
            rowBuilder.integerCell(totalTranscripts);
        }
        rowBuilder.finishRow();

        tableBuilder.finishTable();
    }

    /**
     * For each mix index, collects the concentration of each mapped spike-in in that mix, in
     * mapping order, and builds statistics from them. It then keeps the mix with the highest
     * Pearson correlation. The control needs at least one mix, because the first element of the
     * sorted list is taken.
     */
    public void addSpikeInSummary(final List<SpikeInMapping> spikeInMappings, final SpikeInControl control) {
        // Each mapping's chromosome name is resolved to its plasmid, keeping the mapping order so
        // that the concentrations line up with the mappings passed to the statistics.
        final List<SpikeInControlPlasmid> plasmids = spikeInMappings.stream()
                .map(mapping -> mapping.getChromosome().getName())
                .map(name -> control.getPlasmidFromSequenceName(name))
                .collect(Collectors.toList());
        final List<SpikeInReportStatistics> statistics = new ArrayList<>();
        // A MutableInt is used because the lambda below can only capture an effectively final
        // variable, while the mix index has to change on each pass.
        final MutableInt i = new MutableInt();
        while (i.intValue() < control.getMixesSize()) {
            final List<Double> concentrations = plasmids.stream()
                    .map(plasmid -> plasmid.getMixConcentrations().get(i.intValue()))
                    .collect(Collectors.toList());
            statistics.add(new SpikeInReportStatistics(i.intValue(), spikeInMappings, concentrations, totalMatches, spikeInMatches));
            i.increment();
        }
        // Comparing o2 to o1 sorts in descending order of correlation.
        statistics.sort(new Comparator<SpikeInReportStatistics>() {
            @Override
            public int compare(SpikeInReportStatistics o1, SpikeInReportStatistics o2) {
                return o2.getPearsonCorrelation().compareTo(o1.getPearsonCorrelation());
            }
        });
        // The first element after sorting is the best-correlating mix, which the spike-in section
        // reports.
        spikeInEstimation = statistics.get(0);
    }

    /**
     * Adds the spike-in plot with its explanation, or a notice when too few features were
     * detected, and then the summary table.
     */
    private void createSpikeInSection(ReportBuilder parent) {
        final ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption(SPIKE_IN_QUALITY_CONTROL_CAPTION);
        final ReportCompositeElementBuilder plotBuilder = compositeBuilder.beginComposite().caption("Spike-in plot");
        // The plot and its regression line need at least two points, so a notice replaces them
        // below that.
        if (spikeInEstimation.getNumberOfPoints() < 2) {
            plotBuilder.textElement("No plot shown: fewer than two features passed the threshold lower bound.");
        } else {
            Plot plot = createSpikeInPlot(spikeInEstimation.getLogDataSeries(), spikeInEstimation.regressionAsDataSeries());
            plotBuilder.graphicsElement(plot);
            plotBuilder.textElement(
                    "The plot shows the expression of each spike-in (y-axis) as a function of the known concentration of that spike-in (x-axis). " +
                    "The points should fall close to the regression line at high concentrations, but may become spread out towards the origin. " +
                    "For experiments with replicates, detection of differential expression is possible even in the non-linear region near " +
                    "the origin, but for un-replicated experiments, fold changes are only reliable where the points follow the regression line.\n" +
                    "Spike-ins often come in multiple mixes. The mix that has been used is detected automatically.");
        }

        plotBuilder.finishComposite();
        createSpikeInSummarySection(compositeBuilder);
        compositeBuilder.finishComposite();
    }

    /**
     * Builds the summary table. Three evaluations colour their cells and add warnings under the
     * matching headers, and the same values are then pushed as data items.
     */
    private void createSpikeInSummarySection(ReportCompositeElementBuilder parent) {
        ReportCompositeElementBuilder compositeBuilder = parent.beginComposite().caption("Summary");
        ReportTableElementBuilder tableBuilder = compositeBuilder.beginTable()
                .identifier(RnaSeqReportIdentifiers.SPIKE_IN);
        tableBuilder.column("").
                beginColumn().caption("").identifier(RnaSeqReportIdentifiers.VALUE).finishColumn();

        String correlationHeader = R_2;
        // For example, 7 detected out of 10 gives "7/10", and that string is what the evaluator
        // receives.
        String numberDetected = spikeInEstimation.getNumberOfPoints() + SPIKE_IN_DETECTED_VS_TOTAL_SEPARATOR + control.getSpikeInSize();
        EvaluationResult numberOfDetectedEvaluation =
                RnaSeqReportValueEvaluator.evaluateNumberOfDetectedSpikeIns(numberDetected, spikeInEvaluationMethod);
        EvaluationResult correlationEvaluation =
                RnaSeqReportValueEvaluator.evaluateSpikeInCorrelation(spikeInEstimation.getCoefficientOfCorrelation(), spikeInEvaluationMethod);
        EvaluationResult readsMappedEvaluation =
                RnaSeqReportValueEvaluator.evaluateNumberOfReadsMappedToSpikeIns(spikeInEstimation.getReadsMappedToSpikeIn(), spikeInEvaluationMethod);

        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.SPIKE_IN_EVALUATION_METHOD).
                stringCell("Method used to evaluate spike-in quality").
                stringCell(spikeInEvaluationMethod.getName()).
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.NUMBER_DETECTED).
                stringCell(NUMBER_OF_SPIKE_INS_DETECTED).
                beginCell().
                string(numberDetected).
                color(numberOfDetectedEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.CORRELATION).
                stringCell(correlationHeader).
                beginCell().
                decimal(spikeInEstimation.getCoefficientOfCorrelation()).
                color(correlationEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.READS_MAPPED).
                stringCell(READS_MAPPED_TO_SPIKE_INS).
                beginCell().
                integer(spikeInEstimation.getReadsMappedToSpikeIn()).
                color(readsMappedEvaluation.isProblem(), RnaSeqReportValueEvaluator.PROBLEM_COLOR).
                finishCell().
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.PERCENT_READS_MAPPED).
                stringCell("% of reads mapped to spike-ins").
                decimalCell(getPercentage(spikeInEstimation.getFractionOfReadsMappedToSpikeIn())).
                finishRow();
        tableBuilder.beginRow().
                identifier(RnaSeqReportIdentifiers.LIMIT_OF_DETECTION).
                stringCell("Lower limit of detection (attomoles/\u03bcL)").
                decimalCell(spikeInEstimation.getLowerLimitOfDetection()).
                finishRow();
        tableBuilder.finishTable();
        addSpikeInDataToDataItemsBuilder();

        compositeBuilder.textElement(
                "The table provides more details on spike-in detection.\n" +
                " \u2022 It is not uncommon for some spike-ins to remain undetected if they have very low concentration.\n" +
                " \u2022 For bulk RNA-seq, a result should have high correlation (R\u00b2 close to 1) between " +
                    "known spike-in concentrations and their measured expression.\n" +
                " \u2022 The percentage of reads mapping to spike-ins is typically 0.1-5%, and a larger fraction " +
                    "may indicate that less spike-in could be used in future experiments.\n" +
                " \u2022 The lower limit of detection is the lowest concentration spike-in to which at least 3 reads map. " +
                    "It provides a rough estimate of the minimal concentration of mRNA that can be detected in this " +
                    "sample.");
        if (numberOfDetectedEvaluation.isProblem()) {
            createWarningText(compositeBuilder, NUMBER_OF_SPIKE_INS_DETECTED, numberOfDetectedEvaluation);
        }
        if (correlationEvaluation.isProblem()) {
            createWarningText(compositeBuilder, correlationHeader, correlationEvaluation);
        }
        if (readsMappedEvaluation.isProblem()) {
            createWarningText(compositeBuilder, READS_MAPPED_TO_SPIKE_INS, readsMappedEvaluation);
        }

        compositeBuilder.finishComposite();
    }

    /**
     * Sends the same figures shown in the summary table, with the fraction of reads on spike-ins
     * turned into a percentage.
     */
    private void addSpikeInDataToDataItemsBuilder() {
        int totalSpikeIns = control.getSpikeInSize();
        int detectedSpikeIns = spikeInEstimation.getNumberOfPoints();
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_NUMBER_OF_SPIKE_INS, totalSpikeIns));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_DETECTED_SPIKE_INS, detectedSpikeIns));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_COEFFICIENT_OF_CORRELATION,
                spikeInEstimation.getCoefficientOfCorrelation()));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_READS_MAPPED_TO_SPIKE_INS,
                spikeInEstimation.getReadsMappedToSpikeIn()));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_PERCENT_READS_MAPPED_TO_SPIKE_INS,
                getPercentage(spikeInEstimation.getFractionOfReadsMappedToSpikeIn())));
        dataItemsBuilder.add(SRF.createDataItemFromData(sampleName,
                ReportItemTypeRegistry.RNA_SEQ_SPIKE_IN_LOWER_LIMIT_OF_DETECTION,
                spikeInEstimation.getLowerLimitOfDetection()));
    }

    /**
     * Builds an MA scatter plot with the regression series added before the data points, with the
     * setup and history entry made inside a no-undo block.
     */
    private final Plot createSpikeInPlot(final DataSeries data, final DataSeries regression) {
        final String title = "Spike-in Controls";
        final MAScatterPlot plot = new MAScatterPlot(title);
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.addData(regression);
        plot.addData(data);
        final HistoryEntry history = new HistoryEntry(title + " plot created", context);
        plot.addHistory(history);
        plot.endNoUndoBlock();
        return plot;
    }

    /**
     * Warnings read "header: explanation", pairing each warning with the row label it refers to.
     */
    private static void createWarningText(ReportCompositeElementBuilder parent, String header, EvaluationResult evaluation) {
        parent.textElement(header + ": " + evaluation.getExplanation());
    }

    /**
     * A track counts through its genome's size, while other objects are counted by SequenceTools
     * across all sequence types.
     */
    private static long getSequenceCount(ClcObject obj) {
        if (obj instanceof Track) {
            return ((Track) obj).getGenome().size();
        } else {
            return SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] {obj});
        }
    }

    /**
     * Leaving this unset, or passing null, marks the reads as unknown for the inputs and read
     * quality control sections.
     */
    public void setReadSource(Iterable<? extends NucleotideSequenceSource> readObjects) {
        reads = readObjects;
    }

    /**
     * Decides between the reads table and quality control sections on one side and the "not
     * available" notice on the other.
     */
    private boolean areReadsKnown() {
        return reads != null;
    }

    /**
     * Optional. When it is absent or empty, the paired distance section has no estimate table.
     */
    public void setPairedDistanceMap(PairedDistanceMap pairedDistanceMap) {
        this.pairedDistanceMap = pairedDistanceMap;
    }

    /**
     * Replaces the stored report data but adds its distributions into the calculator's own.
     * Calling it twice therefore sums the distributions while keeping only the last report data.
     */
    void addData(RnaSeqReportData reportData) {
        this.reportData = reportData;
        multiMatchCountSingle.addAll(reportData.getMultiMatchCountSingle());
        multiMatchCountPaired.addAll(reportData.getMultiMatchCountPaired());
        multiMatchCountBroken.addAll(reportData.getMultiMatchCountBroken());
        multiUmiCountSingle.addAll(reportData.getMultiUmiCountSingle());
    }

    /**
     * The map is kept as given, and the biotype section reads it at report time.
     */
    void setBiotypeCounts(ObjectIntMap<String> biotypeCounts) {
        this.biotypeCounts = biotypeCounts;
    }

    /**
     * The four coverage maps are read directly by the plot and the bias calculation, so all four
     * have to be set before createReport.
     */
    void setFeatureLengthCoverage500to1000(MapOfCounts<Integer> featureLengthCoverage500to1000) {
        this.featureLengthCoverage500to1000 = featureLengthCoverage500to1000;
    }

    void setFeatureLengthCoverage1001to2000(MapOfCounts<Integer> featureLengthCoverage1001to2000) {
        this.featureLengthCoverage1001to2000 = featureLengthCoverage1001to2000;
    }

    void setFeatureLengthCoverage2001to5000(MapOfCounts<Integer> featureLengthCoverage2001to5000) {
        this.featureLengthCoverage2001to5000 = featureLengthCoverage2001to5000;
    }

    void setFeatureLengthCoverage5001to10000(MapOfCounts<Integer> featureLengthCoverage5001to10000) {
        this.featureLengthCoverage5001to10000 = featureLengthCoverage5001to10000;
    }

    /**
     * Denominator of the share of matches to transcripts longer than 10000 bp.
     */
    void setTotalCoverageMatches(long totalCoverageMatches) {
        this.totalCoverageMatches = totalCoverageMatches;
    }

    void setTotalMatches(long totalMatches) {
        this.totalMatches = totalMatches;
    }

    void setSpikeInMatches(long spikeInMatches) {
        this.spikeInMatches = spikeInMatches;
    }

    /**
     * Read by every length-interval row, so it has to be set before createReport.
     */
    void setFeatureLengthDistribution(FrequencyDistribution featureLengthDistribution) {
        this.featureLengthDistribution = featureLengthDistribution;
    }

    void setMatchesToFeaturesLongerThan10000(long matchesToFeaturesLongerThan10000) {
        this.matchesToFeaturesLongerThan10000 = matchesToFeaturesLongerThan10000;
    }

    /**
     * The forward, reverse and wrong-strand counts together decide whether the strand specificity
     * section appears.
     */
    void setNumberOfReadsAssignedForward(long numberOfReadsAssignedForward) {
        this.numberOfReadsAssignedForward = numberOfReadsAssignedForward;
    }

    void setNumberOfReadsAssignedReverse(long numberOfReadsAssignedReverse) {
        this.numberOfReadsAssignedReverse = numberOfReadsAssignedReverse;
    }

    void setNumberOfReadsOnlyMappedToWrongStrand(long numberOfReadsOnlyMappedToWrongStrand) {
        this.numberOfReadsOnlyMappedToWrongStrand = numberOfReadsOnlyMappedToWrongStrand;
    }

    /**
     * Must be positive for the adapter subsection to appear.
     */
    void setNumberOfProperPairedReadsMapped(long numberOfProperPairedReadsMapped) {
        this.numberOfProperPairedReadsMapped = numberOfProperPairedReadsMapped;
    }

    void setNumberOfProperPairedReadsMappedWitPossibleReadThroughAdapter(long numberOfProperPairedReadsMappedWitPossibleReadThroughAdapter) {
        this.numberOfProperPairedReadsMappedWithPossibleReadThroughAdapter =
                numberOfProperPairedReadsMappedWitPossibleReadThroughAdapter;
    }

    /**
     * Adds the four length-group maps into one new empty map and computes the bias over that
     * combined coverage.
     */
    private static double calculateFeatureLengthCoverageValue(MapOfCounts<Integer> featureLengthCoverage500to1000,
            MapOfCounts<Integer> featureLengthCoverage1001to2000,
            MapOfCounts<Integer> featureLengthCoverage2001to5000,
            MapOfCounts<Integer> featureLengthCoverage5001to10000) {
        MapOfCounts<Integer> summedFeatureLengthCoverage = MapOfCounts.createEmpty();
        summedFeatureLengthCoverage.add(featureLengthCoverage500to1000);
        summedFeatureLengthCoverage.add(featureLengthCoverage1001to2000);
        summedFeatureLengthCoverage.add(featureLengthCoverage2001to5000);
        summedFeatureLengthCoverage.add(featureLengthCoverage5001to10000);
        return calculateFeatureLengthCoverageValue(summedFeatureLengthCoverage);
    }

    /**
     * Compares the coverage above and below the midpoint, scaled by 100 / (max × 50); position 50
     * itself counts for neither side. For example, a maximum of 10 with 600 above and 400 below
     * gives 100 × 200 / 500 = 40.0, and a symmetric profile gives 0. A maximum of 0 is replaced by
     * 1.
     */
    static double calculateFeatureLengthCoverageValue(MapOfCounts<Integer> summedFeatureLengthCoverage) {
        int maxCount = summedFeatureLengthCoverage.getMaxCount();
        if (maxCount == 0) maxCount = 1;
        long sumOfCountForSmallLengths = 0;
        long sumOfCountForLongLengths = 0;
        // positions below the midpoint (50) count as 5' side, above as 3' side
        for (Map.Entry<Integer, Integer> lengthAndCount : summedFeatureLengthCoverage) {
            int length = lengthAndCount.getKey();
            int count = lengthAndCount.getValue();
            if (length < 50) {
                sumOfCountForSmallLengths += count;
            } else if (length > 50) {
                sumOfCountForLongLengths += count;
            }
        }
        // Writing 50L keeps maxCount × 50 in long arithmetic, so a large maximum cannot overflow
        // int before the division.
        return 100.0 * (sumOfCountForLongLengths - sumOfCountForSmallLengths) / (maxCount * 50L);
    }

}
