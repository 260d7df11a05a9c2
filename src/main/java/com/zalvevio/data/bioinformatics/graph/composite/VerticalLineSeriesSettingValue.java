package com.zalvevio.data.bioinformatics.graph.composite;

/**
 * Saved state of a persisted object; it carries no fields of its own.
 */
public class VerticalLineSeriesSettingValue extends LineSeriesSettingBaseValue {

    private static final long serialVersionUID = 1L;
}
