package com.zalvevio.data.bioinformatics.dotplot;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimpleDotPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleDotPlotValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String horizontalName;
    public Object horizontalObject;
    public byte maximumLimit;
    public byte minimumLimit;
    public byte[][] scores;
    public Object subDotPlot;
    public String title;
    public String verticalName;
    public Object verticalObject;
}
