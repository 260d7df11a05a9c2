/*
 * Fills the copy-number-variant section of a combined report, one row per sample, from tables in
 * each sample's own report. The nested enum declares three subsections, each with a caption, a
 * key, a source element and labelled columns, and getSubsections returns them in declaration
 * order. For every sample and subsection, addValuesFromReport dispatches on the enum constant to a
 * method that reads one source table. That method hands values to the inherited addValue or
 * getAndAddValue with a running column index i. The index follows the order of the constant's
 * column list, so an add method and its constant's list must change together.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CnvSection extends SectionBuilder {
    /**
     * Column identifiers for the two sample-coverage columns that have no counterpart in
     * CnvReportIdentifiers; only the enum's column list uses them.
     */
    private static final ReportTableColumnIdentifier controlsColumn = new ReportTableColumnIdentifier("combined.cnv.control");
    private static final ReportTableColumnIdentifier libraryCaseColumn = new ReportTableColumnIdentifier("combined.cnv.library.case");

    public CnvSection(ReportElementContainerBuilder reportBuilder, boolean useGraphics, boolean useSupplementary, boolean useTrimming) {
        super(reportBuilder, useGraphics, useSupplementary, useTrimming);
    }

    @Override
    public String getCaption() {
        return "Copy number variants";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.cnv.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier sample, Section subSection) {
        // Subsections that are not constants of this class's enum contribute no values.
        if (!(subSection instanceof CnvSectionType)) {
            return;
        }
        switch ((CnvSectionType) subSection) {
            case SAMPLE_COVERAGE:
                addSampleCoverage(sample);
                break;
            case CHR_COVERAGE:
                addChromosomeCoverage(sample);
                break;
            case CNV:
                addCnvStatistics(sample);
                break;
        }
    }

    private void addSampleCoverage(SampleIdentifier sample) {
        // The lookup result is compared by reference with the shared NULL_INSTANCE sentinel to
        // tell whether a table was found.
        ReportTableQuerying table = ReportQuerying.forReport(sample.getReport()).tryForTable(CnvReportIdentifiers.SAMPLE_COVERAGE);
        int i = 0;
        if (table != ReportTableQuerying.NULL_INSTANCE) {
            // The column needs at least one entry, since its last entry is removed, and the
            // removal shortens the same list that the next lines count and sum. Example: sizes
            // [2.0E6, 3.0E6, 4.5E6] give 2 controls, a control total of 5.0E6 and a case size of
            // 4.5E6.
            List<Double> librarySizes = table.getDecimalColumn(CnvReportIdentifiers.LIBRARY_SIZE);
            // The last entry is the case library size; the remaining entries are the controls.
            Double caseLibrarySize = librarySizes.remove(librarySizes.size() - 1);
            addValue(sample, librarySizes.size(), i++);
            // The DecimalFormat pattern 0.####E0 prints scientific notation with up to four
            // fraction digits, so 5.0E6 shows as 5E6 and 1234567 as 1.2346E6.
            addValue(sample, librarySizes.stream().mapToDouble(d -> d).sum(), 0, i++, "0.####E0");
            addValue(sample, caseLibrarySize, 0, i++, "0.####E0");
        }
        else {
            // No sample coverage table: add empty values for each column.
            addValue(sample, NullType.LONG, i++);
            // The typed nulls mirror the populated branch: a LONG for the control count, and
            // DOUBLEs with the same pattern for the two sizes. The three columns therefore keep
            // their types and positions.
            addValue(sample, NullType.DOUBLE, 0, i++, "0.####E0");
            addValue(sample, NullType.DOUBLE, 0, i++, "0.####E0");
        }
    }

    private void addChromosomeCoverage(SampleIdentifier sample) {
        ReportTableQuerying table = ReportQuerying.forReport(sample.getReport()).tryForTable(CnvReportIdentifiers.CHR_COVERAGE);
        int i = 0;
        if (table != ReportTableQuerying.NULL_INSTANCE) {
            // Each value is the number of chromosomes listed in one row's CHR cell, taken in the
            // order normal, no target, disproportionate that CHR_COVERAGE declares for its
            // columns.
            addValue(sample, countChromosomeEntries(table, CnvReportIdentifiers.NORMAL), i++);
            addValue(sample, countChromosomeEntries(table, CnvReportIdentifiers.NO_TARGET), i++);
            addValue(sample, countChromosomeEntries(table, CnvReportIdentifiers.DISPROPORTIONATE), i++);
        }
        else {
            // Without the table, three LONG nulls keep the three count columns filled.
            addValue(sample, NullType.LONG, i++);
            addValue(sample, NullType.LONG, i++);
            addValue(sample, NullType.LONG, i++);
        }
    }

    /**
     * Counts the entries of a comma-separated CHR cell by counting commas and adding one, so
     * "chr1,chr2,chrX" gives 3; a null cell counts as 0.
     */
    private int countChromosomeEntries(ReportTableQuerying table, ReportTableRowIdentifier row) {
        String cell = table.forCell(row, CnvReportIdentifiers.CHR).getString();
        if (cell == null) {
            return 0;
        }
        else {
            return StringUtils.countMatches(cell, ",") + 1;
        }
    }

    /**
     * Reads the CNV_COUNT cells for loss, gain and total as Long values, in the order of the CNV
     * constant's columns. The tryForTable result goes straight to tryForCell, and each resulting
     * cell query is handed to getAndAddValue.
     */
    private void addCnvStatistics(SampleIdentifier sample) {
        ReportTableQuerying table = ReportQuerying.forReport(sample.getReport()).tryForTable(CnvReportIdentifiers.CNV_CALLS);
        int i = 0;
        getAndAddValue(sample, 0, i++, table.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.LOSS), Long.class);
        getAndAddValue(sample, 0, i++, table.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.GAIN), Long.class);
        getAndAddValue(sample, 0, i++, table.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.TOTAL), Long.class);
    }

    @Override
    public List<Section> getSubsections() {
        // One subsection per enum constant, in declaration order, which fixes the order of
        // subsections in the section.
        return Arrays.stream(CnvSectionType.values()).collect(Collectors.toList());
    }

    /**
     * Each constant is one subsection with a single report element, so the id and n arguments of
     * its getters are ignored.
     */
    private static enum CnvSectionType implements Section {

        SAMPLE_COVERAGE     ("Sample coverages",        "sample.coverage",  CnvReportIdentifiers.SAMPLE_COVERAGE,   List.of(
                                                                                                                        Pair.of("Controls (#)", controlsColumn),
                                                                                                                        Pair.of("Library size: controls", CnvReportIdentifiers.LIBRARY_SIZE),
                                                                                                                        Pair.of("Library size: case", libraryCaseColumn) )),

        /**
         * CombinedReportIdentifiers.of turns these identifiers into column identifiers for the
         * combined table. In the source table they are rows, as countChromosomeEntries reads them.
         */
        CHR_COVERAGE    ("Chromosome coverages",    "chr.coverage",     CnvReportIdentifiers.CHR_COVERAGE,      List.of(
                                                                                                                        Pair.of("Normal coverage (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.NORMAL)),
                                                                                                                        Pair.of("No targets (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.NO_TARGET)),
                                                                                                                        Pair.of("Disproportionate coverage (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.DISPROPORTIONATE) ) ),
                                                                                                                        "Chromosomes (#)"), // Plot y-title
        CNV             ("CNV statistics",          "cnv.statistics",   CnvReportIdentifiers.CNV_CALLS,         List.of(
                                                                                                                        Pair.of("Loss", CnvReportIdentifiers.LOSS),
                                                                                                                        Pair.of("Gain", CnvReportIdentifiers.GAIN),
                                                                                                                        Pair.of("Total", CnvReportIdentifiers.TOTAL) ),
                                                                                                                        "CNVs (#)");

        private final String caption;
        private final String keySuffix;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
        private final String plotYTitle;
        private CnvSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier, List<Pair<String, ReportTableColumnIdentifier>> tableColumns, String plotYTitle) {
            this.caption = caption;
            this.keySuffix = keySuffix;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.plotYTitle = plotYTitle;
        }

        /**
         * Only SAMPLE_COVERAGE uses this constructor; its empty plot title makes couldBePlot
         * return false.
         */
        private CnvSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier, List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
            this(caption, keySuffix, elementIdentifier, tableColumns, "");
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // Subsection keys extend the section key returned by the outer getKey with a dot and
            // the constant's suffix.
            return "qiagen.gxwb.cnv.section." + keySuffix;
        }

        @Override
        public int getNumberOfElements() {
            return 1;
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
            // Only the constants built with a plot title, CHR_COVERAGE and CNV, can be plotted.
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int n) {
            return plotYTitle;
        }

    }

}
