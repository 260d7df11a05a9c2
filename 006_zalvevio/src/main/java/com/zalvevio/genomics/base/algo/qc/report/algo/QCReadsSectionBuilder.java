/*
 * Builds the reads section of a combined report from NGS QC reports, registering itself in a
 * static block for the graphical and supplementary QC report identifiers. For each sample and
 * subsection, addValuesFromReport first has the shared Summary cache read counts, read length and
 * per-position coverage for that sample. It then dispatches on the subsection enum to pull a
 * table, a plot or per-read-type data and adds a row or per-base summary at a fixed element index.
 * Data is looked up first as one mixed series and otherwise per ReadType through suffixed columns
 * or elements, then merged by weighting each type with its read count or coverage and normalizing.
 * QCReadsSubsectionEnum fixes each subsection's caption, key and element layout, QCReadsSubsection
 * adapts it to the section framework, and QCSummaryTableColumnDefinition extracts the summary
 * table values.
 */
package com.zalvevio.genomics.base.algo.qc.report.algo;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderReadLength;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.PlotOrTableContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotDefinition;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableDefinition;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.qc.NgsQcReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.genomics.base.algo.qc.analysis.CountersPerReadType;
import com.zalvevio.genomics.base.algo.qc.report.NgsQcReportCalculator;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.function.TriFunction;

/**
 * Section builder for NGS QC report reads sections
 *
 */

final class QCReadsSectionBuilder extends SectionBuilderReadLength {

    /**
     * Key for reads section
     */
    private static final String KEY = "qiagen.gxwb.qc.reads.section";



    /**
     * Element index for each nucleotide column. The order A, T, C, G matches both the order of the
     * NUCLEOTIDE plot definitions and the keys of NUCLEOTIDE_SHORT, so a nucleotide's row, plot
     * element and x label share one index.
     */
    private static final Map<ReportTableColumnIdentifier, Integer> NUCLEOTIDE_COLUMNS =
            Map.of(
                    NgsQcReportIdentifiers.ADENINE, 0,
                    NgsQcReportIdentifiers.THYMINE, 1,
                    NgsQcReportIdentifiers.CYTOSINE, 2,
                    NgsQcReportIdentifiers.GUANINE, 3
            );

    /**
     * One-letter labels returned by getPlotXLabel for the NUCLEOTIDE subsection, keyed by the same
     * element indices as NUCLEOTIDE_COLUMNS.
     */
    private static final Map<Integer, String> NUCLEOTIDE_SHORT =
            Map.of(0, "A",
                   1, "T",
                   2, "C",
                   3, "G");

    static {
        /* Register this builder for the graphical and supplementary QC reports */
        SectionBuilderRegistry.registerSectionBuilder(QCReadsSectionBuilder::new,
                NgsQcReportIdentifiers.GRAPHICAL,
                NgsQcReportIdentifiers.SUPPLEMENTARY);
    }

    /*
     * Per-sample summary data, filled in addValuesFromReport and shared by the subsection calculations
     */
    private final Summary summary = new Summary();


    /**
     * Instances are created through the QCReadsSectionBuilder::new factory registered in the
     * static block; per-sample state lives in the summary field, so each instance caches only the
     * samples it has processed itself.
     */
    public QCReadsSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    /**
     * Method to call at startup to trigger the static registration
     */
    public static void registerQCReadsSectionBuilder() {
    }

    /* Overridden methods */
    @Override
    public String getAlgoClassKey() {
        return "sequencing_qc_report";
    }

    @Override
    public String getCaption() {
        return NgsQcReportAlgo.NAME_FOR_COMBINE_REPORT;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Overridden to get the maximum read length
     *
     * @param sectionReports
     *            reports on which the section will be calculated
     */
    @Override
    protected void determineMaxReadLength(Collection<? extends SampleIdentifier> sectionReports) {
        // Samples carrying the partial-info annotation are skipped because their reports cannot
        // supply a read-length distribution; each remaining report contributes to the running
        // maximum through updateReadMaxLength.
        for (SampleIdentifier sectionReport : sectionReports) {
            if (NgsQcReportCalculator.hasPartialInfoAnnotation(sectionReport)) {
                continue;
            }
            Report report = sectionReport.getReport();
            ReportIdentifier identifier = report.getIdentifier();

            // QC reports are read directly, combined or sample reports are read through the
            // LENGTHS subsection inside doWithCombineReportQuerying, and reports of any other kind
            // are ignored.
            if (NgsQcReportIdentifiers.GRAPHICAL.equals(identifier)
                    || NgsQcReportIdentifiers.SUPPLEMENTARY.equals(identifier)) {
                determineMaxReadLengthFromQcReport(report, identifier);
            } else if (CombinedReportTools.isCombinedOrSampleReport(identifier)) {
                // A fresh LENGTHS subsection serves as the primary source of the read length,
                // while getSubsections supplies a new instance of every subsection.
                QCReadsSubsection primaryReadLengthSection = new QCReadsSubsection(QCReadsSubsectionEnum.LENGTHS);
                List<? extends QCReadsSubsection> readLengthSubSections = getSubsections();
                doWithCombineReportQuerying(() -> determineMaxReadLengthFromCombinedReport(primaryReadLengthSection,
                        readLengthSubSections, sectionReport, report));

            }
        }
    }

    /**
     * Picks the read-length series that matches the report kind, reduces it to distribution
     * summaries and lets updateReadMaxLength compare them with the running maximum. Any identifier
     * other than graphical or supplementary raises IllegalArgumentException.
     */
    private void determineMaxReadLengthFromQcReport(Report report, ReportIdentifier identifier) {
        DataSeries ds;
        if (NgsQcReportIdentifiers.GRAPHICAL.equals(identifier)) {
            ds = getReadLengthDataSeriesFromGraphical(report);
        } else if (NgsQcReportIdentifiers.SUPPLEMENTARY.equals(identifier)) {
            ds = getReadLengthDataSeriesFromSupplemental(report);
        } else {
            throw new IllegalArgumentException("Unexpected type of report " + identifier);
        }

        // Same summary calculation as addReadLengthDistribution, so the maximum and the rows added
        // later are derived from identical values.
        List<Number> rows = SectionBuilderUtils.getDistributionSummaries(ds);
        updateReadMaxLength(rows);
    }

    /**
     * Adds one sample's values for one subsection. Only QCReadsSubsection sections are handled,
     * and partial-info samples add nothing. summary.process must run before the switch because the
     * helpers read read counts, read length and coverage from the cache; it computes them once per
     * sample and reuses them for every later subsection of that sample.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (section instanceof QCReadsSubsection) {
            QCReadsSubsection qcSubSection = (QCReadsSubsection)section;
            if (NgsQcReportCalculator.hasPartialInfoAnnotation(id)) {
                return; //Cannot extract summary information
            }
            summary.process(id);

            // The int argument in each call is the element index inside the subsection:
            // per-sequence data goes to element 0 and per-base data to element 1, matching the
            // order of the plot definitions in QCReadsSubsectionEnum. The two doubles give the x
            // range of the interval columns, 0 to 100 for percentages and 0 to 65 for PHRED
            // scores.
            switch (qcSubSection.subsection) {
            case SUMMARY:
                addReadsSummary(id);
                break;
            case LENGTHS:
                addReadLengthDistribution(id);
                break;
            case COVERAGE:
                addCoveragePerBase(id);
                break;
            case GC:
                addSummariesAcrossType(id,
                        NgsQcReportIdentifiers.SEQWISE_GC_CONTENT,
                        NgsQcReportIdentifiers.GC_CONTENT,
                        0,
                        0.0,
                        100.0);
                addBaseSummariesAcrossType(id,
                        NgsQcReportIdentifiers.BASEWISE_GC_CONTENT,
                        NgsQcReportIdentifiers.PERCENTAGE,
                        1);
                break;
            case AMBIGOUS:
                addSummariesAcrossType(id,
                        NgsQcReportIdentifiers.SEQWISE_AMBIGUOUS_BASE_CONTENT,
                        NgsQcReportIdentifiers.AMBIGUOUS_BASES,
                        0,
                        0.0,
                        100.0);
                addBaseSummariesAcrossType(id,
                        NgsQcReportIdentifiers.BASEWISE_AMBIGUOUS_BASE_CONTENT,
                        NgsQcReportIdentifiers.PERCENTAGE,
                        1);
            break;
            case QUALITY:
                addSummariesAcrossType(id,
                        NgsQcReportIdentifiers.SEQWISE_QDIST,
                        NgsQcReportIdentifiers.AVERAGE_PHRED_SCORE,
                        0,
                        0.0,
                        65.0);
                // Per-base quality is taken from the median column of one series by base position,
                // without the read-type weighting the other per-base plots use, and is summarized
                // up to the cached read length.
                addBaseSummaries(id,
                        NgsQcReportIdentifiers.BASEWISE_QDIST,
                        NgsQcReportIdentifiers.BASE_POSITION,
                        ReportTableCellQuerying::getLong,
                        NgsQcReportIdentifiers.MEDIAN,
                        ReportTableCellQuerying::getLong,
                        1,
                        summary.getReadLength(id));
                break;
            case NUCLEOTIDE:
                // Each nucleotide goes to its own element, for example GUANINE to index 3, through
                // the shared NUCLEOTIDE_COLUMNS map.
                for (ReportTableColumnIdentifier identifier:
                        List.of(NgsQcReportIdentifiers.ADENINE,
                                NgsQcReportIdentifiers.THYMINE,
                                NgsQcReportIdentifiers.CYTOSINE,
                                NgsQcReportIdentifiers.GUANINE)) {
                    addBaseSummariesAcrossType(id,
                            NgsQcReportIdentifiers.NUCLEOTIDE_CONTRIBUTIONS,
                            identifier,
                            NUCLEOTIDE_COLUMNS.get(identifier));
                }
                break;
            case ENRICHED:
                addEnriched5Mers(id);
                break;
            case DUPLICATION:
                addSummariesAcrossType(id,
                        NgsQcReportIdentifiers.SEQUENCE_DUPLICATION_LEVELS,
                        NgsQcReportIdentifiers.DUPLICATE_COUNT,
                        0,
                        0.0,
                        100.0);
                break;
            // Every constant of QCReadsSubsectionEnum has its own case, so the default adds
            // nothing.
            default:
                break;
            }
        }
    }

    /*=============================================
     * Collect tables or plot into a section table
     *=============================================*/

    private void addReadsSummary(SampleIdentifier id) {
        // Each summary column reads its own row of the SUMMARY table through
        // QCSummaryTableColumnDefinition.getValue; values that cannot be read become typed nulls.
        addValuesForColumns(id, QCSummaryTableColumnDefinition.getAll());
    }

    /**
     * Fetches the read-length series the same way as determineMaxReadLengthFromQcReport and stores
     * its distribution summaries as element 0 of the LENGTHS subsection; only graphical and
     * supplementary reports are accepted.
     */
    private void addReadLengthDistribution(SampleIdentifier id) {
        Report report = id.getReport();
        ReportIdentifier identifier = report.getIdentifier();

        DataSeries ds;
        if (NgsQcReportIdentifiers.GRAPHICAL.equals(identifier)) {
            ds = getReadLengthDataSeriesFromGraphical(report);
        } else if (NgsQcReportIdentifiers.SUPPLEMENTARY.equals(identifier)) {
            ds = getReadLengthDataSeriesFromSupplemental(report);
        } else {
            throw new IllegalArgumentException("Unexpected type of report " + identifier);
        }

        // The distribution summaries become the row values for element 0.
        List<Number> rows = SectionBuilderUtils.getDistributionSummaries(ds);
        addRow(id, rows, 0);
    }

    /* Read length distribution */
    private DataSeries getReadLengthDataSeriesFromGraphical(Report report) {
        ReportQuerying querying = ReportQuerying.forReport(report);

        /* The plot might contain a single series or multiple series; try first this plot (single-series report
         * or combined report) */
        List<DataSeries> dataSeriesFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying,
                NgsQcReportIdentifiers.LENGTHS);
        /* If multiple, attempt to use the series called "total" */
        if (dataSeriesFromPlot.size() == 1) {
            return dataSeriesFromPlot.get(0);
        } else {
            for (DataSeries ds : dataSeriesFromPlot) {
                if ("total".equals(ds.getName())) {
                    return ds;
                }
            }
        }

        /* Unknown plot */
        return null;
    }

    /**
     * Supplementary reports hold read lengths in a table of sequence length against absolute
     * count. The identity transform with no normalization means that, when counts are split by
     * read type, counts at the same length are simply added, e.g. 120 unpaired and 80 R1 reads of
     * length 150 give 200.
     */
    private DataSeries getReadLengthDataSeriesFromSupplemental(Report report) {
        ReportQuerying querying = ReportQuerying.forReport(report);
        return getDataAcrossType(querying,
                NgsQcReportIdentifiers.LENGTHS,
                NgsQcReportIdentifiers.SEQUENCE_LENGTH,
                ReportTableCellQuerying::getLong,
                NgsQcReportIdentifiers.ABS,
                ReportTableCellQuerying::getLong,
                (type, x, y) -> y,
                null);
    }

    /**
     * Convenience overload that builds the querying object from the sample's report and returns
     * the raw per-type map without merging.
     */
    private static Map<ReadType, DataSeries> getDataAcrossType(
            SampleIdentifier id,
            ReportElementIdentifier elementIdentifier,
            ReportTableColumnIdentifier columnIdentifierX,
            Function<ReportTableCellQuerying, Number> getValueX,
            ReportTableColumnIdentifier  columnIdentifierY,
            Function<ReportTableCellQuerying, Number> getValueY) {
        return getDataAcrossType(ReportQuerying.forReport(id.getReport()),
                elementIdentifier, columnIdentifierX, getValueX,
                columnIdentifierY, getValueY);
    }

    /**
     * Collects data either from the table with suffix, or from plot with suffix, or from a plot or table separated
     * by type and combines it into a single {@link DataSeries}
     *
     * @param id                    sample identifier
     * @param identifier            table or plot element identifier
     * @param columnIdentifierX     x column
     * @param getValueX             function to get values from x column
     * @param columnIdentifierY     y column
     * @param getValueY             function to get values from y column
     * @param readLength            length of read
     * @param numberOfReads         number of reads
     * @param coverageData          coverage data
     * @param coverageTotal         Total coverage
     * @return data series combining the data of all read types
     */
    private DataSeries getDataAcrossType(SampleIdentifier id,
            ReportElementIdentifier identifier,
            ReportTableColumnIdentifier columnIdentifierX,
            Function<ReportTableCellQuerying, Number> getValueX,
            ReportTableColumnIdentifier columnIdentifierY,
            Function<ReportTableCellQuerying, Number> getValueY,
            int readLength,
            CountersPerReadType numberOfReads,
            Map<ReadType, Map<Double, Double>> coverageData,
            Map<Double, Double> coverageTotal) {
        // Merges per-type data into one series by a weighted mean. Without coverage, each type's y
        // is weighted by its read count and the sum divided by numberOfReads.getTotal(); with
        // coverage, each y is weighted by that type's coverage at position x and divided by the
        // total coverage there. Example: unpaired 100 reads at 40, R1 50 at 60 and R2 50 at 20 sum
        // to 8000, which a total of 200 turns into 40. A report holding a single series gets it
        // back unweighted.
        ReportQuerying querying = ReportQuerying.forReport(id.getReport());
        long total = numberOfReads.getTotal();
        DataSeries data = getDataAcrossType(querying,
                identifier,
                columnIdentifierX,
                getValueX,
                columnIdentifierY,
                getValueY,
                (type, x, y) -> coverageData == null
                        ? y * numberOfReads.getTotal(type)
                        : y * coverageData.get(type).get(x),
                (x, y) -> coverageTotal == null
                    ? y / total
                        : y / coverageTotal.get(x));
        return data;
    }

    /**
     * Adds the requested table data to the section
     */
    private void addBaseSummariesAcrossType(SampleIdentifier id,
            ReportElementIdentifier identifier,
            ReportTableColumnIdentifier columnIdentifierY,
            int index) {
        // Per-base values by base position are weighted by the cached per-type coverage at each
        // position. Example: at position 10, R1 coverage 0.9 with value 50 and R2 coverage 0.6
        // with value 40 give (45 + 24) / 1.5 = 46. The merged series is then summarized into
        // per-base columns at the given element index up to the cached read length.
        DataSeries data = getDataAcrossType(id,
                identifier,
                NgsQcReportIdentifiers.BASE_POSITION,
                ReportTableCellQuerying::getLong,
                columnIdentifierY,
                ReportTableCellQuerying::getDecimal,
                summary.getReadLength(id),
                summary.getNumberOfReads(id),
                summary.getCoverageData(id),
                summary.getCoverageTotal(id));
        addBaseSummaries(id, data, index, 1.0, summary.getReadLength(id));
    }


    /**
     * Per-sequence distributions take x from the given column and y from the PERCENTAGE column,
     * merged with each read type weighted by its read count; coverage plays no part, so both
     * coverage arguments are null.
     */
    private void addSummariesAcrossType(SampleIdentifier id,
            ReportElementIdentifier identifier,
            ReportTableColumnIdentifier columnIdentifierX,
            int index,
            double xMin,
            double xMax) {
        DataSeries data = getDataAcrossType(id,
                identifier,
                columnIdentifierX,
                ReportTableCellQuerying::getLong,
                NgsQcReportIdentifiers.PERCENTAGE,
                ReportTableCellQuerying::getDecimal,
                0,
                summary.getNumberOfReads(id),
                null,
                null);

        // The boolean passed is true only for the 0 to 100 range, which the GC, ambiguous and
        // duplication calls use; the quality call uses 0 to 65.
        List<Object> summaries = SectionBuilderUtils.getSummariesFromDataSeries(
                data,
                xMin == 0.0 && xMax == 100.0,
                false,
                xMin,
                xMax);
        // For the 0 to 100 range every Number summary is turned into a Double, while non-numeric
        // entries pass through unchanged.
        if (xMin == 0.0 && xMax == 100.0) {
            summaries = summaries.stream()
                .map(s -> s instanceof Number ? ((Number)s).doubleValue() : s)
                .collect(Collectors.toList());
        }
        addRow(id, summaries, index);
    }

    /**
     * Coverage per base position is added across read types without weighting or normalization, so
     * R1 and R2 coverage at one position are summed; the result fills element 0.
     */
    private void addCoveragePerBase(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        DataSeries data;
        data = getDataAcrossType(querying,
                NgsQcReportIdentifiers.COVERAGE,
                NgsQcReportIdentifiers.BASE_POSITION,
                ReportTableCellQuerying::getLong,
                NgsQcReportIdentifiers.PERCENTAGE,
                ReportTableCellQuerying::getDecimal,
                (type, x, y) -> y,
                (x, y) -> y);
        addBaseSummaries(id, data, 0, 1.0, summary.getReadLength(id));
    }

    /**
     * Adds one element per ENRICHED plot definition, in declared order: unpaired, R1, R2 and the
     * unsuffixed source. Supplementary reports supply the series from the KMER0 column of the
     * source table, other reports from the first series of the source plot. When neither is found,
     * null is passed on for that element's index.
     */
    private void addEnriched5Mers(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        /* Note that plot contents for enriched are special in that 1 report may contain more than one series */
        List<? extends SubsectionPlotDefinition> plotDefinitions =
                QCReadsSubsectionEnum.ENRICHED.plotContents.getPlotDefinitions();
        for (int index = 0; index < plotDefinitions.size(); index++) {
            SubsectionPlotDefinition plotDefinition = plotDefinitions.get(index);
            ReportElementIdentifier sourceIdentifier = plotDefinition.getSourceElementIdentifier();
            DataSeries data = null;
            if (id.getReport().getIdentifier().equals(
                    NgsQcReportIdentifiers.SUPPLEMENTARY)) {
                /* try values from table */
                data = SectionBuilderUtils.getDataSeriesFromTable(querying,
                        sourceIdentifier,
                        NgsQcReportIdentifiers.BASE_POSITION,
                        ReportTableCellQuerying::getLong,
                        NgsQcReportIdentifiers.KMER0,
                        ReportTableCellQuerying::getDecimal);
            } else {
                /* Use the first data series from the plot, if any */
                List<DataSeries> dataFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, sourceIdentifier);
                if (!dataFromPlot.isEmpty()) {
                    data = dataFromPlot.get(0);
                }
            }
            addBaseSummaries(id, data, index, summary.getReadLength(id));
        }
    }

    /**
     * Returns one new subsection per enum constant in declaration order; each call creates new
     * objects.
     */
    @Override
    public List<? extends QCReadsSubsection> getSubsections() {
        return Arrays.stream(QCReadsSubsectionEnum.values())
            .map(s -> new QCReadsSubsection(s))
            .collect(Collectors.toList());
    }

    /**
     * Extract simple number from NGS QC Report table
     *
     * @param table         table
     * @param rowIdentifier row
     * @return value, or null if it cannot be parsed
     */
    static Long extractNumber(ReportTableQuerying table, ReportTableRowIdentifier rowIdentifier) {
        // Reads the VALUE cell of the given row as text and parses its leading integer.
        String s = table.forCell(rowIdentifier, NgsQcReportIdentifiers.VALUE).getString();
        return extractNumber(s);

    }

    /**
     * Uses the default locale's integer format, which parses only the leading number and stops at
     * a decimal point or trailing text; in an English locale "1,234 reads" yields 1234 and "12.7"
     * yields 12. Text that does not start with a number gives null.
     */
    private static Long extractNumber(String s) {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        Number number;
        try {
            number = formatter.parse(s);
        } catch (ParseException e) {
            return null;
        }
        return number.longValue();
    }

    /**
     * Extracts the percent of reads that are paired from the NGS QC Report table.
     *
     * The paired counts are embedded in the value strings of the non-summary rows.
     *
     * @param table             ngs qc reading table
     * @param totalSequences    total number of sequences
     * @return percentage of paired reads
     */
    private static double extractPaired(ReportTableQuerying table, long totalSequences) {
        // Adds the leading counts of all non-summary rows whose value mentions pairs and returns
        // them as a percentage of totalSequences. Example: two such rows counting 3,000 and 1,000
        // with 8,000 sequences give 50.0. Because the sum is a double, a total of zero yields NaN
        // or infinity instead of an exception.
        double totalPaired = 0;

        for (ReportTableRowIdentifier rowIdentifier: table.getRowIdentifiers()) {
            if (NgsQcReportIdentifiers.SUMMARY_IDS.contains(rowIdentifier)) {
                continue;
            }
            String s = table.forCell(rowIdentifier, NgsQcReportIdentifiers.VALUE).getString();
            if (isPaired(s)) {
                totalPaired += extractNumber(s);
            }
        }
        return 100.0 * totalPaired / totalSequences;
    }

    /**
     * Case-sensitive substring test on the row's value text.
     */
    private static boolean isPaired(String s) {
        return s.contains("in pairs");
    }

    /**
     * Gathers either from a single series, from multiple series collected under reads type, or from a different table
     *
     * @param querying          the report query
     * @param elementIdentifier element
     * @param columnIdentifierX column identifier x
     * @param getValueX         x value getter
     * @param columnIdentifierY column identifier y
     * @param getValueY         y value getter
     * @param transform         transformation of values
     * @param normalize         normalization
     * @return the combined data series
     */
    private static DataSeries getDataAcrossType(ReportQuerying querying,
            ReportElementIdentifier elementIdentifier,
            ReportTableColumnIdentifier columnIdentifierX,
            Function<ReportTableCellQuerying, Number> getValueX,
            ReportTableColumnIdentifier columnIdentifierY,
            Function<ReportTableCellQuerying, Number> getValueY,
            TriFunction<ReadType, Double, Double, Double> transform,
            BiFunction<Double, Double, Double> normalize) {
        // A map with exactly one entry, whether a mixed series or a single read type, is returned
        // unchanged, so transform and normalize are skipped. Otherwise transformed y values are
        // summed per x over the read types in ReadType order, x values are sorted ascending and
        // normalize is applied to each sum. With no data at all the map is empty and an empty
        // series is built rather than null.
        Map<ReadType, DataSeries> dataAcrossType = getDataAcrossType(querying,
                elementIdentifier,
                columnIdentifierX,
                getValueX,
                columnIdentifierY,
                getValueY);

        if (dataAcrossType.size() == 1) {
            return dataAcrossType.values().iterator().next();
        }
        Map<Double, Double> values = new HashMap<>();
        for (ReadType type: ReadType.values()) {
            DataSeries dataType = dataAcrossType.get(type);
            if (dataType != null) {
                for (int i = 0; i < dataType.getLength(); i++) {
                    double x = dataType.getX(i);
                    double y = dataType.getY(i);
                    // Positions from different types merge only when their x doubles are equal; an
                    // absent key starts from 0.
                    values.compute(x, (k, v) -> (v == null ? 0 : v) + transform.apply(type, x, y));
                }
            }
        }

        // Sorting restores the ascending x order that the HashMap does not keep.
        List<Double> x = values.keySet().stream().sorted().collect(Collectors.toList());
        double[] xs = new double[x.size()];
        double[] ys = new double[x.size()];
        for (int i = 0; i < x.size(); i++) {
            xs[i] = x.get(i);
            ys[i] = values.get(xs[i]);
            if (normalize != null) {
                ys[i] = normalize.apply(xs[i], ys[i]);
            }
        }
        return SectionBuilderUtils.getDataSeries(xs, ys);
    }

    /**
     * Look for separate data series with suffixes for each {@link ReadType}, unless mixed-type appears first
     *
     * @param querying          report query
     * @param elementIdentifier report element for suffix
     * @param columnIdentifierX x column identifier
     * @param getValueX         x column value getter
     * @param columnIdentifierY y column identifier
     * @param getValueY         y column value getter
     * @return                  mapping read types and/or a single value for the data series
     */
    private static Map<ReadType, DataSeries> getDataAcrossType(ReportQuerying querying,
            ReportElementIdentifier elementIdentifier,
            ReportTableColumnIdentifier columnIdentifierX,
            Function<ReportTableCellQuerying, Number> getValueX,
            ReportTableColumnIdentifier columnIdentifierY,
            Function<ReportTableCellQuerying, Number> getValueY) {

        // The unsuffixed element and columns are tried first; if found, the series is stored under
        // the null key to mark data not split by type, and no per-type lookup is made. Otherwise
        // each ReadType is looked up and types without data are left out, so the map may be empty.
        DataSeries data = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying,
                elementIdentifier,
                columnIdentifierX,
                getValueX,
                columnIdentifierY,
                getValueY);
        Map<ReadType, DataSeries> dataAcrossType = new HashMap<>();
        if (data == null) {
            for (ReadType type: ReadType.values()) {
                DataSeries dataType = getDataAcrossType(type,
                        querying,
                        elementIdentifier,
                        columnIdentifierX,
                        getValueX,
                        columnIdentifierY,
                        getValueY);
                if (dataType != null) {
                    dataAcrossType.put(type, dataType);
                }
            }
        } else {
            dataAcrossType.put(null, data);
        }
        return dataAcrossType;
    }

    /**
     * Looks first for a Y column carrying the type's suffix in the shared element, then for an
     * element carrying the type's suffix with the plain Y column; null if neither exists.
     */
    private static DataSeries getDataAcrossType(ReadType type,
            ReportQuerying querying,
            ReportElementIdentifier elementIdentifier,
            ReportTableColumnIdentifier columnIdentifierX,
            Function<ReportTableCellQuerying, Number> getValueX,
            ReportTableColumnIdentifier columnIdentifierY,
            Function<ReportTableCellQuerying, Number> getValueY) {
        DataSeries dataType;
        dataType = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying,
                elementIdentifier,
                columnIdentifierX,
                getValueX,
                NgsQcReportIdentifiers.withSuffix(columnIdentifierY, type),
                getValueY);
        if (dataType == null) {
            dataType = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying,
                    NgsQcReportIdentifiers.withSuffix(elementIdentifier, type),
                    columnIdentifierX,
                    getValueX,
                    columnIdentifierY,
                    getValueY);
        }
        return dataType;
    }



    /**
     * Splits the total read count by the paired percentage: the unpaired part is reads times (100
     * - paired) / 100, and the rest is halved between R1 and R2. Example: 1,000 reads with 60%
     * paired give 400 unpaired and 300 for each mate, each share rounded separately. The report
     * needs a SUMMARY table, because an empty summary list makes get(1) throw
     * IndexOutOfBoundsException.
     */
    private CountersPerReadType getNumberOfReads(SampleIdentifier id) {
        List<Number> summary = getQcSummary(queryReport(id.getReport()));
        int reads = summary.get(1).intValue();
        double percentPaired = summary.get(2).doubleValue();
        double unpaired = reads * (100 - percentPaired) / 100;
        double r12 = (reads - unpaired) / 2;
        return new CountersPerReadType(Math.round(unpaired), Math.round(r12), Math.round(r12));
    }

    /**
     * Gets the QC Summary information needed for general calculations
     *
     * @param querying report query
     * @return summary values, empty if the report has no summary table
     */
    private static List<Number> getQcSummary(ReportQuerying querying) {
        // Returns an empty list when the report has no SUMMARY table; otherwise the four values in
        // the order noted.
        List<Number> readSummary = new ArrayList<>(4); // index 0 = data, 1 = total reads, 2 = % paired, 3 = nucleotides
        ReportTableQuerying summaryTable = querying.tryForTable(NgsQcReportIdentifiers.SUMMARY);
        // tryForTable signals a missing table with the shared NULL_INSTANCE, compared here by
        // identity.
        if (summaryTable != ReportTableQuerying.NULL_INSTANCE) {
            readSummary.add(extractNumber(summaryTable, NgsQcReportIdentifiers.DATA));
            Long totalSequences = extractNumber(summaryTable, NgsQcReportIdentifiers.SEQ_NO);
            readSummary.add(totalSequences);
            readSummary.add(extractPaired(summaryTable, totalSequences));
            readSummary.add(extractNumber(summaryTable, NgsQcReportIdentifiers.NUC_NO));
        }
        return readSummary;
    }

    /**
     * Convenience overload querying the sample's own report.
     */
    private DataSeries getReadLength(SampleIdentifier id, ReportElementIdentifier identifier) {
        return getReadLength(queryReport(id.getReport()), identifier);
    }

    /**
     * A plot with no series falls back to the table of sequence lengths against absolute counts,
     * summed across read types; one series is used as is, several resolve to the one named total,
     * and otherwise null is returned. Summary.process takes the largest x of this series as the
     * read length.
     */
    private static DataSeries getReadLength(ReportQuerying querying, ReportElementIdentifier identifier) {
        List<DataSeries> dataSeriesFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, identifier);
        if (dataSeriesFromPlot.size() == 0) {
            return getDataAcrossType(querying,
                    identifier,
                    NgsQcReportIdentifiers.SEQUENCE_LENGTH,
                    ReportTableCellQuerying::getLong,
                    NgsQcReportIdentifiers.ABS,
                    ReportTableCellQuerying::getLong,
                    (type, x, y) -> y,
                    null);
        } else if (dataSeriesFromPlot.size() == 1) {
            return dataSeriesFromPlot.get(0);
        }
        for (int i = 0; i < dataSeriesFromPlot.size(); i++) {
            if (dataSeriesFromPlot.get(i).getName().equals("total")) {
                return dataSeriesFromPlot.get(i);
            }
        }
        return null;
    }


    /*===============================================================================
     * Section definition.
     *=============================================================================*/

    /**
     * Instances define the content of a subsection (also on an enum data type)
     */
    public enum QCReadsSubsectionEnum implements PlotOrTableContents {
        /**
         * SUMMARY is the only table-based subsection; its columns are the
         * QCSummaryTableColumnDefinition constants.
         */
        SUMMARY("Summary",
                "summary",
                SubsectionTableContents.of(List.of(
                        SubsectionTableDefinition.of(NgsQcCombinedReportIdentifiers.SUMMARY,
                        QCSummaryTableColumnDefinition.getAll())))
                ),
        /**
         * LENGTHS has one plot element summarized as a distribution with LONG columns, filled by
         * addReadLengthDistribution.
         */
        LENGTHS("Read length distribution",
                "read.length",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.LENGTHS, "Read length")),
                        SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG))),
        /**
         * COVERAGE has a single per-base element with DECIMAL base columns, filled at index 0 by
         * addCoveragePerBase.
         */
        COVERAGE("Coverage",
                "coverage",
                SubsectionPlotContents.of(
                        List.of(
                                SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.COVERAGE,
                                "Mean coverage (%)",
                                "Summarizes the number of sequences that support (cover) the individual base positions.\n"
                                + "p - r: The base positions in the read\n"
                                + "The columns contain the mean number of sequences covering the respective base positions normalized to the total number of sequences"))
                        )) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return true;
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * Element 0 is the per-sequence percentage distribution over interval columns and element
         * 1 the per-base mean, matching the indices used in addValuesFromReport; only element 1 is
         * per base.
         */
        AMBIGOUS("Ambiguous base-content",
                "ambigous.content",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.SEQWISE_AMBIGUOUS_BASE_CONTENT,
                        "Sequences (%)",
                        "Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\n"
                        + "p% - r%: percentage range\n"
                        + "The columns contain the number of sequences featuring particular N-percentages normalized to the total number of sequences")
                                .withTitleSuffix("per-sequence"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.BASEWISE_AMBIGUOUS_BASE_CONTENT,
                        "Mean ambiguous bases (%)",
                        "Summarizes the cumulative coverage of ambiguous bases.\n"
                            + "p - r: The base positions in the read\n"
                            + "The columns contain the mean number of ambiguous bases observed at the base positions normalized to the total number of bases observed at those positions")
                        .withTitleSuffix("per-base")
                        ),
                        SectionBuilderUtils.getIntervalColumns(100, "%", TableColumnValueType.DECIMAL))) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return elementIndex != 0; // only the per-base element
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * Four per-base elements in A, T, C, G order, the same indices as NUCLEOTIDE_COLUMNS and
         * NUCLEOTIDE_SHORT. Only the adenine definition carries explanations; getExplanations
         * rewrites them for the other nucleotides.
         */
        NUCLEOTIDE("Nucleotide contributions",
                "nucleotide.content",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.A,
                        "Mean (%)",
                        "Summarizes the coverages for the four DNA nucleotides.\n"
                                + "p - r: The base positions in the read\n"
                                + "The columns contain the mean number of nucleotides observed per type normalized to the total number of nucleotides observed at those positions")
                            .withTitleSuffix("Adenine"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.T, "Mean (%)")
                            .withTitleSuffix("Thymine"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.C, "Mean (%)")
                            .withTitleSuffix("Cytosine"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.G, "Mean (%)")
                            .withTitleSuffix("Guanine")
                        ))) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return true;
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * Same layout as AMBIGOUS: per-sequence GC distribution at element 0, per-base GC mean at
         * element 1.
         */
        GC("GC-content",
                "gc.content",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.SEQWISE_GC_CONTENT,
                        "Sequences (%)",
                        "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\n"
                        + "p% - r%: percentage range\n"
                        + "The columns contain the number of sequences featuring the particular GC-percentage range normalized to the total number of sequences")
                            .withTitleSuffix("per-sequence"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.BASEWISE_GC_CONTENT,
                                "Mean GC-content (%)",
                                "Summarizes the cumulative coverage of G- and C-bases.\n"
                                + "p - r: The base positions in the read\n"
                                + "The columns contain the mean number of G- and C-bases observed at the base positions normalized to the total number of bases observed at those positions")
                            .withTitleSuffix("per-base")
                        ),
                        SectionBuilderUtils.getIntervalColumns(100, "%", TableColumnValueType.DECIMAL))) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return elementIndex != 0;
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * Open interval columns up to 65 match the 0 to 65 PHRED range passed for the per-sequence
         * element; element 1 holds the per-base median summaries.
         */
        QUALITY("Quality distribution",
                "quality.distribution",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.SEQWISE_QDIST,
                        "Sequences (%)",
                        "Summarizes the distribution of average sequence quality scores. "
                        + "The quality of a sequence is calculated as the arithmetic mean of its base qualities.\n"
                        + "x - y: PHRED range\n"
                        + "The columns contain the number of sequences observed at that qual. score normalized to the total number of sequences")
                            .withTitleSuffix("per-sequence"),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.BASEWISE_QDIST,
                        "Mean median PHRED score",
                        "Summarizes the base-quality distribution along the base positions.\n"
                            + "p - r: The base positions in the read\n"
                            + "The columns contain the mean of the median of quality scores observed at the base positions")
                            .withTitleSuffix("per-base")
                        ),
                        SectionBuilderUtils.getOpenIntervalColumns(65, "", TableColumnValueType.DECIMAL))) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return elementIndex != 0;
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * Four per-base elements, one each for unpaired, R1 and R2 data and one for the unsuffixed
         * source; withSource names the report element each is read from, and addEnriched5Mers
         * fills them in this order. The title suffixes also serve as plot x labels and as the read
         * type named in the explanations.
         */
        ENRICHED("Enriched 5-mer",
                "enriched.5-mer",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcReportIdentifiers.withSuffix(NgsQcCombinedReportIdentifiers.ENRICHED_5MERS, ReadType.UNPAIRED),
                                "Mean coverage (%)",
                        "Summarizes the most-overrepresented 5-mer. The over-representation of a 5-mer is calculated "
                        + "as the ratio of the expected and observed 5-mer frequency. The expected frequency is "
                        + "calculated as product of the empirical nucleotide probabilities that make up the "
                        + "k-mer. (5-mers that contain ambiguous bases are ignored)\n"
                        + "p - r: The base positions in the read\n"
                        + "The columns contain the mean number of times the most enriched 5-mer has been observed at the "
                        + "base positions normalized to all 5-mers observed at those positions")
                            .withTitleSuffix(ReadType.UNPAIRED.toString())
                            .withSource(NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ENRICHED_5MERS,
                                    ReadType.UNPAIRED)),
                        SubsectionPlotDefinition.of(NgsQcReportIdentifiers.withSuffix(NgsQcCombinedReportIdentifiers.ENRICHED_5MERS, ReadType.R1),
                                "Mean coverage (%)")
                            .withTitleSuffix(ReadType.R1.toString())
                            .withSource(NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ENRICHED_5MERS,
                                    ReadType.R1)),
                        SubsectionPlotDefinition.of(NgsQcReportIdentifiers.withSuffix(NgsQcCombinedReportIdentifiers.ENRICHED_5MERS, ReadType.R2),
                                "Mean coverage (%)")
                            .withTitleSuffix(ReadType.R2.toString())
                            .withSource(NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ENRICHED_5MERS,
                                    ReadType.R2)),
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.ENRICHED_5MERS,
                                "Mean coverage (%)")
                                .withTitleSuffix("unknown".toLowerCase())
                                .withSource(NgsQcReportIdentifiers.ENRICHED_5MERS)
                        ))) {
                    @Override
                    public boolean isPerBase(int elementIndex) {
                        return true;
                    }
                    @Override
                    public TableColumnValueType getPerBaseColumnValueType(int elementIndex) {
                        return TableColumnValueType.DECIMAL;
                    }
                },
        /**
         * A single per-sequence element over open interval columns up to 100; it keeps the default
         * isPerBase of false.
         */
        DUPLICATION("Sequence duplication levels",
                "duplication",
                SubsectionPlotContents.of(List.of(
                        SubsectionPlotDefinition.of(NgsQcCombinedReportIdentifiers.SEQUENCE_DUPLICATION_LEVELS,
                        "Relative sequence count",
                        "Summarizes the duplication level distribution. "
                        + "Duplication levels are simply the count of how often a particular sequence has been found.\n"
                        + "x - y: sequence duplication range\n"
                        + "The columns contain the number of sequences that have been found that many times normalized "
                        + "to the number of unique sequences")),
                        SectionBuilderUtils.getOpenIntervalColumns(100, "", TableColumnValueType.DECIMAL)))
            {
                };

        private final String caption;
        private final String key;
        /**
         * Exactly one of tableContents and plotContents is non-null, decided by which constructor
         * a constant uses; QCReadsSubsection branches on this.
         */
        private final SubsectionTableContents tableContents;
        private final SubsectionPlotContents plotContents;

        QCReadsSubsectionEnum(String caption, String key, SubsectionTableContents tableContents) {
            this.caption = caption;
            this.key = key;
            this.tableContents = tableContents;
            this.plotContents = null;
        }
        QCReadsSubsectionEnum(String caption, String key, SubsectionPlotContents plotContents) {
            this.caption = caption;
            this.key = key;
            this.tableContents = null;
            this.plotContents = plotContents;
        }
        /**
         * Default for constants whose elements are all summarized as distributions; per-base
         * constants override both this and getPerBaseColumnValueType.
         */
        public boolean isPerBase(int index) {
            return false;
        }
        /**
         * Reached only for a per-base element of a constant that does not override it.
         */
        public TableColumnValueType getPerBaseColumnValueType(int index) {
            throw new UnsupportedOperationException("This method must be overridden if isPerBase returns true");
        }

        @Override
        public SubsectionTableContents getTableContents() {
            return tableContents;
        }
        @Override
        public SubsectionPlotContents getPlotContents() {
            return plotContents;
        }
        public String getKey() {
            return key;
        }
    }


    /**
     * Define a subsection
     */
    private class QCReadsSubsection extends ReadLengthSubsection
    implements Section {

        /**
         * The enum constant supplying caption, key, contents and per-base rules; the subsection
         * holds no other state of its own.
         */
        private final QCReadsSubsectionEnum subsection;

        private QCReadsSubsection(QCReadsSubsectionEnum subsection) {
            this.subsection = subsection;
        }

        @Override
        public String getCaption() {
            return subsection.caption;
        }

        @Override
        public String getKey() {
            // Joins the section key and the enum key, e.g. KEY followed by .gc.content for GC.
            return getSubSectionKey(subsection);
        }

        @Override
        protected PlotOrTableContents getContents() {
            return subsection;
        }

        /**
         * NUCLEOTIDE elements are labelled A, T, C or G and ENRICHED elements by their title
         * suffix; other subsections get an empty label.
         */
        @Override
        public String getPlotXLabel(int index) {
            if (subsection.equals(QCReadsSubsectionEnum.NUCLEOTIDE)) {
                return NUCLEOTIDE_SHORT.get(index);
            } else if (subsection.equals(QCReadsSubsectionEnum.ENRICHED)) {
                return ((SubsectionPlotDefinition) subsection.plotContents.getPlotDefinitions().get(index))
                        .getTitleSuffix();
            }
            return "";
        }

        /**
         * Returns the explanation lines of the plot element at index; table subsections get none.
         * For nucleotides outside plots and for every enriched element, the first definition's
         * text is rewritten for that element, and for plots the range and column phrases are
         * relabelled as x and y descriptions.
         */
        @Override
        public List<String> getExplanations(int index, boolean forPlot) {
            List<String> explanations = Collections.emptyList();
            if (subsection.tableContents == null && subsection.plotContents != null) {
                SubsectionPlotDefinition plotDefinition =
                        (SubsectionPlotDefinition) subsection.plotContents.getPlotDefinitions().get(index);
                explanations = plotDefinition.getExplanations();

                // Example for the thymine element: the opening becomes coverages for thymine, and
                // the columns line speaks of thymine nucleotides observed.
                if (subsection.equals(QCReadsSubsectionEnum.NUCLEOTIDE) && !forPlot) {
                    // Adapt the first explanation to the nucleotide named in the title
                    String nucleotide = plotDefinition.getTitleSuffix().toLowerCase();
                    SubsectionPlotDefinition firstPlotDefinition =
                            (SubsectionPlotDefinition) subsection.plotContents.getPlotDefinitions().get(0);
                    List<String> firstExplanations = firstPlotDefinition.getExplanations();
                    explanations = firstExplanations.stream()
                    .map(e -> e
                            .replace("the four DNA nucleotides", nucleotide)
                            .replace("nucleotides observed per type", nucleotide + " nucleotides observed"))
                    .collect(Collectors.toList());
                }
                // The first 5-mer followed by a period gets the read-type phrase, and the same
                // phrase is appended to every line; for the element titled unknown outside a plot
                // both read in unknown reads, while plots name the different types of reads.
                if (subsection.equals(QCReadsSubsectionEnum.ENRICHED)) {
                    String type = plotDefinition.getTitleSuffix();
                    String expl;
                    if (forPlot) {
                        expl = " in " + "the different types of" + " reads";
                    } else {
                        expl = " in " + type + " reads";
                    }
                    SubsectionPlotDefinition firstPlotDefinition =
                            (SubsectionPlotDefinition) subsection.plotContents.getPlotDefinitions().get(0);
                    List<String> firstExplanations = firstPlotDefinition.getExplanations();
                    explanations = firstExplanations.stream().map(e -> e.replaceFirst("5-mer\\.", "5-mer" + expl + ".")
                            + expl).collect(Collectors.toList());
                }
            }
            // Only the percentage-range phrase and the columns phrase are relabelled; the p - r
            // base-position line is left unchanged.
            if (forPlot) {
                explanations = explanations.stream()
                .map(e -> e
                        .replace("p% - r%", "x: p% - r%")
                        .replace("The columns contain", "y:")).collect(Collectors.toList());
            }
            return explanations;
        }

        /**
         * True only for NUCLEOTIDE and ENRICHED, the subsections whose elements carry x labels
         * from getPlotXLabel.
         */
        @Override
        public boolean combinePlots() {
            if (subsection.equals(QCReadsSubsectionEnum.NUCLEOTIDE)
                    || subsection.equals(QCReadsSubsectionEnum.ENRICHED)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean alternateBoxesInCombinedPlot() {
            return true;
        }

        @Override
        public boolean isPerBase(int index) {
            return subsection.isPerBase(index);
        }

        /**
         * A subsection with one element has an empty title. Otherwise table elements use their
         * definition's title, nucleotides their suffix such as Adenine, enriched elements the
         * capitalized suffix, and other plots the caption plus suffix, e.g. GC-content per-base.
         */
        @Override
        public String getElementTitle(int index) {
            if (getNumberOfElements() == 1) {
                return "";
            }
            if (subsection.tableContents != null) {
                SubsectionTableDefinition tableDefinition = subsection.tableContents.getTableDefinitions().get(index);
                return tableDefinition.getElementTitle();
            } else if (subsection.plotContents != null) {
                SubsectionPlotDefinition plotDefinition = subsection.plotContents.getPlotDefinitions().get(index);
                String titleSuffix = plotDefinition.getTitleSuffix();
                if (subsection.equals(QCReadsSubsectionEnum.NUCLEOTIDE)) {
                    return titleSuffix;
                } else if (subsection.equals(QCReadsSubsectionEnum.ENRICHED)) {
                    return StringUtils.capitalize(titleSuffix);
                }
                return getCaption() + " " + titleSuffix;
            } else {
                throw new UnsupportedOperationException("Cannot get element title from " + subsection);
            }
        }

        @Override
        public String toString() {
            return subsection.toString();
        }

        /**
         * Delegates to the enum, which throws for constants that keep the default.
         */
        @Override
        protected TableColumnValueType getBaseColumnValueType(int index) {
            return subsection.getPerBaseColumnValueType(index);
        }
    }

    /**
     * Private class caching per-sample summary information: read counts, read length and coverage.
     */
    private class Summary {
        /** Total reads */
        Map<SampleIdentifier, CountersPerReadType> numberOfReads = new HashMap<>();
        /** Maximum read length */
        Map<SampleIdentifier, Integer> readLength = new HashMap<>();
        /** Map where coverage by sample and then read type and base position maps to the mean coverage */
        Map<SampleIdentifier, Map<ReadType, Map<Double, Double>>> coverageData = new HashMap<>();
        /** Map where coverage is added up from all read types */
        Map<SampleIdentifier, Map<Double, Double>> coverageTotal = new HashMap<>();


        /**
         * Ensure calculation of the summary data
         *
         * @param id    identifier
         */
        void process(SampleIdentifier id) {
            // Presence in numberOfReads marks a sample as processed, so later subsections of the
            // same sample reuse the cached values.
            if (numberOfReads.containsKey(id)) {
                return;
            }
            // Read counts come from the SUMMARY table, split by the paired percentage.
            numberOfReads.put(id, QCReadsSectionBuilder.this.getNumberOfReads(id));
            DataSeries readLengthData = QCReadsSectionBuilder.this.getReadLength(id, NgsQcReportIdentifiers.LENGTHS);
            // The largest length in the read-length series, truncated to int, is used as the read
            // length; 0 when no series is found.
            readLength.put(id, readLengthData == null ? 0 : (int)readLengthData.getMaxX());

            // Raw coverage by base position: either one mixed series under the null key or one
            // series per read type.
            Map<ReadType, DataSeries> dataAcrossType = getDataAcrossType(id,
                    NgsQcReportIdentifiers.COVERAGE,
                    NgsQcReportIdentifiers.BASE_POSITION,
                    ReportTableCellQuerying::getLong,
                    NgsQcReportIdentifiers.PERCENTAGE,
                    ReportTableCellQuerying::getDecimal);
            Map<ReadType, Map<Double, Double>> coverageMap = new HashMap<>();
            for (Map.Entry<ReadType, DataSeries> entry: dataAcrossType.entrySet()) {
                DataSeries data = entry.getValue();
                // Each series becomes a map from base position to coverage; Collectors.toMap
                // throws IllegalStateException if a series repeats a position.
                coverageMap.put(entry.getKey(), IntStream.range(0, data.getLength())
                        .boxed()
                        .collect(Collectors.toMap(i -> data.getX(i), i -> data.getY(i))));
            }
            coverageData.put(id, coverageMap);

            coverageTotal.put(id, new HashMap<>());

            // Adds coverage across all stored types per position, e.g. R1 0.9 and R2 0.6 at
            // position 10 give 1.5; this total is the divisor in addBaseSummariesAcrossType.
            for (Map<Double, Double> data: coverageMap.values()) {
                for (Map.Entry<Double, Double> entry: data.entrySet()) {
                    coverageTotal.get(id).compute(entry.getKey(),
                            (k, v) -> entry.getValue() + (v == null ? 0 : v));
                }
            }
        }

        /**
         * Each getter returns null for a sample that process has not handled, so callers run
         * process first.
         */
        CountersPerReadType getNumberOfReads(SampleIdentifier id) {
            return numberOfReads.get(id);
        }
        Integer getReadLength(SampleIdentifier id) {
            return readLength.get(id);
        }
        Map<ReadType, Map<Double, Double>> getCoverageData(SampleIdentifier id) {
            return coverageData.get(id);
        }
        Map<Double, Double> getCoverageTotal(SampleIdentifier id) {
            return coverageTotal.get(id);
        }
    }

    /** Utility for obtaining the common prefix for section keys used by all the subsections derived from this section
     * definition */
    public static String getSubSectionKey(QCReadsSubsectionEnum subsection) {
        // Every subsection key shares KEY as its prefix, separated from the enum key by a dot.
        return KEY + "." + subsection.key;
    }

    /*====================================
     * Table definitions and column types
     *====================================*/

    /**
     * Definition of the columns for the QC summary table
     */
    private static enum QCSummaryTableColumnDefinition implements TableColumnDefinitionWithGetValue {
        /**
         * Each constant parses one row of the SUMMARY table and returns its typed null when the
         * text cannot be parsed as an integer.
         */
        DATA_SETS {
            @Override public String getCaption() { return "Data sets (#)"; }
            @Override public ReportTableColumnIdentifier getIdentifier() { return NgsQcCombinedReportIdentifiers.DATA_SETS; }
            @Override public Object getValue(ReportTableQuerying tableQuerying) {
                Long number = extractNumber(tableQuerying, NgsQcReportIdentifiers.DATA);
                if (number != null) {
                    return number;
                }
                return getNullValue();
            }
            @Override public NullType getNullValue() { return NullType.LONG; }
            @Override public TableColumnValueType getType() { return TableColumnValueType.LONG; }},
        READ_COUNT {
            @Override public String getCaption() { return "Reads (#)"; }
            @Override public ReportTableColumnIdentifier getIdentifier() { return NgsQcCombinedReportIdentifiers.READ_COUNT; }
            @Override public Object getValue(ReportTableQuerying tableQuerying) {
                Long number = extractNumber(tableQuerying, NgsQcReportIdentifiers.SEQ_NO);
                if (number != null) {
                    return number;
                }
                return getNullValue();
            }
            @Override public NullType getNullValue() { return NullType.LONG; }
            @Override public TableColumnValueType getType() { return TableColumnValueType.LONG; }},
        /**
         * Percentage of paired reads, computed from the paired row counts and the sequence count;
         * a DOUBLE null when the sequence count cannot be read.
         */
        PAIRED_READS {
            @Override public String getCaption() { return "Paired reads (%)"; }
            @Override public ReportTableColumnIdentifier getIdentifier() { return NgsQcCombinedReportIdentifiers.PAIRED_READ_COUNT; }
            @Override public Object getValue(ReportTableQuerying tableQuerying) {
                Long totalSequences = extractNumber(tableQuerying, NgsQcReportIdentifiers.SEQ_NO);
                if (totalSequences != null) {
                    return extractPaired(tableQuerying, totalSequences);
                }
                return getNullValue();
            }
            @Override public NullType getNullValue() { return NullType.DOUBLE; }
            @Override public TableColumnValueType getType() { return TableColumnValueType.DECIMAL; }},
        BASES_COUNT {
            @Override public String getCaption() { return "Bases (#)";}
            @Override public ReportTableColumnIdentifier getIdentifier() { return NgsQcCombinedReportIdentifiers.BASES_COUNT; }
            @Override public Object getValue(ReportTableQuerying tableQuerying) {
                Long number = extractNumber(tableQuerying, NgsQcReportIdentifiers.NUC_NO);
                if (number != null) {
                    return number;
                }
                return getNullValue();
            }
            @Override public NullType getNullValue() { return NullType.LONG; }
            @Override public TableColumnValueType getType() { return TableColumnValueType.LONG; }};

        /**
         * Entry used with the whole report: the SUMMARY table must exist, otherwise every column
         * gets its typed null.
         */
        @Override
        public Object getValue(ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
            ReportTableQuerying summaryTable = querying.tryForTable(NgsQcReportIdentifiers.SUMMARY);
            if (!ReportTableQuerying.NULL_INSTANCE.equals(summaryTable)) {
                return getValue(summaryTable);
            }
            return getNullValue();
        }

        public abstract Object getValue(ReportTableQuerying tableQuerying);
        public abstract NullType getNullValue();
        /**
         * Constants in declaration order: data sets, reads, paired reads, bases.
         */
        public static List<QCSummaryTableColumnDefinition> getAll() {
           return List.of(QCSummaryTableColumnDefinition.values());
        }
    }
}
