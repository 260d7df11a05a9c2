/*
 * Extends the box plot with per-sample row identifiers, a matrix of problem flags and a standard
 * deviation per series, and shows all of it as a table. The table model lists each sample's raw y
 * values row by row, one column per series, followed by five summary rows that read the statistics
 * BoxPlot computed in addData. Serialization goes through CombinedReportBoxPlotValue: BoxPlot
 * fills and restores its own fields, and this class adds the identifiers as strings and the flags
 * as they are.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.math.basicstats.PlotSummaryCalculatorTools;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.data.bioinformatics.graph.CombinedReportBoxPlotValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.StatUtils;

public class CombinedReportBoxPlot
extends BoxPlot
{
	private ReportTableRowIdentifier[] rowIdentifiers;
	private boolean[][] isProblem;

	public CombinedReportBoxPlot(
			final String title,
			final PartialFunction<String, String> sampleGrouping,
			final boolean hasGrouping)
	{
		super(title, sampleGrouping, hasGrouping);
	}

	public CombinedReportBoxPlot(){
		super();
	}

	public double getStandardDeviation(final int indexOfDataSeries)
	{
		// Sample standard deviation from the commons-math variance with the stored mean, dividing
		// by n - 1; for pruned values {1, 3} with mean 2 that gives sqrt(2 / 1), about 1.414. A
		// single value gives 0, and no values give NaN.
		return Math.sqrt(StatUtils.variance(
				PlotSummaryCalculatorTools.getPrunedData(
						getSeries(indexOfDataSeries).getYdata()),
						getMean(indexOfDataSeries)
				));
	}

	public void setRowIdentifiers(final ReportTableRowIdentifier[] rows)
	{
		this.rowIdentifiers = rows;

	}

	public ReportTableRowIdentifier[] getRowIdentifiers()
	{
		return rowIdentifiers;
	}

	public void setIsProblem(final boolean[][] isProblem)
	{
		this.isProblem = isProblem;
	}

	public boolean[][] getIsProblem()
	{
		return isProblem;
	}

	@Override
	public void restoreState(final Object state)
	throws ObjectStreamException
	{
		super.restoreState(state);
		CombinedReportBoxPlotValue value = (CombinedReportBoxPlotValue) state;
		// Identifiers are rebuilt from the strings written by writeReplace; a null array stays
		// null.
		this.rowIdentifiers = value.rowIdentifiers == null ? null : Arrays.stream(value.rowIdentifiers).map(ReportTableRowIdentifier::new).toArray(ReportTableRowIdentifier[]::new);
		this.isProblem = value.isProblem;
	}

	@Override
	public Object writeReplace()
	throws ObjectStreamException
	{
		CombinedReportBoxPlotValue value = new CombinedReportBoxPlotValue();
		super.writeReplaceBoxPlot(value);
		value.rowIdentifiers = rowIdentifiers == null ? null : Arrays.stream(rowIdentifiers).map(ReportTableRowIdentifier::getAsString).toArray(String[]::new);
		value.isProblem = this.isProblem;
		return value;
	}

	@Override
	public ClcTableModel getTableModel()
	{
		return new CombinedReportBoxPlotTableModel(this);
	}

	private static class CombinedReportBoxPlotTableModel
		implements ClcTableModel
	{
		private CombinedReportBoxPlot plot;
		private int rowCount;
		private String[] firstColumn;

		public CombinedReportBoxPlotTableModel(final CombinedReportBoxPlot plot)
		{
			this.plot = plot;
			// Rows span the longest series; with no series this is 0 and only the five summary
			// rows remain.
			rowCount = IntStream.range(0, plot.getSeriesCount())
			.map(i -> plot.getSeries(i).getLength())
			.max()
			.orElse(0);
			String[] sampleNames = plot.getLongSampleNames();
			// Example: three rows and two long names A and B give A, B, Sample 3, then the five
			// summary labels.
			firstColumn = Stream.concat(
					IntStream.range(0, rowCount)
						.mapToObj(i -> sampleNames != null && sampleNames.length > i ? sampleNames[i] :  "Sample " + (i+1)),
					Stream.of("Minimum","Median","Mean","Standard deviation","Maximum"))
					.toArray(String[]::new);
		}

		@Override
		public Object getValueAt(final int rowIndex, int columnIndex)
		{
			if (columnIndex == 0)
				return firstColumn[rowIndex];
			columnIndex--;
			DataSeries series = plot.getSeries(columnIndex);
			Object value = null;
			// Cells past the end of a shorter series stay empty.
			if (rowIndex < rowCount)
			{
				if (rowIndex < series.getLength())
					value =  series.getY(rowIndex);
			}
			else if (rowIndex == rowCount)
			{
				value = plot.getMinimum(columnIndex);
			}
			else if (rowIndex == rowCount + 1)
			{
				value = plot.getMedian(columnIndex);
			}
			else if (rowIndex == rowCount + 2)
			{
				value = plot.getMean(columnIndex);
			}
			else if (rowIndex == rowCount + 3)
			{
				value = plot.getStandardDeviation(columnIndex);
			}
			else if (rowIndex == rowCount + 4)
			{
				value = plot.getMaximum(columnIndex);
			}
			// Missing, NaN and infinite values become null, so the cell is shown empty rather than
			// as a number.
			if (!(value instanceof Double) || ((Double)value).isNaN() || ((Double)value).isInfinite())
			{
				value = null;
			}

			return value;
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			if (columnIndex == 0)
				return "Sample name";
			columnIndex--;
			return plot.getSeries(columnIndex).getName();
		}

		@Override
		public int getRowCount()
		{
			return rowCount + 5;
		}

		@Override
		public int getColumnCount()
		{
			return plot.getSeriesCount() + 1;
		}

		@Override
		public String getHeaderText()
		{
			return null;
		}
	}
}
