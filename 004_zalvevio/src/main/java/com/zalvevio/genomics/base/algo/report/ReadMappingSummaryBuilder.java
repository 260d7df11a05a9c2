/*
 * Builds the read mapping summary section by gathering per-sample values from read mapping reports
 * and QC read mapping reports, then reducing them to one row set per subsection.
 * addValuesFromReport is the entry point for each sample and subsection: it detects the report
 * kind and dispatches to a collect method. Each collect method fills one per-sample map with a
 * list whose positions match that subsection's table columns. postprocessData later hands the
 * matching map to SectionBuilderUtils.getConsensusData, so collection for a subsection must happen
 * before its postprocessing. The ReadMappingSection enum supplies each subsection's caption, key,
 * element identifier, columns and plot title.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.HistogramDataSeries;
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
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilderReadLength;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.api.genomics.base.report.SectionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReadMappingSummaryBuilder extends SectionBuilderReadLength {

    /**
     * The flags go unchanged to the parent; this class only reads the single-sample state back
     * through isSingleSample() when postprocessing.
     */
    public ReadMappingSummaryBuilder(ReportElementContainerBuilder reportElementContainerBuilder, boolean forceSingleSample, boolean resequencingOnly, boolean denovoOnly) {
        super(reportElementContainerBuilder, forceSingleSample, resequencingOnly, denovoOnly);
    }

    /**
     * Element identifiers for the combined output; ReadMappingSection passes them as each
     * subsection's element identifier, and the read summary one is public.
     */
    private static final ReportElementIdentifier referencesIdentifier = new ReportElementIdentifier("combined.references");

    public static final ReportElementIdentifier readSummaryIdentifier = new ReportElementIdentifier("combined.read.summary");

    private static final ReportElementIdentifier readLengthIdentifier = new ReportElementIdentifier("combined.read.length");

    private static final ReportElementIdentifier mappedReadLengthIdentifier = new ReportElementIdentifier("combined.mapped.read.length");

    private static final ReportElementIdentifier notMappedReadLengthIdentifier = new ReportElementIdentifier("combined.not.mapped.read.length");

    /**
     * Column identifiers for the combined read summary and paired tables; their order in
     * ReadMappingSection must match the list positions written by collectReadSummary and
     * collectPaired.
     */
    private static final ReportTableColumnIdentifier readsColumn = new ReportTableColumnIdentifier("combined.reads");

    private static final ReportTableColumnIdentifier mappedReadsColumn = new ReportTableColumnIdentifier("combined.mapped.reads");

    private static final ReportTableColumnIdentifier mappedReadsPercColumn = new ReportTableColumnIdentifier("combined.mapped.reads.perc");

    private static final ReportTableColumnIdentifier notMappedReadsColumn = new ReportTableColumnIdentifier("combined.not.mapped.reads");

    private static final ReportTableColumnIdentifier notMappedReadsPercColumn = new ReportTableColumnIdentifier("combined.not.mapped.reads.perc");

    private static final ReportTableColumnIdentifier pairedReadsColumn = new ReportTableColumnIdentifier("combined.paired.reads");

    private static final ReportTableColumnIdentifier brokenReadsColumn = new ReportTableColumnIdentifier("combined.broken.reads");


    /**
     * Per-sample collected rows, one map per subsection; LinkedHashMap keeps samples in the order
     * they were first collected, and a repeat put for the same sample replaces its earlier row.
     */
    private Map<SampleIdentifier, List<Object>> referencesData =  new LinkedHashMap<>();
    private Map<SampleIdentifier, List<Object>> readSummaryData =  new LinkedHashMap<>();
    private Map<SampleIdentifier, List<Object>> readLengthData =  new LinkedHashMap<>();
    /**
     * Only this map holds List<Number>, because getDistributionSummaries' result is stored
     * directly instead of being copied into a List<Object>.
     */
    private Map<SampleIdentifier, List<Number>> mappedLengthData =  new LinkedHashMap<>();
    private Map<SampleIdentifier, List<Object>> notMappedLengthData =  new LinkedHashMap<>();
    private Map<SampleIdentifier, List<Object>> pairedData =  new LinkedHashMap<>();

    @Override
    public String getCaption() {
        return "Read mapping summary";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.summary.read.mapping";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier current, Section section) {
        // Sections from other builders, samples without a report, and reports that are neither
        // kind are ignored, so no row is stored for them.
        if (!(section instanceof ReadMappingSection)) return;

        final Report report = current.getReport();
        if (report == null) return;

        final ReportKind kind = ReportKind.fromReportIdentifier(report.getIdentifier());
        if (kind == null) return;

        // The fall-throughs are deliberate: READ_LENGTH_DISTRIBUTION also collects the read
        // summary and mapped length, and READ_SUMMARTY also collects mapped length, so those maps
        // are filled even when only the earlier subsection is visited.
        switch ((ReadMappingSection) section) {
            case REFERENCES:
                collectReferences(current, kind);
                break;
            case READ_LENGTH_DISTRIBUTION:
                collectReadLength(current, kind);
                // falls through
            case READ_SUMMARTY:
                collectReadSummary(current, kind);
                // falls through
            case MAPPED_LENGTH_DISTRIBUTION:
                collectMappedLength(current, kind);
                break;
            case NOT_MAPPED_LENGTH_DISTRIBUTION:
                collectNotMappedLength(current, kind);
                break;
            case PAIRED:
                collectPaired(current, kind);
                break;
        }
    }

    @Override
    protected SectionData postprocessData(SectionData value, Section section) {
        // Each subsection's map is reduced to consensus data using the single-sample flag; a
        // section from another builder returns the incoming value unchanged.
        if (!(section instanceof ReadMappingSection)) return value;

        switch ((ReadMappingSection) section) {
            case REFERENCES:
                return SectionBuilderUtils.getConsensusData(referencesData, isSingleSample(), value);
            case READ_SUMMARTY:
                return SectionBuilderUtils.getConsensusData(readSummaryData, isSingleSample(), value);
            case MAPPED_LENGTH_DISTRIBUTION:
                return SectionBuilderUtils.getConsensusData(mappedLengthData, isSingleSample(), value);
            case READ_LENGTH_DISTRIBUTION:
                return SectionBuilderUtils.getConsensusData(readLengthData, isSingleSample(), value);
            case NOT_MAPPED_LENGTH_DISTRIBUTION:
                return SectionBuilderUtils.getConsensusData(notMappedLengthData, isSingleSample(), value);
            case PAIRED:
                return SectionBuilderUtils.getConsensusData(pairedData, isSingleSample(), value);
        }
        return value;
    }

    /**
     * Produces the row for the REFERENCES columns in order: count, total length, average length,
     * total consensus length and GC percentage.
     */
    private void collectReferences(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        final List<Object> data = new ArrayList<>(5);
        switch (kind) {
            case READ_MAPPING:
                final ReportTableQuerying summaryTable = report.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
                // A plain read mapping report has no consensus length or GC value, so the last two
                // slots get typed nulls; if the summary table is absent the row stays empty.
                if (summaryTable != ReportTableQuerying.NULL_INSTANCE) {
                    final ReportTableRowIdentifier reference = ReadMappingReportIdentifiers.REFERENCE;
                    data.add(summaryTable.forCell(reference, ReadMappingReportIdentifiers.COUNT).getLong());
                    data.add(summaryTable.forCell(reference, ReadMappingReportIdentifiers.BASES).getLong());
                    data.add(summaryTable.forCell(reference, ReadMappingReportIdentifiers.AVERAGE_LENGTH).getDecimal());
                    data.add(NullType.LONG);
                    data.add(NullType.DOUBLE);
                }
                break;
            case QC_READ_MAPPING:
                final ReportTableQuerying qcMapping = report.tryForTable(QCMappingReportIdentifiers.SUMMARY);
                // QC reports keep each value in a VALUE column keyed by row, so getValueCell is
                // used instead of a direct row and column lookup.
                if (qcMapping != ReportTableQuerying.NULL_INSTANCE) {
                    data.add(getValueCell(qcMapping, QCMappingReportIdentifiers.COUNT).getLong());
                } else {
                    data.add(NullType.LONG);
                }
                final ReportTableQuerying qcReferenceCoverage = report.tryForTable(QCMappingReportIdentifiers.REFERENCE_COVERAGE);
                if (qcReferenceCoverage != ReportTableQuerying.NULL_INSTANCE) {
                    data.add(getValueCell(qcReferenceCoverage, QCMappingReportIdentifiers.TOTAL_REFERENCE_LENGTH).getLong());
                    // The average length is derived from slots 1 and 0, e.g. a total reference
                    // length of 2000 over a count of 4 gives 500.0.
                    data.add(Double.valueOf((Long) data.get(1)) / Double.valueOf((Long) data.get(0)));

                    // The raw cell is stored first and then swapped in place for either its long
                    // value or NullType.LONG, so slot 3 always ends up as a long or a typed null.
                    data.add(getValueCell(qcReferenceCoverage, QCMappingReportIdentifiers.TOTAL_CONSENSUS_LENGTH));
                    if (data.get(3) == ReportTableCellQuerying.NULL_INSTANCE) {
                        data.set(3, NullType.LONG);
                    } else {
                        data.set(3, ((ReportTableCellQuerying) data.get(3)).getLong());
                    }

                    data.add(getValueCell(qcReferenceCoverage, QCMappingReportIdentifiers.PERCENTAGE_GC).getDecimal());
                } else {
                    data.add(NullType.LONG);
                    data.add(NullType.DOUBLE);
                    data.add(NullType.LONG);
                    data.add(NullType.DOUBLE);
                }
                break;
        }

        referencesData.put(current, data);
    }

    /**
     * Produces the READ_SUMMARTY row of total, mapped and not mapped counts, then inserts the two
     * percentages between them.
     */
    private void collectReadSummary(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        final List<Object> data = new ArrayList<>(3);
        switch (kind) {
            case READ_MAPPING:
                final ReportTableQuerying table = report.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
                if (table != ReportTableQuerying.NULL_INSTANCE) {
                    data.add(table.forCell(ReadMappingReportIdentifiers.TOTAL_READS, ReadMappingReportIdentifiers.COUNT).getLong());
                    data.add(table.forCell(ReadMappingReportIdentifiers.MAPPED_READS, ReadMappingReportIdentifiers.COUNT).getLong());
                    data.add(table.forCell(ReadMappingReportIdentifiers.NOT_MAPPED_READS, ReadMappingReportIdentifiers.COUNT).getLong());
                }
                break;
            case QC_READ_MAPPING:
                final ReportTableQuerying qcTable = report.tryForTable(QCMappingReportIdentifiers.SUMMARY);
                if (qcTable != ReportTableQuerying.NULL_INSTANCE) {
                    // QC reports supply only the mapped read count here, so the total and not
                    // mapped slots hold NullType.LONG.
                    data.add(NullType.LONG);
                    data.add(getValueCell(qcTable, QCMappingReportIdentifiers.READ_COUNT).getLong());
                    data.add(NullType.LONG);
                }
                break;
        }

        // The percentages stay typed nulls when the total is unknown, which is always the case for
        // QC reports since slot 0 is NullType.LONG.
        Object mappedPerc = NullType.DOUBLE;
        Object notMappedPerc = NullType.DOUBLE;
        if (data.get(0) != NullType.LONG) {
            final Long total = (Long) data.get(0);

            // Example: 200 total, 150 mapped and 50 not mapped give 75.0 and 25.0; the 100.0
            // factor makes the division floating point.
            mappedPerc = 100.0 * ((Long) data.get(1)) / total;
            notMappedPerc = 100.0 * ((Long) data.get(2)) / total;
        }

        // Inserting at index 2 and then index 4 shifts the later entries, giving [total, mapped,
        // mapped %, not mapped, not mapped %] to match the column order.
        data.add(2, mappedPerc);
        data.add(4, notMappedPerc);

        readSummaryData.put(current, data);
    }

    /**
     * Summarises the read length histogram into the distribution columns and raises the shared
     * maximum read length through updateReadMaxLength.
     */
    private void collectReadLength(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        List<Object> data = null;
        switch (kind) {
            case READ_MAPPING:
                // Values are taken from the length distribution table or plot, reading both the
                // length and count cells as longs.
                final List<Number> distribution = SectionBuilderUtils.getDistributionSummaries(SectionBuilderUtils.getDataSeriesFromTableOrPlot(report,
                        ReadMappingReportIdentifiers.LENGTH_DISTR, ReadMappingReportIdentifiers.LENGTH, ReportTableCellQuerying::getLong,
                        ReadMappingReportIdentifiers.COUNT, ReportTableCellQuerying::getLong));
                updateReadMaxLength(distribution);

                data = new ArrayList<>(distribution);
                break;
            case QC_READ_MAPPING:
                // QC reports carry no overall read length distribution, so all six slots are
                // NullType.DOUBLE; this list is immutable, unlike the copied list in the other
                // branch.
                data = Collections.nCopies(6, NullType.DOUBLE);
                break;
        }
        readLengthData.put(current, data);
    }

    /**
     * Unlike the other length collectors, both report kinds yield a real distribution here, and
     * both pass through updateReadMaxLength.
     */
    private void collectMappedLength(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        DataSeries dataSeries = null;
        switch (kind) {
            case READ_MAPPING:
                dataSeries = SectionBuilderUtils.getDataSeriesFromTableOrPlot(report,
                        ReadMappingReportIdentifiers.MAPPED_LENGTH_DISTR, ReadMappingReportIdentifiers.LENGTH, ReportTableCellQuerying::getLong,
                        ReadMappingReportIdentifiers.COUNT, ReportTableCellQuerying::getLong);
                break;
            case QC_READ_MAPPING:
                // For QC reports only the first series of the length distribution plot is used; if
                // the plot has none, dataSeries stays null when summarised.
                List<DataSeries> series = SectionBuilderUtils.getDataSeriesFromPlot(report, QCMappingReportIdentifiers.LENGTH_DISTRIBUTION);
                if (!series.isEmpty())
                    dataSeries = series.get(0);
                break;
        }
        final List<Number> data = SectionBuilderUtils.getDistributionSummaries(dataSeries);
        updateReadMaxLength(data);

        mappedLengthData.put(current, data);
    }

    /**
     * Mirrors collectReadLength for reads that did not map, including the max read length update
     * and the six typed nulls for QC reports.
     */
    private void collectNotMappedLength(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        List<Object> data = null;
        switch (kind) {
            case READ_MAPPING:
                final List<Number> distribution = SectionBuilderUtils.getDistributionSummaries(
                        SectionBuilderUtils.getDataSeriesFromTableOrPlot(report,
                            ReadMappingReportIdentifiers.UNMAPPED_LENGTH_DISTR, ReadMappingReportIdentifiers.LENGTH, ReportTableCellQuerying::getLong,
                            ReadMappingReportIdentifiers.COUNT, ReportTableCellQuerying::getLong));
                updateReadMaxLength(distribution);
                data = new ArrayList<>(distribution);
                break;
            case QC_READ_MAPPING:
                data = Collections.nCopies(6, NullType.DOUBLE);
                break;
        }

        notMappedLengthData.put(current, data);
    }


    /**
     * Produces the PAIRED row: paired read percentage, broken read percentage, mean distance and
     * standard deviation.
     */
    private void collectPaired(SampleIdentifier current, ReportKind kind) {
        final ReportQuerying report = ReportQuerying.forReport(current.getReport());

        // Starts with four NullType.DOUBLE entries in a mutable copy so that individual slots can
        // be replaced with set.
        List<Object> data = new ArrayList<>(Collections.nCopies(4, NullType.DOUBLE));
        // The denominator for both percentages: mapped reads for read mapping reports and the read
        // count for QC reports.
        double totalReads = 0.0;
        // Broken pair counts are gathered as cells so that one or several categories can be summed
        // the same way at the end.
        List<ReportTableCellQuerying> brokenReads = new ArrayList<>();
        switch (kind) {
            case READ_MAPPING:
                final ReportTableQuerying summary = report.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
                if (summary != ReportTableQuerying.NULL_INSTANCE) {
                    totalReads = summary.forCell(ReadMappingReportIdentifiers.MAPPED_READS, ReadMappingReportIdentifiers.COUNT).getLong();
                    // Slot 0 temporarily holds the paired read cell itself; it is turned into a
                    // percentage after the switch.
                    data.set(0, summary.tryForCell(ReadMappingReportIdentifiers.READS_IN_PAIRS, ReadMappingReportIdentifiers.COUNT));
                    brokenReads.add(summary.tryForCell(ReadMappingReportIdentifiers.BROKEN_PAIRED_READS, ReadMappingReportIdentifiers.COUNT));

                    final List<DataSeries> dataSeries = SectionBuilderUtils.getDataSeriesFromPlot(report, ReadMappingReportIdentifiers.PAIRED_DISTANCE_DISTR);
                    // Mean and standard deviation are only filled when the first paired distance
                    // series is a histogram; otherwise slots 2 and 3 stay typed nulls.
                    if (!dataSeries.isEmpty() && dataSeries.get(0) instanceof HistogramDataSeries) {
                        final HistogramDataSeries histogram = (HistogramDataSeries) dataSeries.get(0);
                        data.set(2, histogram.getMean());
                        data.set(3, histogram.getStd());
                    }
                }
                break;
            case QC_READ_MAPPING:
                final ReportTableQuerying qcTable = report.tryForTable(QCMappingReportIdentifiers.SUMMARY);
                if (qcTable != ReportTableQuerying.NULL_INSTANCE) {
                    totalReads = getValueCell(qcTable, QCMappingReportIdentifiers.READ_COUNT).getLong();
                    final ReportTableQuerying pairedTable = report.tryForTable(QCMappingReportIdentifiers.PAIRED_END_SUMMARY);
                    data.set(0, getValueCell(pairedTable, QCMappingReportIdentifiers.READS_IN_ALIGNED));
                    // QC reports split broken pairs into three categories (mate not mapped, mate
                    // on another contig, wrong distance or inverted mate) that are added together
                    // below.
                    brokenReads.add(getValueCell(pairedTable, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_NOT_MAPPED));
                    brokenReads.add(getValueCell(pairedTable, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_MATE_ON_OTHER_CONTIG));
                    brokenReads.add(getValueCell(pairedTable, QCMappingReportIdentifiers.READS_IN_BROKEN_PAIRS_WRONG_DIST_OR_MATE_INV));

                    // tryGetDecimal yields null for a missing value, which is converted to
                    // NullType.DOUBLE so the row never holds a raw null.
                    final Double meanDistance = getValueCell(pairedTable, QCMappingReportIdentifiers.MEAN_DISTANCE).tryGetDecimal();
                    final Double stdDeviation = getValueCell(pairedTable, QCMappingReportIdentifiers.STD_DEVIATION).tryGetDecimal();

                    data.set(2, meanDistance == null ? NullType.DOUBLE : meanDistance);
                    data.set(3, stdDeviation == null ? NullType.DOUBLE : stdDeviation);
                }
                break;
        }

        // Example: 900 paired reads out of 1000 give 90.0, and broken counts of 30, 10 and 20 give
        // 6.0; since totalReads is a double, a zero total gives NaN or Infinity rather than an
        // exception.
        if (data.get(0) != ReportTableCellQuerying.NULL_INSTANCE) {
            data.set(0, 100L * ((ReportTableCellQuerying) data.get(0)).getLong() / totalReads);
            data.set(1, 100L * brokenReads.stream().mapToLong(ReportTableCellQuerying::getLong).sum() / totalReads);
        } else data.set(0, NullType.DOUBLE);

        pairedData.put(current, data);
    }

    /**
     * Looks up the given row in a QC table's VALUE column, returning the table API's null cell
     * when the row is absent.
     */
    static ReportTableCellQuerying getValueCell(ReportTableQuerying report, ReportTableRowIdentifier name) {
        return report.tryForCell(name, QCMappingReportIdentifiers.VALUE);
    }

    @Override
    public List<Section> getSubsections() {
        // Returns every ReadMappingSection in declaration order, which is the order in which the
        // subsections are listed.
        return Arrays.stream(ReadMappingSection.values()).collect(Collectors.toList());
    }

    private enum ReportKind {
        READ_MAPPING,
        QC_READ_MAPPING;

        /**
         * Matches the identifier of the report against the read mapping report and the
         * resequencing QC mapping report; any other report gives null.
         */
        private static ReportKind fromReportIdentifier(ReportIdentifier reportIdentifier) {
            if (reportIdentifier.equals(ReadMappingReportIdentifiers.REPORT)) return ReportKind.READ_MAPPING;
            if (reportIdentifier.equals(QCMappingReportIdentifiers.REPORT_RESEQ)) return ReportKind.QC_READ_MAPPING;
            return null;
        }
    }

    /**
     * Each constant describes one subsection with a single element; the three length distribution
     * constants pass a plot Y title, so only they can be plotted.
     */
    private enum ReadMappingSection implements SectionBuilderReadLength.SectionReadLength {
        /**
         * The last two columns are taken from QC report identifiers because only QC reports supply
         * consensus length and GC values.
         */
        REFERENCES("References", "references", referencesIdentifier,
                List.of(
                        Pair.of("Count", ReadMappingReportIdentifiers.COUNT),
                        Pair.of("Total length", ReadMappingReportIdentifiers.BASES),
                        Pair.of("Average length", ReadMappingReportIdentifiers.AVERAGE_LENGTH),
                        Pair.of("Total consensus length", QCMappingReportIdentifiers.of(QCMappingReportIdentifiers.TOTAL_CONSENSUS_LENGTH)),
                        Pair.of("GC (%)", QCMappingReportIdentifiers.of(QCMappingReportIdentifiers.PERCENTAGE_GC))
                )),
        READ_SUMMARTY("Reads summary", "reads.summary", readSummaryIdentifier,
                List.of(
                        Pair.of("Reads (#)", readsColumn),
                        Pair.of("Mapped reads (#)", mappedReadsColumn),
                        Pair.of("Mapped reads (%)", mappedReadsPercColumn),
                        Pair.of("Not mapped reads (#)", notMappedReadsColumn),
                        Pair.of("Not mapped reads (%)", notMappedReadsPercColumn)
                )),
        READ_LENGTH_DISTRIBUTION("Read length distribution", "read.length", readLengthIdentifier,
        SectionBuilderUtils.getDistributionColumns(),
        "Read length"),
        MAPPED_LENGTH_DISTRIBUTION("Mapped reads length distribution", "mapped.read.length", mappedReadLengthIdentifier,
        SectionBuilderUtils.getDistributionColumns(),
        "Read length"),
        /**
         * Unlike the others, this subsection uses the QC paired end summary identifier as its
         * element identifier instead of a combined one.
         */
        PAIRED("Mapped paired reads", "mapped.paired", QCMappingReportIdentifiers.PAIRED_END_SUMMARY,
                List.of(
                        Pair.of("Paired reads (%)", pairedReadsColumn),
                        Pair.of("Broken reads (%)", brokenReadsColumn),
                        Pair.of("Mean distance", CombinedReportIdentifiers.MEAN),
                        Pair.of("Standard deviation", CombinedReportIdentifiers.STD)
                )),
        NOT_MAPPED_LENGTH_DISTRIBUTION("Not mapped reads length distribution", "not.mapped.read.length", notMappedReadLengthIdentifier,
        SectionBuilderUtils.getDistributionColumns(),
        "Read length");

        private final String caption;
        private final String keySuffix;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
        private final String plotYTitle;

        ReadMappingSection(String caption, String subkey,
                           ReportElementIdentifier elementIdentifier, List<Pair<String, ReportTableColumnIdentifier>> tableColumns,
                           String plotYTitle)
        {
            this.caption = caption;
            keySuffix = subkey;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
        }

        /**
         * Used by the table-only subsections; the empty plot title makes couldBePlot return false.
         */
        ReadMappingSection(String caption, String subkey,
                           ReportElementIdentifier elementIdentifier, List<Pair<String, ReportTableColumnIdentifier>> tableColumns )
        {
            this(caption, subkey, elementIdentifier, tableColumns, "");
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // Extends the builder key with a dot and this subsection's suffix, for example the
            // suffix "references" for REFERENCES.
            return "qiagen.gxwb.summary.read.mapping." + keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            // Every subsection has exactly one element, so the index is ignored here and in the
            // other per-index getters.
            return elementIdentifier;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int index) {
            return tableColumns;
        }

        @Override
        public boolean couldBePlot(int index) {
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return plotYTitle;
        }

        @Override
        public boolean isReadLengthDistribution(int index) {
            // True for READ_LENGTH_DISTRIBUTION, MAPPED_LENGTH_DISTRIBUTION and
            // NOT_MAPPED_LENGTH_DISTRIBUTION, the subsections whose rows come from distribution
            // summaries.
            return equals(READ_LENGTH_DISTRIBUTION) || equals(MAPPED_LENGTH_DISTRIBUTION) || equals(NOT_MAPPED_LENGTH_DISTRIBUTION);
        }
    }
}
