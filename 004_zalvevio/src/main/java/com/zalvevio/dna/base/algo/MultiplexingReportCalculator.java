/*
 * Builds a multiplexing summary report from groups of sequences. addSequenceLists records each
 * group's name and read count in barcodeReads. The report hooks later turn those counts into one
 * composite element holding a table and a histogram. The table lists every group's reads and its
 * share of the total. The plot shows the same shares for every group except the one named "Not
 * grouped". Both elements read barcodeReads when they are built, so counts must be added before
 * the report is created.
 */
package com.zalvevio.dna.base.algo;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.zalvevio.dna.base.algo.MultiplexIdentifiers.barcodeColumn;
import static com.zalvevio.dna.base.algo.MultiplexIdentifiers.multiplexIdentifier;
import static com.zalvevio.dna.base.algo.MultiplexIdentifiers.readsColumn;
import static com.zalvevio.dna.base.algo.MultiplexIdentifiers.readsPerBarcodeIdentifier;
import static com.zalvevio.dna.base.algo.MultiplexIdentifiers.readsPercentageColumn;

/**
 * Multiplexing report calculator.
 */
public class MultiplexingReportCalculator extends AbstractReportCalculator {

    /**
     * Holds the name and read count of each group in insertion order. Nothing in this class clears
     * it, so each addSequenceLists call appends more rows.
     */
    private List<Pair<String, Integer>> barcodeReads;

    /**
     * Create instance.
     */
    public MultiplexingReportCalculator() {
        barcodeReads = new ArrayList<>();
    }

    @Override
    protected Report createReport(final List<ReportElement> reportElements) throws InterruptedException {
        return new SimpleReport(multiplexIdentifier, reportElements, null, null);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
        return CreateList.of(buildSummaryElement());
    }

    private ReportElement buildSummaryElement() {
        final ReportCompositeElement summaryElement = new ReportCompositeElement();
        summaryElement.setCaption("Multiplexing summary");
        summaryElement.addReportElement(buildReadsPerBarcodeElement());
        summaryElement.addReportElement(buildBarcodePlotElement());
        return summaryElement;
    }

    private ReportElement buildReadsPerBarcodeElement() {
        final ReportCompositeElement readsPerBarcodeElement = new ReportCompositeElement();
        readsPerBarcodeElement.setCaption("Reads per barcode");

        final int total = totalReads();
        final List<List<Object>> readsPerBarcode = new ArrayList<>(barcodeReads.size());
        for (final Pair<String, Integer> barcodeData : barcodeReads) {
            // The division is done in double because 100.0 comes first. For example, 25 reads of
            // 200 gives 12.5. If the total is 0, every count is also 0 and the result is NaN
            // instead of an exception.
            final double percentage = 100.0 * barcodeData.right() / total;
            // Each row holds the barcode name, the Integer count and the Double percentage,
            // matching the order of columnNames and columnIdentifiers below.
            readsPerBarcode.add(List.of(barcodeData.left(), barcodeData.right(), percentage));
        }

        final List<String> columnNames = List.of("Barcode", "Number of reads", "Percentage of reads (%)");
        // The pattern is keyed by Double.class, so it applies only to the percentage column, which
        // holds the only Double value in each row.
        final Map<Class<?>, String> formatPatterns = Map.of(Double.class, "##0.0 '%'");
        final List<ReportTableColumnIdentifier> columnIdentifiers = List
                .of(barcodeColumn, readsColumn, readsPercentageColumn);

        final ReportElement reportTable = ReportStructuredTableElement
                .builder(readsPerBarcodeIdentifier, readsPerBarcode).withFormatPatterns(formatPatterns).withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers).build();
        readsPerBarcodeElement.addReportElement(reportTable);

        return readsPerBarcodeElement;
    }

    /**
     * Adds up the counts of every recorded group, including the ungrouped one. The sum is an int,
     * so a total past Integer.MAX_VALUE wraps around.
     */
    private int totalReads() {
        int total = 0;
        for (final Pair<String, Integer> barcodeData : barcodeReads) {
            total += barcodeData.right();
        }
        return total;
    }

    private ReportElement buildBarcodePlotElement() {

        // The total still includes the "Not grouped" reads. Plotted values are therefore shares of
        // all reads, and they need not sum to 100: with 60 grouped and 40 ungrouped reads, the
        // bars add up to 60.
        final int total = totalReads();

        final ReportCompositeElement barcodePlotElement = new ReportCompositeElement();
        barcodePlotElement.setCaption("Reads per barcode");

        FunctionPlotImpl plot = new FunctionPlotImpl("Barcodes");
        // The block opened here is closed by endNoUndoBlock after all plot setup, and the two
        // calls must stay paired.
        plot.startNoUndoBlock();
        plot.setName("Barcodes ");

        List<Double> dataList = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        for (final Pair<String, Integer> barcodeData : barcodeReads) {
            final String barcodeName = barcodeData.left();
            // The ungrouped entry is left out of the plot only by exact name match; the table
            // still shows it.
            if (barcodeName.equals("Not grouped")) {
                continue;
            }
            // This is the same share as in the table; for example, 30 of 120 reads gives 25.0.
            dataList.add(barcodeData.right() / (double) total * 100);
            categories.add(barcodeName);
        }

        double[] data = dataList.stream().mapToDouble(Double::doubleValue).toArray();
        String[] barcodeCategories = categories.stream().toArray(String[]::new);
        // data and barcodeCategories are parallel arrays of equal length, so data[i] is the value
        // for barcodeCategories[i].
        final AssociativeDataSeries dataSeries = new AssociativeDataSeries("Barcodes", "Barcode", "Reads (%)", 0d, 1d, data, barcodeCategories, null);

        plot.addData(dataSeries);
        plot.setHistogram(true);
        plot.endNoUndoBlock();
        barcodePlotElement.addReportElement(new ReportGraphicsElement(plot));

        return barcodePlotElement;
    }

    /**
     * Add sequence lists to the report.
     *
     * @param sequenceLists The sequence lists
     */
    public void addSequenceLists(List<SequenceList> sequenceLists) {
        // Index 0 is treated as the ungrouped list and skipped here, so it is appended after all
        // barcode groups. For example, lists [u, A, B] become rows A, B, u.
        for (int i = 1; i < sequenceLists.size(); i++) {
            final SequenceList list = sequenceLists.get(i);
            barcodeReads.add(Pair.of(list.getName(), list.size()));
        }
        // sequenceLists must not be empty: get(0) throws IndexOutOfBoundsException after the loop
        // has added nothing.
        final SequenceList notInGroups = sequenceLists.get(0);
        barcodeReads.add(Pair.of(notInGroups.getName(), notInGroups.size()));
    }
}
