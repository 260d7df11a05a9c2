/*
 * Builds the whole-genome coverage analysis section of a combined report from one sample's report.
 * The section has two subsections, SUMMARY and SIGNATURES, described by the private
 * CoverageSection enum. addValuesFromReport receives a sample and a subsection and dispatches to a
 * method that reads cells from the sample's coverage tables and adds them by column index. The
 * indexes each method uses must follow the order of the caption/column pairs declared for the same
 * subsection, because only that order ties a value to its heading.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.algo.structuralvariation.algo.CoverageAnalysisReportIdentifiers;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Summary of a coverage analysis.
 */
public class CoverageAnalysisSectionBuilder extends SectionBuilder {
    /**
     * Column identifiers for the four percentage columns of SIGNATURES. They label computed values
     * and are never looked up in a report table.
     */
    private static final ReportTableColumnIdentifier coverageHighReads = new ReportTableColumnIdentifier("coverage.high.reads");
    private static final ReportTableColumnIdentifier coverageHighSignatures = new ReportTableColumnIdentifier("coverage.high.signatures");
    private static final ReportTableColumnIdentifier coverageLowReads = new ReportTableColumnIdentifier("coverage.low.reads");
    private static final ReportTableColumnIdentifier coverageLowSignatures = new ReportTableColumnIdentifier("coverage.low.signatures");

    public CoverageAnalysisSectionBuilder(ReportElementContainerBuilder containerBuilder, boolean containsTitle,
                                          boolean containsTable, boolean containsPlot) {
        super(containerBuilder, containsTitle, containsTable, containsPlot);
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Whole Genome Coverage Analysis");
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.coverage.analysis.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier sampleIdentifier, Section subsection) {
        // Subsections of any other type are ignored, and so is any CoverageSection without a case
        // below, so no values are added for them.
        if (!(subsection instanceof CoverageSection)) {
            return;
        }
        switch ((CoverageSection) subsection) {
            case SUMMARY:
                addSummaryValues(sampleIdentifier);
                break;
            case SIGNATURES:
                addSignatureValues(sampleIdentifier);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the four SUMMARY columns from the sample's input table, in the order References,
     * Reads, Length, Signatures.
     */
    private void addSummaryValues(SampleIdentifier sampleIdentifier) {
        final ReportTableQuerying table = ReportQuerying.forReport(sampleIdentifier.getReport()).tryForTable(CoverageAnalysisReportIdentifiers.INPUT);
        int columnIndex = 0;
        // The reference count is the table's row count minus one, so a table of 5 rows gives 4. A
        // missing table gives a long null marker instead.
        addValue(sampleIdentifier, (table != ReportTableQuerying.NULL_INSTANCE) ? Integer.valueOf(table.getRowCount() - 1) : NullType.LONG, columnIndex++);
        // Reads, length and signatures are read as Long from the TOTAL row and fill columns 1 to
        // 3.
        getAndAddValue(sampleIdentifier, 0, columnIndex++, table.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.READS), Long.class);
        getAndAddValue(sampleIdentifier, 0, columnIndex++, table.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.LENGTH), Long.class);
        getAndAddValue(sampleIdentifier, 0, columnIndex++, table.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.SIGNATURES), Long.class);

    }

    /**
     * Fills the four SIGNATURES columns with high- and low-coverage reads and signatures as
     * percentages of the totals in the input table. When either table is missing, the columns get
     * null markers instead.
     */
    private void addSignatureValues(SampleIdentifier sampleIdentifier) {
        final ReportQuerying reportQuerying = ReportQuerying.forReport(sampleIdentifier.getReport());
        final ReportTableQuerying signatures = reportQuerying.tryForTable(CoverageAnalysisReportIdentifiers.SIGNATURES_TABLE);
        final ReportTableQuerying input = reportQuerying.tryForTable(CoverageAnalysisReportIdentifiers.INPUT);
        // Fixes the order of the loop below, high coverage first and then low, to match the column
        // pairs of SIGNATURES.
        final List<String> featureTypes = List.of(StructuralVariantFeatureTypes.HIGH_COVERAGE.getName(), StructuralVariantFeatureTypes.LOW_COVERAGE.getName());
        if (signatures != ReportTableQuerying.NULL_INSTANCE && input != ReportTableQuerying.NULL_INSTANCE) {
            // Factor that turns a count into a percentage of the total. With 2,000,000 total reads
            // it is 0.00005, and 50,000 high-coverage reads times it give 2.5. A total of zero
            // gives an infinite factor.
            final Double readsToPercentage = 100.0 / input.forCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.READS).getLong();
            final Double signaturesToPercentage = 100.0 / input.forCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.SIGNATURES).getLong();
            int columnIndex = 0;
            for (String feature : featureTypes) {
                final ReportTableRowIdentifier rowIdentifier = new ReportTableRowIdentifier(feature);
                // Each feature fills two adjacent columns, reads then signatures, so the indexes
                // run 0,1 for high and 2,3 for low coverage. The matching factor is handed to
                // getAndAddValue together with the cell.
                getAndAddValue(sampleIdentifier, 0, columnIndex++, readsToPercentage, signatures.forCell(rowIdentifier, CoverageAnalysisReportIdentifiers.READS), Long.class);
                getAndAddValue(sampleIdentifier, 0, columnIndex++, signaturesToPercentage, signatures.forCell(rowIdentifier, CoverageAnalysisReportIdentifiers.SIGNATURES), Long.class);
            }
        } else {
            // Two columns per feature type, four in all, so a missing table still yields a full
            // row of nulls.
            for (int i = 0; i < 2 * featureTypes.size(); i++) {
                addValue(sampleIdentifier, NullType.LONG, i);
            }
        }
    }

    @Override
    public List<Section> getSubsections() {
        // Subsections follow enum declaration order, SUMMARY before SIGNATURES.
        return Arrays.stream(CoverageSection.values()).collect(Collectors.toList());
    }

    /**
     * Each constant pairs a caption, a key suffix, the report table it describes and its
     * caption/column pairs. Each has exactly one element, so the index arguments of the methods
     * below are ignored.
     */
    private enum CoverageSection implements Section {
        SUMMARY("Summary", "summary",
                CoverageAnalysisReportIdentifiers.INPUT,
                List.of(
                        Pair.of("References (#)", CoverageAnalysisReportIdentifiers.REFERENCE),
                        Pair.of("Reads (#)", CoverageAnalysisReportIdentifiers.READS),
                        Pair.of("Length", CoverageAnalysisReportIdentifiers.LENGTH),
                        Pair.of("Signatures (#)", CoverageAnalysisReportIdentifiers.SIGNATURES))),
        SIGNATURES("Signatures", "signatures",
                CoverageAnalysisReportIdentifiers.SIGNATURES_TABLE,
                List.of(
                        Pair.of("High coverage: reads used (%)", coverageHighReads),
                        Pair.of("High coverage: signatures (%)", coverageHighSignatures),
                        Pair.of("Low coverage: reads used (%)", coverageLowReads),
                        Pair.of("Low coverage: signatures (%)", coverageLowSignatures))
        );
        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;


        CoverageSection(String caption,
                        String key,
                        ReportElementIdentifier elementIdentifier,
                        List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
            this.caption = caption;
            // Keys sit under the parent section key, so SUMMARY gets
            // qiagen.gxwb.coverage.analysis.section.summary.
            this.key = "qiagen.gxwb.coverage.analysis.section." + key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            return key;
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
            // Only SIGNATURES, whose four columns are all percentages, may be drawn as a plot.
            return this.equals(SIGNATURES);
        }

        @Override
        public String getPlotYTitle(int index) {
            return "Reads / Signatures (%)";
        }
    }
}
