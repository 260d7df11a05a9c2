package com.zalvevio.api.clc.graphics.barchart.value;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a value in a bar chart for which the bar-part may have both a higher and a lower value than 0. If all data in a bar chart is of this type, it
 * is called a Floating bar chart. This class also provides an optional list of markers along the vertical axis of the bar. Markers can be left out by
 * using a {@link Builder} found with {@link #begin} without specifying a marker.
 * 
 *
 */
public class CompositeBarChartValue implements BarChartValue {

    private final double upperValue;
    private final double lowerValue;

    private final List<Double> verticalMarkers;

    /**
     * Private, so instances come only from Builder.finish(), which guarantees an upper value has
     * been set.
     */
    private CompositeBarChartValue(double upperValue, double lowerValue, List<Double> verticalMarkers) {
        this.upperValue = upperValue;
        this.lowerValue = lowerValue;
        this.verticalMarkers = verticalMarkers;
    }

    /**
     * Returns the value that defines where the bar stops. Must be greater than or equal to the {@link #getLowerValue() lower value} of the bar.
     * 
     * @return the upper value of the bar.
     */
    public double getUpperValue() {
        return upperValue;
    }

    /**
     * Returns the value that defines where the bar begins.
     * 
     * @return the lower value of the bar which must be less than or equal to the {@link #getUpperValue() upper value}.
     */
    public double getLowerValue() {
        return lowerValue;
    }

    /**
     * Returns the number of vertical markers along the bar.
     * 
     * @return the number of vertical markers.
     */
    public int getVerticalMarkerCount() {
        // Zero when the builder got no markers.
        return verticalMarkers.size();
    }

    /**
     * Returns the value for the marker at index <code>verticalMarkerIndex</code>. The value must be between the {@link #getLowerValue() lower value} and
     * {@link #getUpperValue() upper value} (inclusive) of the bar in the chart.
     * 
     * @param verticalMarkerIndex the index of the marker to retrieve - zero indexed.
     * @return the value of the marker at <code>verticalMarkerIndex</code>.
     */
    public double getVerticalMarker(int verticalMarkerIndex) {
        // Indexes follow the order in which markers were added to the builder.
        return verticalMarkers.get(verticalMarkerIndex);
    }

    public BarChartValueType getType() {
        // Lets callers such as BarChartValueRanges cast to this class.
        return BarChartValueType.COMPOSITE;
    }

    public static Builder begin() {
        return new Builder();
    }

    /**
     * Builder which uses a #finish method to create a CompositeBarChartValue.
     * 
     *
     */
    public static class Builder {
        /**
         * Boxed so that null can mean not set; finish() rejects a builder where this was never
         * called.
         */
        private Double upperValue;
        /**
         * Defaults to 0, so setting only the upper value gives a bar from the axis, like a
         * SimpleBarChartValue.
         */
        private double lowerValue = 0;

        private final List<Double> verticalMarkers = new ArrayList<>();

        /**
         * Sets the upper value for the composite bar chart value.
         * 
         * @param upperValue the upper value.
         * 
         * @return this builder.
         */
        public Builder upperValue(double upperValue) {
            this.upperValue = upperValue;
            return this;
        }

        /**
         * Sets the lower value for the composite bar chart value.
         * 
         * @param lowerValue the lower value.
         * 
         * @return this builder.
         */
        public Builder lowerValue(double lowerValue) {
            this.lowerValue = lowerValue;
            return this;
        }

        /**
         * Adds a vertical marker value for the composite value.
         * 
         * @param verticalMarker the value of the marker that will be added. Must be between the {@link #lowerValue lower value} and {@link #upperValue
         *            upper value} of the composite bar chart value. Vertical markers should be added in order - bottom to top.
         * 
         * @return this builder.
         */
        public Builder verticalMarker(double verticalMarker) {
            // Kept in call order, duplicates included; nothing sorts or range-checks them.
            this.verticalMarkers.add(verticalMarker);
            return this;
        }

        /**
         * Creates a new BarChartValue using the current settings of this Builder.
         * 
         * @return the created BarChartValue.
         */
        public CompositeBarChartValue finish() {
            // Only the presence of the upper value is checked; the ordering rules for the lower
            // value and markers are left to the caller.
            if(upperValue == null) {
                throw new IllegalStateException("The upper value for the bar must be set");
            }
            return new CompositeBarChartValue(upperValue, lowerValue, verticalMarkers);
        }
    }

}
