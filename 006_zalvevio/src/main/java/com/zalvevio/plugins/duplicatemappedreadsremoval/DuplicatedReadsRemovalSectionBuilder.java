/*
 * Builds the duplicate-read-removal section of a combined report, one row of values per sample. A
 * static initializer registers the constructor with the section registry under the duplicate-read
 * report identifier when the class is initialized. The section has a single element, the summary
 * table, shown as a plot with two decimal columns: duplicate and remaining percentages. For each
 * sample, addValuesFromReport copies the percentages from a one-row summary table, recomputes them
 * from summed counts when there are several rows, or stores null doubles when the table is
 * missing.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.identifiers.DuplicateReadReportIdentifiers;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.List;

/**
 * A class for adding a section about duplicated reads removal in the final
 * combine report.
 */
final class DuplicatedReadsRemovalSectionBuilder extends SectionBuilder {

    static {
        // Runs once, when the class is initialized, handing the registry a constructor reference
        // keyed by the report identifier.
        SectionBuilderRegistry.registerSectionBuilder(DuplicatedReadsRemovalSectionBuilder::new, DuplicateReadReportIdentifiers.REPORT);
    }

    private static final String KEY = "qiagen.gxwb.removed.duplicated.reads.section";

    public DuplicatedReadsRemovalSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    /**
     * The body is empty on purpose: calling any static method initializes the class, which runs
     * the registration block above.
     */
    public static void registerDuplicatedReadsRemovalSectionBuilder() {}

    @Override
    public String getAlgoClassKey() {
        return "duplicate_mapped_reads_removal";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Remove Duplicate Mapped Reads");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public int getNumberOfElements() {
        // There is only one element, so the index passed to the per-element methods below is
        // ignored.
        return 1;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(int i) {
        return DuplicateReadReportIdentifiers.SUMMARY;
    }

    @Override
    public boolean couldBePlot(int i) {
        return true;
    }

    @Override
    public String getPlotYTitle(int i) {
        return "Sequences (%)";
    }

    @Override
    public List<? extends TableColumnDefinition> getTableColumns(int i) {
        // The column order fixes the value indices used in addValuesFromReport: 0 is duplicates
        // and 1 is remaining.
        return List.of(
                TableColumnDefinition.of("Duplicates (%)", DuplicateReadReportIdentifiers.DUPLICATES_PERC, TableColumnValueType.DECIMAL),
                TableColumnDefinition.of("Remaining (%)", DuplicateReadReportIdentifiers.REMAINING_PERC, TableColumnValueType.DECIMAL)
        );
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        ReportQuerying querying = queryReport(id.getReport());
        ReportTableQuerying tableQuerying = querying.tryForTable(DuplicateReadReportIdentifiers.SUMMARY);
        // The querying API returns this sentinel, compared by identity, when the sample's report
        // has no summary table.
        if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
            // A single row already holds the percentages, so we can use it.
            int numberRows = tableQuerying.getRowCount();
            if (numberRows == 1) {
                List<Double> duplicatesPer = tableQuerying.getDecimalColumn(DuplicateReadReportIdentifiers.DUPLICATES_PERC);
                List<Double> remainingPer = tableQuerying.getDecimalColumn(DuplicateReadReportIdentifiers.REMAINING_PERC);
                // Indices 0 and 1 follow the column order from getTableColumns.
                addValue(id, duplicatesPer.get(0), 0);
                addValue(id, remainingPer.get(0), 1);
            } else {
                // With several rows, the counts are summed and the percentages computed from the totals.
                List<Long> duplicates = tableQuerying.getLongColumn(DuplicateReadReportIdentifiers.DUPLICATES);
                List<Long> remaining = tableQuerying.getLongColumn(DuplicateReadReportIdentifiers.REMAINING);
                Long totalDuplicates = duplicates.stream().mapToLong((l) -> l).sum();
                Long totalRemaining = remaining.stream().mapToLong((l) -> l).sum();
                // Worked example: 300 duplicates and 700 remaining give a scale of 100.0 / 1000 =
                // 0.1, so the values are 30.0 and 70.0.
                Double readsScale = 100.0 / (totalDuplicates + totalRemaining);
                addValue(id, totalDuplicates * readsScale, 0);
                addValue(id, totalRemaining * readsScale, 1);
            }
        } else {
            // A sample without the table still gets an entry in both columns, marked as a null
            // double.
            addValue(id, NullType.DOUBLE, 0);
            addValue(id, NullType.DOUBLE, 1);
        }
    }
}
