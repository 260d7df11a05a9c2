package com.zalvevio.data.bioinformatics.dotplot;

import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of SimpleDotPlot: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleDotPlotValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String horizontalName;
    public Object horizontalObject;
    public byte maximumLimit;
    public byte minimumLimit;
    public byte[][] scores;
    public DotPlot subDotPlot;
    public String title;
    public String verticalName;
    public Object verticalObject;
}
