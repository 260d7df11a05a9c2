/*
 * Extends AbstractPlot with two flags, histogram mode and discrete drawing, which change the
 * default axis ranges and whether x labels are shown. Both flags are written to a
 * FunctionPlotValue after the AbstractPlot state. Restoring also accepts the older GraphDataValue
 * form: its title, series and flags are first copied into a new FunctionPlotValue.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.FunctionPlotValue;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;

import java.io.ObjectStreamException;

/**
 * A FunctionPlot is a <code>GraphData</code> where each dataseries represents a
 * mathematical function with certain properties.
 */
public class FunctionPlotImpl extends AbstractPlot implements Replaceable, FunctionPlot {
    private static final long serialVersionUID = 5420173354887153844L;

    private boolean isHistogram = false;

    @Override
    public final void setHistogram(boolean histogram) {
        this.isHistogram = histogram;
    }

    @Override
    public final boolean isHistogram() {
        return isHistogram;
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeX() {
        if (isHistogram) {
            // In histogram mode the x range covers the bar indices of the first series, so 10 bars
            // give 0 to 9; with no series or an empty first series it collapses to 0 to 0.
            return AxisRange.createRange(0, Math.max(0, (getSeriesCount() == 0 ? 0 : getSeries(0).getLength()) - 1));
        }
        return super.getDefaultPreferredAxisRangeX();
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeY() {
        if (isHistogram) {
            return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(getGlobalMaxY());
        }
        return super.getDefaultPreferredAxisRangeY();
    }
    // For histograms the Y axis range starts at zero.

    public FunctionPlotImpl() {
    }

    @Override
    protected boolean usesXLabels(DataSeries dataSeries) {
        // Either flag allows x labels, but the series must still pass the AbstractPlot check.
        return (isHistogram || drawDiscrete) && super.usesXLabels(dataSeries);
    }

    private boolean drawDiscrete = false;

    @Override
    public final boolean isDrawDiscrete() {
        return drawDiscrete;
    }

    public final void setDrawDiscrete(boolean b) {
        drawDiscrete = b;
    }

    public FunctionPlotImpl(String title) {
        super(title);
    }

    protected final void writeReplaceFunctionPlot(FunctionPlotValue result) throws ObjectStreamException {
        // LineGraph calls this with its own LineGraphValue; the superclass fills the AbstractPlot
        // fields before the two flags are set.
        super.writeReplaceAbstractPlot(result);
        result.isHistogram = isHistogram;
        result.drawDiscrete = drawDiscrete;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        FunctionPlotValue result = new FunctionPlotValue();
        writeReplaceFunctionPlot(result);
        return result;
    }

    protected final void restoreStateFunctionPlot(FunctionPlotValue state) throws ObjectStreamException {
        super.restoreStateAbstractPlot(state);
        isHistogram = state.isHistogram;
        drawDiscrete = state.drawDiscrete;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        FunctionPlotValue v;
        // Only title, series and the two flags come from the old format; any other
        // FunctionPlotValue field keeps its default.
        if (state instanceof GraphDataValue) { // Older GraphData format
            GraphDataValue gV = (GraphDataValue) state;
            v = new FunctionPlotValue();
            v.title = gV.title;
            v.dataSeries = gV.data;
            v.isHistogram = gV.isHistogram;
            v.drawDiscrete = gV.drawDiscrete;
        } else {
            v = (FunctionPlotValue) state;
        }
        restoreStateFunctionPlot(v);
    }


    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.graph.GraphData";
    }


    @Override
    public String toString() {
        return "FunctionPlot[" + getTitle() + "]";
    }
}
