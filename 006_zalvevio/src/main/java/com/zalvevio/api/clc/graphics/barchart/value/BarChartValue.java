package com.zalvevio.api.clc.graphics.barchart.value;

/**
 * Defines a value which is displayed on the (value) axis of a BarChartGraph. Different chart values permits different types of values to be displayed
 * in a single chart.
 * 
 *
 */
public interface BarChartValue {

    /**
     * Callers switch on this and cast to the matching class.
     */
    BarChartValueType getType();
}
