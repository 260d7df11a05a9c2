package com.zalvevio.api.clc.graphics.barchart.support;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.BarChartValueType;
import com.zalvevio.api.clc.graphics.barchart.value.CompositeBarChartValue;
import com.zalvevio.api.clc.graphics.barchart.value.SimpleBarChartValue;

/**
 * Utility class for obtaining ranges of various values in a Bar chart.
 * 
 *
 */
public class BarChartValueRanges {

    /**
     * Obtains the range of the value-axis of the bars necessary for displaying exactly what is acccessible through the specified
     * <code>barChartAccessor</code>. The range starts at 0. If the <code>barChartAccessor</code> contains no non-null values, then the range
     * <code>[0, 0]</code> is returned.
     * 
     * @param barChartAccessor the accessor to read the values from.
     * 
     * @return the range of the value axis for the bar-chart value axis.
     */
    public static AxisRange getValueRange(BarChartAccessor barChartAccessor) {
        return getValueRange(barChartAccessor, 0);
    }

    /**
     * Obtains the range of the value-axis of the bars necessary for displaying exactly what is acccessible through the specified
     * <code>barChartAccessor</code>. The range starts at 0. If the <code>barChartAccessor</code> contains no non-null values, then the range
     * <code>[0, maxIfEmpty]</code> is returned.
     * 
     * @param barChartAccessor the accessor to read the values from.
     * @param maxIfEmpty the upper end of the range if there are no non-null values.
     * 
     * @return the range of the value axis for the bar-chart value axis.
     */

    public static AxisRange getValueRange(BarChartAccessor barChartAccessor, double maxIfEmpty) {
        // Sentinel: any value read replaces it, so it survives only when every value is null or
        // there are no series or domain items.
        double max = Double.NEGATIVE_INFINITY;
        // The range always starts at 0; lower values of composite bars are not consulted, so e.g.
        // a simple 3 and a composite -2..7 give [0, 7].
        double min = 0;

        int domainItemCount = barChartAccessor.getDomainItemCount();
        int seriesCount = barChartAccessor.getSeriesCount();

        for(int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            BarChartSeries barChartSeries = barChartAccessor.getSeries(seriesIndex);
            // Every series is read for the same domainItemCount items.
            for(int domainItemIndex = 0; domainItemIndex < domainItemCount; domainItemIndex++) {
                BarChartValue barValue = barChartSeries.getValue(domainItemIndex);
                // Null values are skipped and do not widen the range.
                if(barValue != null) {
                    double highestValue = getValueForMax(barValue);
                    max = Math.max(max, highestValue);
                }
            }
        }

        if(max != Double.NEGATIVE_INFINITY) {
            return AxisRange.createNonEmptyRange(min, max);
        } else {
            return AxisRange.createRange(min, maxIfEmpty);
        }
    }

    /**
     * Returns the value that reaches highest: the simple value itself or a composite's upper
     * value. Any other type throws IllegalArgumentException.
     */
    public static double getValueForMax(BarChartValue barValue) {
        BarChartValueType valueType = barValue.getType();
        switch(valueType) {
        case SIMPLE:
            return ((SimpleBarChartValue) barValue).getValue();
        case COMPOSITE:
            return ((CompositeBarChartValue) barValue).getUpperValue();
        default:
            throw new IllegalArgumentException("Unexpected value-type " + valueType);
        }
    }

}
