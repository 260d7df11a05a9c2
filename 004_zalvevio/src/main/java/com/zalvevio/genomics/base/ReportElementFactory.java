/*
 * Builds report elements: createHistogram draws one data series per column in a histogram plot
 * with range labels and an algorithm history entry, and createTable lays out numeric rows with
 * optional row titles in a structured table that shows three decimals and renders null and NaN as
 * a dash.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReportElementFactory {
    /**
     * Creates a report element with a histogram for an arbitrary number of columns of values
     *
     * @param title        title of the histogram
     * @param subtitle     plot title
     * @param xTitle       x-axis title
     * @param yTitle       y-axis title
     * @param xValues      values for x-axis
     * @param columns      columns
     * @param columnIDs    unique identifiers for the data columns
     * @param labels       whether x-axis labels should be included
     * @param overflow     whether last bin value should be ">lastValue" or "lastValue-"
     * @return report element with histogram
     */
    public static ReportElement createHistogram(Algo algo, String title, String subtitle, String xTitle, String yTitle,
                                                double[] xValues, List<double[]> columns, List<String> columnIDs,
                                                boolean labels, boolean overflow) {
        FunctionPlot fp = new FunctionPlotImpl(title);
        // Plot edits are grouped between startNoUndoBlock and endNoUndoBlock, and the history
        // entry is added only after the block is closed.
        fp.startNoUndoBlock();
        fp.setName(subtitle);
        fp.setHistogram(true);


        // Each label runs from the previous bound to this one, truncated to long; x values 10, 20
        // and 50 give 0-10, 10-20 and 20-50.
        String[] xLabels = new String[xValues.length];
        long previous = 0;
        for (int i = 0; i < xValues.length; i++) {
            xLabels[i] = "" + previous + "-" + (long) xValues[i];
            previous = (long) xValues[i];
        }
        // The last label becomes > followed by the second-to-last bound printed as a double, so
        // the example gives >20.0; this needs at least two x values.
        if (overflow) {
            xLabels[xValues.length - 1] = ">" + xValues[xValues.length - 2];
        }

        // columnIDs is read in step with columns and must have at least as many entries; every
        // series shares the same x values and labels.
        for (int i = 0; i < columns.size(); i++) {
            AssociativeDataSeries ads;
            if (labels) {
                ads = new AssociativeDataSeries(columnIDs.get(i), xTitle, yTitle, xValues, columns.get(i), xLabels);
            } else {
                ads = new AssociativeDataSeries(columnIDs.get(i), xTitle, yTitle, xValues, columns.get(i));

            }
            fp.addData(ads);
        }

        fp.endNoUndoBlock();
        fp.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(fp, algo));
        return new ReportGraphicsElement(fp);
    }

    public static ReportElement createTable(String[] columnIds, String[] rowIds, Number[][] data, ReportElementIdentifier elementIdentifier,
                                            List<ReportTableColumnIdentifier> columnIdentifiers, List<ReportTableRowIdentifier> rowIdentifiers) {
        // Only the first row is checked for null; when row titles are given, their count must
        // equal the number of rows.
        if (data == null || data[0] == null)
            throw new IllegalArgumentException("Data to display in the table must not be null.");
        if (rowIds != null && data.length != rowIds.length)
            throw new IllegalArgumentException("The number of row titles (" + rowIds.length + ") does not match the number of rows in the data (" + data.length + ").");

        List<String> columns = new ArrayList<>();
        // When row titles are given and columnIds is not one longer than the data width, an empty
        // header is put first for the title column; three data columns with three ids become four
        // names.
        if (rowIds != null && data[0].length + 1 != columnIds.length) {
            columns.add("");
        }
        columns.addAll(Arrays.asList(columnIds));

        List<List<Object>> rows = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            // Each row starts with its title, if there is one, followed by the row's values in
            // order.
            rows.add(i, new ArrayList<>());
            if (rowIds != null) {
                rows.get(i).add(rowIds[i]);
            }
            rows.get(i).addAll(Arrays.asList(data[i]));
        }

        // use 3 decimals in the table
        Map<Class<?>, String> formatPatterns = Map.of(Double.class, "0.000", Float.class, "0.000", BigDecimal.class, "0.000");

        // Column and row identifiers are passed to the builder as given.
        return ReportStructuredTableElement.builder(elementIdentifier, rows)
                .withFormatPatterns(formatPatterns)
                .withColumnNames(columns)
                .withColumnIdentifiers(columnIdentifiers)
                .withRowIdentifiers(rowIdentifiers)
                .withNullRepresentation("-")
                .withNaNRepresentation("-")
                .build();
    }
}
