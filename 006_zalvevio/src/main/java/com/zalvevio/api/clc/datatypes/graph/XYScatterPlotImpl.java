/*
 * Concrete scatter plot that adds an array of data point names to the plot state kept by
 * AbstractPlot. writeReplace and restoreState move that state and the names to and from an
 * XYScatterPlotValue. getPlotAccessor wraps the plot in a new inner accessor on each call.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.xy.XYScatterPlotAccessor;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class XYScatterPlotImpl extends AbstractPlot implements Replaceable, XYScatterPlot {

    private static final long serialVersionUID = 5420173354887153844l;
    private String[] dataPointNames;

    public XYScatterPlotImpl(String title) {
        super(title);
    }

    public XYScatterPlotImpl() {}

    @Override
    public XYScatterPlotAccessor getPlotAccessor() {
        // Each call returns a fresh accessor, but every accessor reads the names from this plot
        // when asked, so a later setDataPointNames is seen by all of them.
        return new XYScatterPlotAsXYScatterPlotAccessor();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue cp = new com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue();
        // Superclass state goes in first, then the names; restoreState reads them back in the same
        // order.
        super.writeReplaceAbstractPlot(cp);
        cp.dataPointNames = dataPointNames;
        return cp;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue cp = (com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue) obj;
        super.restoreStateAbstractPlot(cp);
        this.dataPointNames = cp.dataPointNames;
    }

    /**
     * Names are stored as given, with no check of their count against the plotted points.
     */
    public void setDataPointNames(String[] names) {
        dataPointNames = names;
    }

    @Override
    public String[] getDataPointNames() {
        return dataPointNames;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.graph.XYScatterPlot";
    }

    @Override
    public String toString() {
        return "ScatterPlot[" + this.getTitle() + "]";
    }

    private class XYScatterPlotAsXYScatterPlotAccessor extends PlotAsPlotAccessor implements XYScatterPlotAccessor {

        public XYScatterPlotAsXYScatterPlotAccessor() {
            super(XYScatterPlotImpl.this);
        }

        @Override
        public String[] getDataPointNames() {
            return XYScatterPlotImpl.this.getDataPointNames();
        }
    }
}
