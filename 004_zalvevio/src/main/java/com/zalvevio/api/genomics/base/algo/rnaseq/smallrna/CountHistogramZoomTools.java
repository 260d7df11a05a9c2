/*
 * Finds a y-axis zoom for count plots. For one series, the zoom is the largest y at or below
 * maxFraction of the series maximum, kept only if at least minCount points fall within that
 * cutoff. Plots and arrays of series take the largest zoom over their series, and give NaN when no
 * series produces one.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

/**
 * Figures out a zoom level for a {@link Plot}.
 */
public final class CountHistogramZoomTools
{
	private CountHistogramZoomTools()
	{
	}

	/**
	 * Takes the maximum zoom over the plot's series, skipping series that give NaN.
	 */
	public static double getGoodZoom(
			final Plot plot,
			final double maxFraction,
			final int minCount)
	{
		// Negative infinity marks that no series has produced a zoom yet.
		double result = Double.NEGATIVE_INFINITY;

		final int count = plot.getSeriesCount();
		for(int i = 0; i < count; i++)
		{
			double zoom = getGoodZoom(
				plot.getSeries(i),
				maxFraction,
				minCount);
			if(!Double.isNaN(zoom))
			{
				result = Math.max(result, zoom);
			}
		}

		if(result == Double.NEGATIVE_INFINITY)
		{
			// No series gave a zoom level
			return Double.NaN;
		}
		else
		{
			return result;
		}
	}

	public static double getGoodZoom(
			final DataSeries[] series,
			final double maxFraction,
			final int minCount)
	{
		double result = Double.NEGATIVE_INFINITY;

		for(final DataSeries s : series)
		{
			double zoom = getGoodZoom(
				s,
				maxFraction,
				minCount);
			if(!Double.isNaN(zoom))
			{
				result = Math.max(result, zoom);
			}
		}

		if(result == Double.NEGATIVE_INFINITY)
		{
			// No series gave a zoom level
			return Double.NaN;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Works on one series; its result is NaN when the series has too little detail to zoom on.
	 */
	private static double getGoodZoom(
		final DataSeries series,
		final double maxFraction,
		final int minCount)
	{
		final int count = series.getLength();
		// With fewer than two points there is nothing to zoom into.
		if(count <= 1)
		{
			// No details at all
			return Double.NaN;
		}

		final double maxY = series.getMaxY();
		double result = Double.NEGATIVE_INFINITY;
		int countBelow = 0;
		for(int i = 0; i < count; i++)
		{
			final double y = series.getY(i);
			// With maxFraction 0.1 and maxY 500 the cutoff is 50; for y values 0, 10, 40, 50, 300
			// and 500, four points count and the result is 50.
			if(y <= maxFraction * maxY)
			{
				++countBelow;

				result = Math.max(result, y);
			}
		}
		// A result of 0 means every point within the cutoff is zero.
		if(result == 0)
		{
			// No details at all
			return Double.NaN;
		}
		else if(countBelow < minCount)
		{
			// Too few points within the cutoff: with the example above and minCount 5, only 4
			// count, so NaN.
			return Double.NaN;
		}
		else
		{
			return result;
		}
	}
}
