package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of LineSeriesSettingBase: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LineSeriesSettingBaseValue extends CompositePlotSeriesSettingValue {

    private static final long serialVersionUID = 1L;

    public String lineType;
    public String lineWidth;
}
