package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of HistogramSeriesSetting: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HistogramSeriesSettingValue extends CompositePlotSeriesSettingValue {

    private static final long serialVersionUID = 1L;

    public boolean stacked;
}
