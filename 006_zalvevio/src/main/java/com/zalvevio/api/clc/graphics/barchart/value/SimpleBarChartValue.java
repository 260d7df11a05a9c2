package com.zalvevio.api.clc.graphics.barchart.value;

/**
 * Defines a simple BarChartGraph value. In difference to a
 * {@link CompositeBarChartValue}, the value of a simple bar chart value defines how large the value-part of the bar is. A simple bar chart is
 * visualised by drawing bars per series that extend from the x-axis of the chart and up to the value for the corresponding bar.
 * <p>
 * For displaying values in a Simple VS Composite Bar chart, the simple bar chart value can be regarded as a composite bar chart value where the lower
 * value is 0 and the upper value equals the value of the simple bar chart value.
 * 
 * 
 * 
 *
 */
public class SimpleBarChartValue implements BarChartValue {

    private final double value;

    /**
     * Any double is accepted, including negative values; BarChartValueRanges still starts the axis
     * at 0, so a negative value does not lower the range.
     */
    public SimpleBarChartValue(double value) {
        this.value = value;
    }

    /**
     * Returns value that defines the extent along the value-axis where the bar will stop. Negative values means that the bar will extend in the
     * opposite direction which may lead to undesired results in combination with other bars.
     * 
     * @return the value.
     */
    public double getValue() {
        return value;
    }
    
    @Override
    public BarChartValueType getType() {
        // Tells callers to cast to this class to read the value.
        return  BarChartValueType.SIMPLE;
    }

}
