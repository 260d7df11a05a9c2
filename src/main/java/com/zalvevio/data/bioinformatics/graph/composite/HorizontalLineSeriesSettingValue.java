package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of HorizontalLineSeriesSetting; it adds no fields to LineSeriesSettingBaseValue.
 */
public class HorizontalLineSeriesSettingValue extends LineSeriesSettingBaseValue {

    private static final long serialVersionUID = 1L;
}
