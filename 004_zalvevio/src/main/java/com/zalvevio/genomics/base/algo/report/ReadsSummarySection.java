/*
 * Fills the reads-summary section of a combined report with two subsections: per-sample summary
 * statistics and a read-length distribution. For each sample, addValuesFromReport matches the
 * report's identifier string to one of three ReadsSource kinds: a trim report, a graphical QC
 * report or a supplementary QC report. The gathered values are stored in one of two per-sample
 * maps rather than added at once. postprocessData later passes the matching map, the single-sample
 * flag and the section data to SectionBuilderUtils.getConsensusData, so every sample's values must
 * be collected before that call. Read-length summaries are also passed to the inherited
 * updateReadMaxLength.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilderReadLength;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.api.genomics.base.report.SectionData;
import com.zalvevio.genomics.base.algo.qc.ReportIdentifiers;
import com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ReadsSummarySection extends SectionBuilderReadLength {
    /**
     * Element and column identifiers of the combined table; they appear only in the
     * ReadsSectionType declarations.
     */
    private static final ReportElementIdentifier readLengthElementId = new ReportElementIdentifier("combined.input.read.length");
    private static final ReportElementIdentifier summaryStatsElementId = new ReportElementIdentifier("combined.summary.stats");
    private static final ReportTableColumnIdentifier dataSetsColumn = new ReportTableColumnIdentifier("combined.data.sets");
    private static final ReportTableColumnIdentifier pairedReadsColumn = new ReportTableColumnIdentifier("combined.paired.reads");
    private static final ReportTableColumnIdentifier readsColumn = new ReportTableColumnIdentifier("combined.reads");
    private static final ReportTableColumnIdentifier basesColumn = new ReportTableColumnIdentifier("combined.bases");

    /**
     * Values gathered per sample for postprocessData. LinkedHashMap keeps samples in the order
     * they were added, and a second put for the same sample replaces its earlier list. Nothing in
     * this class clears either map.
     */
    private Map<SampleIdentifier, List<Number>> readLengthSummariesBySample = new LinkedHashMap<>();
    private Map<SampleIdentifier, List<Object>> summaryStatisticsBySample = new LinkedHashMap<>();

    public ReadsSummarySection(ReportElementContainerBuilder reportBuilder, boolean useGraphics, boolean useSupplementary, boolean useTrimming) {
        super(reportBuilder, useGraphics, useSupplementary, useTrimming);
    }

    @Override
    public String getCaption() {
        return "Reads summary";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.summary.reads.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier sample, Section subSection) {
        if (!(subSection instanceof ReadsSectionType)) {
            return;
        }
        Report report = sample.getReport();
        // A sample without a report, or whose report is none of the three source kinds, adds
        // nothing to either map.
        if (report == null) {
            return;
        }
        ReadsSource source = ReadsSource.fromReportIdentifier(report.getIdentifier());
        if (source == null) {
            return;
        }
        switch ((ReadsSectionType) subSection) {
            case SUMMARY_STATISTICS:
                addSummaryStatistics(sample, source);
                break;
            case READ_LENGTH_DISTRIBUTION:
                addReadLengthDistribution(sample, source);
                break;
        }
    }

    @Override
    protected SectionData postprocessData(SectionData sectionData, Section subSection) {
        if (!(subSection instanceof ReadsSectionType)) {
            return sectionData;
        }
        switch ((ReadsSectionType) subSection) {
            case SUMMARY_STATISTICS:
                return SectionBuilderUtils.getConsensusData(summaryStatisticsBySample,
                        isSingleSample(), sectionData);
            case READ_LENGTH_DISTRIBUTION:
                return SectionBuilderUtils.getConsensusData(readLengthSummariesBySample,
                        isSingleSample(), sectionData);
        }
        return sectionData;
    }

    /**
     * Builds the list in the order of the SUMMARY_STATISTICS columns: data sets, reads,
     * paired-read percentage, bases. When the source table is missing the list stays empty, and
     * that empty list is still stored for the sample.
     */
    private void addSummaryStatistics(SampleIdentifier sample, ReadsSource source) {
        ReportQuerying reportQuerying = ReportQuerying.forReport(sample.getReport());
        List<Object> values = new ArrayList<>(4);
        switch (source) {
            case TRIM:
                ReportTableQuerying summary = reportQuerying.tryForTable(TrimReportIdentifiers.SUMMARY);
                if (summary != ReportTableQuerying.NULL_INSTANCE) {
                    // For a trim report, the data-set count is the row count of its summary table,
                    // and reads are the sum of its read-count column.
                    values.add(Long.valueOf(summary.getRowCount()));
                    List<Long> numberOfReadsColumn = summary.getLongColumn(TrimReportIdentifiers.numberOfReadsColumn);
                    Long readsCount = numberOfReadsColumn.stream().mapToLong(l -> l).sum();
                    // Both columns are indexed by the same row below, so they must have equal
                    // length. Each row's product is cut to a long before summing, so counts [10,
                    // 20] with lengths [100.0, 150.5] give 1000 + 3010 = 4010 bases.
                    List<Double> lengthColumn = summary.getDecimalColumn(TrimReportIdentifiers.lengthColumn);
                    values.add(readsCount);
                    // The trim report does not provide the percentage of paired reads.
                    values.add(NullType.DOUBLE);
                    // Bases: sum over rows of read count times length
                    values.add(
                            (long)IntStream.range(0,numberOfReadsColumn.size()).
                                mapToLong( i -> (long)(numberOfReadsColumn.get(i) * lengthColumn.get(i))).sum()
                    );
                }
                break;
            // Both QC report kinds read the same summary table and share this code through
            // fall-through.
            case QC_READS_GRAPHICAL:
            case QC_READS_SUPPL:
                ReportTableQuerying readsSummary = reportQuerying.tryForTable(ReportIdentifiers.SUMMARY_ELEMENT);
                if (readsSummary != ReportTableQuerying.NULL_INSTANCE) {
                    // Value cells are text; getCellAsLong parses each one with the locale's
                    // integer format and gives null when the text does not start with a number.
                    Long dataSets = getCellAsLong(readsSummary, ReportIdentifiers.DATA_ROW);
                    values.add(dataSets);
                    Long reads = getCellAsLong(readsSummary, ReportIdentifiers.NUMBER_OF_SEQUENCES_ROW);
                    values.add(reads);
                    // The paired share is computed as a percentage of the parsed reads count.
                    double pairedReads = percentInPairs(readsSummary, reads);
                    values.add(pairedReads);
                    Long totalLength = getCellAsLong(readsSummary, ReportIdentifiers.NUMBER_OF_NUCLEOTIDES_ROW);
                    values.add(totalLength);
                }
        }
        summaryStatisticsBySample.put(sample, values);
    }

    private void addReadLengthDistribution(SampleIdentifier sample, ReadsSource source) {
        ReportQuerying reportQuerying = ReportQuerying.forReport(sample.getReport());
        final List<Number> values;
        // Trim reports use the before-trimming series of their read-length plot. QC reports go
        // through getDataSeriesFromTableOrPlot with the source's column and count column, both
        // read as Long; for the graphical report both are null.
        if (source.equals(ReadsSource.TRIM)) {
            values = getBeforeTrimmingSummaries(reportQuerying, sample);
        } else {
            values = SectionBuilderUtils.getDistributionSummaries(SectionBuilderUtils.getDataSeriesFromTableOrPlot(reportQuerying,
                    source.elementIdentifier, source.column, ReportTableCellQuerying::getLong, source.countColumn, ReportTableCellQuerying::getLong));
        }
        // The summaries go to the inherited updateReadMaxLength before being stored for
        // postprocessData.
        updateReadMaxLength(values);
        readLengthSummariesBySample.put(sample, values);
    }

    /**
     * Returns the summaries of the first data series named exactly "before trimming". When no
     * series has that name, null is passed to getDistributionSummaries.
     */
    private List<Number> getBeforeTrimmingSummaries(ReportQuerying reportQuerying, SampleIdentifier sample) {
        List<DataSeries> dataSeries = SectionBuilderUtils.getDataSeriesFromPlot(reportQuerying, ReadsSource.TRIM.elementIdentifier);
        for (DataSeries ds : dataSeries) {
            if (ds.getName().equals("before trimming")) {
                return SectionBuilderUtils.getDistributionSummaries(ds);
            }
        }
        return SectionBuilderUtils.getDistributionSummaries(null);
    }

    private static Long getCellAsLong(ReportTableQuerying table, ReportTableRowIdentifier row) {
        String cellContent = table.forCell(row, ReportIdentifiers.ValueColumn).getString();
        return parseLongCount(cellContent);
    }

    /**
     * NumberFormat.getIntegerInstance uses the default locale and parses only the leading integer,
     * stopping at the first character it cannot use; in an English locale "1,234 reads" gives
     * 1234. A ParseException, raised when no number starts the text, becomes null.
     */
    private static Long parseLongCount(String cellContent){
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        Number parse = null;
        try {
            parse = numberFormat.parse(cellContent);
        } catch (ParseException e) {
            return null;
        }
        return parse.longValue();

    }

    private static boolean containsInPairs(String cellContent){
        return cellContent.contains("in pairs");
    }

    /**
     * Sums the leading counts of every row outside ReportIdentifiers.SUMMARY_ROWS whose value text
     * contains "in pairs", and returns that sum as a percentage of nofSequences. Example: rows
     * "600 in pairs" and "200 in pairs" with 1000 sequences give 100 * 800 / 1000 = 80.0.
     */
    private static double percentInPairs(ReportTableQuerying table, long nofSequences) {
        double inPairs = 0;
        for (ReportTableRowIdentifier row : table.getRowIdentifiers()) {
            if (ReportIdentifiers.SUMMARY_ROWS.contains(row)) {
                continue;
            }
            String cellString = table.forCell(row, ReportIdentifiers.ValueColumn).getString();
            if (containsInPairs(cellString)) {
                inPairs += parseLongCount(cellString);
            }
        }
        return (100 * inPairs) / nofSequences;
    }

    @Override
    public List<Section> getSubsections() {
        return Arrays.stream(ReadsSectionType.values()).collect(Collectors.toList());
    }

    /**
     * Both constants have one element, so the id and n arguments are ignored;
     * READ_LENGTH_DISTRIBUTION is the only one that is plottable and reported as a read-length
     * distribution.
     */
    private static enum ReadsSectionType implements SectionReadLength {

        SUMMARY_STATISTICS      ("Summary statistics",      "summary",          summaryStatsElementId,      List.of(
                                                                                                                    Pair.of("Data sets (#)", dataSetsColumn),
                                                                                                                    Pair.of("Reads (#)", readsColumn),
                                                                                                                    Pair.of("Paired reads (%)", pairedReadsColumn),
                                                                                                                    Pair.of("Bases (#)", basesColumn)
                                                                                                            )),
        /**
         * Its columns come from SectionBuilderUtils.getDistributionColumns, while the values
         * stored for it come from getDistributionSummaries.
         */
        READ_LENGTH_DISTRIBUTION("Read length distribution", "read.length",      readLengthElementId,        SectionBuilderUtils.getDistributionColumns());

        private final String caption;
        private final String keySuffix;
        private final int elementCount = 1;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;

        private ReadsSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier, List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
            this.caption = caption;
            this.keySuffix = keySuffix;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
        }

        @Override
        public String getCaption() {
                return caption;
            }

        @Override
        public String getKey() {
                return "qiagen.gxwb.summary.reads.section." + keySuffix;
            }

        @Override
        public int getNumberOfElements() {
                return elementCount;
            }

        @Override
        public ReportElementIdentifier getElementIdentifier(int id) {
            return elementIdentifier;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int id) {
            return tableColumns;
        }

        @Override
        public boolean couldBePlot(int n) {
            return equals(READ_LENGTH_DISTRIBUTION);
        }

        @Override
        public String getPlotYTitle(int n) {
            return "Read length";
        }

        @Override
        public boolean isReadLengthDistribution(int n) {
            return equals(READ_LENGTH_DISTRIBUTION);
        }

    }

    /**
     * Report kinds a sample may carry, each with the identifier it is recognised by and the
     * element holding read lengths. column and countColumn are set only for the supplementary QC
     * report; TRIM reads its plot through getBeforeTrimmingSummaries and does not use them.
     */
    private static enum ReadsSource {
        QC_READS_GRAPHICAL(
            ReportIdentifiers.GRAPHICAL_REPORT_IDENTIFIER,
            ReportIdentifiers.LENGTHS_ELEMENT,
            null,
            null
        ),
        QC_READS_SUPPL(
            ReportIdentifiers.SUPPLEMENTARY_REPORT_IDENTIFIER,
            ReportIdentifiers.LENGTHS_ELEMENT,
            ReportIdentifiers.SEQUENCE_LENGTH_COLUMN,
            ReportIdentifiers.ABS_COLUMN
        ),
        TRIM(
            TrimReportIdentifiers.REPORT,
            TrimReportIdentifiers.readLengthElement,
            null,
            null
        );

        private final String identifierString;
        private final ReportElementIdentifier elementIdentifier;
        private final ReportTableColumnIdentifier column;
        private final ReportTableColumnIdentifier countColumn;

        private ReadsSource(
                ReportIdentifier id,
                ReportElementIdentifier elementId,
                ReportTableColumnIdentifier column,
                ReportTableColumnIdentifier countColumn) {
            // The identifier is kept as a string because fromReportIdentifier matches sources by
            // string equality.
            this.identifierString = id.getAsString();
            this.elementIdentifier = elementId;
            this.column = column;
            this.countColumn = countColumn;
        }

        /**
         * Searches the constants in order and returns the first with an equal identifier string.
         * Null means the report is none of these kinds, and addValuesFromReport then adds nothing.
         */
        private static ReadsSource fromReportIdentifier(ReportIdentifier id) {
            String identifierString = id.getAsString();
            for (ReadsSource source : ReadsSource.values()) {
                if (identifierString.equals(source.identifierString)) {
                    return source;
                }
            }
            return null;
        }
    }
}
