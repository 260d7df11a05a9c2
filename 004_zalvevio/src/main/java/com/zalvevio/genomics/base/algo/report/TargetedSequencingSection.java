/*
 * Builds the targeted-sequencing quality section from per-sample report tables in four
 * subsections: a summary of target counts, coverage and low-coverage shares; the share of targets
 * covered above threshold at eleven levels; read and base specificity; and mean coverage across
 * relative target positions. addValuesFromReport dispatches on the subsection constant to a fill
 * method. Each fill method writes into row 0 in the order of that constant's column captions. The
 * summary and target-coverage fills write typed nulls when their table is absent, so the row keeps
 * its width. The enum also supplies plot titles and explanation texts, and rewrites the
 * explanations for plot layout on request.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.plugins.TargetedSequencingReportIdentifiers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Section builder for targeted sequencing quality sections
 **/
public class TargetedSequencingSection extends SectionBuilder {

    /**
     * Column identifier for the low coverage threshold caption in SUMMARY. It is the only summary
     * column not built from a summary row identifier.
     */
    private static final ReportTableColumnIdentifier expectedColumn = new ReportTableColumnIdentifier("combined.expected");
    /**
     * Splits a label into a lazy, non-empty prefix and its trailing digits: "below 30" gives "30".
     * An all-digit label such as "10" keeps its first digit in the prefix, so the second group is
     * "0". A label without trailing digits still matches, with an empty second group, and only an
     * empty label fails to match.
     */
    private static final Pattern trailingNumberPattern = Pattern.compile("^(.+?)(\\d*)$");

    public TargetedSequencingSection(ReportElementContainerBuilder reportElementContainerBuilder,
                                     boolean isDisabled, boolean canBeHidden, boolean isPagebreakBefore) {
        super(reportElementContainerBuilder, isDisabled, canBeHidden, isPagebreakBefore);
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("QC for Targeted Sequencing");
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.qc.targeted.sequencing.section";
    }

    /**
     * MEAN_COVERAGE is handed to the inherited addSummaries with the mean coverage table, the row
     * name "total" and the numbers shown. The other constants use the fill methods below.
     */
    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (!(section instanceof TargetedSequencingSectionType)) {
            return;
        }
        switch ((TargetedSequencingSectionType) section) {
            case SUMMARY:
                addSummaryValues(id);
                break;
            case TARGET_COVERAGE_SUMMARY:
                addTargetCoverageValues(id);
                break;
            case SPECIFICITY:
                addSpecificityValues(id);
                break;
            case MEAN_COVERAGE:
                addSummaries(id, TargetedSequencingReportIdentifiers.MEAN_COVERAGE_TABLE, "total",
                        0, 0.0, 100.0);
                break;
        }
    }

    /**
     * Fills the eight SUMMARY columns in caption order: target count, total length, median and
     * average coverage, the threshold parsed from a label, then three low-coverage percentages.
     */
    private void addSummaryValues(SampleIdentifier id) {
        ReportTableQuerying tableQuerying = ReportQuerying.forReport(id.getReport())
                .tryForTable(TargetedSequencingReportIdentifiers.SUMMARY_TABLE);
        int column = 0;
        // With the summary table present, every numeric value comes from its row's value column
        // through cellQuery. The threshold instead comes from the label column of the low-coverage
        // positions row.
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            //<editor-fold defaultstate="collapsed" desc="Variables">
            Long numberOfTargets = cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.TARGET_REGIONS_ROW).getLong();
            Long numberOfTargetsPositions = cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.TOTAL_LENGTH_ROW).getLong();
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="Target region and positions">
            addValue(id, numberOfTargets, column++);
            addValue(id, numberOfTargetsPositions, column++);
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="Coverage stats">
            getAndAddValue(id, 0, column++,
                    cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.MEDIAN_COVERAGE_ROW),
                    Double.class);
            getAndAddValue(id, 0, column++,
                    cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.AVERAGE_COVERAGE_ROW),
                    Double.class);
            //</editor-fold>
            
            //<editor-fold defaultstate="collapsed" desc="Low coverage threshold">
            String lowCoverageThreshold = tableQuerying.forCell(TargetedSequencingReportIdentifiers.LOW_COVERAGE_POSITIONS_ROW,
                    TargetedSequencingReportIdentifiers.LABEL_COLUMN).getString();
            // The threshold is the trailing number of that label. An empty second group makes
            // Integer.parseInt throw NumberFormatException, and an empty label takes the
            // typed-null branch.
            Matcher matcher = trailingNumberPattern.matcher(lowCoverageThreshold);
            if (matcher.matches()) {
                addValue(id, Integer.parseInt(matcher.group(2)), column++);
            } else {
                addValue(id, NullType.LONG, column++);
            }
            //</editor-fold>
            
            double targetsPercents = 100.0 / numberOfTargets;
            // This factor and targetsPercents are 100 divided by their totals: 200 targets give
            // 0.5 and 50000 positions give 0.002. Both are passed along with the matching
            // low-coverage rows. Unboxing a null total throws NullPointerException, and a zero
            // total gives Infinity because the division is done in double.
            double positionsPercent = 100.0 / numberOfTargetsPositions;
            
            //<editor-fold defaultstate="collapsed" desc="Low coverage values">
            getAndAddValue(id, 0, column++, targetsPercents,
                    cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.LOW_COVERAGE_TARGETS_ROW),
                    Long.class);
            // The low-coverage length row and the positions row below both use the positions
            // factor, so both are expressed against the total target length.
            getAndAddValue(id, 0, column++, positionsPercent,
                    cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.LOW_COVERAGE_TARGETS_LENGTH_ROW),
                    Long.class);
            getAndAddValue(id, 0, column++, positionsPercent,
                    cellQuery(tableQuerying, TargetedSequencingReportIdentifiers.LOW_COVERAGE_POSITIONS_ROW),
                    Long.class);
            //</editor-fold>
        } else {
            // Typed nulls for all eight columns, kept in caption order so the row width matches
            // the SUMMARY column list.
            addValue(id, NullType.LONG, column++);
            addValue(id, NullType.LONG, column++);
            addValue(id, NullType.DOUBLE, column++);
            addValue(id, NullType.DOUBLE, column++);
            addValue(id, NullType.LONG, column++);
            addValue(id, NullType.DOUBLE, column++);
            addValue(id, NullType.DOUBLE, column++);
            addValue(id, NullType.DOUBLE, column++);
        }
    }

    /**
     * Adds the whole targets-percentage column of the coverage-above-threshold table as row 0.
     * Without the table, eleven DOUBLE nulls fill the row instead, one for each threshold column
     * from 100% down to 0%.
     */
    private void addTargetCoverageValues(SampleIdentifier id) {
        ReportTableQuerying tableQuerying = ReportQuerying.forReport(id.getReport())
                .tryForTable(TargetedSequencingReportIdentifiers.COVERAGE_ABOVE_THRESHOLD_TABLE);
        List<Object> columnValues = Collections.nCopies(11, NullType.DOUBLE);
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            columnValues = tableQuerying.getDecimalColumn(TargetedSequencingReportIdentifiers.TARGETS_PERCENTAGE_COLUMN);
        }
        addRow(id, columnValues, 0);
    }

    /**
     * Reads four specificity percentages for one row. Reads and reads excluding ignored come from
     * the reads table; bases and bases excluding ignored come from the bases table.
     */
    private void addSpecificityValues(SampleIdentifier id) {
        ReportQuerying reportQuerying = ReportQuerying.forReport(id.getReport());
        ReportTableQuerying tableQuerying = reportQuerying.tryForTable(TargetedSequencingReportIdentifiers.READS_SPECIFICITY_TABLE);
        
        ReportTableRowIdentifier targetRow = TargetedSequencingReportIdentifiers.SPECIFICITY_TARGET_ROW;
        // The row is chosen in the reads table only. If its READS cell is missing, the table's
        // first row identifier is used instead, or null when the table itself is absent.
        if (tableQuerying.tryForCell(targetRow, TargetedSequencingReportIdentifiers.READS_COLUMN)
                == ReportTableCellQuerying.NULL_INSTANCE) {
            // fall back to the first row of the table when the expected row is absent
            targetRow = tableQuerying == ReportTableQuerying.NULL_INSTANCE ? null
                    : (ReportTableRowIdentifier) tableQuerying.getRowIdentifiers().get(0);
        }
        
        int column = 0;
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(targetRow, TargetedSequencingReportIdentifiers.READS_COLUMN),
                Double.class);
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(targetRow, TargetedSequencingReportIdentifiers.READS_EXCLUDING_IGNORED_COLUMN),
                Double.class);
        // The bases table is queried with the row chosen in the reads table, so a fallback row
        // only lines up when both tables use the same row identifiers.
        tableQuerying = reportQuerying.tryForTable(TargetedSequencingReportIdentifiers.BASES_SPECIFICITY_TABLE);
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(targetRow, TargetedSequencingReportIdentifiers.BASES_COLUMN),
                Double.class);
        getAndAddValue(id, 0, column,
                tableQuerying.tryForCell(targetRow, TargetedSequencingReportIdentifiers.BASES_EXCLUDING_IGNORED_COLUMN),
                Double.class);
    }
    
    /**
     * Summary values all sit in the value column. It uses forCell rather than tryForCell and is
     * called only from the branch where the summary table exists.
     */
    private static ReportTableCellQuerying cellQuery(ReportTableQuerying tableQuerying,
                                                            ReportTableRowIdentifier row) {
        return tableQuerying.forCell(row, TargetedSequencingReportIdentifiers.VALUE_COLUMN);
    }

    @Override
    public List<Section> getSubsections() {
        // Subsections come in declaration order: summary, target coverage, specificity, mean
        // coverage.
        return Arrays.stream(TargetedSequencingSectionType.values()).collect(Collectors.toList());
    }

    /**
     * Each constant carries a caption, key suffix, source table, column pairs, plot Y title and
     * explanation. An empty plot title means the subsection cannot be plotted, and an empty
     * explanation yields no explanation text. Each constant has one element, so the index
     * arguments are ignored.
     */
    private enum TargetedSequencingSectionType implements Section {
        SUMMARY("Summary", "summary",
                TargetedSequencingReportIdentifiers.SUMMARY_TABLE,
                List.of(
                        Pair.of("Target regions (#)",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.TARGET_REGIONS_ROW)),
                        Pair.of("Total length",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.TOTAL_LENGTH_ROW)),
                        Pair.of("Median coverage",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.MEDIAN_COVERAGE_ROW)),
                        Pair.of("Avg. coverage",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.AVERAGE_COVERAGE_ROW)),
                        Pair.of("Low coverage threshold", expectedColumn),
                        Pair.of("Target regions with low coverage (%)",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.LOW_COVERAGE_TARGETS_ROW)),
                        Pair.of("Length of target regions containing positions with low coverage (%)",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.LOW_COVERAGE_TARGETS_LENGTH_ROW)),
                        Pair.of("Length of target region positions with low coverage (%)",
                                CombinedReportIdentifiers.of(TargetedSequencingReportIdentifiers.LOW_COVERAGE_POSITIONS_ROW))
                ), ""),
        /**
         * Builds eleven columns for i from 0 to 10. i = 0 gives caption "100%" with threshold
         * column 10, i = 3 gives "70%" with column 7, and i = 10 gives "0%" with column 0, so the
         * columns run from the strictest level down.
         */
        TARGET_COVERAGE_SUMMARY("Fractions of targets with coverage above threshold",
                "target.coverage.above.threshold",
                TargetedSequencingReportIdentifiers.COVERAGE_ABOVE_THRESHOLD_TABLE,
                IntStream.rangeClosed(0, 10)
                        .mapToObj(i ->Pair.of(10 * (10 - i) + "%",
                                TargetedSequencingReportIdentifiers.coverageAboveThresholdColumn(10 - i)))
                        .collect(Collectors.toList()),
                "Targets (%)",
                "Summarizes the percentage of targets for which at least x% of the target has coverage at least " +
                        "the low coverage threshold.\nx%: The required percentage level of the target length"),
        /**
         * Built with the five-argument constructor, so it has a plot title but an empty
         * explanation.
         */
        SPECIFICITY("Targeted region specificity", "target.specificity",
                TargetedSequencingReportIdentifiers.READS_SPECIFICITY_TABLE,
                List.of(
                Pair.of("Reads (%)", TargetedSequencingReportIdentifiers.READS_COLUMN),
                Pair.of("Reads excl ignored (%)", TargetedSequencingReportIdentifiers.READS_EXCLUDING_IGNORED_COLUMN),
                Pair.of("Bases (%)", TargetedSequencingReportIdentifiers.BASES_COLUMN),
                Pair.of("Bases excl ignored (%)", TargetedSequencingReportIdentifiers.BASES_EXCLUDING_IGNORED_COLUMN)
                ), "Specificity (%)"),
        /**
         * Column pairs come from SectionBuilderUtils.getIntervalColumns. This explanation is the
         * only one containing both phrases that getExplanations rewrites for plots.
         */
        MEAN_COVERAGE("Mean coverage per target", "target.mean.coverage",
                TargetedSequencingReportIdentifiers.MEAN_COVERAGE_TABLE,
                SectionBuilderUtils.getIntervalColumns(100, "%"),
        "Mean coverage",
        "Summarizes the mean coverage of relative target region positions.\n" +
                "p% - r%: The relative target region positions\n" +
                "The columns contain the mean coverage observed at the relative target region positions");;

        private final String caption;
        private final String keySuffix;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
        private final String plotYTitle;
        private final String explanation;

        TargetedSequencingSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier,
                                      List<Pair<String, ReportTableColumnIdentifier>> tableColumns, String plotYTitle,
                                      String explanation) {
            this.caption = caption;
            this.keySuffix = keySuffix;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
            this.explanation = explanation;
        }

        /**
         * Used by constants without an explanation; it passes an empty one.
         */
        TargetedSequencingSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier,
                                      List<Pair<String, ReportTableColumnIdentifier>> tableColumns, String plotYTitle) {
            this(caption, keySuffix, elementIdentifier, tableColumns, plotYTitle, "");
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // Extends the outer section's key with a dot and the suffix.
            return "qiagen.gxwb.qc.targeted.sequencing.section." + keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            return elementIdentifier;
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int index) {
            return tableColumns;
        }

        @Override
        public boolean couldBePlot(int index) {
            // SUMMARY's empty plot title makes it the only constant that cannot be plotted.
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) {
            return plotYTitle;
        }

        /**
         * For plot layout, two phrases become axis labels. In MEAN_COVERAGE, "p% - r%" turns into
         * "x: p% - r%" and "The columns contain the mean coverage" turns into "y: the mean
         * coverage". TARGET_COVERAGE_SUMMARY contains neither phrase and is returned unchanged.
         */
        @Override
        public List<String> getExplanations(int index, boolean formatWithPlot) {
            if (explanation.isEmpty()) {
                return List.of();
            } else if (formatWithPlot) {
                return List.of(explanation
                        .replace("p% - r%", "x: p% - r%")
                        .replace("The columns contain", "y:"));
            } else {
                return List.of(explanation);
            }
        }
    }
}
