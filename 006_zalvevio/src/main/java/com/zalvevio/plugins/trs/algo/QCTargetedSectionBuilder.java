/*
 * Fills the targeted-resequencing QC section of a combined report from each sample's target region
 * statistics report. A nested enum declares five subsections. Each has one table element, its
 * column definitions, an optional plot y title and an optional explanation, and getSubsections
 * hands them out in declaration order. For each sample and subsection, addValuesFromReport
 * dispatches to a filler that queries that sample's report tables and adds values by column index.
 * The order of adds in each filler must therefore match the order of that subsection's column
 * definitions. Absent tables mostly become typed null values, while absent min or max coverage
 * cells leave their column unfilled.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Section builder implementation for results from targeted resequencing.
 */
final class QCTargetedSectionBuilder extends SectionBuilder {

    /**
     * Section key, also used as the prefix of every subsection key built in the enum's getKey.
     */
    private static final String KEY = "qiagen.gxwb.qc.targeted.sequencing.section";
    /**
     * Column identifier for the low coverage threshold column of the summary table, which has no
     * counterpart identifier in the sample report.
     */
    private static final ReportTableColumnIdentifier EXPECTED = new ReportTableColumnIdentifier("combined.expected");

    /**
     * The lazy first group takes the shortest prefix that leaves only digits behind, and the
     * greedy second group takes the trailing digits. For example, "Low coverage 30" splits into
     * "Low coverage " and "30", and text without trailing digits still matches with an empty
     * second group. An empty string does not match, because the first group needs at least one
     * character.
     */
    private static final Pattern PATTERN = Pattern.compile("^(.+?)(\\d*)$");

    /**
     * Constructor.
     *
     * @param factoryInput the input
     */
    public QCTargetedSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "statistics_target_regions";
    }

    @Override
    public String getCaption() {
        return TargetRegionsStatisticsAlgo.NAME_FOR_COMBINE_REPORT;
    }

    @Override
    public String getKey() {
        return KEY;
    }


    /**
     * Sections that are not subsections of this builder are ignored. COVERAGE_PER_MEAN passes
     * column definitions that fetch their own values through getValue, while MEAN_COVERAGE hands
     * the relative mean coverage table and fixed arguments to the inherited addSummaries helper.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (section instanceof TargetedSubsection trs) {
            switch (trs) {
                case SUMMARY:
                    addSummary(id);
                    break;
                case TARGET_COVERAGE_SUMMARY:
                    addCoverageSummary(id);
                    break;
                case SPECIFICITY:
                    addSpecificity(id);
                    break;
                case COVERAGE_PER_MEAN:
                    addValuesForColumns(id, getCoveragePerMeanColumns());
                    break;
                case MEAN_COVERAGE:
                    addSummaries(id, TargetRegionStatisticsReportIdentifiers.RELATIVE_MEAN_COVERAGE, "total", 0, 0, 100, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the SUMMARY row by running colIndex through the ten SUMMARY columns in declaration
     * order: counts, min, max, median, mean, threshold, then three percentages. The index must
     * advance even when a value is skipped, or every later value would shift into the wrong
     * column.
     */
    private void addSummary(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.SUMMARY);
        int colIndex = 0;
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            // Both totals come from required Count cells and are reused below as denominators for
            // the percentage columns.
            Long numberTargetRegions = getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.NUMBER_TARGET_REGIONS).getLong();
            Long lengthTargetRegions = getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.TARGETED_REGIONS_TOTAL_LENGTH).getLong();
            addValue(id, numberTargetRegions, colIndex++);
            addValue(id, lengthTargetRegions, colIndex++);

            // Min coverage may lack a Count cell, and the lookup is checked for null. In that case
            // only colIndex advances, so nothing is added for this column and max coverage still
            // lands in the next one.
            ReportTableCellQuerying minCoverageQuerying = tryGetCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.MIN_COVERAGE);
            if (minCoverageQuerying != null) {
                getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, minCoverageQuerying);
            } else {
                ++colIndex;
            }

            // Same optional handling as min coverage, keeping the median at the column after max
            // whether or not max is present.
            ReportTableCellQuerying maxCoverageQuerying = tryGetCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.MAX_COVERAGE);
            if (maxCoverageQuerying != null) {
                getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, maxCoverageQuerying);
            } else {
                ++colIndex;
            }

            // Median and mean are read as decimals from cells that are required to exist.
            getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.MEDIAN_COVERAGE));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.MEAN_COVERAGE));
            // The low coverage threshold is the number at the end of the row name
            String lowCoverageText = tableQuerying.forCell(TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH, TargetRegionStatisticsReportIdentifiers.NAME).getString();
            // The threshold is parsed from the trailing digits of the row name and added as an
            // Integer. A name without trailing digits gives a typed null instead, and a digit run
            // too long for an int makes Integer.parseInt throw NumberFormatException.
            Matcher m = PATTERN.matcher(lowCoverageText);
            if (m.matches() && !m.group(2).isEmpty()) {
                addValue(id, Integer.parseInt(m.group(2)), colIndex++);
            } else {
                addValue(id, NullType.LONG, colIndex++);
            }
            // Turns counts into percentages of the totals. For example, 200 target regions give a
            // scale of 0.5, so 30 low coverage regions correspond to 15. A total of zero makes the
            // double division yield infinity.
            double scaleRegions = 100. / numberTargetRegions;
            double scaleLength = 100. / lengthTargetRegions;
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, scaleRegions, getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS));
            // Both length-based counts are scaled by the total target length, not by the number of
            // regions.
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, scaleLength, getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS_LENGTH));
            getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, scaleLength, getCountCell(tableQuerying, TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH));
        } else {
            // Without the summary table, typed null placeholders are added from column 0 onward.
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
            addValue(id, NullType.DOUBLE, colIndex++);
        }
    }

    /**
     * Adds the single TARGET_COVERAGE_SUMMARY row. The bucket count of 11 matches the eleven
     * columns from getCoverageSummaryColumns.
     */
    private void addCoverageSummary(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.TARGETS_COVERED_FRACTION);
        int bucketCount = 11;
        // The default row has one typed null per bucket, so a sample without the table still gets
        // a full row.
        List<? extends Object> percentages = Collections.nCopies(bucketCount, NullType.DOUBLE);
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            // When the table exists, its whole Percentage column becomes the row as is, and its
            // length is not checked against the bucket count.
            percentages = tableQuerying.getDecimalColumn(TargetRegionStatisticsReportIdentifiers.PERCENTAGE);
        }
        addRow(id, percentages, 0);
    }

    /**
     * Adds the four specificity columns: two come from the read overview table and two from the
     * base overview table, in that order.
     */
    private void addSpecificity(SampleIdentifier id) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.TARGET_REGION_READ_OVERVIEW);
        ReportTableRowIdentifier rowId = TargetRegionStatisticsReportIdentifiers.TOTAL; // Default lookup position
        // tryForCell is also called on the null table instance here, and the result is compared
        // against the null cell instance to decide whether the Total row can be used.
        if (tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS) == ReportTableCellQuerying.NULL_INSTANCE) {
            // Fall back to the first row when the default row has no specificity cell
            rowId = tableQuerying == ReportTableQuerying.NULL_INSTANCE ? null : tableQuerying.getRowIdentifiers().get(0);
        }
        int colIndex = 0;
        getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS_EXCL_IGNORED));
        // The row chosen from the read overview table is reused unchanged for the base overview
        // table.
        tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.TARGET_REGION_BASE_OVERVIEW);
        getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.DECIMAL, tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES_EXCL_IGNORED));
    }

    // For summary table need to access cell under column "Count". Sometimes this cell is absent.
    // These methods encapsulate handling this.
    private static ReportTableCellQuerying getCountCell(ReportTableQuerying tableQuerying, ReportTableRowIdentifier rowId) {
        // Strict lookup, used for cells that addSummary treats as always present.
        return tableQuerying.forCell(rowId, TargetRegionStatisticsReportIdentifiers.COUNT);
    }

    /**
     * Lenient lookup, used only for min and max coverage, whose result addSummary tests against
     * null.
     */
    private static ReportTableCellQuerying tryGetCountCell(ReportTableQuerying tableQuerying, ReportTableRowIdentifier rowId) {
        return tableQuerying.tryForCell(rowId, TargetRegionStatisticsReportIdentifiers.COUNT);
    }

    /**
     * Getter
     *
     * @return the subsections
     */
    @Override
    public List<Section> getSubsections() {
        // Returns every enum constant in declaration order, so the subsections appear in the order
        // SUMMARY through MEAN_COVERAGE.
        return Arrays.stream(TargetedSubsection.values()).collect(Collectors.toList());
    }

    /**
     * Builds eleven decimal columns in descending order. At i = 0 the caption is "100%" with
     * identifier index 10, and at i = 10 the caption is "0%" with index 0. The Percentage column
     * read in addCoverageSummary fills them in this order.
     */
    private static List<? extends TableColumnDefinition> getCoverageSummaryColumns() {
        List<TableColumnDefinition> result = new ArrayList<>();
        for (int i = 0; i <= 10; ++i) {
            TableColumnDefinition columnDefinition = TableColumnDefinition.of((10 * (10 - i) + "%"),
                    TargetRegionStatisticsCombinedReportIdentifiers.getCoverageSummaryColumnIdentifier(10 - i),
                    TableColumnValueType.DECIMAL);
            result.add(columnDefinition);
        }
        return result;
    }

    /**
     * Creates one column per entry of the calculator's mean boundary array, in array order, sized
     * to that array's length.
     */
    private static List<? extends CoveragePerMeanTableColumnDefinition> getCoveragePerMeanColumns() {
        List<CoveragePerMeanTableColumnDefinition> result = new ArrayList<>(TargetRegionsStatisticsReportCalculator.BOUNDERIES_MEAN.length);
        for (double boundaryMean : TargetRegionsStatisticsReportCalculator.BOUNDERIES_MEAN) {
            result.add(new CoveragePerMeanTableColumnDefinition(boundaryMean));
        }
        return result;
    }


    /**
     * Each constant is one subsection with exactly one table element. Its fields feed the Section
     * getters, and the index argument of those getters is ignored.
     */
    private enum TargetedSubsection implements Section {
        SUMMARY("Summary",
                "summary",
                TargetRegionStatisticsCombinedReportIdentifiers.SUMMARY,
                List.of(TableColumnDefinition.of("Target regions (#)", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.NUMBER_TARGET_REGIONS), TableColumnValueType.LONG),
                        TableColumnDefinition.of("Total length", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.TARGETED_REGIONS_TOTAL_LENGTH), TableColumnValueType.LONG),
                        TableColumnDefinition.of("Min coverage", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.MIN_COVERAGE), TableColumnValueType.LONG),
                        TableColumnDefinition.of("Max coverage", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.MAX_COVERAGE), TableColumnValueType.LONG),
                        TableColumnDefinition.of("Median coverage", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.MEDIAN_COVERAGE), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Avg. coverage", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.MEAN_COVERAGE), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Low coverage threshold", EXPECTED,  TableColumnValueType.LONG),
                        TableColumnDefinition.of("Target regions with low coverage (%)", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Length of target regions containing positions with low coverage (%)", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_TARGET_REGIONS_LENGTH), TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Length of target region positions with low coverage (%)", CombinedReportIdentifiers.of(TargetRegionStatisticsReportIdentifiers.LOW_COVERAGE_POSITIONS_LENGTH), TableColumnValueType.DECIMAL)
                        ),
                ""
        ),
        /**
         * The y title makes this subsection plottable. Its explanation contains neither phrase
         * that getExplanations rewrites, so the plot and table texts are the same.
         */
        TARGET_COVERAGE_SUMMARY("Fractions of targets with coverage above threshold",
                "target.coverage.above.threshold",
                TargetRegionStatisticsCombinedReportIdentifiers.TARGET_COVERAGE,
                QCTargetedSectionBuilder.getCoverageSummaryColumns(),
                "Targets (%)",
                "Summarizes the percentage of targets for which at least x% of the target has coverage at least the low coverage threshold.\nx%: The required percentage level of the target length"),
        /**
         * Uses the five-argument constructor, so its explanation is empty and getExplanations
         * returns an empty list.
         */
        SPECIFICITY("Targeted region specificity",
                "target.specificity",
                TargetRegionStatisticsCombinedReportIdentifiers.SPECIFICITY,
                List.of(TableColumnDefinition.of("Reads (%)", TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Reads excl ignored (%)", TargetRegionStatisticsReportIdentifiers.SPECIFICITY_READS_EXCL_IGNORED, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Bases (%)", TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES, TableColumnValueType.DECIMAL),
                        TableColumnDefinition.of("Bases excl ignored (%)", TargetRegionStatisticsReportIdentifiers.SPECIFICITY_BASES_EXCL_IGNORED, TableColumnValueType.DECIMAL)
                        ), "Specificity (%)"),
        /**
         * The empty y title keeps this subsection out of plots, and its column definitions also
         * supply the values.
         */
        COVERAGE_PER_MEAN("Base coverage relative to mean coverage",
                "coverage.per.mean",
                TargetRegionStatisticsCombinedReportIdentifiers.BASE_COVERAGE,
                getCoveragePerMeanColumns(),
                ""),
        /**
         * Its explanation contains "p% - r%" and "The columns contain", the two phrases that
         * getExplanations rewrites for plots.
         */
        MEAN_COVERAGE("Mean coverage per target",
                "target.mean.coverage",
                TargetRegionStatisticsCombinedReportIdentifiers.MEAN_COVERAGE,
                 SectionBuilderUtils.getIntervalColumns(100, "%", TableColumnValueType.DECIMAL),
                "Mean coverage",
                "Summarizes the mean coverage of relative target region positions.\np% - r%: The relative target region positions\nThe columns contain the mean coverage observed at the relative target region positions"
        )
        ;

        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        /**
         * Column definitions in the order the fillers add values; this list is returned for every
         * element index.
         */
        private final List<? extends TableColumnDefinition> tableColumns;
        /**
         * An empty string here means the subsection is never offered as a plot.
         */
        private final String plotYTitle;
        /**
         * An empty string here means no explanation lines are returned.
         */
        private final String explanation;

        TargetedSubsection(String caption,
                           String key,
                           ReportElementIdentifier elementIdentifier,
                           List<? extends TableColumnDefinition> tableColumns,
                           String plotYTitle,
                           String explanation) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
            this.explanation = explanation;
        }

        TargetedSubsection(String caption,
                           String key,
                           ReportElementIdentifier elementIdentifier,
                           List<? extends TableColumnDefinition> tableColumns,
                           String plotYTitle) {
            // Delegates with an empty explanation.
            this(caption, key, elementIdentifier, tableColumns, plotYTitle, "");
        }
        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // The enum's short key is appended to the section key, so SPECIFICITY yields KEY
            // followed by ".target.specificity".
            return KEY + "." + key;
        }

        @Override
        public int getNumberOfElements() {
            // Always one element, which is why the index-taking getters below ignore their index.
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return elementIdentifier;
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            return tableColumns;
        }

        @Override
        public boolean couldBePlot(int index) {
            // True for TARGET_COVERAGE_SUMMARY, SPECIFICITY and MEAN_COVERAGE, whose y titles are
            // non-empty.
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return plotYTitle;
        }

        @Override
        public List<String> getExplanations(int index, boolean forPlot) {
            // For plots, MEAN_COVERAGE's line "p% - r%: The relative..." becomes "x: p% - r%: The
            // relative...". Its line "The columns contain the mean coverage..." becomes "y: the
            // mean coverage...", labelling the plot axes.
            return explanation.isEmpty() ? List.of() : forPlot
                    ? List.of(explanation.replace("p% - r%", "x: p% - r%").replace("The columns contain", "y:"))
                    : List.of(explanation);
        }
    }

    /**
     * Value definition used by the section building framework in the utility methods but also used in the table report
     * creation in the {@link QCTargetedSectionBuilder#addValuesFromReport(SampleIdentifier, Section)} method.
     */
    private static class CoveragePerMeanTableColumnDefinition implements TableColumnDefinitionWithGetValue {

        /**
         * Boundary from the calculator's array, used for the caption and to derive both
         * identifiers.
         */
        private final double boundaryMean;
        /**
         * Identifier of this column in the combined table.
         */
        private final ReportTableColumnIdentifier columnIdentifier;
        /**
         * Row in the sample's base coverage table that holds this boundary's percentage.
         */
        private final ReportTableRowIdentifier inputRowIdentifier;

        /**
         * Both identifiers are derived once from the boundary, so combined column and source row
         * stay paired.
         */
        public CoveragePerMeanTableColumnDefinition(double boundaryMean) {
            this.boundaryMean = boundaryMean;
            columnIdentifier = TargetRegionStatisticsCombinedReportIdentifiers.getCoveragePerMeanColumnIdentifier(boundaryMean);
            inputRowIdentifier = TargetRegionStatisticsReportIdentifiers.getCoveragePerMeanRowIdentifier(boundaryMean);
        }

        @Override
        public String getCaption() {
            // Uses Java's double formatting, so a boundary of 1 shows as "1.0" and 0.5 as "0.5".
            return "Fold coverage of mean " + boundaryMean;
        }

        @Override
        public ReportTableColumnIdentifier getIdentifier() {
            return columnIdentifier;
        }

        @Override
        public TableColumnValueType getType() {
            return TableColumnValueType.DECIMAL;
        }

        /**
         * Reads the Percentage cell of this boundary's row from the base coverage table. A missing
         * table or an empty cell both yield a typed decimal null rather than Java null.
         */
        @Override
        public Object getValue(ReportQuerying querying, SharedState state) {
            ReportTableQuerying tableQuerying = querying.tryForTable(TargetRegionStatisticsReportIdentifiers.BASE_COVERAGE);
            if (ReportTableQuerying.NULL_INSTANCE != tableQuerying) {
                Double value = tableQuerying.tryForCell(inputRowIdentifier, TargetRegionStatisticsReportIdentifiers.PERCENTAGE).tryGetDecimal();
                if (value != null) {
                    return value;
                } else {
                    return NullType.DOUBLE;
                }
            } else {
                return NullType.DOUBLE;
            }
        }
    }
}
