/*
 * Builds the read-mapping part of a QC report, with one subsection for each MappingSectionType
 * constant. Each constant holds a subsection's title, key suffix, report element, table columns,
 * plot axis title and explanation, and MappingSubsection exposes these through the Section
 * interface. For each sample and subsection, addValuesFromReport picks a helper by constant. Each
 * helper looks up a table or plot in the sample's report through ReportQuerying, then writes cells
 * with the inherited getAndAddValue, addValue, addRow or addBaseSummaries. A constant with null
 * columns is treated as per-base, and its columns come from the superclass's base columns.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilderReadLength;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds a read mapping section with features that pertain to the section being in a subreport of the QC report.
 */
public class ReadMappingQcSection extends SectionBuilderReadLength {

    /**
     * The three count flags are forwarded unchanged to the superclass; this class does not read
     * them itself.
     */
    public ReadMappingQcSection(ReportElementContainerBuilder builder, final boolean hasCounts,
                                final boolean hasPairedReadCounts, final boolean hasConsensusCounts) {
        super(builder, hasCounts, hasPairedReadCounts, hasConsensusCounts);
    }

    @Override
    public String getKey() {
        // MappingSubsection.getKey repeats this string as the prefix of every subsection key, so
        // the two literals must stay identical.
        return "qiagen.gxwb.qc.read.mapping.section";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("QC for Read Mapping");
    }

    @Override
    protected void addValuesFromReport(final SampleIdentifier sample, final Section subsection) {
        // Only MappingSubsection carries a section type, so any other Section passed in gets no
        // values from this class.
        if (!(subsection instanceof MappingSubsection)) {
            return;
        }

        final MappingSectionType sectionType = ((MappingSubsection) subsection).type;
        // Every one of the ten constants has a case; a new constant added without a case would
        // produce a subsection with no values filled in.
        switch (sectionType) {
            case REFERENCES:
                addReferenceCoverage(sample);
                break;
            case NON_SPECIFIC:
                addReadMatchSummary(sample, QCMappingReportIdentifiers.NON_SPECIFIC_MATCHES);
                break;
            case NON_PERFECT:
                addReadMatchSummary(sample, QCMappingReportIdentifiers.NON_PERFECT_MATCHES);
                break;
            case INSERTION:
            case DELETION:
                // Insertion and deletion share one helper; the constant's identifier is the plot
                // to read, so the enum entry decides which distribution is summarised.
                addLengthDistribution(sample, sectionType.identifier);
                break;
            case QUALITY_MATCH:
            case QUALITY_MISMATCH:
                addQualityDistribution(sample, sectionType.identifier);
                break;
            case NUCLEOTIDE_DIFFERENCES:
                addNucleotideDifferences(sample);
                break;
            case MISMATCH:
                // MISMATCH has null columns, so it is the one per-base subsection; the last
                // argument is the longest read length from getMaxReadLength, which is 0 when no
                // length plot exists.
                addBaseSummaries(sample, QCMappingReportIdentifiers.MISMATCH_FRACTION, 0, 100.0,
                        getMaxReadLength(sample));
                break;
            case UNALIGNED:
                addUnalignedEnds(sample);
                break;
        }
    }

    /**
     * Takes the first series of the length-distribution plot, computes its distribution summaries
     * and returns the largest after truncating each to int. For example, summaries 35.0, 150.0 and
     * 151.7 become 35, 150 and 151, giving 151. It returns 0 when the plot has no series or the
     * summaries are empty.
     */
    private int getMaxReadLength(SampleIdentifier sample) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        final List<DataSeries> lengthSeries =
                SectionBuilderUtils.getDataSeriesFromPlot(query, QCMappingReportIdentifiers.LENGTH_DISTRIBUTION);
        if (!lengthSeries.isEmpty()) {
            return SectionBuilderUtils.getDistributionSummaries(lengthSeries.get(0))
                    .stream()
                    .mapToInt(Number::intValue)
                    .max()
                    .orElse(0);
        }
        return 0;
    }

    private void addReferenceCoverage(final SampleIdentifier sample) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        // Fraction covered is read from the reference coverage table, while the other five values
        // come from the coverage statistics table.
        final ReportTableQuerying coverageTable =
                query.tryForTable(QCMappingReportIdentifiers.REFERENCE_COVERAGE);
        final ReportTableQuerying summaryTable =
                query.tryForTable(QCMappingReportIdentifiers.COVERAGE_STATISTICS);

        // The post-incremented col writes cells 0 to 5 in the same order as the REFERENCES column
        // labels (Covered, Minimum, Median, Mean, Standard deviation, Maximum), so reordering
        // either list misaligns values and headers. The extra 100.0 is passed only for the
        // fraction covered, whose column is labelled as a percentage. The Double or Long class
        // argument matches each statistic's kind.
        int col = 0;
        getAndAddValue(sample, 0, col++, 100.0,
                ReadMappingSummaryBuilder.getValueCell(coverageTable, QCMappingReportIdentifiers.FRACTION_COVERED),
                Double.class);
        getAndAddValue(sample, 0, col++,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.MIN_COVERAGE),
                Long.class);
        getAndAddValue(sample, 0, col++,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.MEDIAN_COVERAGE),
                Double.class);
        getAndAddValue(sample, 0, col++,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.AVERAGE_COVERAGE),
                Double.class);
        getAndAddValue(sample, 0,col++,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.STD_DEVIATION),
                Double.class);
        getAndAddValue(sample, 0, col++,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.MAX_COVERAGE),
                Long.class);
    }

    /**
     * Shared by the non-specific and non-perfect subsections, which differ only in the table read.
     * Cells 0 and 1 match their "Reads (%)" and "Mean read length" columns.
     */
    private void addReadMatchSummary(final SampleIdentifier sample, final ReportElementIdentifier tableId) {
        final ReportTableQuerying summaryTable = ReportQuerying.forReport(sample.getReport()).tryForTable(tableId);
        getAndAddValue(sample, 0, 0,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.PERCENTAGE_READS),
                Double.class);
        getAndAddValue(sample, 0, 1,
                ReadMappingSummaryBuilder.getValueCell(summaryTable, QCMappingReportIdentifiers.MEAN_LENGTH),
                Double.class);
    }

    private void addLengthDistribution(final SampleIdentifier sample, final ReportElementIdentifier plotId) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        // data stays null when the plot yields no series, and that null is handed on to
        // getDistributionSummaries rather than skipping the row.
        DataSeries data = null;
        final List<DataSeries> dataSeries = SectionBuilderUtils.getDataSeriesFromPlot(query, plotId);
        if (!dataSeries.isEmpty()) {
            data = dataSeries.get(0);
        }
        final List<Number> summaries = SectionBuilderUtils.getDistributionSummaries(data);
        addRow(sample, summaries, 0);
    }

    private void addQualityDistribution(final SampleIdentifier sample, final ReportElementIdentifier plotId) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        final List<DataSeries> dataSeries = SectionBuilderUtils.getDataSeriesFromPlot(query, plotId);
        final DataSeries data = dataSeries.isEmpty() ? null : dataSeries.get(0);
        // The 65.0 bound must stay in step with the getOpenIntervalColumns(65, ...) columns of the
        // two quality constants, or the summaries and headers will not line up.
        final List<Object> summaries =
                SectionBuilderUtils.getSummariesFromDataSeries(data, false, true, 0.0, 65.0);
        // Only Double entries count toward the total; any other entry adds 0.
        double total = summaries.stream().mapToDouble(s -> {
            if (s instanceof Double) {
                return (double) s;
            }
            return 0;
        }).sum();
        // The sum becomes the factor 100/total passed to addRow. For example, entries 10.0, 30.0
        // and one non-Double give a total of 40 and a factor of 2.5. A zero total uses a factor of
        // 1, which avoids dividing by zero when every entry is missing or zero.
        if (total == 0) {
            total = 1;
        } else {
            total =  100.0 / total;
        }
        addRow(sample, summaries, 0, total);
    }

    private void addNucleotideDifferences(final SampleIdentifier sample) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        final ReportTableQuerying table = query.tryForTable(QCMappingReportIdentifiers.NUCLEOTIDE_DIFFERENCES);
        // The default of six null doubles matches the six columns A, C, G, T, "-" and Total, so a
        // report without the table still gets a full row of empty cells.
        List<Object> columnData = Collections.nCopies(6, NullType.DOUBLE);
        if (table != ReportTableQuerying.NULL_INSTANCE) {
            // When the table exists, its whole differing-read-bases decimal column is used as the
            // row, at whatever length the table gives.
            columnData = table.getDecimalColumn(QCMappingReportIdentifiers.DIFFERING_READBASES);
         }
        addRow(sample, columnData, 0);
    }

    private void addUnalignedEnds(final SampleIdentifier sample) {
        final ReportQuerying query = ReportQuerying.forReport(sample.getReport());
        final ReportTableQuerying table = query.tryForTable(QCMappingReportIdentifiers.UNALIGNED_ENDS);
        // Cells 0, 1 and 2 match the three UNALIGNED column labels in order.
        if (table != ReportTableQuerying.NULL_INSTANCE) {
            addValue(sample,
                    ReadMappingSummaryBuilder.getValueCell(table, QCMappingReportIdentifiers.PERCENTAGE_READS)
                            .getDecimal(),
                    0);
            addValue(sample,
                    ReadMappingSummaryBuilder.getValueCell(table,
                            QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE).getDecimal(),
                    1);
            addValue(sample,
                    ReadMappingSummaryBuilder.getValueCell(table,
                            QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_BASES).getDecimal(),
                    2);
        } else {
            // Without the table, all three cells are still written as null doubles, so the row
            // keeps its full width.
            addValue(sample, NullType.DOUBLE, 0);
            addValue(sample, NullType.DOUBLE, 1);
            addValue(sample, NullType.DOUBLE, 2);
        }
    }

    @Override
    public List<Section> getSubsections() {
        // Subsections follow the enum's declaration order, so reordering the constants reorders
        // the report.
        return Arrays.stream(MappingSectionType.values())
                .map(MappingSubsection::new)
                .collect(Collectors.toList());
    }

    /**
     * Columns are null only for MISMATCH, which makes that subsection per-base. An empty
     * plotYTitle means no plot, and an empty explanation means no explanation text.
     */
    private enum MappingSectionType {
        REFERENCES("Reference coverage", "reference.coverage", QCMappingReportIdentifiers.COVERAGE_STATISTICS,
                List.of(Pair.of("Covered (%)", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.FRACTION_COVERED)),
                        Pair.of("Minimum", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.MIN_COVERAGE)),
                        Pair.of("Median", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.MEDIAN_COVERAGE)),
                        Pair.of("Mean", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.AVERAGE_COVERAGE)),
                        Pair.of("Standard deviation", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.STD_DEVIATION)),
                        Pair.of("Maximum", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.MAX_COVERAGE)))),
        NON_SPECIFIC("Non-specific matches", "non.specific.matches", QCMappingReportIdentifiers.NON_SPECIFIC_MATCHES,
                List.of(Pair.of("Reads (%)", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.PERCENTAGE_READS)),
                        Pair.of("Mean read length", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.MEAN_LENGTH)))),
        NON_PERFECT("Non-perfect matches", "non.perfect.matches", QCMappingReportIdentifiers.NON_PERFECT_MATCHES,
                List.of(Pair.of("Reads (%)", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.PERCENTAGE_READS)),
                        Pair.of("Mean read length", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.MEAN_LENGTH)))),
        /**
         * Insertion and deletion use the shared distribution columns, and "Length" as the y-axis
         * title of their plots.
         */
        INSERTION("Insertion length distribution", "insertions", QCMappingReportIdentifiers.INSERTION_DISTRIBUTION,
                SectionBuilderUtils.getDistributionColumns(), "Length"),
        DELETION("Deletion length distribution", "deletions", QCMappingReportIdentifiers.DELETION_DISTRIBUTION,
                SectionBuilderUtils.getDistributionColumns(), "Length"),
        /**
         * These six columns match the six null defaults in addNucleotideDifferences, and this is
         * the only constant whose column identifiers are not wrapped in
         * CombinedReportIdentifiers.of.
         */
        NUCLEOTIDE_DIFFERENCES("Nucleotide differences in reads relative to reference", "nucleotide.differences",
                QCMappingReportIdentifiers.NUCLEOTIDE_DIFFERENCES,
                List.of(Pair.of("A", QCMappingReportIdentifiers.READ_A),
                        Pair.of("C", QCMappingReportIdentifiers.READ_C),
                        Pair.of("G", QCMappingReportIdentifiers.READ_G),
                        Pair.of("T", QCMappingReportIdentifiers.READ_T),
                        Pair.of("-", QCMappingReportIdentifiers.EMPTY),
                        Pair.of("Total", QCMappingReportIdentifiers.TOTAL)), "Bases (%)",
                "Summarizes the percentage of read bases that differ " +
                        "relative to the nucleotide in reference."),
        /**
         * Both quality constants build open-interval columns up to 65, matching the 65.0 used in
         * addQualityDistribution.
         */
        QUALITY_MATCH("Quality for match distribution", "quality.match",
                QCMappingReportIdentifiers.QUALITY_MATCH,
                SectionBuilderUtils.getOpenIntervalColumns(65, " (%)"), "Sequences (%)"),
        QUALITY_MISMATCH("Quality for mismatch distribution", "quality.mismatch",
                QCMappingReportIdentifiers.QUALITY_MISMATCH,
                SectionBuilderUtils.getOpenIntervalColumns(65, " (%)"), "Sequences (%)",
                "Summarizes the mean mismatch percentage observed at the base positions in the " +
                        "sequenced segments."),
        /**
         * The null columns list here is what makes isPerBase true and sends getTableColumns to the
         * superclass's base columns.
         */
        MISMATCH("Mismatch percentage per read position", "mismatch",
                QCMappingReportIdentifiers.MISMATCH_FRACTION, null, "Mean mismatch (%)",
                "Summarizes the mean mismatch percentage observed at the base positions in the sequenced " +
                        "segments."),
        UNALIGNED("Unaligned ends", "unaligned", QCMappingReportIdentifiers.UNALIGNED_ENDS,
                List.of(Pair.of("Reads (%)", CombinedReportIdentifiers.of(QCMappingReportIdentifiers.PERCENTAGE_READS)),
                        Pair.of("Positions covered in reference (%)",
                                CombinedReportIdentifiers.of(QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_REFERENCE)),
                        Pair.of("Positions covered in bases covered (%)",
                                CombinedReportIdentifiers.of(QCMappingReportIdentifiers.POSITIONS_COVERED_PERCENTAGE_OF_BASES)))
        );

        /**
         * Set once per constant; these fields are read directly by MappingSubsection and by
         * addValuesFromReport.
         */
        private final String title;
        private final String keySuffix;
        private final ReportElementIdentifier identifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> columns;
        private final String plotYTitle;
        private final String explanation;

        /**
         * The shorter constructors chain into this one and fill in empty strings, not null,
         * because MappingSubsection calls isEmpty on plotYTitle and explanation.
         */
        MappingSectionType(final String title, final String keySuffix, ReportElementIdentifier identifier,
                           List<Pair<String, ReportTableColumnIdentifier>> columns, final String plotYTitle,
                           String explanation) {
            this.title = title;
            this.keySuffix = keySuffix;
            this.identifier = identifier;
            this.columns = columns;
            this.plotYTitle = plotYTitle;
            this.explanation = explanation;
        }

        MappingSectionType(final String title, final String keySuffix, ReportElementIdentifier identifier,
                           List<Pair<String, ReportTableColumnIdentifier>> columns, final String plotYTitle) {
            this(title, keySuffix, identifier, columns, plotYTitle, "");
        }

        MappingSectionType(final String title, final String keySuffix, ReportElementIdentifier identifier,
                           List<Pair<String, ReportTableColumnIdentifier>> columns) {
            this(title, keySuffix, identifier, columns, "");
        }
    }

    /**
     * Declared as an inner class so that getTableColumns can reach the enclosing builder's
     * getBaseColumns.
     */
    private class MappingSubsection implements Section {
        private final MappingSectionType type;

        private MappingSubsection(MappingSectionType type) {
            this.type = type;
        }

        @Override
        public String getCaption() {
            return type.title;
        }

        @Override
        public String getKey() {
            // The prefix must equal the enclosing section's getKey, followed by a dot and the
            // constant's key suffix.
            return "qiagen.gxwb.qc.read.mapping.section." + type.keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            // Each subsection has exactly one element, so the index parameters of the methods
            // below are ignored.
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return type.identifier;
        }

        @Override
        public boolean couldBePlot(int index) {
            // Only constants given a non-empty y-axis title can be shown as a plot; the four
            // table-only constants return false.
            return !type.plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return type.plotYTitle;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int index) {
            // Per-base subsections have no columns of their own, so they use the enclosing
            // builder's base columns instead of the null list.
            return isPerBase(index) ? ReadMappingQcSection.this.getBaseColumns() : type.columns;
        }

        @Override
        public List<String> getExplanations(int index, boolean isPlot) {
            // An empty explanation gives an empty list, so no blank explanation line is produced;
            // isPlot does not change the result.
            return type.explanation.isEmpty() ? List.of() : List.of(type.explanation);
        }

        @Override
        public boolean isPerBase(int index) {
            return type.columns == null;
        }
    }
}
