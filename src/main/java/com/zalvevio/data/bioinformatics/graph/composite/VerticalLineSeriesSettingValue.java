package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of VerticalLineSeriesSetting; it adds no fields to LineSeriesSettingBaseValue.
 */
public class VerticalLineSeriesSettingValue extends LineSeriesSettingBaseValue {

    private static final long serialVersionUID = 1L;
}
