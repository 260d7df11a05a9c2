/*
 * Builds a read-mapping quality report from mapping statistics. An aggregate
 * MultiReferenceReadMappingSummary supplies almost every number. Per-reference summaries pushed
 * through put are reduced to (length, GC count) pairs, and those pairs feed only the contig table
 * with its N-statistics. Callers must call setMultiSummary and feed the reference summaries
 * through put before the report is built, because the builders read both directly.
 * createReportElements assembles front-page strings, a summary table, either a contig section (de
 * novo) or a reference coverage section, and a mapped-reads section, most of them captioned
 * composites of tables, texts and plots. Plots go through createDistributionElement and
 * createPlotElement, and most callers test a distribution for emptiness first because that path
 * rejects empty data.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.AbstractReportElement;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.MultiReferenceReadMappingSummary;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves both as the report calculator, through the createReportElements and createReport(List)
 * overrides of AbstractReportCalculator, and as the sink that collects per-reference summaries.
 */
public final class SummaryReportCalculator
        extends AbstractReportCalculator
        implements Target<SingletonReadMappingSummary> {


    /**
     * Row and column order of every nucleotide-mapping table and chart. The headers "Read: A" to
     * "Read: -" written out below must follow this order, and numColumns is its length plus one
     * label column and one total column.
     */
    private static final char[] SYMBOLS = new char[]{'A', 'C', 'G', 'T', '-'};

    private static final String TOTAL_CONSENSUS_LENGTH = "Total consensus length";

    /**
     * Passed to DataSeriesTools.getHistogramDataSeriesFor for every histogram built by
     * createDistributionElement.
     */
    private static final int HISTOGRAM_THRESHOLD = 100;

    /**
     * Percent thresholds for the N-statistic rows of the contig table, walked in this order. With
     * a total length of 1000, the N50 row is written at the first contig whose running length sum
     * exceeds 500.
     */
    private static final int[] N_VALUES = {25, 50, 75, 100};
    /**
     * Upper bound of the GC loop in createGcPlotElement. The loop visits every GC percentage from
     * 0 to 100 inclusive, so there are 101 candidate points.
     */
    private static final int GC_CONTENT_BIN_SIZE = 100;
    /**
     * A GC level becomes a plot point only when at least 10 segments fall in it, and the plot
     * needs at least 5 such points.
     */
    private static final int GC_CONTENT_MIN_COUNT_PER_BIN = 10;
    private static final int GC_CONTENT_MIN_DATA_POINTS = 5;
    /**
     * Width, in standard deviations from the mean, of the zoomed coverage plot. Contig lengths use
     * the narrower window of one.
     */
    private static final int STD_DEV_FROM_MEAN_COVERAGE = 3;
    private static final int STD_DEV_FROM_MEAN_MAIN_LENGTH = 1;


    /**
     * Shared column layout for every two-column name/value table. Each such table pairs it with a
     * row identifier list of the same length as its rows.
     */
    private static final List<ReportTableColumnIdentifier> COLUMN_IDENTIFIERS = List.of(QCMappingReportIdentifiers.NAME, QCMappingReportIdentifiers.VALUE);


    /**
     * Integer formatter for the counts and bounds written into the explanatory texts.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final ApplicationContext applicationContext;
    /**
     * Holds the per-reference lengths and GC counts gathered by put. Only the de novo contig table
     * reads them.
     */
    private final DigestList digestList;
    private final boolean isDeNovo;
    private final int shortMain;
    /**
     * Contig length cut-offs supplied by the caller for the short and long contig rows.
     */
    private final int longMain;
    /**
     * Aggregate statistics behind nearly every section. It stays null until setMultiSummary is
     * called, so building elements before that fails with a NullPointerException.
     */
    private MultiReferenceReadMappingSummary summary;


    /**
     * Compact list of (reference length, GC count) pairs, one per put call, kept so the contig
     * table can walk contigs in length order. n1 holds the length and n2 holds the GC value.
     */
    private static final class DigestList implements Target<SingletonReadMappingSummary> {


        private final List<DoubleInt> referenceLengthAndGcContents = new ArrayList<DoubleInt>();


        @Override
        public void put(SingletonReadMappingSummary summary) {
            // The GC value is cast to int, which drops any fraction, so 412.7 is stored as 412.
            referenceLengthAndGcContents.add(new DoubleInt(summary.getReferenceLength(), (int) summary.getReferenceGcContents()));
        }


        /**
         * Sorts by length, longest first, because the comparator subtracts the first argument's
         * length from the second's. Lengths 300, 500, 100 become 500, 300, 100.
         */
        void sort() {
            Collections.sort(referenceLengthAndGcContents, new Comparator<DoubleInt>() {
                @Override
                public int compare(DoubleInt d1, DoubleInt d2) {
                    return d2.n1 - d1.n1;
                }
            });
        }


        /**
         * After sort this gives ascending length order. The contig table depends on calling sort
         * and then reverse in that order.
         */
        void reverse() {
            Collections.reverse(referenceLengthAndGcContents);
        }


        int size() {
            return referenceLengthAndGcContents.size();
        }


        int getReferenceLength(int index) {
            return referenceLengthAndGcContents.get(index).n1;
        }


        int getReferenceGcContents(int index) {
            return referenceLengthAndGcContents.get(index).n2;
        }
    }


    /**
     * Only the de novo flag is read from the mapping, so later changes to the mapping are not
     * seen. A null context makes construction fail at once.
     */
    public SummaryReportCalculator(ApplicationContext applicationContext,
                                   ReadMapping readMapping,
                                   int shortMain,
                                   int longMain) {
        this.applicationContext = Objects.requireNonNull(applicationContext);
        this.digestList = new DigestList();
        this.isDeNovo = readMapping.isDeNovo();
        this.shortMain = shortMain;
        this.longMain = longMain;
    }

    /**
     * Must run before report elements are built, and it replaces any earlier summary.
     */
    public void setMultiSummary(MultiReferenceReadMappingSummary summary) {
        this.summary = summary;
    }

    /**
     * Forwards each per-reference summary to the digest list. Entries pile up across calls and are
     * never cleared, so feeding the same reference twice counts it twice.
     */
    @Override
    public void put(SingletonReadMappingSummary summary) {
        digestList.put(summary);
    }


    @Override
    protected Report createReport(List<ReportElement> elements) throws InterruptedException {
        // The report identifier follows the mapping type. The last argument stays null here, while
        // the overload at the end of the class also passes a sample report.
        return new SimpleReport(isDeNovo
                ? QCMappingReportIdentifiers.REPORT_DENOVO
                : QCMappingReportIdentifiers.REPORT_RESEQ,
                elements,
                "cluster_report",
                null);
    }


    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        // Section order is fixed: front-page strings, summary, then the type-specific section,
        // then mapped reads.
        List<ReportElement> reportElements = new ArrayList<>();
        reportElements.addAll(createFrontPageElements());
        reportElements.add(createSummaryElement());
        if (isDeNovo) {
            reportElements.add(createDeNovoAssemblyElement());
        } else {
            reportElements.add(createReferenceAssemblyElement());
        }
        reportElements.add(createMatchesElement());
        return reportElements;
    }

    private List<ReportFrontPageStringElement> createFrontPageElements() {
        // Holds at most three entries: two names and, when a third container exists, a null marker
        // that only pushes the size to 3.
        List<String> sourceNames = new ArrayList<>(3);
        for (Map.Entry<String, String> entry : summary.getContainerIdToNameMap().entrySet()) {
            // Example: five containers named P, Q, R, S, T give [P, Q, null], so the title reads
            // "P and others" and the null is never printed. Which names come first depends on the
            // map's iteration order.
            if (sourceNames.size() >= 2) {
                sourceNames.add(null);
                break;
            }
            sourceNames.add(entry.getValue());
        }

        List<ReportFrontPageStringElement> reportElements = new ArrayList<>();
        String sources;
        // Zero containers give the empty-mapping text, one or two containers are named, and a size
        // of three means the marker was added.
        switch (sourceNames.size()){
            case 0:
                sources = "Empty read mapping";
                break;
            case 1:
                sources = sourceNames.get(0);
                break;
            case 2:
                sources = sourceNames.get(0) + " and " + sourceNames.get(1);
                break;
            default:
                sources = sourceNames.get(0) + " and others";
                break;
        }
        reportElements.add(new ReportFrontPageStringElement("Mapping Report for " + sources));
        reportElements.add(new ReportFrontPageStringElement("Type: " + (isDeNovo ? "De novo assembly" : "Read mapping")));
        // The count is the number of entries in the reference length distribution, one per
        // reference or contig.
        reportElements.add(new ReportFrontPageStringElement((isDeNovo ? "Contig count: " : "Reference count: ") + summary.getReferenceLengths().getCummulativeCount()));
        reportElements.add(new ReportFrontPageStringElement("Generated by: " + applicationContext.getUserContext().getUsername()));
        // The date is taken when the elements are built, not when the summary was computed.
        reportElements.add(new ReportFrontPageStringElement("Date: " + new Date()));
        reportElements.add(new ReportFrontPageStringElement("Software: " + ProgramInfo.getProductName() + " " + ProgramInfo.getShortVersionString()));
        return reportElements;
    }

    private ReportElement createSummaryElement() {

        // All four totals come from frequency distributions: the cumulative count is how many
        // values were added, and the sum is their total.
        long referenceCount = summary.getReferenceLengths().getCummulativeCount();
        long totalReferenceLength = summary.getReferenceLengths().getSum();
        long readCount = summary.getReadLengths().getCummulativeCount();
        long totalReadLength = summary.getReadLengths().getSum();

        // rows and rowIdentifiers are parallel lists and must grow together. Every add to one is
        // followed by the matching add to the other.
        List<List<Object>> rows = new ArrayList<>();
        List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
        rows.add(List.of(isDeNovo ? "Contig count" : "Reference count", referenceCount));
        rowIdentifiers.add(QCMappingReportIdentifiers.COUNT);
        rows.add(List.of("Type", isDeNovo ? "De novo assembly" : "Read mapping"));
        rowIdentifiers.add(QCMappingReportIdentifiers.TYPE);
        if (!isDeNovo) {
            rows.add(List.of("Total reference length", totalReferenceLength));
            rowIdentifiers.add(QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH);
            // GC percent is the GC count over the total reference length, so 420 GC bases over
            // 1000 positions gives 42.0. A zero length makes this double division yield NaN,
            // printed as "NaN", instead of throwing.
            rows.add(List.of("GC contents in %", 100. * summary.getReferenceGcContents() / totalReferenceLength));
            rowIdentifiers.add(QCMappingReportIdentifiers.PERCENTAGE_GC);
        }
        rows.add(List.of("Total read count", readCount));
        rowIdentifiers.add(QCMappingReportIdentifiers.READ_COUNT);
        // Double division, so with no reads 0.0 / 0 gives NaN, which is printed as "NaN" rather
        // than throwing.
        rows.add(List.of("Mean read length", (double) totalReadLength / readCount));
        rowIdentifiers.add(QCMappingReportIdentifiers.MEAN_LENGTH);
        rows.add(List.of("Total read length", totalReadLength));
        rowIdentifiers.add(QCMappingReportIdentifiers.TOTAL_LENGTH);
        if (isDeNovo) {
            // This mean uses long division, which throws ArithmeticException on zero contigs,
            // hence the guard. It also truncates, so 1050 bp over 4 contigs shows 262.
            if (referenceCount != 0){
                rows.add(List.of("Mean contig length", totalReferenceLength / referenceCount));
                rowIdentifiers.add(QCMappingReportIdentifiers.MEAN_LENGTH);

            }
            rows.add(List.of("Total contig length", totalReferenceLength));
            rowIdentifiers.add(QCMappingReportIdentifiers.TOTAL_LENGTH);
            rows.add(List.of("GC contents in %", (100. * summary.getReferenceGcContents()) / totalReferenceLength));
            rowIdentifiers.add(QCMappingReportIdentifiers.PERCENTAGE_GC);
        }

        ReportCompositeElement result = new ReportCompositeElement();
        // NaN from empty denominators is printed as the text "NaN", and null cells as empty
        // strings.
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.SUMMARY, rows)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Summary");
        return result;
    }

    private ReportElement createReferenceAssemblyElement() {
        ReportCompositeElement result = new ReportCompositeElement();

        // Parts appear in this order: coverage table, coverage statistics, coverage distribution
        // with zeros, an optional distribution without zeros, zero coverage regions, then the GC
        // plot.
        result.addReportElement(createReferenceCoverageElement());
        result.addReportElement(createReferenceCoverageLevelStatisticsElement());
        result.addReportElement(createCoverageLevelDistributionElement(true));
        // The view without zeros would only repeat the first one when no position has zero
        // coverage.
        if (hasZeroCoverage()) {
            result.addReportElement(createCoverageLevelDistributionElement(false));
        }
        result.addReportElement(createZeroCoverageRegionsElement());
        result.addReportElement(createGcPlotElement());
        result.setCaption("References");
        return result;
    }

    /**
     * Positive when the coverage distribution holds positions at level 0. The check uses the
     * cumulative count up to 0, the same count-at-or-below reading used for the "shorter than"
     * texts.
     */
    static boolean hasZeroCoverage(MultiReferenceReadMappingSummary summary) {
        return summary.getCoverageLevels().getCummulativeCount(0) > 0;
    }

    private boolean hasZeroCoverage() {
        return hasZeroCoverage(summary);
    }

    /**
     * The contig table with N-statistics comes first, then the contig length distribution, then
     * the coverage distribution including zero.
     */
    private ReportElement createDeNovoAssemblyElement() {
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(createDeNovoAssemblySummaryElement());
        result.addReportElement(createMainLengthDistributionElement());
        result.addReportElement(createCoverageLevelDistributionElement(true));
        result.setCaption("Contig sequences");
        return result;
    }

    private ReportElement createMatchesElement() {
        ReportCompositeElement result = new ReportCompositeElement();
        // With no reads every later read-based divisor would be zero, and the read length plot
        // would throw on an empty distribution. So the section stops at a single sentence.
        if (summary.getReadLengths().getCummulativeCount() == 0) {
            result.addReportElement(new ReportTextElement("There are no reads"));
            return result;
        }

        result.addReportElement(createAllAssembledMatchesElement());
        result.addReportElement(createNonSpecificMatchesElement());
        result.addReportElement(createNonPerfectMatchesElement());
        // Paired-end statistics appear only when the summary reports paired data.
        if (summary.containsPairedData()) {
            result.addReportElement(createPairedEndElement());
        }
        result.addReportElement(createDistributionElement(
                QCMappingReportIdentifiers.LENGTH_DISTRIBUTION,
                "Read length distribution",
                null,
                "Read length",
                "Length (bp)",
                "Count",
                summary.getReadLengths(), true, true));
        result.addReportElement(createInsertionLengthDistributionElement());
        result.addReportElement(createDeletionLengthDistributionElement());
        result.addReportElement(createPercentageNucleotideDifferencesElement());
        result.addReportElement(createNucleotideMappingElements());
        result.addReportElement(createQualitiesForMatchesDistributionElement());
        result.addReportElement(createQualitiesForMismatchesDistributionElement());
        result.addReportElement(createMismatchFractionPerPositionElement());
        result.addReportElement(createUnalignedEndsDistributionElement());
        result.setCaption("Mapped reads");

        return result;
    }

    /**
     * Counts table first, then the percentage table, then relative and absolute bar charts in both
     * directions: reference to read, and read to reference.
     */
    private ReportCompositeElement createNucleotideMappingElements() {
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(createNucleotideMappingElement());
        result.addReportElement(createNucleotideMappingInPercentagesElement());
        result.addReportElement(createDistPlotRowToColumn(false));
        result.addReportElement(createDistPlotRowToColumn(true));
        result.addReportElement(createDistPlotColumnToRow(false));
        result.addReportElement(createDistPlotColumnToRow(true));
        result.setCaption("Nucleotide Mapping");
        return result;
    }

    /**
     * Builds the reference size and coverage fraction table: four rows when consensus lengths
     * exist, three when they don't.
     */
    private ReportElement createReferenceCoverageElement() {
        long totalReferenceLength = summary.getReferenceLengths().getSum();
        // Consensus lengths are optional. When they are absent, the consensus row and its
        // identifier are both left out so the two lists stay aligned.
        Long totalConsensusLength = (summary.getConsensusLengths() == null) ? null : summary.getConsensusLengths().getSum();
        List<List<Object>> table;
        List<ReportTableRowIdentifier> rowIdentifiers;
        if (totalConsensusLength != null) {
            // Fraction covered is a ratio, not a percent: 800 covered positions over 1000 gives
            // 0.8.
            table = List.of(List.of("Total reference length", totalReferenceLength),
                    List.of("% GC", 100. * summary.getReferenceGcContents() / totalReferenceLength),
                    List.of(TOTAL_CONSENSUS_LENGTH, totalConsensusLength),
                    List.of("Fraction of reference covered", (double) summary.getCoveredReferencePositionCount() / totalReferenceLength)
            );
            rowIdentifiers = List.of(QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH,
                    QCMappingReportIdentifiers.PERCENTAGE_GC,
                    QCMappingReportIdentifiers.TOTAL_CONSENSUS_LENGTH,
                    QCMappingReportIdentifiers.FRACTION_COVERED);
        } else {
            table = List.of(List.of("Total reference length", totalReferenceLength),
                    List.of("% GC", 100. * summary.getReferenceGcContents() / totalReferenceLength),
                    List.of("Fraction of reference covered", (double) summary.getCoveredReferencePositionCount() / totalReferenceLength)
            );
            rowIdentifiers = List.of(QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH,
                    QCMappingReportIdentifiers.PERCENTAGE_GC,
                    QCMappingReportIdentifiers.FRACTION_COVERED);
        }
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.REFERENCE_COVERAGE, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Reference coverage");
        return result;
    }

    private ReportElement createReferenceCoverageLevelStatisticsElement() {
        FrequencyDistribution coverageLevels = summary.getCoverageLevels();
        ReportCompositeElement result = new ReportCompositeElement();
        // An empty distribution has no min, max or median to show, so only a sentence is added.
        if (coverageLevels.isEmpty()) {
            result.addReportElement(new ReportTextElement("The mapping is empty"));
            return result;
        }

        boolean hasZeroCoverage = hasZeroCoverage();
        // Computed only when zero coverage exists. If every position is zero, removing them leaves
        // an empty distribution, and a sentence replaces the table.
        FrequencyDistribution coverageLevelsExclZero = hasZeroCoverage ? coverageLevels.getExcluding(0) : null;
        if (coverageLevelsExclZero != null && coverageLevelsExclZero.getCummulativeCount() == 0) {
            result.addReportElement(new ReportTextElement("The coverage is zero throughout"));
            return result;
        }

        // These two lists must accept addAll below, which lists made by List.of would reject with
        // UnsupportedOperationException.
        List<List<Object>> table = CreateList.of(
                List.of("Total reference length", summary.getReferenceLengths().getSum()),
                List.of("Minimum coverage", coverageLevels.getMin()),
                List.of("Maximum coverage", coverageLevels.getMax()),
                List.of("Median coverage", coverageLevels.getMedian()),
                List.of("Average coverage", coverageLevels.getAverage()),
                List.of("Standard deviation", coverageLevels.getStandardDeviation()));
        List<ReportTableRowIdentifier> rowIdentifiers = CreateList.of(QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH,
                QCMappingReportIdentifiers.MIN_COVERAGE,
                QCMappingReportIdentifiers.MAX_COVERAGE,
                QCMappingReportIdentifiers.MEDIAN_COVERAGE,
                QCMappingReportIdentifiers.AVERAGE_COVERAGE,
                QCMappingReportIdentifiers.STD_DEVIATION);
        // Four extra rows, with four matching identifiers, repeat min, median, average and
        // deviation without the level-0 positions.
        if (hasZeroCoverage) {
            table.addAll(List.of(List.of("Minimum excl. zero coverage regions", coverageLevelsExclZero.getMin()),
                    List.of("Median excl. zero coverage regions", coverageLevelsExclZero.getMedian()),
                    List.of("Average excl. zero coverage regions", coverageLevelsExclZero.getAverage()),
                    List.of("Standard deviation excl. zero coverage regions", coverageLevelsExclZero.getStandardDeviation())
            ));
            rowIdentifiers.addAll(List.of(QCMappingReportIdentifiers.MIN_EXCL_ZERO_COVERAGE,
                    QCMappingReportIdentifiers.MEDIAN_EXCL_ZERO_COVERAGE,
                    QCMappingReportIdentifiers.AVERAGE_EXCL_ZERO_COVERAGE,
                    QCMappingReportIdentifiers.STD_DEVIATION_EXCL_ZERO_COVERAGE));
        }
        result.addReportElement( ReportStructuredTableElement.builder(QCMappingReportIdentifiers.COVERAGE_STATISTICS, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        // The note explains that ambiguous reference bases count toward zero coverage.
        if (hasZeroCoverage) {
            result.addReportElement(createZeroCoverageRegionsDescriptionElement());
        }
        result.setCaption("Coverage statistics");
        return result;
    }


    /**
     * Lists statistics of the zero-coverage region lengths, or gives a sentence when there are
     * none.
     */
    private ReportElement createZeroCoverageRegionsElement() {
        FrequencyDistribution zeroCoverageRegionLengths = summary.getZeroCoverageRegionLengths();
        // Number of zero coverage regions; each region contributes one length entry.
        long totalZeroCoverageRegionCount = zeroCoverageRegionLengths.getCummulativeCount();
        ReportCompositeElement result = new ReportCompositeElement();
        if (0 < totalZeroCoverageRegionCount) {
            List<List<Object>> table = List.of(
                    List.of("Count", totalZeroCoverageRegionCount),
                    List.of("Minimum length", zeroCoverageRegionLengths.getMin()),
                    List.of("Maximum length", zeroCoverageRegionLengths.getMax()),
                    List.of("Mean length", zeroCoverageRegionLengths.getAverage()),
                    List.of("Standard deviation", zeroCoverageRegionLengths.getStandardDeviation()),
                    List.of("Total length", zeroCoverageRegionLengths.getSum()));
            List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                    QCMappingReportIdentifiers.COUNT,
                    QCMappingReportIdentifiers.MIN_LENGTH,
                    QCMappingReportIdentifiers.MAX_LENGTH,
                    QCMappingReportIdentifiers.MEAN_LENGTH,
                    QCMappingReportIdentifiers.STD_DEVIATION,
                    QCMappingReportIdentifiers.TOTAL_LENGTH);
            result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.ZERO_COVERAGE_REGIONS, table)
                    .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                    .withRowIdentifiers(rowIdentifiers)
                    .withNullRepresentation("")
                    .withNaNRepresentation("NaN")
                    .build());
            // The table is followed by the same ambiguous-base note used in the coverage
            // statistics.
            result.addReportElement(createZeroCoverageRegionsDescriptionElement());
        } else {
            result.addReportElement(new ReportTextElement("No zero coverage regions."));
        }
        result.setCaption("Zero coverage regions");
        return result;
    }


    private static ReportElement createZeroCoverageRegionsDescriptionElement() {
        return new ReportTextElement("Note that positions with an ambiguous nucleotide in the reference (i.e. not A,C,T or G), count as zero coverage regions, regardless of the number of reads mapping across them.");
    }


    private ReportElement createAllAssembledMatchesElement() {
        // Reached only from createMatchesElement after its no-reads check, so readCount is
        // positive here.
        long readCount = summary.getReadLengths().getCummulativeCount();
        long totalReadLength = summary.getReadLengths().getSum();
        List<List<Object>> table = List.of(
                List.of("Read count", readCount),
                List.of("Mean read length", (double) totalReadLength / readCount),
                List.of("Total read length", totalReadLength));
        List<ReportTableRowIdentifier> rowIdentifiers = List.of(QCMappingReportIdentifiers.COUNT,
                QCMappingReportIdentifiers.MEAN_LENGTH,
                QCMappingReportIdentifiers.TOTAL_LENGTH);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.ALL_MAPPED_READS, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("All mapped reads");
        return result;
    }


    private ReportElement createNonSpecificMatchesElement() {
        ReportCompositeElement rce = new ReportCompositeElement();
        long readCount = summary.getNonSpecificReadLengths().getCummulativeCount();
        long totalReadLength = summary.getNonSpecificReadLengths().getSum();
        FrequencyDistribution multiMatchCounts = summary.getMultiMatchCounts();
        rce.setCaption("Non-specific matches");
        // No non-specific reads, so both the table and the plots are skipped.
        if (readCount == 0) {
            rce.addReportElement(new ReportTextElement("No non-specific matches"));
            return rce;
        }
        // Share of all mapped reads: 25 non-specific reads out of 200 gives 12.5.
        List<List<Object>> table = List.of(
                List.of("Read count", readCount),
                List.of("% of all mapped reads", 100. * readCount / summary.getReadLengths().getCummulativeCount()),
                List.of("Mean read length", (double) totalReadLength / readCount),
                List.of("Total read length", totalReadLength));
        List<ReportTableRowIdentifier> rowIdentifiers = List.of(QCMappingReportIdentifiers.COUNT,
                QCMappingReportIdentifiers.PERCENTAGE_READS,
                QCMappingReportIdentifiers.MEAN_LENGTH,
                QCMappingReportIdentifiers.TOTAL_LENGTH);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.NON_SPECIFIC_MATCHES, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .withRowIdentifiers(rowIdentifiers)
                .build());
        result.setCaption("Non-specific matches");
        rce.addReportElement(result);
        // The first plot shows all reads by number of match positions. The second drops the value
        // 1, the reads with a single match position.
        rce.addReportElement(createDistributionElement("Distribution of match specificity (all matches)", null, "Reads", "Alternative match positions", "Count", multiMatchCounts, true, true));
        rce.addReportElement(createDistributionElement("Distribution of match specificity (non-specific matches)", null, "Reads", "Alternative match positions", "Count", multiMatchCounts.getExcluding(1), true, true));
        // When some read has 20 or more match positions, the full plot spans at least 20 values,
        // so a zoom on values 2 to 10 is added.
        if (20 <= multiMatchCounts.getMax()) {
            FrequencyDistribution firstTen = new FrequencyDistribution();
            // Copies the counts for 2 through 10 inclusive, nine values. The emptiness check below
            // skips the zoom when nothing was added.
            for (long i = 2; i <= 10; ++i) {
                long count = multiMatchCounts.getCount(i);
                firstTen.add(i, count);
            }
            if (!firstTen.isEmpty()) {
                rce.addReportElement(createDistributionElement("Distribution of match specificity (2-10 match positions)", null, "Reads", "Alternative match positions", "Count", firstTen, true, true));
            }
        }
        return rce;
    }

    private ReportElement createNonPerfectMatchesElement() {
        long readCount = summary.getNonPerfectReadLengths().getCummulativeCount();
        long totalReadLength = summary.getNonPerfectReadLengths().getSum();
        FrequencyDistribution mismatchCounts = summary.getMismatchCounts();
        ReportCompositeElement rce = new ReportCompositeElement();
        rce.setCaption("Non-perfect matches");
        // No non-perfect reads, so only a sentence is added.
        if (readCount == 0) {
            rce.addReportElement(new ReportTextElement("No non-perfect matches"));
            return rce;
        }
        List<List<Object>> table = List.of(
                List.of("Read count", readCount),
                List.of("% of all mapped reads", 100. * readCount / summary.getReadLengths().getCummulativeCount()),
                List.of("Mean read length", (double) totalReadLength / readCount),
                List.of("Total read length", totalReadLength));
        List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                QCMappingReportIdentifiers.COUNT,
                QCMappingReportIdentifiers.PERCENTAGE_READS,
                QCMappingReportIdentifiers.MEAN_LENGTH,
                QCMappingReportIdentifiers.TOTAL_LENGTH);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.NON_PERFECT_MATCHES, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Non-perfect matches");
        rce.addReportElement(result);
        // The second plot removes 0, leaving only reads with at least one mismatch.
        rce.addReportElement(createDistributionElement("Distribution of mismatches (all matches)", null, "Non-perfect reads", "Mismatches", "Count", mismatchCounts, true, true));
        rce.addReportElement(createDistributionElement("Distribution of mismatches (non-perfect matches)", null, "Non-perfect reads", "Mismatches", "Count", mismatchCounts.getExcluding(0), true, true));
        return rce;
    }

    /**
     * Groups the pair summary table with the distribution of pair distances when any distances
     * exist.
     */
    private ReportElement createPairedEndElement() {
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(createPairedEndSummaryElement());
        FrequencyDistribution pairedDistances = summary.getPairedDistances();
        // Distances are plotted only when at least one pair contributed a distance, because the
        // distribution plot would throw otherwise.
        if (0 < pairedDistances.getCummulativeCount()) {
            result.addReportElement(createDistributionElement("Paired distance distribution", "Paired distance for intact pairs (including unaligned ends)", "Paired distance", "Distance (bp)", "Count", pairedDistances, true, false));
        }
        result.setCaption("Paired reads");
        return result;
    }

    private ReportElement createPairedEndSummaryElement() {
        FrequencyDistribution pairedEndDistances = summary.getPairedDistances();
        // Mean and deviation have no values with no pair distances, so typed null cells from
        // NullType fill those rows instead.
        boolean anyMates = 0 < pairedEndDistances.getCummulativeCount();
        List<List<Object>> table = List.of(
                List.of("Reads in aligned pairs", summary.getReadsInPairsCount()),
                List.of("Reads in broken pairs: wrong distance or mate inverted", summary.getBrokenReadsWithMateMappedToSameCount()),
                List.of("Reads in broken pairs: mate on other contig", summary.getBrokenReadsWithMateMappedToOtherCount()),
                List.of("Reads in broken pairs: mate not mapped", summary.getBrokenReadsWithMateMappedToNoneCount()),
                List.of("Mean distance", anyMates ? pairedEndDistances.getAverage() : NullType.DOUBLE),
                List.of("Standard deviation", anyMates ? pairedEndDistances.getStandardDeviation() : NullType.DOUBLE));
        List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                QCMappingReportIdentifiers.READS_IN_ALIGNED,
                QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_WRONG_DIST_OR_MATE_INV,
                QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_ON_OTHER_CONTIG,
                QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_NOT_MAPPED,
                QCMappingReportIdentifiers.MEAN_DISTANCE,
                QCMappingReportIdentifiers.STD_DEVIATION);
        return ReportStructuredTableElement.builder(QCMappingReportIdentifiers.PAIRED_END_SUMMARY, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build();
    }


    private ReportElement createDeNovoAssemblySummaryElement() {
        // Eight columns, so every row added below must hold eight values in this order.
        List<String> columnNames = List.of("Contig set", "Contig count", "Min contig length", "Max contig length", "Mean contig length", "Standard deviation", "Total contig length", "% GC");

        // Each identifier is mapped through QCMappingReportIdentifiers.of into a column
        // identifier, in the same order as columnNames.
        List<ReportTableColumnIdentifier> columnIdentifiers = Stream.of(QCMappingReportIdentifiers.CONTIG_SET,
                QCMappingReportIdentifiers.COUNT,
                QCMappingReportIdentifiers.MIN_LENGTH,
                QCMappingReportIdentifiers.MAX_LENGTH,
                QCMappingReportIdentifiers.MEAN_LENGTH,
                QCMappingReportIdentifiers.STD_DEVIATION,
                QCMappingReportIdentifiers.TOTAL_LENGTH,
                QCMappingReportIdentifiers.PERCENTAGE_GC)
                .map(QCMappingReportIdentifiers::of)
                .collect(Collectors.toList());

        int[] nValues = N_VALUES;
        List<List<Object>> rows = new ArrayList<>();
        FrequencyDistribution fd = new FrequencyDistribution();
        // Longest first, so the running sum reaches each N threshold with the fewest contigs.
        digestList.sort();
        int nValueIndex = 0;
        long gcCount = 0L;
        for (int i = 0, n = digestList.size(); i < n; ++i) {
            fd.add(digestList.getReferenceLength(i));
            gcCount += digestList.getReferenceGcContents(i);
            // Integer form of sum/total > N/100, with no floating point. Trace for lengths 500,
            // 300, 200 (total 1000): after 500, 25000 < 50000 writes N25 with one contig. After
            // 800, N50 is written with two, and after 1000, N75 with three. Each contig writes at
            // most one N row, and with equal totals the strict test never passes for 100.
            if (summary.getReferenceLengths().getSum() * nValues[nValueIndex] < fd.getSum() * 100) {
                // Each N row gives the statistics of the contigs taken so far, and their GC
                // percent over their combined length: 210 GC bases over 500 bp gives 42.0.
                rows.add(List.of(
                        "N" + nValues[nValueIndex] + " contigs",
                        fd.getCummulativeCount(),
                        fd.getMin(),
                        fd.getMax(),
                        fd.getAverage(),
                        fd.getStandardDeviation(),
                        fd.getSum(),
                        (100. * gcCount) / fd.getSum()));
                // Moves to the next threshold. The index stays inside N_VALUES while at most three
                // rows are written, which holds when the digested lengths sum to the summary
                // total.
                ++nValueIndex;
            }
        }
        // A null minimum means no contig was added, so the "All contigs" row is written only when
        // the digest list has entries.
        if (fd.getMin() != null) {
            rows.add(List.of(
                    "All contigs",
                    fd.getCummulativeCount(),
                    fd.getMin(),
                    fd.getMax(),
                    fd.getAverage(),
                    fd.getStandardDeviation(),
                    fd.getSum(),
                    (100. * gcCount) / fd.getSum()));
        }

        // Resets the accumulators and walks the still-descending list again for the long contig
        // row.
        fd.clear();
        gcCount = 0L;
        for (int i = 0, n = digestList.size(); i < n; ++i) {
            // Stops at the first contig shorter than longMain, so the row covers lengths at or
            // above it. With longMain 1000 and lengths 1500, 1000, 800, it takes two contigs.
            if (digestList.getReferenceLength(i) < longMain) {
                break;
            }
            fd.add(digestList.getReferenceLength(i));
            gcCount += digestList.getReferenceGcContents(i);
        }
        // An empty set gets typed null cells instead of statistics of no values, and the GC
        // division by a zero sum is skipped.
        boolean empty = (fd.getCummulativeCount() == 0);
        rows.add(List.of(
                "Long contigs (>" + nf.format(longMain) + "bp)",
                fd.getCummulativeCount(),
                (empty) ? NullType.LONG : fd.getMin(),
                (empty) ? NullType.LONG : fd.getMax(),
                (empty) ? NullType.DOUBLE : fd.getAverage(),
                (empty) ? NullType.DOUBLE : fd.getStandardDeviation(),
                (empty) ? NullType.LONG : fd.getSum(),
                (empty) ? NullType.DOUBLE : (100. * gcCount) / fd.getSum()));

        fd.clear();
        gcCount = 0L;
        // Reversing makes the list ascending, so the short contigs come first. The list stays
        // ascending after this method, and the next call's sort restores descending order.
        digestList.reverse();
        for (int i = 0, n = digestList.size(); i < n; ++i) {
            // Stops at the first contig longer than shortMain, so lengths at or below it are
            // included. With shortMain 200 and lengths 100, 200, 300, it takes 100 and 200.
            if (shortMain < digestList.getReferenceLength(i)) {
                break;
            }
            fd.add(digestList.getReferenceLength(i));
            gcCount += digestList.getReferenceGcContents(i);
        }
        empty = (fd.getCummulativeCount() == 0);
        rows.add(List.of(
                "Short contigs (<" + nf.format(shortMain) + "bp)",
                fd.getCummulativeCount(),
                (empty) ? NullType.LONG : fd.getMin(),
                (empty) ? NullType.LONG : fd.getMax(),
                (empty) ? NullType.DOUBLE : fd.getAverage(),
                (empty) ? NullType.DOUBLE : fd.getStandardDeviation(),
                (empty) ? NullType.LONG : fd.getSum(),
                (empty) ? NullType.DOUBLE : (100. * gcCount) / fd.getSum()));
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.CONTIGS, rows)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Contigs");
        return result;
    }

    /**
     * Plots all contig lengths, adding a zoom and outside counts when most contigs lie near the
     * mean length.
     */
    private ReportElement createMainLengthDistributionElement() {
        FrequencyDistribution referenceLengths = summary.getReferenceLengths();
        // Contigs whose length lies within one standard deviation of the mean, used for the zoomed
        // plot.
        FrequencyDistribution fd = referenceLengths.getCloseToMean(STD_DEV_FROM_MEAN_MAIN_LENGTH);
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption("Contig length distribution");
        // No contigs, so only a sentence is added, because the plot would throw on an empty
        // distribution.
        if (referenceLengths.getCummulativeCount() == 0) {
            result.addReportElement(new ReportTextElement("There are no contigs"));
            return result;
        }
        result.addReportElement(createDistributionElement("Contig length distribution", null, "Contig length", "Length (bp)", "Count", referenceLengths, true, false));
        // Zooms only when the window holds more than half of all contigs but not all of them. 10
        // contigs with 7 inside passes (10 < 14 and 7 < 10), while 10 inside would repeat the full
        // plot.
        if (referenceLengths.getCummulativeCount() < 2L * fd.getCummulativeCount() && fd.getCummulativeCount() < referenceLengths.getCummulativeCount()) {
            result.addReportElement(createDistributionElement("Contig lengths within " + STD_DEV_FROM_MEAN_MAIN_LENGTH + " std.dev. from mean", null, "Contig length", "Length (bp)", "Count", fd, true, false));
            // The "shorter" count is the cumulative count up to min - 1, and the "longer" count is
            // the total minus the cumulative count up to max. With a window of 200 to 900, contigs
            // of 150 and 1200 are reported as outside.
            result.addReportElement(new ReportTextElement((nf.format(referenceLengths.getCummulativeCount(fd.getMin() - 1)) + " contigs are shorter than " + nf.format(fd.getMin()) + " (not shown in graph).\n") + (nf.format(fd.getCummulativeCount()) + " contigs have length between " + nf.format(fd.getMin()) + " and " + nf.format(fd.getMax()) + ".\n") + (nf.format(referenceLengths.getCummulativeCount() - referenceLengths.getCummulativeCount(fd.getMax())) + " contigs are longer than " + nf.format(fd.getMax()) + " (not shown in graph).")));
        }
        return result;
    }

    private ReportElement createInsertionLengthDistributionElement() {
        FrequencyDistribution insertionLengths = summary.getInsertionLengths();
        ReportCompositeElement result = new ReportCompositeElement();
        // Empty distributions get a sentence instead of a plot, which createDistributionElement
        // would refuse.
        if (insertionLengths.isEmpty()) {
            result.addReportElement(new ReportTextElement("There are no insertions."));
        } else {
            result.addReportElement(createDistributionElement(
                    QCMappingReportIdentifiers.INSERTION_DISTRIBUTION,
                    "Insertion length distribution",
                    null,
                    "Insertion length",
                    "Length (bp)",
                    "Count",
                    insertionLengths, true, false));
        }
        result.setCaption("Insertion length distribution");
        return result;
    }

    private ReportElement createDeletionLengthDistributionElement() {
        FrequencyDistribution deletionLengths = summary.getDeletionLengths();
        ReportCompositeElement result = new ReportCompositeElement();
        if (deletionLengths.isEmpty()) {
            result.addReportElement(new ReportTextElement("There are no deletions."));
        } else {
            result.addReportElement(createDistributionElement(
                    QCMappingReportIdentifiers.DELETION_DISTRIBUTION,
                    "Deletion length distribution",
                    null,
                    "Deletion length",
                    "Length (bp)",
                    "Count",
                    deletionLengths,
                    true,
                    false));
        }
        result.setCaption("Deletion length distribution");
        return result;
    }

    /**
     * Summarises reads with unaligned ends, then plots their lengths for one end and for two ends.
     */
    private ReportElement createUnalignedEndsDistributionElement() {
        ReportCompositeElement result = new ReportCompositeElement();
        FrequencyDistribution oneFreqDist = summary.getOneUnalignedEndForAllReadsLengths();
        FrequencyDistribution twoFreqDist = summary.getTwoUnalignedEndsForAllReadsLengths();
        // Two-end entries are halved with long division before adding: 30 one-end entries and 21
        // two-end entries give 30 + 10 = 40.
        long readCount = oneFreqDist.getCummulativeCount() + twoFreqDist.getCummulativeCount() / 2L;
        long totalReferenceLength = summary.getReferenceLengths().getSum();
        long unalignedEndPositions = summary.getUnalignedEndPositionsCount();
        // Percentages use double division, so a zero denominator gives NaN or infinity instead of
        // an exception.
        List<List<Object>> table = List.of(
                List.of("Read count", readCount),
                List.of("% of all mapped reads", 100. * readCount / summary.getReadLengths().getCummulativeCount()),
                List.of("Positions covered", unalignedEndPositions),
                List.of("Positions covered in % of reference", 100. * unalignedEndPositions / totalReferenceLength),
                List.of("Positions covered in % of bases covered", 100. * unalignedEndPositions / summary.getCoveredReferencePositionCount())
        );
        List<ReportTableRowIdentifier> rowIdentifiers = List.of(
                QCMappingReportIdentifiers.COUNT,
                QCMappingReportIdentifiers.PERCENTAGE_READS,
                QCMappingReportIdentifiers.POSITIONS_COVERED,
                QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE,
                QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_BASES);
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.UNALIGNED_ENDS, table)
                .withColumnIdentifiers(COLUMN_IDENTIFIERS)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.addReportElement(createOneUnalignedEndForAllReadsLengthDistribution());
        result.addReportElement(createTwoUnalignedEndsForAllReadsLengthDistribution());
        result.setCaption("Unaligned ends");
        return result;
    }

    private ReportElement createOneUnalignedEndForAllReadsLengthDistribution() {
        return createUnalignedEndsDistributionElement(summary.getOneUnalignedEndForAllReadsLengths(), "There is no read with one unaligned end.", "Reads with one unaligned end");
    }

    private ReportElement createTwoUnalignedEndsForAllReadsLengthDistribution() {
        return createUnalignedEndsDistributionElement(summary.getTwoUnalignedEndsForAllReadsLengths(), "There is no read with two unaligned ends.", "Reads with two unaligned ends");
    }

    /**
     * Shared by the one-end and two-end variants. An empty distribution gets the given sentence;
     * otherwise it gets a histogram captioned with the given text.
     */
    private ReportElement createUnalignedEndsDistributionElement(FrequencyDistribution fd, String textIfNoUnalignedEnds, String caption) {
        ReportCompositeElement result = new ReportCompositeElement();

        if (fd.isEmpty()) {
            result.addReportElement(new ReportTextElement(textIfNoUnalignedEnds));
        } else {
            result.addReportElement(createDistributionElement(caption, null, "Unaligned end length", "Unaligned End Length (bp)", "Count", fd, true, false));
        }
        result.setCaption(caption);
        return result;
    }

    private ReportElement createQualitiesForMatchesDistributionElement() {

        FrequencyDistribution qualitiesForMatches = summary.getQualitiesForMatches();
        ReportCompositeElement result = new ReportCompositeElement();
        // Empty quality distributions get a sentence instead of a plot.
        if (qualitiesForMatches.isEmpty()) {
            result.addReportElement(new ReportTextElement("There are no qualities."));
        } else {
            result.addReportElement(createDistributionElement(
                    QCMappingReportIdentifiers.QUALITY_MATCH,
                    "Qualities for matches distribution",
                    null,
                    "Base quality",
                    "Quality",
                    "Count",
                    qualitiesForMatches,
                    true,
                    false));
        }
        result.setCaption("Quality for match distribution");
        return result;
    }

    private ReportElement createQualitiesForMismatchesDistributionElement() {

        FrequencyDistribution qualitiesForMismatches = summary.getQualitiesForMismatches();
        ReportCompositeElement result = new ReportCompositeElement();
        if (qualitiesForMismatches.isEmpty()) {
            result.addReportElement(new ReportTextElement("There are no qualities."));
        } else {
            result.addReportElement(createDistributionElement(
                    QCMappingReportIdentifiers.QUALITY_MISMATCH,
                    "Qualities for mismatches distribution",
                    null,
                    "Base quality",
                    "Quality",
                    "Count",
                    qualitiesForMismatches,
                    true,
                    false));
        }
        result.setCaption("Quality for mismatch distribution");
        return result;
    }

    /**
     * Shifts every element up by one while keeping its count, which turns zero-based positions
     * into one-based ones: position 0 with 5 reads becomes position 1 with 5.
     */
    private static FrequencyDistribution toOneBasedFrequencyDistribution(FrequencyDistribution fd) {
        FrequencyDistribution retFd = new FrequencyDistribution();
        for (FrequencyDistribution.Entry entry : fd) {
            long element = entry.getElement();
            long count = entry.getCount();
            retFd.add(element + 1L, count);
        }
        return retFd;
    }

    /**
     * Plots, for each one-based read position, the fraction of aligned bases there that were
     * mismatches.
     */
    private ReportElement createMismatchFractionPerPositionElement() {
        // Both distributions are shifted, so their keys match when the valuator looks up match
        // counts by mismatch position.
        final FrequencyDistribution matchAtReadPositionCounts = toOneBasedFrequencyDistribution(summary.getMatchAtReadPositionCounts());
        final FrequencyDistribution mismatchAtReadPositionCounts = toOneBasedFrequencyDistribution(summary.getMismatchAtReadPositionCounts());

        DataSeriesTools.Valuator v = new DataSeriesTools.Valuator() {
            @Override
            public double valueOf(long element, long count) {
                // The mismatch fraction at one position is mismatches over mismatches plus matches
                // there: 3 mismatches and 97 matches give 0.03.
                return ((double) count) / (count + matchAtReadPositionCounts.getCount(element));
            }
        };
        // Checked before any range is computed; with no mismatches there is nothing to plot.
        if (mismatchAtReadPositionCounts.isEmpty()) {
            return new ReportTextElement("There are no mismatches.");
        }
        // The x range spans both distributions, so positions that only saw matches are still
        // covered.
        long min = nullSafeMin(matchAtReadPositionCounts.getMin(), mismatchAtReadPositionCounts.getMin());
        long max = nullSafeMax(matchAtReadPositionCounts.getMax(), mismatchAtReadPositionCounts.getMax());

        DataSeries ds = DataSeriesTools.getDataSeriesFor(mismatchAtReadPositionCounts, min, max, v, "Mismatch fraction per read position", "Read position", "Mismatch fraction");
        return createPlotElement(
                QCMappingReportIdentifiers.MISMATCH_FRACTION,
                "Mismatch fraction per read position",
                "The plot displays the mismatch fraction per read position in the sequenced segments",
                CreateList.of(ds),
                false,
                true);
    }

    /**
     * Returns the smaller non-null value, or 0 when both are null. nullSafeMax mirrors it with the
     * larger value.
     */
    private static long nullSafeMin(Long l1, Long l2) {
        if (l1 == null && l2 == null) {
            return 0;
        }
        if (l1 == null) {
            return l2;
        }
        if (l2 == null) {
            return l1;
        }
        return Math.min(l1, l2);
    }

    private static long nullSafeMax(Long l1, Long l2) {
        if (l1 == null && l2 == null) {
            return 0;
        }
        if (l1 == null) {
            return l2;
        }
        if (l2 == null) {
            return l1;
        }
        return Math.max(l1, l2);
    }


    /**
     * For each reference nucleotide, gives the percent of aligned read bases that differ from it,
     * plus a pooled total row.
     */
    private ReportElement createPercentageNucleotideDifferencesElement() {

        // Rows are reference symbols and columns are read symbols: getCount(row, column) counts
        // reference symbol row aligned to read symbol column.
        NucleotideMapping nucleotideMapping = summary.getNucleotideMapping();
        List<String> columnNames = List.of("Nucleotide in reference", "% read bases that differ");
        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                QCMappingReportIdentifiers.NUCLEOTIDE_IN_REFERENCE,
                QCMappingReportIdentifiers.DIFFERING_READBASES);
        List<List<Object>> rows = new ArrayList<>();
        long total = 0L;
        long totalDifferent = 0L;
        for (char rowSymbol : SYMBOLS) {
            List<Object> rowForSymbol = new ArrayList<Object>(2);
            rowForSymbol.add("" + rowSymbol);

            long differentCount = 0L;
            // Sums the off-diagonal cells of the row, that is, every read symbol that differs from
            // the reference symbol, the gap "-" included.
            for (char columnSymbol : SYMBOLS) {
                if (rowSymbol != columnSymbol) {
                    differentCount += nucleotideMapping.getCount(rowSymbol, columnSymbol);
                }
            }
            totalDifferent += differentCount;

            long fromMarginalCount = nucleotideMapping.getFromMarginalCount(rowSymbol);
            // The row marginal must equal the off-diagonal plus diagonal counts. This is checked
            // only when assertions are enabled.
            assert(fromMarginalCount == differentCount + nucleotideMapping.getCount(rowSymbol, rowSymbol));
            total += fromMarginalCount;
            // Percent of this reference symbol's bases that differ: 7 differing out of 97 gives
            // about 7.2. A symbol never seen gives 0/0, printed as "NaN".
            rowForSymbol.add((100. * differentCount) / fromMarginalCount);
            rows.add(rowForSymbol);
        }
        // The total row pools all rows: total differing bases over the sum of the row marginals.
        List<Object> totals = List.of("Total", (100. * totalDifferent) / total);
        rows.add(totals);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.NUCLEOTIDE_DIFFERENCES, rows)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Nucleotide differences in reads relative to reference");
        return result;
    }

    /**
     * Same layout as the counts table, with every cell given as a percent of all reference bases
     * counted.
     */
    private ReportElement createNucleotideMappingInPercentagesElement() {
        NucleotideMapping nucleotideMapping = summary.getNucleotideMapping();
        // The grand total is the sum of the row marginals, and every cell below is a percentage of
        // it.
        long total = 0L;
        for (char rowSymbol : SYMBOLS) {
            total += nucleotideMapping.getFromMarginalCount(rowSymbol);
        }
        List<String> columnNames = List.of("", "Read: A", "Read: C", "Read: G", "Read: T", "Read: -", "Total");
        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                QCMappingReportIdentifiers.EMPTY,
                QCMappingReportIdentifiers.READ_A,
                QCMappingReportIdentifiers.READ_C,
                QCMappingReportIdentifiers.READ_G,
                QCMappingReportIdentifiers.READ_T,
                QCMappingReportIdentifiers.READ_DASH,
                QCMappingReportIdentifiers.TOTAL);
        List<List<Object>> rows = new ArrayList<>();
        int numColumns = SYMBOLS.length + 2;
        for (char rowSymbol : SYMBOLS) {
            List<Object> rowForSymbol = new ArrayList<Object>(numColumns);
            rowForSymbol.add("Reference: " + rowSymbol);
            for (char columnSymbol : SYMBOLS) {
                long count = nucleotideMapping.getCount(rowSymbol, columnSymbol);
                // Each cell is a percent of the grand total: 45 out of 900 gives 5.0.
                rowForSymbol.add((100. * count) / total);
            }
            long fromMarginalCount = nucleotideMapping.getFromMarginalCount(rowSymbol);
            rowForSymbol.add(100. * fromMarginalCount / total);
            rows.add(rowForSymbol);
        }
        List<Object> rowForToMarginalCount = new ArrayList<Object>(numColumns);
        rowForToMarginalCount.add("Total");
        for (char columnSymbol : SYMBOLS) {
            long count = nucleotideMapping.getToMarginalCount(columnSymbol);
            rowForToMarginalCount.add((100. * count) / total);
        }
        // The bottom-right cell is fixed at 100 rather than computed from the column marginals.
        rowForToMarginalCount.add(100.);
        rows.add(rowForToMarginalCount);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.MAPPING_PERCENTAGES, rows)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Percentages");
        return result;
    }

    /**
     * Raw counts, with row marginals in the last column and column marginals in the last row.
     */
    private ReportElement createNucleotideMappingElement() {
        NucleotideMapping nucleotideMapping = summary.getNucleotideMapping();
        List<String> columnNames = List.of("", "Read: A", "Read: C", "Read: G", "Read: T", "Read: -", "Total");
        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                QCMappingReportIdentifiers.EMPTY,
                QCMappingReportIdentifiers.READ_A,
                QCMappingReportIdentifiers.READ_C,
                QCMappingReportIdentifiers.READ_G,
                QCMappingReportIdentifiers.READ_T,
                QCMappingReportIdentifiers.READ_DASH,
                QCMappingReportIdentifiers.TOTAL);
        List<List<Object>> rows = new ArrayList<>(SYMBOLS.length + 1);
        int numColumns = SYMBOLS.length + 2;
        for (char rowSymbol : SYMBOLS) {
            List<Object> rowForSymbol = new ArrayList<Object>(numColumns);
            rowForSymbol.add("Reference: " + rowSymbol);
            for (char columnSymbol : SYMBOLS) {
                Long count = nucleotideMapping.getCount(rowSymbol, columnSymbol);
                rowForSymbol.add(count);
            }
            Long fromMarginalCount = nucleotideMapping.getFromMarginalCount(rowSymbol);
            rowForSymbol.add(fromMarginalCount);
            rows.add(rowForSymbol);
        }
        List<Object> rowForToMarginalCount = new ArrayList<Object>(numColumns);
        rowForToMarginalCount.add("Total");
        // The bottom-right total sums the column marginals, while the percentage table divides by
        // the sum of the row marginals.
        long total = 0L;
        for (char columnSymbol : SYMBOLS) {
            long count = nucleotideMapping.getToMarginalCount(columnSymbol);
            total += count;
            rowForToMarginalCount.add(count);
        }
        rowForToMarginalCount.add(total);
        rows.add(rowForToMarginalCount);
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(ReportStructuredTableElement.builder(QCMappingReportIdentifiers.COUNTS, rows)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .withNullRepresentation("")
                .withNaNRepresentation("NaN")
                .build());
        result.setCaption("Counts");
        return result;
    }

    /**
     * Supplies the word used in the footnote of the relative bar charts: "row" or "column".
     */
    private enum FootnoteRowColumn {
        ROW("row"),
        COLUMN("column");

        private String type;

        FootnoteRowColumn(String type) {
            this.type = type;
        }

        /**
         * Absolute charts get a short sentence; relative ones add which totals the bars were
         * divided by.
         */
        private String relativeNucleotideMappingFootnote(boolean absolute) {
            StringBuffer s = new StringBuffer("Bars depict off-diagonal element counts");
            if (absolute) {
                return s.append(".").toString();
            } else {
                return s.append(" divided by counts in the " + type + " with header \"total\".").toString();
            }
        }
    }

    /**
     * Adds one series per nucleotide, each holding off-diagonal counts against the other symbols.
     * absolute picks raw counts; otherwise the series hold percentages.
     */
    private final ReportElement createDistPlotRowToColumn(boolean absolute) {
        FunctionPlotImpl graph = new FunctionPlotImpl("Nucleotide mapping (reference to read)");
        graph.startNoUndoBlock();
        graph.setName("Nucleotide mapping");
        for (char symbol : SYMBOLS) {
            graph.addData(getDistributionDataRowToColumn(symbol, SYMBOLS, "in reference", " in reads", absolute));
        }
        graph.setHistogram(true);
        graph.startNoUndoBlock();
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(new ReportGraphicsElement(graph));
        result.addReportElement(new ReportTextElement(FootnoteRowColumn.COLUMN.relativeNucleotideMappingFootnote(absolute)));
        String caption = (absolute ? "Error counts" : "Relative errors") + " (reference to read)";
        result.setCaption(caption);
        return result;
    }

    /**
     * Builds the series for read symbol symbol: entry i is the count from reference symbols[i] to
     * that read symbol. The diagonal stays 0, and in relative mode so does any reference symbol
     * with a zero row marginal, which avoids division by zero. For example, 4 of 97 reference A
     * bases read as C gives about 4.1 at position A of the C series.
     */
    private final AssociativeDataSeries getDistributionDataRowToColumn(char symbol, char[] symbols, String xlab, String ylab, boolean absolute) {
        NucleotideMapping nucleotideMapping = summary.getNucleotideMapping();
        String[] xlabels = new String[symbols.length];
        double[] ydata = new double[symbols.length];
        for (byte i = 0; i < symbols.length; ++i) {
            char currentSymbol = symbols[i];
            xlabels[i] = currentSymbol + " " + xlab;
            if (symbol != currentSymbol) {
                long count = nucleotideMapping.getCount(currentSymbol, symbol);
                if (absolute) {
                    ydata[i] = count;
                } else {
                    long fromMarginalCount = nucleotideMapping.getFromMarginalCount(currentSymbol);
                    if (fromMarginalCount != 0L) {
                        ydata[i] = (100. * count) / fromMarginalCount;
                    }
                }
            }
        }
        String xtitle = "Nucleotide";
        String ytitle = (absolute ? "Count" : "Relative percentage");
        return new AssociativeDataSeries(symbol + " " + ylab,          // Series name
                xtitle,                // X title
                ytitle,                // Y title
                0.0,
                1.0,
                ydata,                 // Y data specified in double format
                xlabels,      // Labels for the x values
                null
        );
    }

    /**
     * Mirror of createDistPlotRowToColumn, building each series with
     * getDistributionDataColumnToRow and using the row footnote.
     */
    private final ReportElement createDistPlotColumnToRow(boolean absolute) {
        FunctionPlotImpl graph = new FunctionPlotImpl("Nucleotide mapping (read to reference)");
        graph.startNoUndoBlock();
        graph.setName("Nucleotide mapping");
        for (char symbol : SYMBOLS) {
            graph.addData(getDistributionDataColumnToRow(symbol, SYMBOLS, " in reads", " in reference", absolute));
        }
        graph.setHistogram(true);
        graph.startNoUndoBlock();
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(new ReportGraphicsElement(graph));
        result.addReportElement(new ReportTextElement(FootnoteRowColumn.ROW.relativeNucleotideMappingFootnote(absolute)));
        String caption = (absolute ? "Error counts" : "Relative errors") + " (read to reference)";
        result.setCaption(caption);
        return result;
    }

    /**
     * Builds the series for symbol as a row: entry i is count(symbol, symbols[i]). Relative mode
     * divides by the to-marginal of symbol itself, and a zero marginal leaves the entry at 0.
     */
    private final AssociativeDataSeries getDistributionDataColumnToRow(char symbol, char[] symbols, String xlab, String ylab, boolean absolute) {
        NucleotideMapping nucleotideMapping = summary.getNucleotideMapping();
        String[] xlabels = new String[symbols.length];
        double[] ydata = new double[symbols.length];
        for (byte i = 0; i < symbols.length; ++i) {
            char currentSymbol = symbols[i];
            xlabels[i] = currentSymbol + " " + xlab;
            if (symbol != currentSymbol) {
                long count = nucleotideMapping.getCount(symbol, currentSymbol);
                if (absolute) {
                    ydata[i] = count;
                } else {
                    long toMarginalCount = nucleotideMapping.getToMarginalCount(symbol);
                    if (toMarginalCount != 0L) {
                        ydata[i] = (100. * count) / toMarginalCount;
                    }
                }
            }
        }
        String xtitle = "Nucleotide";
        String ytitle = (absolute ? "Count" : "Relative percentage");
        return new AssociativeDataSeries(symbol + " " + ylab,          // Series name
                xtitle,                // X title
                ytitle,                // Y title
                0.0,
                1.0,
                ydata,                 // Y data specified in double format
                xlabels,      // Labels for the x values
                null
        );
    }

    /**
     * Builds one coverage histogram, plus a zoom and outside counts when most positions fall near
     * the mean.
     */
    private ReportElement createCoverageLevelDistributionElement(boolean includeZeroCoverage) {
        FrequencyDistribution coverageLevels = summary.getCoverageLevels();
        FrequencyDistribution zeroCoverageRegionLengths = summary.getZeroCoverageRegionLengths();
        // base is either all coverage levels or those with level 0 removed. fd is the part of base
        // within three standard deviations of its mean.
        FrequencyDistribution base = includeZeroCoverage ? coverageLevels : coverageLevels.getExcluding(0);
        String suffix = includeZeroCoverage ? "" : " (excl. zero coverage regions)";

        FrequencyDistribution fd = base.getCloseToMean(STD_DEV_FROM_MEAN_COVERAGE);
        ReportCompositeElement result = new ReportCompositeElement();
        // Checked before anything reads min or max; an empty base gets only a sentence.
        if (base.getCummulativeCount() == 0) {
            result.addReportElement(new ReportTextElement("Too little coverage"));
            return result;
        }
        result.addReportElement(createDistributionElement("Coverage level distribution" + suffix, null, "Coverage level", "Coverage", "Positions", base, true, false));
        if (!includeZeroCoverage) {
            // The number of hidden positions is the summed length of the zero coverage regions.
            result.addReportElement(new ReportTextElement(nf.format(zeroCoverageRegionLengths.getSum()) + " positions have zero coverage (not shown in graph)."));
        }
        // Same zoom rule as the contig plot: the window must hold more than half of base, but not
        // all of it.
        if (base.getCummulativeCount() < 2L * fd.getCummulativeCount() && fd.getCummulativeCount() < base.getCummulativeCount()) {
            result.addReportElement(createDistributionElement("Coverage levels within " + STD_DEV_FROM_MEAN_COVERAGE + " std.dev. from mean" + suffix, null, "Coverage level",
                    "Coverage", "Positions", fd, true, false));
            // The below and above texts are dropped when the window already reaches the overall
            // minimum or maximum. Counts come from the full coverageLevels, so in the view without
            // zeros the below count includes zero positions too: with a window minimum of 5, it is
            // the cumulative count up to 4.
            String excludedBelow = (fd.getMin().longValue() == coverageLevels.getMin().longValue()) ? "" :
                    (nf.format(coverageLevels.getCummulativeCount(fd.getMin() - 1)) + " positions have coverage below " + nf.format(fd.getMin()) + " (not shown in graph).\n");
            String excludedAbove = (fd.getMax().longValue() == coverageLevels.getMax().longValue()) ? "" :
                    (nf.format(coverageLevels.getCummulativeCount() - coverageLevels.getCummulativeCount(fd.getMax())) + " positions have coverage above " + nf.format(fd.getMax()) + " (not shown in graph).");
            result.addReportElement(new ReportTextElement(excludedBelow + (nf.format(fd.getCummulativeCount()) + " positions have coverage between " + nf.format(fd.getMin()) + " and " + nf.format(fd.getMax()) + ".\n") + excludedAbove));
        }
        if (!includeZeroCoverage) {
            result.addReportElement(createZeroCoverageRegionsDescriptionElement());
        }
        result.setCaption("Coverage level distribution" + suffix);
        return result;
    }


    /**
     * Overload that builds the plot with no report identifier.
     */
    private ReportElement createDistributionElement(String caption, String explanation, String seriesName, String xTitle, String yTitle, FrequencyDistribution fd, boolean isHistogram, boolean wrapInCompositeElement) {
        return createDistributionElement(AbstractReportElement.NO_IDENTIFIER, caption, explanation, seriesName, xTitle, yTitle, fd, isHistogram, wrapInCompositeElement);
    }

    private ReportElement createDistributionElement(ReportElementIdentifier identifier, String caption,
                                                    String explanation, String seriesName, String xTitle,
                                                    String yTitle, FrequencyDistribution fd, boolean isHistogram,
                                                    boolean wrapInCompositeElement) {
        DataSeries ds;
        // Every caller must test for emptiness first, because an empty distribution throws
        // IllegalArgumentException naming the caption.
        if (fd.getCummulativeCount() == 0) {
            throw new IllegalArgumentException("Frequency Distribution with a cummulative count of zero cannot be shown: '" + caption + "'");
        }
        // Histograms use the bucketed series with HISTOGRAM_THRESHOLD; otherwise the plain series
        // is used.
        if (isHistogram) {
            ds = DataSeriesTools.getHistogramDataSeriesFor(fd, HISTOGRAM_THRESHOLD, seriesName, xTitle, yTitle, true);
        } else {
            ds = DataSeriesTools.getDataSeriesFor(fd, seriesName, xTitle, yTitle);
        }
        return createPlotElement(identifier, caption, explanation, CreateList.of(ds), isHistogram, wrapInCompositeElement);
    }

    private ReportElement createGcPlotElement() {
        List<Integer> dataPoints = new ArrayList<>();
        // Visits GC percentages 0 through 100. Each must have at least 10 entries in its coverage
        // distribution to become a point.
        for (int p = 0; p <= GC_CONTENT_BIN_SIZE; ++p) {
            if (GC_CONTENT_MIN_COUNT_PER_BIN <= summary.getCoverageLevelsWithGcContents(p).getCummulativeCount()) {
                dataPoints.add(p);
            }
        }

        // Fewer than five qualifying levels gives only a sentence; for example, four qualifying
        // levels, 40 to 43 percent, produce no plot.
        if (dataPoints.size() < GC_CONTENT_MIN_DATA_POINTS) {
            ReportCompositeElement result = new ReportCompositeElement();
            result.addReportElement(new ReportTextElement("Too few data points to calculate Coverage/CG contents plot."));
            result.setCaption("Coverage vs GC Content Plot");
            return result;
        }

        int n = dataPoints.size();
        double[] xData = new double[n];
        double[] yDataAvg = new double[n];

        for (int i = 0; i < n; i++) {
            int p = dataPoints.get(i);
            xData[i] = p;
            // y is the mean coverage of the segments at GC percent p.
            yDataAvg[i] = summary.getCoverageLevelsWithGcContents(p).getAverage();
        }

        DataSeries dsAvg = new DataSeries("Coverage/GC content", "GC content (%)", "Coverage", xData, yDataAvg);
        return createPlotElement(
                AbstractReportElement.NO_IDENTIFIER,
                "Coverage vs GC Content Plot",
                "The plot displays, for each GC content level (0-100%), the mean read coverage of 100bp reference segments with that GC content.",
                CreateList.of(dsAvg),
                false,
                true);
    }

    /**
     * Builds a plot from the given series, records a history entry, and wraps it with an optional
     * explanation.
     */
    private ReportElement createPlotElement(ReportElementIdentifier identifier, String caption, String explanation, List<DataSeries> series, boolean isHistogram, boolean wrapInCompositeElement) {
        FunctionPlot plot = new FunctionPlotImpl(caption);
        // The plot is filled inside a no-undo block, which is closed after the history entry is
        // attached.
        plot.startNoUndoBlock();
        for (DataSeries ds : series) {
            plot.addData(ds);
        }
        plot.setName(caption);
        plot.setHistogram(isHistogram);
        HistoryEntry entry = new HistoryEntry(caption + " created", applicationContext);
        // The history entry refers to every source container id, with its name from the summary.
        entry.addReferredObjects(new ArrayList<String>(summary.getContainerIdToNameMap().keySet()), summary.getContainerIdToNameMap());
        plot.addHistory(entry);
        plot.endNoUndoBlock();
        ReportCompositeElement result = new ReportCompositeElement();
        result.addReportElement(new ReportGraphicsElement(identifier, plot));
        if (explanation != null) {
            result.addReportElement(new ReportTextElement(explanation));
        }
        // Only wrapped elements get the caption; unwrapped ones carry no caption of their own.
        if (wrapInCompositeElement) {
            result.setCaption(caption);
        }
        return result;
    }

    /**
     * Alternative entry point that records the activity before building the elements and attaches
     * a sample report. The summary and the digest list must already be filled.
     */
    public Report createReport(Activity pm, SampleReport sampleReport) throws InterruptedException {
        setActivity(pm);
        return new SimpleReport(isDeNovo
                ? QCMappingReportIdentifiers.REPORT_DENOVO
                : QCMappingReportIdentifiers.REPORT_RESEQ,
                createReportElements(),
                "cluster_report",
                null, sampleReport);
    }


}
