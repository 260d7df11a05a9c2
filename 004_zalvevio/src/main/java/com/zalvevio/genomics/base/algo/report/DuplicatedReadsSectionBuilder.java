/*
 * Builds the duplicated mapped reads section from the duplicate-read summary table of a sample's
 * report, as one element with two percentage columns, duplicates and remaining.
 * addValuesFromReport does not look at its subsection argument. It fills columns 0 and 1 in the
 * order returned by getTableColumns, either from stored percentages, from percentages recomputed
 * out of summed read counts, or with null markers.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.identifiers.DuplicateReadReportIdentifiers;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;

import java.util.List;

public class DuplicatedReadsSectionBuilder extends SectionBuilder {

    public DuplicatedReadsSectionBuilder(ReportElementContainerBuilder containerBuilder, boolean containsTitle, boolean containsTable, boolean containsPlot) {
        super(containerBuilder, containsTitle, containsTable, containsPlot);
    }

    @Override
    public String getCaption() {
        return "Duplicated mapped reads";
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.removed.duplicated.reads.section";
    }

    @Override
    public int getNumberOfElements() {
        return 1;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(int index) {
        return DuplicateReadReportIdentifiers.SUMMARY;
    }


    @Override
    public boolean couldBePlot(int index) {
        // Always plottable, since both columns are percentages of the same reads.
        return true;
    }

    @Override
    public String getPlotYTitle(int index) {
        return "Sequences (%)";
    }

    @Override
    public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int index){
        return List.of(
                Pair.of("Duplicates (%)", DuplicateReadReportIdentifiers.DUPLICATES_PERC),
                Pair.of("Remaining (%)", DuplicateReadReportIdentifiers.REMAINING_PERC));
    }
    @Override
    protected void addValuesFromReport(SampleIdentifier sampleIdentifier, Section subsection) {
        final ReportQuerying reportQuerying = ReportQuerying.forReport(sampleIdentifier.getReport());
        final ReportTableQuerying summaryTable = reportQuerying.tryForTable(DuplicateReadReportIdentifiers.SUMMARY);
        if (summaryTable != ReportTableQuerying.NULL_INSTANCE){
            // A single row already holds the percentages, which are copied as they are. With
            // several rows the counts are summed first, so each row weighs by its read count
            // rather than counting equally.
            if (summaryTable.getRowCount() == 1) {
                final List<Double> duplicatesPercentages = summaryTable.getDecimalColumn(DuplicateReadReportIdentifiers.DUPLICATES_PERC);
                final List<Double> remainingPercentages = summaryTable.getDecimalColumn(DuplicateReadReportIdentifiers.REMAINING_PERC);
                addValue(sampleIdentifier, duplicatesPercentages.get(0), 0);
                addValue(sampleIdentifier, remainingPercentages.get(0), 1);
            } else {
                final List<Long> duplicateReads = summaryTable.getLongColumn(DuplicateReadReportIdentifiers.DUPLICATES);
                final List<Long> remainingReads = summaryTable.getLongColumn(DuplicateReadReportIdentifiers.REMAINING);
                final Long duplicatedReads = duplicateReads.stream().mapToLong(i -> i).sum();
                final Long remaining = remainingReads.stream().mapToLong(i -> i).sum();
                // Example: duplicates of 100 and 200 over two rows and remaining counts of 300 and
                // 400 sum to 300 and 700. That gives a total of 1000, a factor of 0.1, and 30% and
                // 70%. With no rows the total is 0 and both results are NaN.
                final double totalReads = remaining + duplicatedReads;
                Double toPercentage = 100.0 / totalReads;
                addValue(sampleIdentifier, duplicatedReads * toPercentage, 0 );
                addValue(sampleIdentifier, remaining * toPercentage, 1 );
            }
        } else {
            // Without a table, both columns still get null markers, keeping the row two cells
            // wide.
            addValue(sampleIdentifier, NullType.DOUBLE, 0);
            addValue(sampleIdentifier, NullType.LONG, 1);
        }

    }
}
