package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of LineSeriesSetting: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LineSeriesSettingValue extends LineSeriesSettingBaseValue {

    private static final long serialVersionUID = 1L;

    public String dotType;
}
