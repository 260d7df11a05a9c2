/*
 * Keeps an xy scatter plot's base state in AbstractPlot plus an optional array of point names. For
 * serialization it swaps itself for an XYScatterPlotValue that holds both, and restoreState reads
 * that value back.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue;

import java.io.ObjectStreamException;

public final class XYScatterPlotImpl extends AbstractPlot implements Replaceable, XYScatterPlot
{
    private static final long serialVersionUID = 5420173354887153844L;

    private String[] dataPointNames;

    public XYScatterPlotImpl(String title)
    {
        super(title);
    }

    public XYScatterPlotImpl()
    {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        XYScatterPlotValue value = new XYScatterPlotValue();
        super.writeReplaceAbstractPlot(value);
        // The array is shared by reference, not copied, so later edits to it show in the written
        // value.
        value.dataPointNames = this.dataPointNames;

        return value;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException
    {
        // Any state object other than an XYScatterPlotValue fails here with a ClassCastException.
        XYScatterPlotValue value = (XYScatterPlotValue)state;
        super.restoreStateAbstractPlot(value);
        this.dataPointNames = value.dataPointNames;
    }

    public void setDataPointNames(String[] dataPointNames)
    {
        this.dataPointNames = dataPointNames;
    }

    @Override
    public String[] getDataPointNames()
    {
        return dataPointNames;
    }

    @Override
    public String getClassKey()
    {
        // The key names the XYScatterPlot interface, not this implementation class.
        return "com.zalvevio.api.clc.datatypes.graph.XYScatterPlot"; //$NON-NLS-1$
    }

    @Override
    public String toString()
    {
        return "ScatterPlot[" + getTitle() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
