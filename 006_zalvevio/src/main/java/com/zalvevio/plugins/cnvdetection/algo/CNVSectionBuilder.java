/*
 * Builds the copy-number-variant section of a combined report, made of four subsections that each
 * read one table from a sample's CNV report. The static block registers this builder's constructor
 * against the CNV results report identifier, so the builder is available only once the class has
 * been loaded. getSubsections hands the enum constants to the base class, and addValuesFromReport
 * sends a sample and a subsection to one add method. Each add method queries that sample's report
 * and writes three values at column indices 0, 1 and 2, matching the order of that subsection's
 * three column definitions. When a table is missing, typed null values still fill all three
 * positions.
 */
package com.zalvevio.plugins.cnvdetection.algo;

import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class CNVSectionBuilder extends SectionBuilder {

    /**
     * Prefix shared by the section key and every subsection key, which getKey in the enum builds
     * by appending a dot and the subsection's own suffix.
     */
    private static final String KEY = "qiagen.gxwb.cnv.section";

    /**
     * Column identifiers for values computed here rather than read as a report column: CONTROL
     * holds the number of controls and LIBRARY_CASE the case sample's library size.
     */
    private static final ReportTableColumnIdentifier CONTROL = new ReportTableColumnIdentifier("combined.cnv.control");
    private static final ReportTableColumnIdentifier LIBRARY_CASE = new ReportTableColumnIdentifier("combined.cnv.library.case");

    static {
        // Runs once, when the class is initialised, and ties the constructor to the CNV results
        // report.
        SectionBuilderRegistry.registerSectionBuilder(
            CNVSectionBuilder::new,
            CnvReportIdentifiers.REPORT_RESULTS
        );
    }

    // Calling this loads the class, which runs the static registration above.
    public static void registerCnvSectionBuilder() { }

    public CNVSectionBuilder(SectionBuilderFactoryInput factoryInput) { super(factoryInput); }

    @Override
    public String getAlgoClassKey() { return "cnv_detection"; }

    @Override
    public String getCaption() { return SectionBuilderUtils.toSentenceCase("Copy Number Variant Detection (CNVs)"); }

    @Override
    public String getKey() { return KEY; }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        // Sections that are not constants of this builder's enum get no values.
        if (!(section instanceof CNVSectionBuilder.CNVSubsection)) { return; }
        switch ((CNVSectionBuilder.CNVSubsection)section) {
            case SAMPLE_COVERAGE:
                addSample(id);
                break;
            case CHR_COVERAGE:
                addChr(id);
                break;
            case CNV_REGIONS:
                addCnvRegions(id);
                break;
            case CNV_GENES:
                addCnvGenes(id);
                break;
            default:
        }
    }

    /**
     * Fills the three sample-coverage columns from the library-size column. For example, for sizes
     * [1.2e6, 1.5e6, 2.0e6], the last value 2.0e6 is taken as the case, leaving two controls whose
     * sizes sum to 2.7e6.
     */
    private void addSample(SampleIdentifier id) {
        var querying = queryReport(id.getReport());
        var tableQuerying = querying.tryForTable(CnvReportIdentifiers.SAMPLE_COVERAGE);
        int colIndex = 0;
        // An absent table is detected by identity with the shared null instance. The else branch
        // then writes nulls of the same types and formats, so the column order is kept.
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            var library = tableQuerying.getDecimalColumn(CnvReportIdentifiers.LIBRARY_SIZE);
            // The last row holds the case sample, the others are the controls
            var caseLibrary = library.remove(library.size() - 1);
            // Counted after the case row was removed, so this is the number of controls only.
            addValue(id, library.size(), colIndex++);
            addValue(id, library.stream().mapToDouble(l -> l).sum(), 0, colIndex++,"0.####E0");
            addValue(id, caseLibrary, 0,colIndex++,"0.####E0");
        } else {
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.DOUBLE, 0, colIndex++,"0.####E0");
            addValue(id,  NullType.DOUBLE, 0,colIndex++,"0.####E0");
        }
    }

    /**
     * Writes how many chromosomes fall in the normal, no-target and disproportionate rows, in that
     * column order.
     */
    private void addChr(SampleIdentifier id) {
        var querying = queryReport(id.getReport());
        var tableQuerying = querying.tryForTable(CnvReportIdentifiers.CHR_COVERAGE);
        int colIndex = 0;
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            addValue(id, getNumberChromsomes(tableQuerying, CnvReportIdentifiers.NORMAL), colIndex++);
            addValue(id, getNumberChromsomes(tableQuerying, CnvReportIdentifiers.NO_TARGET), colIndex++);
            addValue(id, getNumberChromsomes(tableQuerying, CnvReportIdentifiers.DISPROPORTIONATE), colIndex++);
        } else {
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.LONG, colIndex++);
            addValue(id, NullType.LONG, colIndex++);
        }
    }

    /**
     * Reads the chromosome cell of the given row as a comma-separated list and counts its entries.
     * For example, "1,7,X" has two commas, so the count is 3. A null cell counts as 0.
     */
    private int getNumberChromsomes(ReportTableQuerying tableQuerying, ReportTableRowIdentifier rowIdentifier) {
        var chromosomes = tableQuerying.forCell(rowIdentifier, CnvReportIdentifiers.CHR).getString();
        if(chromosomes == null) { return 0; }
        return StringUtils.countMatches(chromosomes, ",") + 1;
    }

    /**
     * Writes loss, gain and total from the CNV count row. Unlike addSample and addChr, there is no
     * null-instance check; the try queries and getAndAddValue receive whatever the lookup returns.
     */
    private void addCnvRegions(SampleIdentifier id) {
        var querying = queryReport(id.getReport());
        var tableQuerying = querying.tryForTable(CnvReportIdentifiers.CNV_CALLS);
        int colIndex = 0;
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.LOSS));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.GAIN));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_COUNT, CnvReportIdentifiers.TOTAL));
    }

    /**
     * Same pattern as addCnvRegions, but for the gene-level table and its gene count row.
     */
    private void addCnvGenes(SampleIdentifier id) {
        var querying = queryReport(id.getReport());
        var tableQuerying = querying.tryForTable(CnvReportIdentifiers.CNV_GENE_CALLS);
        int colIndex = 0;
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_GENE_COUNT, CnvReportIdentifiers.LOSS));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_GENE_COUNT, CnvReportIdentifiers.GAIN));
        getAndAddValue(id, 0, colIndex++, ValueToAddType.LONG, tableQuerying.tryForCell(CnvReportIdentifiers.CNV_GENE_COUNT, CnvReportIdentifiers.TOTAL));
    }

    /**
     * Subsections appear in enum declaration order, which is also the order of the switch cases
     * above.
     */
    @Override
    public List<Section> getSubsections() { return Arrays.stream(CNVSectionBuilder.CNVSubsection.values()).collect(Collectors.toList()); }

    /**
     * Each constant carries its caption, key suffix, report element, three column definitions and
     * a plot y-axis title. Because each one has a single element, the index arguments of the
     * getters below are ignored.
     */
    private enum CNVSubsection implements Section {
        /**
         * Its plot title is empty, so couldBePlot returns false for this subsection only.
         */
        SAMPLE_COVERAGE (
            "Sample coverages",
                "sample.coverage",
                CnvReportIdentifiers.SAMPLE_COVERAGE,
                List.of(
                    TableColumnDefinition.of("Controls (#)", CONTROL, TableColumnValueType.LONG),
                    TableColumnDefinition.of("Library size: controls", CnvReportIdentifiers.LIBRARY_SIZE, TableColumnValueType.DECIMAL),
                    TableColumnDefinition.of("Library size: case", LIBRARY_CASE, TableColumnValueType.DECIMAL)
                ),
                ""
        ),
        /**
         * The values come from rows of the chromosome table, so each row identifier is wrapped by
         * CombinedReportIdentifiers.of to serve as a column identifier.
         */
        CHR_COVERAGE (
            "Chromosome coverages",
                "chr.coverage",
                CnvReportIdentifiers.CHR_COVERAGE,
                List.of(
                    TableColumnDefinition.of("Normal coverage (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.NORMAL), TableColumnValueType.LONG),
                    TableColumnDefinition.of("No targets (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.NO_TARGET), TableColumnValueType.LONG),
                    TableColumnDefinition.of("Disproportionate coverage (#)", CombinedReportIdentifiers.of(CnvReportIdentifiers.DISPROPORTIONATE), TableColumnValueType.LONG)
                ),
                "Chromosomes (#)"
        ),
        CNV_REGIONS (
            "Region-level CNV calls",
                "cnv.statistics",
                CnvReportIdentifiers.CNV_CALLS,
                List.of(
                    TableColumnDefinition.of("Loss", CnvReportIdentifiers.LOSS, TableColumnValueType.LONG),
                    TableColumnDefinition.of("Gain", CnvReportIdentifiers.GAIN, TableColumnValueType.LONG),
                    TableColumnDefinition.of("Total", CnvReportIdentifiers.TOTAL, TableColumnValueType.LONG)
                ),
                "CNVs (#)"
        ),
        /**
         * Uses the same loss, gain and total column identifiers as CNV_REGIONS; the two
         * subsections are told apart by their key and report element.
         */
        CNV_GENES (
            "Genes affected by CNV calls",
                "cnv.gene.statistics",
                CnvReportIdentifiers.CNV_GENE_CALLS,
                List.of(
                    TableColumnDefinition.of("Loss", CnvReportIdentifiers.LOSS, TableColumnValueType.LONG),
                    TableColumnDefinition.of("Gain", CnvReportIdentifiers.GAIN, TableColumnValueType.LONG),
                    TableColumnDefinition.of("Total", CnvReportIdentifiers.TOTAL, TableColumnValueType.LONG)
                ),
                "CNV genes (#)"
        ),
        ;

        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final List<? extends TableColumnDefinition> tableColumns;
        private final String plotYTitle;

        CNVSubsection(
                String caption,
                String key,
                ReportElementIdentifier elementIdentifier,
                List<? extends TableColumnDefinition> tableColumn,
                String plotYTitle
        ) {
            this.caption = caption;
            this.key = key;
            this.elementIdentifier = elementIdentifier;
            tableColumns = tableColumn;
            this.plotYTitle = plotYTitle;
        }

        @Override
        public String getCaption() { return caption; }

        @Override
        public String getKey() {
            // For example, CHR_COVERAGE yields "qiagen.gxwb.cnv.section.chr.coverage".
            return KEY + "." + key;
        }

        @Override
        public int getNumberOfElements() { return 1; }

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
            // A subsection is offered as a plot only when it has a y-axis title.
            return !plotYTitle.isEmpty();
        }

        @Override
        public String getPlotYTitle(int index) { return plotYTitle; }
    }
}
