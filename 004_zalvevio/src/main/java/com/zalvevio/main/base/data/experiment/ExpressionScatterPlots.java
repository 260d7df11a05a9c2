package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlotImpl;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

/**
 * Utility that provides means to create scatter plots, from vectors etc.
 */

public class ExpressionScatterPlots {
	
	/**
	 * Static helpers only; no instances.
	 */
	private ExpressionScatterPlots() {
		
	}
	
	public static XYScatterPlot createScatterPlot(ExperimentalSample xSample, ExperimentalSample ySample, SampleColumnEnum<Double> col) {
		return createScatterPlot(xSample, ySample, col, null);
	}
	
	
	/**
	 * Create scatter plot from data from Experimental samples
	 * @param xSample sample providing the x values
	 * @param ySample sample providing the y values
	 * @return XYScatterPlot instance
	 */
	public static XYScatterPlot createScatterPlot(ExperimentalSample xSample, ExperimentalSample ySample, SampleColumnEnum<Double> column, String[] dataPointNames) {
		// Assumes the sample stores this column as a DoubleColumn; any other column type fails the
		// cast.
		DoubleColumn xvector = (DoubleColumn) xSample.getSampleColumn(column);
		DoubleColumn yvector = (DoubleColumn) ySample.getSampleColumn(column);
		return createScatterPlot(xvector, yvector, xSample.getName(), ySample.getName(), column, dataPointNames);
	}
	
	
	/**
	 * Create scatter plot from data given in columns, x,y, with names
	 * @param xData x column
	 * @param yData y column
	 * @return XYScatterPlot instance
	 * 
	 */
	public static XYScatterPlot createScatterPlot(DoubleColumn xData, DoubleColumn yData, String xName, String yName, SampleColumnEnum<Double> column) {
		return createScatterPlot(xData, yData, xName, yName, column, null);
	}
	
	/**
	 * Create scatter plot from data given in vectors, x,y, with names. The vectors must be
	 * of equal length (and non-null)
	 * @param xData x vector
	 * @param yData y vector
	 * @param xName name of x vector (will be used as x-axis label)
	 * @param yName name of y vector (will be used as y-axis label)
	 * @param dataPointNames names of data point
	 * @return XYScatterPlot instance
	 * @throws IllegalArgumentException if the lengths of the vectors x and y
	 * are not equal.
	 */
	public static XYScatterPlot createScatterPlot(DoubleColumn xData, DoubleColumn yData, String xName, String yName, SampleColumnEnum<Double> column, String[] dataPointNames) {
		double[] x = xData.toDoubleArray();
		double[] y = yData.toDoubleArray();
		if(x.length != y.length) {
			throw new IllegalArgumentException("Data vectors have unequal length.");
		}
		
		String[] perm_dataPointNames = null;
		// Pairs x with y so that sorting moves each point as a unit.
		DoubleDouble[] ddArr = new DoubleDouble[y.length];
		for(int i = 0; i < y.length; i++)
			ddArr[i] = new DoubleDouble(x[i], y[i]);
			
			// The same permutation is reused for the names, so name i still labels point i after
			// sorting.
			final Permutation perm_idx = PermutationTools.getSortingPermutation(ddArr); 
			(perm_idx).permute(ddArr);
			for (int i = 0; i < y.length; i++) {
				x[i] = ddArr[i].d1;
				y[i] = ddArr[i].d2;
			}
			
			//Need to permutate the data point names vector in the same way
			if (dataPointNames != null)
				perm_dataPointNames = (String[]) perm_idx.getPermuted(dataPointNames);

		// With xName "A" and yName "B", the series is titled "B against A" and the plot is named
		// "Scatter plot: B vs A".
		DataSeries series = new DataSeries(yName + " against " + xName, xName, yName, x, y);
		XYScatterPlot plot = new XYScatterPlotImpl("Scatter plot");
		plot.startNoUndoBlock();
		plot.addData(series);
		plot.setName("Scatter plot: " + yName + " vs " + xName);

		if (dataPointNames != null)
			((XYScatterPlotImpl) plot).setDataPointNames(perm_dataPointNames); 

		return plot;
	}
	
}
