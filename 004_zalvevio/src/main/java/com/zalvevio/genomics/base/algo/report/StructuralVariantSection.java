/*
 * Builds the report section for indels and structural variants from per-sample report tables. It
 * has two subsections: a summary row read from the input table, and a row of per-type variant
 * counts read from the variant table. addValuesFromReport dispatches on the subsection constant to
 * one of two fill methods. Each fill method writes its values into row 0. The write order has to
 * follow the column captions that the matching enum constant lists.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.algo.structuralvariation.algo.CoverageAnalysisReportIdentifiers;
import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportIdentifiers;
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
 * Section builder for structural variant sections
 **/
public class StructuralVariantSection extends SectionBuilder {

    /**
     * Column identifiers used only as the VARIANTS subsection's table columns. Their order in that
     * constant, not the order here, sets the column order.
     */
    private static final ReportTableColumnIdentifier deletionColumn = new ReportTableColumnIdentifier("structuralvariation.deletion");
    private static final ReportTableColumnIdentifier insertionColumn = new ReportTableColumnIdentifier("structuralvariation.insertion");
    private static final ReportTableColumnIdentifier inversionColumn = new ReportTableColumnIdentifier("structuralvariation.inversion");
    private static final ReportTableColumnIdentifier translocationColumn = new ReportTableColumnIdentifier("structuralvariation.translocation");
    private static final ReportTableColumnIdentifier replacementColumn = new ReportTableColumnIdentifier("structuralvariation.replacement");
    private static final ReportTableColumnIdentifier complexColumn = new ReportTableColumnIdentifier("structuralvariation.complex");
    
    public StructuralVariantSection(ReportElementContainerBuilder reportElementContainerBuilder, boolean isDisabled,
                                    boolean canBeHidden, boolean isPagebreakBefore) {
        super(reportElementContainerBuilder, isDisabled, canBeHidden, isPagebreakBefore);
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("InDels and Structural Variants");
    }

    @Override
    public String getKey() {
        // Subsection keys in the enum repeat this string followed by a dot and their suffix, so
        // the two must change together to keep that prefix.
        return "qiagen.gxwb.structural.variants.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        // Sections that are not constants of this class's enum get no values here.
        if (!(section instanceof StructuralVariantSectionType)) {
            return;
        }
        switch ((StructuralVariantSectionType) section) {
            case SUMMARY:
                addSummaryValues(id);
                break;
            case VARIANTS:
                addVariantValues(id);
                break;
        }
    }

    /**
     * Writes five values into row 0 in the order of the SUMMARY captions: references, reads,
     * length, signatures, variants.
     */
    private void addSummaryValues(SampleIdentifier id) {
        // When the input table is absent, tryForTable yields NULL_INSTANCE. The first column then
        // gets a typed null, while the four cell reads still go through that null instance.
        ReportTableQuerying tableQuerying = ReportQuerying.forReport(id.getReport()).tryForTable(StructuralVariantReportIdentifiers.INPUT);
        // The column index is advanced after each write, so the values land in columns 0 through
        // 4. For the first value, a table with three reference rows plus the total row gives 3.
        int column = 0;
        // the row count excludes the total row
        addValue(id, tableQuerying != ReportTableQuerying.NULL_INSTANCE ? tableQuerying.getRowCount() - 1 : NullType.LONG, column++);
        // The other four values come from the TOTAL row of the input table, each read as a Long.
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL,
                                         StructuralVariantReportIdentifiers.READS),
                Long.class);
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL,
                                         StructuralVariantReportIdentifiers.LENGTH),
                Long.class);
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL,
                                         StructuralVariantReportIdentifiers.SIGNATURES),
                Long.class);
        getAndAddValue(id, 0, column++,
                tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL,
                                         StructuralVariantReportIdentifiers.VARIANTS),
                Long.class);
    }

    /**
     * Writes one variant count per column name of the VARIANTS subsection into row 0. Each count
     * is read from the variant table's VARIANTS column, in the row named "total." plus that column
     * name, so a name "x" reads row "total.x".
     */
    private void addVariantValues(SampleIdentifier id) {
        ReportTableQuerying tableQuerying = ReportQuerying.forReport(id.getReport()).tryForTable(StructuralVariantReportIdentifiers.VARIANT);
        List<String> columnsNames = SectionBuilderUtils.getColumnsNames(StructuralVariantSectionType.VARIANTS, 0);
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            int column = 0;
            for (String columnName : columnsNames) {
                getAndAddValue(id, 0, column++,
                        tableQuerying.forCell(new ReportTableRowIdentifier("total." + columnName),
                                StructuralVariantReportIdentifiers.VARIANTS),
                        Long.class);
            }
        } else {
            // Without the variant table, every column still gets a typed null, so the row stays as
            // wide as the column list.
            for (int column = 0; column < columnsNames.size(); column++) {
                addValue(id, NullType.LONG, column);
            }
        }
    }

    @Override
    public List<Section> getSubsections() {
        // Subsections come in enum declaration order: SUMMARY first, then VARIANTS.
        return Arrays.stream(StructuralVariantSectionType.values()).collect(Collectors.toList());
    }

    /**
     * Describes each subsection by caption, key suffix, source report table, and pairs of column
     * caption and column identifier. Each constant has exactly one element, so the index arguments
     * of the getters are ignored.
     */
    private enum StructuralVariantSectionType implements Section {
        SUMMARY("Summary", "summary",
                StructuralVariantReportIdentifiers.INPUT,
                List.of(Pair.of("References (#)", StructuralVariantReportIdentifiers.REFERENCE),
                Pair.of("Reads (#)", StructuralVariantReportIdentifiers.READS),
                Pair.of("Length", CoverageAnalysisReportIdentifiers.LENGTH),
                Pair.of("Signatures (#)", StructuralVariantReportIdentifiers.SIGNATURES),
                Pair.of("Variants (#)", StructuralVariantReportIdentifiers.VARIANTS))),
        VARIANTS("Variants", "variants",
                StructuralVariantReportIdentifiers.VARIANT,
                List.of(Pair.of(StructuralVariantFeatureTypes.Texts.DELETION, deletionColumn),
                Pair.of(StructuralVariantFeatureTypes.Texts.INSERTION, insertionColumn),
                Pair.of(StructuralVariantFeatureTypes.Texts.INVERSION, inversionColumn),
                Pair.of("Replacement", replacementColumn),
                Pair.of("Translocation", translocationColumn),
                Pair.of("Complex", complexColumn)));
        
        private final String caption;
        private final String keySuffix;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;

        StructuralVariantSectionType(String caption, String keySuffix, ReportElementIdentifier elementIdentifier,
                                     List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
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
            return "qiagen.gxwb.structural.variants.section." + keySuffix;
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
            // Only VARIANTS can be plotted. The Y axis title below is shared by both constants but
            // only matters for that one.
            return !this.equals(SUMMARY);
        }

        @Override
        public String getPlotYTitle(int index) {
            return "Variants (#)";
        }
    }
}
