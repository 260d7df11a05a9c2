/*
 * Builds the whole-genome coverage analysis section of a combined report from each sample's
 * coverage analysis report. The static initializer registers a factory for this builder against
 * the coverage analysis report identifier, so the class must be loaded before reports are
 * combined; calling registerCoverageAnalysisSectionBuilder forces that load. The section has two
 * subsections. addValuesFromReport receives a sample and one of them and fills its columns by
 * position, in the order of that subsection's column definitions. The summary holds totals from
 * the input table, and the signatures subsection holds high and low coverage shares as percentages
 * of those totals.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class CoverageAnalysisSectionBuilder extends SectionBuilder {

    /**
     * Base key of the section; each subsection key appends a dot and its own key to it, and the
     * algo class key and caption identify the same section to the framework.
     */
    private static final String KEY = "qiagen.gxwb.coverage.analysis.section";

    /**
     * Column identifiers used only by the signatures subsection's column definitions, while the
     * summary columns reuse identifiers from the report's input table.
     */
    private static final ReportTableColumnIdentifier HIGH_COVERAGE_READS = new ReportTableColumnIdentifier("coverage.high.reads");
    private static final ReportTableColumnIdentifier HIGH_COVERAGE_SIGNATURES = new ReportTableColumnIdentifier("coverage.high.signatures");
    private static final ReportTableColumnIdentifier LOW_COVERAGE_READS = new ReportTableColumnIdentifier("coverage.low.reads");
    private static final ReportTableColumnIdentifier LOW_COVERAGE_SIGNATURES = new ReportTableColumnIdentifier("coverage.low.signatures");

    static {
        // Runs once, when the class is first loaded, registering the constructor reference so the
        // registry can create builders for the coverage analysis report.
        SectionBuilderRegistry.registerSectionBuilder(CoverageAnalysisSectionBuilder::new, CoverageAnalysisReportIdentifiers.REPORT);
    }

    /**
     * Using this method ensures that we have complete control over when registration of the builders are done
     */
    public static void registerCoverageAnalysisSectionBuilder() {
        // calling this loads the class; the static initializer does the registration
    }

    /**
     * Receives the factory input from the registry's factory.
     */
    public CoverageAnalysisSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "coverage_analysis";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Whole Genome Coverage Analysis");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        // Sections of any other type are ignored, so only this builder's own subsections add
        // values.
        if (!(section instanceof CoverageAnalysisSubsection)) {
            return;
        }
        switch ((CoverageAnalysisSubsection) section) {
            case SUMMARY:
                addSummary(id);
                break;
            case SIGNATURES:
                addSignatures(id);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the four summary columns from the input table of the sample's report.
     */
    private void addSummary(SampleIdentifier id) {
        final ReportQuerying querying = queryReport(id.getReport());
        final ReportTableQuerying tableQuerying = querying.tryForTable(CoverageAnalysisReportIdentifiers.INPUT);

        // Values are added by column position, so the increments must follow the order of the
        // SUMMARY column definitions: references, reads, length, signatures. For example, an input
        // table with 3 reference rows plus its total row has 4 rows, which gives 3 references.
        int colIndex = 0;

        // the first column is the number of references, taken from the rows of the input table (which include the total row)
        addValue(id, tableQuerying != ReportTableQuerying.NULL_INSTANCE ? Integer.valueOf(tableQuerying.getRowCount() - 1) : NullType.LONG, colIndex++);

        // Each of the remaining three values is read from the TOTAL row of the input table, one
        // column each.
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.READS));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.LENGTH));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.SIGNATURES));
    }

    /**
     * Fills the four percentage columns: for high and then low coverage, the share of all reads
     * used and the share of all signatures, each relative to the totals in the input table.
     */
    private void addSignatures(SampleIdentifier id) {
        final ReportQuerying querying = queryReport(id.getReport());
        final ReportTableQuerying tableQuerying = querying.tryForTable(CoverageAnalysisReportIdentifiers.SIGNATURES_TABLE);
        final ReportTableQuerying inputQuerying = querying.tryForTable(CoverageAnalysisReportIdentifiers.INPUT);
        final List<String> types = List.of(StructuralVariantFeatureTypes.HIGH_COVERAGE.getName(), StructuralVariantFeatureTypes.LOW_COVERAGE.getName());
        // Both tables are needed because the input table totals are the denominators; if either is
        // missing, all four columns get a null long value so the row keeps its width.
        if (tableQuerying == ReportTableQuerying.NULL_INSTANCE || inputQuerying == ReportTableQuerying.NULL_INSTANCE) {
            for (int colIndex = 0; colIndex < 2 * types.size(); colIndex++) {
                addValue(id, NullType.LONG, colIndex);
            }
        } else {
            // Scale factors turn counts into percentages of the totals. With 2,000,000 total reads
            // the scale is 0.00005, so 50,000 high coverage reads become 2.5. A total of zero
            // makes the double division give infinity.
            final double readsScale = 100D / inputQuerying.forCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.READS).getLong();
            final double signaturesScale = 100D / inputQuerying.forCell(CoverageAnalysisReportIdentifiers.TOTAL, CoverageAnalysisReportIdentifiers.SIGNATURES).getLong();

            int colIndex = 0;
            // Iterating the types list in order yields high coverage reads, high coverage
            // signatures, low coverage reads, then low coverage signatures, which matches the
            // SIGNATURES column definitions.
            for (String type : types) {
                final ReportTableRowIdentifier rowIdentifer = new ReportTableRowIdentifier(type);
                getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, readsScale, tableQuerying.forCell(rowIdentifer, CoverageAnalysisReportIdentifiers.READS));
                getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, signaturesScale, tableQuerying.forCell(rowIdentifer, CoverageAnalysisReportIdentifiers.SIGNATURES));
            }
        }

    }


    @Override
    public List<Section> getSubsections() {
        // Returns both subsections in declaration order, with the summary first.
        return Arrays.stream(CoverageAnalysisSubsection.values()).collect(Collectors.toList());
    }

    /**
     * Each subsection describes one report element, its table, with fixed column definitions; the
     * index arguments of the Section methods are ignored because each subsection has exactly one
     * element.
     */
    private enum CoverageAnalysisSubsection implements Section {
        SUMMARY("Summary", "summary", CoverageAnalysisReportIdentifiers.INPUT, List.of(
                TableColumnDefinition.of("References (#)", CoverageAnalysisReportIdentifiers.REFERENCE, TableColumnValueType.LONG),
                TableColumnDefinition.of("Reads (#)", CoverageAnalysisReportIdentifiers.READS, TableColumnValueType.LONG),
                TableColumnDefinition.of("Length", CoverageAnalysisReportIdentifiers.LENGTH, TableColumnValueType.LONG),
                TableColumnDefinition.of("Signatures (#)", CoverageAnalysisReportIdentifiers.SIGNATURES, TableColumnValueType.LONG))),
        SIGNATURES("Signatures", "signatures", CoverageAnalysisReportIdentifiers.SIGNATURES_TABLE, List.of(
                TableColumnDefinition.of("High coverage: reads used (%)", HIGH_COVERAGE_READS, TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("High coverage: signatures (%)", HIGH_COVERAGE_SIGNATURES, TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Low coverage: reads used (%)", LOW_COVERAGE_READS, TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Low coverage: signatures (%)", LOW_COVERAGE_SIGNATURES, TableColumnValueType.DECIMAL)));

        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final List<? extends TableColumnDefinition> tableColumns;

        CoverageAnalysisSubsection(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // For example, the summary key becomes qiagen.gxwb.coverage.analysis.section.summary.
            return KEY + "." + key;
        }

        @Override
        public int getNumberOfElements() {
            // Always one element, so index 0 is the only one the other methods are asked about.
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

        /**
         * Provides an hint to the framework that this section can be plotted.
         *
         * @param index this parameter has no effect on the behaviour of this method
         * @return {@code true} if and only if this section is the signatures section.
         */
        @Override
        public boolean couldBePlot(int index) {
            return this.equals(SIGNATURES);
        }

        @Override
        public String getPlotYTitle(int index) {
            // Only meaningful for the plotted signatures subsection, whose values are percentages
            // of reads and signatures.
            return "Reads / Signatures (%)";
        }
    }
}
