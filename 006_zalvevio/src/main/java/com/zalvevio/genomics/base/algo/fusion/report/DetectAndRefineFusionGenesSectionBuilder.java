/*
 * Supplies one combined-report section with a single element and a single string column of
 * translocation names. For each sample it queries that sample's report for exon-connection tables.
 * It takes the first-row translocation name from each table and joins the names with newlines into
 * one value. A sample whose report yields no names gets no value added.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

public class DetectAndRefineFusionGenesSectionBuilder extends SectionBuilder {

    /**
     * Returned unchanged by getKey.
     */
    private static final String KEY = "qiagen.qiaseq.targeted.panel.detect.and.refine.fusion.gene";
    /**
     * The only element identifier in this section, returned for every index.
     */
    private static final ReportElementIdentifier TRANSLOCATION = new ReportElementIdentifier("qiagen.qiaseq.targeted.panel.fusion.gene.translocation.combined");

    public DetectAndRefineFusionGenesSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "detect_and_refine_fusion_genes";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Detect and Refine Fusion Genes");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * With one element, the index passed to getElementIdentifier and getTableColumns is ignored.
     */
    @Override
    public int getNumberOfElements() {
        return 1;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(final int index) {
        return TRANSLOCATION;
    }

    /**
     * The column reuses HGVS_NAME as its identifier and holds the joined translocation names as a
     * string.
     */
    @Override
    public List<? extends TableColumnDefinition> getTableColumns(int index) {
        return List.of(TableColumnDefinition.of("Translocations", DetectAndRefineFusionGenesReportIdentifiers.HGVS_NAME,
                TableColumnValueType.STRING));
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        // get the exon connection tables of all fusions from the sample report
        final Report report = id.getReport();
        final ReportQuerying querying = queryReport(report);
        // The partial match returns every table whose identifier extends EXON_CONNECTION, which
        // means one table per fusion named by its gene pair.
        final List<ReportElement> fusions = querying.forPartialElements(DetectAndRefineFusionGenesReportIdentifiers.EXON_CONNECTION);
        final StringBuilder builder = new StringBuilder();
        for (ReportElement fusion : fusions) {
            // Elements that are not structured tables are skipped.
            if (fusion instanceof ReportStructuredTableElement exonConnection) {
                final ReportTable table = exonConnection.getTable();
                final List<ReportTableColumn> columns = table.getColumns();
                // Finds the column by identifier rather than position, so the column order does
                // not matter. A table without that column is skipped.
                final OptionalInt translocationColumn = IntStream.range(0, table.getColumnCount())
                        .filter(i -> columns.get(i).getIdentifier().equals(DetectAndRefineFusionGenesReportIdentifiers.HGVS_NAME)).findAny();
                if (translocationColumn.isEmpty()) {
                    continue;
                }
                // Row 0 is read because the builder sorts rows by fusion crossing reads, highest
                // first, so the first row is the best-supported translocation.
                final ReportTableCell translocation = table.getCell(0, translocationColumn.getAsInt());
                // Adds a newline only between entries. For example, two tables with names X and Y
                // give "X\nY".
                if (!builder.isEmpty()) {
                    builder.append("\n"); // we already have a fusion so add a new line
                }
                builder.append(translocation.getValue().getValue().toString());
            }
        }

        // Returning without calling addValue leaves this sample's cell unset instead of setting an
        // empty string.
        if (builder.isEmpty()) {
            // nothing to do if no translocations were found
            return;
        }

        final String translocations = builder.toString();
        // Index 0 is the single column defined in getTableColumns.
        addValue(id, translocations, 0);
    }
}
