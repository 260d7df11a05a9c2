/*
 * Lays out a category axis from a plot's first series, which must be associative. It places one
 * tick for each index in [min, max) and labels each tick from the series' x labels. Positions are
 * scaled by the smallest gap between neighbouring x values. calc sets interval and
 * minDataDistance, so it must run before any position or step query.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

public class DiscreteAxisLayout extends AxisLayout {

	private final Plot plot;
	private final int min;
	private final int max;

	private double interval;
	private double minDataDistance;

	public DiscreteAxisLayout(Plot aPlot, AxisRange axisRange) {
		checkArguments(aPlot);
		plot = aPlot;
		// min is raised to at least 0, and the exclusive max is capped at the series length; for
		// example, a range of 2..5 on a length of 4 gives 2 and 4.
		min = Math.max(0, (int)axisRange.getMin());
		max = Math.min(aPlot.getSeries(0).getLength(), (int)axisRange.getMax() + 1);
	}


	private void checkArguments(Plot aPlot) {
		try {
			if (aPlot.getSeriesCount() <= 0) {
				throw new IllegalArgumentException("No data provided");
			}
			if (!(aPlot.getSeries(0) instanceof AssociativeDataSeries)) {
				throw new IllegalArgumentException("Data must be associative");
			}
			AssociativeDataSeries assocSeries = (AssociativeDataSeries) aPlot.getSeries(0);
			title = assocSeries.getXTitle();
		} catch (IllegalArgumentException e){
			throw e;
		}
	}

	public void calc() {
		tickCount = max - min;

        DataSeries serie = plot.getSeries(0);
		minDataDistance = Double.MAX_VALUE;
        try {
            for (int k = min; k < max - 1; k++) {

                minDataDistance = Math.min(minDataDistance, serie.getX(k + 1) - serie.getX(k));
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        try {
            // A range with one point has no gap, so 1.0 is used instead.
            if (minDataDistance == Double.MAX_VALUE) {
                minDataDistance = 1.0;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
		interval = max - min;
    }

	public String getString(int index) {
		return ((AssociativeDataSeries) plot.getSeries(0)).getXLabel(index + min);
	}

	public double getUnitStepSize() {
		return 1 / interval;
	}

	public double getZeroTickPosition() {
		return getPlotX(getDataX(-min));
	}

	public boolean isMajor(int i) {
		return false;
	}

	public double getPosition(int i) {
		return getPlotX(getDataX(i));
	}

	private double getDataX(int i) {
		return plot.getSeries(0).getX(min + i) - plot.getSeries(0).getX(min);
	}

	private double getPlotX(double dataX) {
		// Each tick sits in the middle of its slot: with interval 4 and distance 1, data offset 0
		// gives 0.125 and offset 3 gives 0.875.
		return (0.5 + (dataX / minDataDistance)) / interval;
	}
}
