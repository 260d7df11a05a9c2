/*
 * Provides static helpers that build report elements. createBarChart builds a histogram-style
 * function plot with one data series per y array, optionally labelling each x value with the
 * interval it closes. createTable lays out rows as an optional title followed by the numbers, and
 * adds an empty header cell when the column titles do not cover the row-title column. In the
 * table, floating-point values are shown with three decimals, and null or NaN values are shown as
 * "-".
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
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

public class ReportTools {
	private static final String FLOATING_POINT_FORMAT = "0.000";

	public static ReportElement createBarChart(Algo algo, String plotTitle, String plotName, String xTitle, String yTitle, double[] xData, List<double[]> yData,
			List<String> titles, boolean intervalXLabels, boolean greaterThanLabel) {
		FunctionPlot plot = new FunctionPlotImpl(plotTitle);
		plot.startNoUndoBlock();
		plot.setName(plotName);
		plot.setHistogram(true);
		// Each label spans from the previous x value, truncated to a long, up to the current one.
		// For example, xData {10, 20, 30} gives "0-10", "10-20" and "20-30".
		String[] xLabels = new String[xData.length];
		long lowerBound = 0;
		for (int i = 0; i < xData.length; i++) {
			xLabels[i] = lowerBound + "-" + (long) xData[i];
			lowerBound = (long) xData[i];
		}
		// The last label is replaced with ">" and the second-to-last x value printed as a double,
		// for example ">20.0". This needs at least two x values.
		if (greaterThanLabel) {
			xLabels[xData.length - 1] = ">" + xData[xData.length - 2];
		}

		// titles must hold at least one entry per y series. The interval labels are attached only
		// when intervalXLabels is set.
		for (int i = 0; i < yData.size(); i++) {
			DataSeries data;
			if (intervalXLabels) {
				data = new AssociativeDataSeries(titles.get(i), xTitle, yTitle, xData, yData.get(i), xLabels);
			} else {
				data = new AssociativeDataSeries(titles.get(i), xTitle, yTitle, xData, yData.get(i));
			}
			plot.addData(data);

		}
		plot.endNoUndoBlock();
		plot.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo));
		return new ReportGraphicsElement(plot);
	}

	public static ReportElement createTable(String[] columnTitles, String[] rowTitles, Number[][] data, ReportElementIdentifier identifier, List<ReportTableColumnIdentifier> columnIdentifiers,
			List<ReportTableRowIdentifier> rowidentifiers) {
		// Only the array and its first row are checked. Later rows are used as given.
		if (data == null || data[0] == null) {
			throw new IllegalArgumentException("Data to display in the table must not be null.");
		}
		if (rowTitles != null && data.length != rowTitles.length) {
			throw new IllegalArgumentException("The number of row titles (" + rowTitles.length + ") does not match the number of rows in the data (" + data.length + ").");
		}

		List<String> columnNames = new ArrayList<>();
		// The empty header is prepended only when row titles exist and the column titles number
		// exactly data[0].length. For example, 3 data columns with row titles and 3 titles give 4
		// names, while 4 titles are kept as they are.
		if (rowTitles == null || (data[0].length + 1) == columnTitles.length) {
			// Keep column names
		} else {
			// Add empty header for row titles
			columnNames.add("");
		}
		columnNames.addAll(Arrays.asList(columnTitles));

		List<List<Object>> rows = new ArrayList<>();
		// Each row starts with its title when row titles are given, followed by that row's
		// numbers.
		for (int i = 0; i < data.length; i++) {
			rows.add(i, new ArrayList<Object>());
			if (rowTitles != null) {
				rows.get(i).add(rowTitles[i]);
			}
			rows.get(i).addAll(Arrays.asList(data[i]));
		}

		// Only Double, Float and BigDecimal values get the three-decimal pattern. Other Number
		// types, such as Integer, have no entry here.
		Map<Class<?>, String> formatPatterns = Map.of(Double.class, FLOATING_POINT_FORMAT,
				Float.class, FLOATING_POINT_FORMAT,
				java.math.BigDecimal.class, FLOATING_POINT_FORMAT);

		return ReportStructuredTableElement.builder(identifier, rows)
				.withFormatPatterns(formatPatterns)
				.withColumnNames(columnNames)
				.withColumnIdentifiers(columnIdentifiers)
				.withRowIdentifiers(rowidentifiers)
				.withNullRepresentation("-")
				.withNaNRepresentation("-")
				.build();
	}
}
