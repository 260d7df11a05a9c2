package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of XYScatterSeriesSetting: its writeReplace fills these fields and its restoreState reads them back.
 */
public class XYScatterSeriesSettingValue extends CompositePlotSeriesSettingValue {

    private static final long serialVersionUID = 1L;

    public String[] dataPointNames;
    public String dotType;
}
