/*
 * Builds the demultiplexing summary report from per-barcode result lists plus a count of reads
 * that matched no barcode. getReport first turns the lists into (name, read count) pairs and
 * appends a final "Not grouped" pair. That one list feeds every part of a single composite
 * element: a table, a bar chart and, when needed, a text naming configured tags that have no row.
 * The table and the chart each sum the same pairs on their own, so the "Not grouped" count is in
 * the denominator of every percentage.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.util.multiplexing.MultiPlexingTagValuesModel;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MultiPlexByTagReport {

    private static final String HELP_ID = "MultiplexByTag";

    private MultiPlexByTagReport() {
    }

    /**
     * The element at index 0 of data never becomes a row (see getTableData), and unGroupped
     * becomes the last row.
     */
    public static Report getReport(MultiPlexTags tags, List<DemultiplexedSequenceList> data, long unGroupped) {
        List<Pair<String, Long>> tabledata = getTableData(data, unGroupped);
        List<ReportElement> elements = List.of(createSummary(tags, tabledata));
        return new SimpleReport(MultiPlexByTagReportIdentifiers.REPORT,
                elements,
                HELP_ID,
                null);
    }

    private static ReportElement createSummary(MultiPlexTags tags, List<Pair<String, Long>> tabledata) {
        ReportCompositeElement rce = new ReportCompositeElement();
        rce.setCaption("Multiplexing summary");
        rce.addReportElement(createTable(tabledata));
        rce.addReportElement(createGraph(tabledata));
        // A null return means every configured tag name already has a row, so the section is left
        // out.
        ReportCompositeElement unmatched = createUnmatched(tags, tabledata);
        if (unmatched != null) {
            rce.addReportElement(unmatched);
        }
        return rce;
    }

    private static ReportElement createTable(List<Pair<String, Long>> tabledata) {
        ReportCompositeElement rce = new ReportCompositeElement();
        rce.setCaption("Reads per barcode");
        long sum = totalReads(tabledata);
        List<List<Object>> data = new ArrayList<>(tabledata.size());
        for (Pair<String, Long> i : tabledata) {
            // Percent of the overall total, with "Not grouped" counted like any row: 30 reads out
            // of 120 gives 25.0. If the total is zero, the double division yields NaN rather than
            // throwing.
            double perc = 100 * ((double) i.right()) / (double) sum;
            data.add(List.of(i.left(), i.right(), perc));
        }
        List<String> header = List.of("Barcode", "Number of reads", "Percentage of reads (%)");
        // Applies only to Double cells, which here means the percentage column. The quoted % is a
        // literal suffix, so 25.0 prints as "25.0 %" and the number is not scaled by 100.
        Map<Class<?>, String> percFormat = Map.of(Double.class, "##0.0 '%'");
        // Identifiers follow the same column order as the header names and the cells of each row.
        List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                MultiPlexByTagReportIdentifiers.BARCODE,
                MultiPlexByTagReportIdentifiers.READS,
                MultiPlexByTagReportIdentifiers.READS_PERCENTAGE);
        rce.addReportElement(ReportStructuredTableElement
                .builder(MultiPlexByTagReportIdentifiers.READS_PER_BARCODE, data)
                .withFormatPatterns(percFormat)
                .withColumnNames(header)
                .withColumnIdentifiers(columnIdentifiers)
                .build());

        return rce;
    }

    /**
     * Sums every pair into a long, the "Not grouped" pair included; an empty list gives 0.
     */
    private static long totalReads(List<Pair<String, Long>> tabledata) {
        long sum = 0;
        for (Pair<String, Long> i : tabledata) {
            sum += i.right();
        }
        return sum;
    }

    private static ReportElement createGraph(List<Pair<String, Long>> tabledata) {
        long sum = totalReads(tabledata);
        ReportCompositeElement rce = new ReportCompositeElement();
        rce.setCaption("Reads per barcode");
        FunctionPlotImpl graph = new FunctionPlotImpl("Barcodes");
        graph.startNoUndoBlock();
        graph.setName("Barcodes ");
        List<Double> ydataList = new ArrayList<>();
        List<String> xlabelsList = new ArrayList<>();
        for (Pair<String, Long> i : tabledata) {
            String label = i.left();
            // Ungrouped reads get no bar but stay in sum, so the bars total under 100 whenever any
            // exist. Example: barcodes with 60 and 20 reads plus 20 ungrouped give bars of 60.0
            // and 20.0.
            if (!label.equals("Not grouped")) {
                double percentMapping = (i.right().doubleValue() / sum) * 100;
                ydataList.add(percentMapping);
                xlabelsList.add(label);
            }
        }
        double[] ydata = ydataList.stream().mapToDouble(Double::doubleValue).toArray();
        String[] xlabels = xlabelsList.stream().toArray(String[]::new);
        graph.addData(new AssociativeDataSeries("Barcodes",
                "Barcode",
                "Reads (%)",
                0.0,
                1.0,
                ydata,
                xlabels,
                null));
        graph.setHistogram(true);
        graph.endNoUndoBlock();
        rce.addReportElement(new ReportGraphicsElement(graph));
        return rce;
    }

    /**
     * Names from the values model with no matching row label are sorted and joined with ", ". A
     * blank result, meaning no such name or an empty model, returns null so the caller adds
     * nothing.
     */
    private static ReportCompositeElement createUnmatched(MultiPlexTags tags, List<Pair<String, Long>> tabledata) {
        MultiPlexingTagValuesModel valuesModel = tags.getValuesModel();
        Set<String> matched = tabledata.stream().map(Pair::left).collect(Collectors.toSet());
        String unmatched = valuesModel.getNames()
                .stream()
                .filter(name -> !matched.contains(name))
                .sorted()
                .collect(Collectors.joining(", "));
        if (unmatched.isBlank()) {
            return null;
        }

        ReportCompositeElement rce = new ReportCompositeElement();
        rce.setCaption("Unmatched barcodes");
        rce.addReportElement(new ReportTextElement(MultiPlexByTagReportIdentifiers.UNMATCHED_BARCODES, unmatched));
        return rce;
    }

    /**
     * Starts at index 1, so data.get(0) never becomes a row; each later list adds its name and its
     * size widened to long. Example: lists of sizes 5, 7 and 9 with 4 ungrouped give rows 7, 9 and
     * then ("Not grouped", 4).
     */
    private static List<Pair<String, Long>> getTableData(List<DemultiplexedSequenceList> data, long unGroupped) {
        List<Pair<String, Long>> tabledata = new ArrayList<>();
        for (int i = 1; i < data.size(); i++) {
            DemultiplexedSequenceList list = data.get(i);
            tabledata.add(Pair.of(list.getName(), (long) list.getSize()));
        }
        tabledata.add(Pair.of("Not grouped", unGroupped));
        return tabledata;
    }
}
