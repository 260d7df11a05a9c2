/*
 * Places the data points of a plot's first series, which must be associative, in equal slots along
 * an axis, with one tick per point. The constructor fixes the index window [min, max) from the
 * requested range. calc then derives the tick count, the slot count and the smallest x gap, and
 * every position method reads those fields, so calc must run before any position is asked for.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

public class DiscreteAxisLayout extends AxisLayout
{
    private final Plot plot;
    private final int min;
    private final int max;

    /** Number of data points in the displayed range */
    private double interval;

    /** The smallest distance between two adjacent data points in the displayed range */
    private double minDataDistance;

    public DiscreteAxisLayout(final Plot plot, final AxisRange range)
    {
        checkArguments(plot);
        this.plot = plot;
        // The range bounds are truncated to ints, and max gets +1 and is clipped to the series
        // length, so it is exclusive: a range of -0.3..4.7 over 10 points gives indices 0 to 4.
        this.min = Math.max(0, (int)range.getMin());
        this.max = Math.min(plot.getSeries(0).getLength(), (int)range.getMax()+1);
    }

    private void checkArguments(final Plot plot)
    {
        if (plot.getSeriesCount() > 0)
        {
            if (plot.getSeries(0) instanceof AssociativeDataSeries)
            {
                this.title = ((AssociativeDataSeries)plot.getSeries(0)).getXTitle();
            }
            else
            {
                throw new IllegalArgumentException("Data must be associative");
            }
        }
        else
        {
            throw new IllegalArgumentException("No data provided");
        }
    }

    @Override
    protected void calc()
    {
        tickCount = max-min;
        final DataSeries dataSeries=plot.getSeries(0);
        minDataDistance=Double.MAX_VALUE;
        for(int i=min;i<max-1;++i)
        {
            minDataDistance=Math.min(minDataDistance,dataSeries.getX(i+1)-dataSeries.getX(i));
        }
        if(minDataDistance==Double.MAX_VALUE) // Both when no data and when a single datapoint
        {
            minDataDistance=1;
        }
        this.interval=max-min;
    }

    @Override
    public String getString(final int index)
    {
        return ((AssociativeDataSeries)plot.getSeries(0)).getXLabel(index+min);
    }

    @Override
    public double getZeroTickPosition()
    {
        return getPlotX(getDataX(-min));
    }

    @Override
    public double getUnitStepSize()
    {
        return 1.0/interval;
    }

    @Override
    public boolean isMajor(final int index)
    {
        return false;
    }

    @Override
    public double getPosition(int index)
    {
        return getPlotX(getDataX(index));
    }

    private double getDataX(final int index)
    {
        return plot.getSeries(0).getX(min+index)-plot.getSeries(0).getX(min);
    }

    private double getPlotX(final double dataX)
    {
        // Each point sits half a slot in, plus its x offset counted in smallest gaps, all divided
        // by the slot count: x values 0, 2 and 4 give a gap of 2 and positions 0.5/3, 1.5/3 and
        // 2.5/3.
        return (0.5+dataX/minDataDistance)/interval;
    }

}
