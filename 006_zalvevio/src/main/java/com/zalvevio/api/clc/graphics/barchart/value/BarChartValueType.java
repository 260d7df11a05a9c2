package com.zalvevio.api.clc.graphics.barchart.value;

/**
 * Defines an enum over the different types of bar chart values. Different enum values in turn define which subclasses of {@link BarChartValue}
 * elements are available.
 * 
 *
 */
public enum BarChartValueType {

    /**
     * The value is an instance of {@link SimpleBarChartValue}.
     */
    SIMPLE,
    /**
     * The value is an instance of {@link CompositeBarChartValue}.
     */
    COMPOSITE
}
