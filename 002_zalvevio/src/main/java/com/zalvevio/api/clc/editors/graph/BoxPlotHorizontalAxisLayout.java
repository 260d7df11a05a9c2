/*
 * Lays out a box plot's horizontal axis with one tick per series over the range 0.5 to series
 * count plus 0.5, mapping tick indices to fractions of the axis with half of minDataDistance kept
 * free at each end. calc must run before position queries, since it sets tickCount and
 * minDataDistance.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;

public class BoxPlotHorizontalAxisLayout extends AxisLayout {
    
    private Plot plot;
    private double interval;
    private double minDataDistance;
    
    public BoxPlotHorizontalAxisLayout(Plot plot) {
        this.plot = plot;
        title = plot.getSeries(0).getXTitle();
        min = 0.5;
        max = plot.getSeriesCount() + 0.5;
        interval = max - min;
    }
    
    public boolean supportSubRanges() {
        return false;
    }

    protected void calc() {
     
        tickCount = plot.getSeriesCount();
        if (tickCount == 1) {
            minDataDistance = 0.75;
        } else {
            minDataDistance = 1.0;
        }
    }

    public double getMaximumPosition() {
        return getPosition(tickCount-1);
    }
    
    public double getMinimumPosition() {
        return getPosition(0);
    }
    
    public double getPosition(int i) {
        // With three series, interval is 3 and minDataDistance 1, so tick 0 lands at 0.5/3 +
        // (0.5/3)(2/3) = 0.278 and tick 2 at 0.722, symmetric about the middle.
        double result = (i - min + 1.0) / interval;
        return (minDataDistance / 2) / interval + result * (interval - minDataDistance) / interval;
    }

    public String getString(int i) {
        return plot.getSeries(i).getName();
    }
    
    public double getUnitStepSize() {
        if (tickCount == 1) {
            tickCount = 2;
            interval *= 2;
        }
        return (1 - 1.0 / tickCount) / interval;
    }
    
    public double getZeroTickPosition() {
        double zeroPos = -min / interval;
        return (minDataDistance / 2 + zeroPos * (interval -minDataDistance)) / interval;
    }

    public boolean isMajor(int i) {
        return false;
    }

    public boolean isZero(int i) {
        return false;
    }

    
    public double getZeroOffsetPosition(int i) {
        return plot.getSeries(0).getX(i) / interval;
    }
    
}
