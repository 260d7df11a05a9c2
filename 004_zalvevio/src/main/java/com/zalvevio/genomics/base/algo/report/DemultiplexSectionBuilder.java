/*
 * Builds the demultiplex section of a combined report from the reads-per-barcode table of a
 * sample's report. addValuesFromReport reads the barcode, read-count and read-percentage columns,
 * then acts on the subsection. For the summary it sums them into a barcode summary with the
 * not-grouped row split off. For reads per barcode it computes minimum, median, mean, standard
 * deviation and maximum over read counts and over percentages. The private DemultiplexSection enum
 * describes each subsection; its element suffixes set how many elements a subsection has and
 * derive their identifiers, captions, titles and whether they may be plotted.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.dna.base.algo.MultiplexIdentifiers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Summary of demultiplex.
 */
public class DemultiplexSectionBuilder extends SectionBuilder {
    /**
     * Element identifier for the SUMMARY subsection, whose values are computed rather than copied
     * from one table. The two column identifiers below label its not-grouped count and percentage.
     */
    private static final ReportElementIdentifier combinedBarcodeSummary = new ReportElementIdentifier("combined.barcode.summary");
    private static final ReportTableColumnIdentifier notGroupedReadsColumn = new ReportTableColumnIdentifier("combined.barcode.reads.not.grouped");
    private static final ReportTableColumnIdentifier notGroupedPercentageColumn = new ReportTableColumnIdentifier("combined.barcode.reads.not.grouped.percentage");

    public DemultiplexSectionBuilder(ReportElementContainerBuilder containerBuilder, boolean containsTitle, boolean containsTable, boolean containsPlot) {
        super(containerBuilder, containsTitle, containsTable, containsPlot);
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Demultiplex Reads");
    }

    @Override
    public String getKey() {
        return "qiagen.gxwb.demultiplex.section";
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier sampleIdentifier, Section subsection) {
        if (!(subsection instanceof DemultiplexSection)) {
            return;
        }
        final ReportQuerying reportQuerying = ReportQuerying.forReport(sampleIdentifier.getReport());
        final ReportTableQuerying barcodeTable = reportQuerying.tryForTable(MultiplexIdentifiers.readsPerBarcodeIdentifier);
        // With no barcode table, nothing is added for this sample in either subsection.
        if (barcodeTable != ReportTableQuerying.NULL_INSTANCE ) {
            // The three columns must be row-aligned: index i in each refers to the same barcode.
            final List<String> barcodes = barcodeTable.getStringColumn(MultiplexIdentifiers.barcodeColumn);
            final List<Long> reads = barcodeTable.getLongColumn(MultiplexIdentifiers.readsColumn);
            final List<Double> percentage = barcodeTable.getDecimalColumn(MultiplexIdentifiers.readsPercentageColumn);
            switch ((DemultiplexSection) subsection){
                case SUMMARY:
                    addBarcodeSummaryValues(sampleIdentifier, barcodes, reads, percentage);
                    break;
                case READS_PER_BARCODE:
                    // Element 0 holds statistics over read counts and element 1 over percentages,
                    // matching the suffixes "(#)" and "(%)" of READS_PER_BARCODE. No row is
                    // excluded here.
                    addReadsPerBarcodeStatistics(sampleIdentifier, 0, reads.stream().mapToDouble(readsLong -> readsLong).toArray());
                    addReadsPerBarcodeStatistics(sampleIdentifier, 1, percentage.stream().mapToDouble(value -> value).toArray());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expects one row labelled "Not grouped". Its index is found in barcodes and removed from
     * reads and percentage, and the rest is summed. With barcodes A, B, Not grouped, reads 100,
     * 200, 50 and percentages 28.6, 57.1, 14.3, the five columns become 2, 300, 85.7, 50 and 14.3.
     */
    private void addBarcodeSummaryValues(SampleIdentifier sampleIdentifier, List<String> barcodes, List<Long> reads, List<Double> percentage) {
        final int idx = barcodes.indexOf("Not grouped");
        final Long notGroupedReads = reads.remove(idx);
        final Double notGroupedPercentage = percentage.remove(idx);
        int columnIndex = 0;
        // Barcodes are counted from reads, which no longer holds the not-grouped entry, rather
        // than from barcodes, which still does.
        addValue(sampleIdentifier, reads.size(), columnIndex++);
        addValue(sampleIdentifier, reads.stream().mapToLong(r -> r).sum(), columnIndex++);
        addValue(sampleIdentifier, percentage.stream().mapToDouble(r -> r).sum(), columnIndex++);
        addValue(sampleIdentifier, notGroupedReads, columnIndex++);
        addValue(sampleIdentifier, notGroupedPercentage, columnIndex++);
    }

    /**
     * Adds five statistics for one element, in the column order of READS_PER_BARCODE. For 10, 20,
     * 30 they are minimum 10, median 20, mean 20, standard deviation 10 and maximum 30.
     */
    private void addReadsPerBarcodeStatistics(SampleIdentifier sampleIdentifier, int elementIndex, double[] values) {
        int columnIndex = 0;
        // The mean is computed once and reused, both as a reported value and as the centre for the
        // variance.
        final double mean = StatUtils.mean(values);
        addValue(sampleIdentifier, StatUtils.min(values), elementIndex, columnIndex++);
        addValue(sampleIdentifier, MathArrayTools.median(values), elementIndex, columnIndex++);
        addValue(sampleIdentifier, mean, elementIndex, columnIndex++);
        // StatUtils.variance with a given mean divides by n - 1, so this is the sample standard
        // deviation. In the example, (100 + 0 + 100) / 2 = 100, whose root is 10.
        addValue(sampleIdentifier, Math.sqrt(StatUtils.variance(values, mean)), elementIndex, columnIndex++);
        addValue(sampleIdentifier, StatUtils.max(values), elementIndex, columnIndex++);
    }

    @Override
    public List<Section> getSubsections() {
        return Arrays.stream(DemultiplexSection.values()).collect(Collectors.toList());
    }

    /**
     * Each constant has one element per suffix. The four-argument constructor supplies a single
     * empty suffix, so SUMMARY has one untitled element, while READS_PER_BARCODE has two.
     */
    private enum DemultiplexSection implements Section {
        SUMMARY("Summary", "summary",
                combinedBarcodeSummary,
                List.of(Pair.of("Barcodes (#)", MultiplexIdentifiers.barcodeColumn),
                        Pair.of("Reads with barcodes (#)", MultiplexIdentifiers.readsColumn),
                        Pair.of("Reads with barcodes (%)", MultiplexIdentifiers.readsPercentageColumn),
                        Pair.of("Reads not grouped (#)", notGroupedReadsColumn),
                        Pair.of("Reads not grouped (%)", notGroupedPercentageColumn))),
        READS_PER_BARCODE("Reads per barcode", "reads.barcode",
                MultiplexIdentifiers.readsPerBarcodeIdentifier,
                List.of(Pair.of("Minimum", CombinedReportIdentifiers.MIN),
                        Pair.of("Median", CombinedReportIdentifiers.MEDIAN),
                        Pair.of("Mean", CombinedReportIdentifiers.MEAN),
                        Pair.of("Standard deviation", CombinedReportIdentifiers.STD),
                        Pair.of("Maximum", CombinedReportIdentifiers.MAX)),
                List.of("(#)", "(%)"));


        private final String caption;
        private final String key;
        private final ReportElementIdentifier elementIdentifier;
        private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
        private final List<String> elementSuffixes;

        DemultiplexSection(
                String caption,
                String key,
                ReportElementIdentifier elementIdentifier,
                List<Pair<String, ReportTableColumnIdentifier>> tableColumns,
                List<String> elementSuffixes) {
            this.caption = caption;
            this.key = "qiagen.gxwb.demultiplex.section." + key;
            this.elementIdentifier = elementIdentifier;
            this.tableColumns = tableColumns;
            this.elementSuffixes = elementSuffixes;
        }

        DemultiplexSection(
                String caption,
                String key,
                ReportElementIdentifier elementIdentifier,
                List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
            this(caption, key, elementIdentifier, tableColumns, List.of(""));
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
            return elementSuffixes.size();
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int index) {
            // Joins the identifier and the trimmed suffix with a dot, e.g. the reads-per-barcode
            // identifier plus ".(%)" for element 1. An empty suffix leaves a trailing dot.
            return new ReportElementIdentifier(elementIdentifier.getAsString() + "." + elementSuffixes.get(index).trim());
        }

        @Override
        public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int index) {
            // An empty suffix leaves the captions unchanged. Otherwise it is appended after a
            // space, turning "Mean" into "Mean (%)".
            final String suffix = elementSuffixes.get(index).isEmpty() ? "" : " " + elementSuffixes.get(index).trim();
            return tableColumns
                    .stream()
                    .map(pair -> Pair.of(pair.left() + suffix, pair.right()))
                    .collect(Collectors.toList());
        }

        @Override
        public String getElementTitle(int index) {
            // Untitled for an empty suffix, otherwise e.g. "Reads per barcode (#)".
            return elementSuffixes.get(index).isEmpty() ? "" : this.getCaption() + " " + elementSuffixes.get(index).trim();
        }

        @Override
        public boolean couldBePlot(int index) {
            // Only elements with a non-blank suffix can be plotted, so SUMMARY never is.
            return !elementSuffixes.get(index).isBlank();
        }

        @Override
        public String getPlotYTitle(int index) {
            // Gives "Reads (#)" or "Reads (%)"; here the suffix is used untrimmed.
            return "Reads " + elementSuffixes.get(index);
        }
    }
}
