package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.PlotAsPlotAccessor;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.HistogramValue;

import java.io.ObjectStreamException;

/**
 * A Histogram.
 *
 */
public final class Histogram extends AbstractPlot implements Replaceable, Tabular {

    /**
     * Break points for the histogram. This array must be strictly monotonous.
     */
    private double[] breakPoints;

    /**
     * Number of elements in each bin between consecutive break points.
     */
    private int[] barCounts;

    /**
     * Number of values below the smallest break point
     */
    private int numberDataPointsBelowFirstBreakPoint;

    /**
     * Number of values above the largest break point
     */
    private int numberDataPointsAboveLastBreakPoint;

    /**
     * Number of NaN values
     */
    private int numberNanValues;

    /**
     * Number of Positive Infinity values.
     */
    private int numberPosInfValues;

    /**
     * Number of Negative Infinity values.
     */
    private int numberNegInfValues;

    /**
     * Construct a Histogram.
     */
    public Histogram() {
        // do nothing
    }

    /**
     * Construct a Histogram.
     *
     * @param title [IN] The name of the data set.
     */
    public Histogram(final String title) {
        super(title);
    }

    /**
     * Set the bar counts, break points and the numbers of values outside the
     * break points from a SingleHistogramPointsHolder.
     *
     * @param holder [IN] A SingleHistogramPointsHolder.
     */
    public void setHistogramPoints(SingleHistogramPointsHolder holder) {
        // The NaN and infinity counts are not set here and keep their previous values.
        setBarCounts(holder.getBarCounts());
        // Break points are one more than bar counts, one bin between each consecutive pair. Both
        // arrays are stored as given, not copied.
        setBreaks(holder.getBreakPoints());
        setNumberDataPointsAboveLastBreakPoint(holder.getNumberDataPointsAboveLastBreakPoint());
        setNumberDataPointsBelowFirstBreakPoint(holder.getNumberDataPointsBelowFirstBreakPoint());
    }

    /**
     * Construct a Histogram.
     *
     * @param title [IN] The name of the data set.
     * @param breaks [IN] Break points for the histogram. This array must be
     * strictly monotonous.
     * @param counts [IN] Number of elements in each bin between consecutive
     * break points.
     * @param numberDataPointsBelowFirstBreakPoint [IN] Number of values below the
     * smallest break point.
     * @param numberDataPointsAboveLastBreakPoint [IN] Number of values above the
     * largest break point.
     * @param numberNanValues [IN] Number of NaN values.
     * @param numberPosInfValues [IN] Number of Positive Infinity values.
     * @param numberNegInfValues [IN] Number of Negative Infinity values.
     */
    public Histogram(final String title,
            final double[] breaks, final int[] counts,
            final int numberDataPointsBelowFirstBreakPoint, final int numberDataPointsAboveLastBreakPoint,
            final int numberNanValues,final int numberPosInfValues, final int numberNegInfValues) {
        super(title);
        // Arrays are kept by reference, so later changes by the caller show in this histogram.
        this.breakPoints = breaks;
        this.barCounts = counts;

        this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;

        this.numberNanValues = numberNanValues;
        this.numberPosInfValues = numberPosInfValues;
        this.numberNegInfValues = numberNegInfValues;
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeX() {
        // Uses the first and last break points as min and max, which relies on them being
        // increasing. An empty array throws here.
        AxisRange rangeX = AxisRange.createRange(breakPoints[0], breakPoints[breakPoints.length - 1]);

        PlotAxisProperties axisProperties = getAxisPropertiesX();
        AxisScaleType scaleType = axisProperties.getScaleType();
        switch (scaleType) {
            case LINEAR:
                // Only the linear axis is padded before rounding to nice bounds. The log axis
                // rounds the raw break range.
                AxisRange enlargedRangeX = AxisRange.enlarge(rangeX);
                return AxisRange.createNiceBoundaryNonEmptyRange(enlargedRangeX.getMin(), enlargedRangeX.getMax(), axisProperties);
            case LOG:
                return AxisRange.createNiceBoundaryNonEmptyRange(rangeX.getMin(), rangeX.getMax(), axisProperties);
            default:
                // Any scale type other than LINEAR and LOG throws.
                throw new IllegalArgumentException("Unsupported scale-type " + scaleType);
        }
    }

    @Override
    protected AxisRange getDefaultPreferredAxisRangeY() {
        // Y always starts at 0 and reaches the tallest bar.
        AxisRange rangeY = AxisRange.createRange(0.0, ArrayTools.max(barCounts));
        AxisRange enlargedY = AxisRange.enlargeZeroStart(rangeY);
        return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(enlargedY.getMax());
    }

    /**
     * Get break points for the histogram. This array must be strictly monotonous.
     *
     * @return The break points for the histogram.
     */
    public double[] getBreakPoints() {
        // Returns the internal array, so changes to it change this histogram.
        return breakPoints;
    }

    /**
     * Set break points for the histogram. This array must be strictly monotonous.
     *
     * @param breaks [IN] A monotonous array of double values.
     */
    public void setBreaks(final double[] breaks) {
        this.breakPoints = breaks;
    }

    /**
     * Get counts for the histogram: the number of elements in each bin between
     * consecutive break points.
     *
     * @return The bar counts.
     */
    public int[] getBarCounts() {
        return barCounts;
    }

    /**
     * Set counts for the histogram: the number of elements in each bin between
     * consecutive break points.
     *
     * @param counts [IN] An array of element numbers.
     */
    public void setBarCounts(final int[] counts) {
        this.barCounts = counts;
    }

    /**
     * Set the number of values below the smallest break point.
     *
     * @param value [IN] A number.
     *
     */
    public void setNumberDataPointsBelowFirstBreakPoint(int value) {
        numberDataPointsBelowFirstBreakPoint = value;
    }

    /**
     * Get the number of values below the smallest break point.
     *
     * @return The number.
     */
    public int getNumberDataPointsBelowFirstBreakPoint() {
        return numberDataPointsBelowFirstBreakPoint;
    }

    /**
     * Set the number of values above the largest break point.
     *
     * @param value [IN] A number.
     */
    public void setNumberDataPointsAboveLastBreakPoint(int value) {
        numberDataPointsAboveLastBreakPoint = value;
    }

    /**
     * Get the number of values above the largest break point.
     *
     * @return The number.
     */
    public int getNumberDataPointsAboveLastBreakPoint() {
        return numberDataPointsAboveLastBreakPoint;
    }

    /**
     * Set the number of NaN values.
     *
     * @param numberNanValues [IN] A number.
     */
    public void setNumberNanValues(final int numberNanValues) {
        this.numberNanValues = numberNanValues;
    }


    /**
     * Get the number of NaN values.
     *
     * @return The number.
     */
    public int getNumberNanValues() {
        return numberNanValues;
    }

    /**
     * Set the number of Positive Infinity values.
     *
     * @param numberPosInfValues [IN] A number.
     */
    public void setNumberPosInfValues(final int numberPosInfValues) {
        this.numberPosInfValues = numberPosInfValues;
    }

    /**
     * Get the number of Positive Infinity values.
     *
     * @return The number.
     */
    public int getNumberPosInfValues() {
        return numberPosInfValues;
    }

    /**
     * Set the number of Negative Infinity values.
     *
     * @param numberNegInfValues [IN] A number.
     */
    public void setNumberNegInfValues(final int numberNegInfValues) {
        this.numberNegInfValues = numberNegInfValues;
    }

    /**
     * Get the number of Negative Infinity values.
     *
     * @return The number.
     */
    public int getNumberNegInfValues() {
        return numberNegInfValues;
    }

    @Override
    public String getClassKey() {
        // A fixed key that differs from this class's own qualified name, so moving or renaming the
        // class does not change it.
        return "com.zalvevio.api.clc.datatypes.graph.Histogram";
    }

    @Override
    public String toString() {
        return "Histogram[" + getTitle() + "]";
    }

    @Override
    public void restoreState(final Object state) throws ObjectStreamException {
        // Any state other than a HistogramValue throws ClassCastException. The copied fields must
        // mirror writeReplace, so a field added to one must be added to the other.
        HistogramValue value = (HistogramValue) state;
        super.restoreStateAbstractPlot(value);
        this.breakPoints = value.breakPoints;
        this.barCounts = value.barCounts;

        this.numberDataPointsBelowFirstBreakPoint = value.numberDataPointsBelowFirstBreakPoint;
        this.numberDataPointsAboveLastBreakPoint = value.numberDataPointsAboveLastBreakPoint;

        this.numberNanValues = value.numberNanValues;
        this.numberPosInfValues = value.numberPosInfValues;
        this.numberNegInfValues = value.numberNegInfValues;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        HistogramValue value = new HistogramValue();
        super.writeReplaceAbstractPlot(value);
        // Arrays are shared with the value, not copied.
        value.breakPoints = this.breakPoints;
        value.barCounts = this.barCounts;

        value.numberDataPointsBelowFirstBreakPoint = this.numberDataPointsBelowFirstBreakPoint;
        value.numberDataPointsAboveLastBreakPoint = this.numberDataPointsAboveLastBreakPoint;

        value.numberNanValues = this.numberNanValues;
        value.numberPosInfValues = this.numberPosInfValues;
        value.numberNegInfValues = this.numberNegInfValues;
        return value;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new HistogramTableModel(this);
    }

    private static final class HistogramTableModel implements ClcTableModel {

        private final Histogram plot;

        public HistogramTableModel(final Histogram plot) {
            this.plot = plot;
        }

        @Override
        public int getColumnCount() {
            // One label column plus one per series, though every value column shows figures from
            // series 0.
            return plot.getSeriesCount() + 1;
        }

        @Override
        public int getRowCount() {
            // Five fixed rows. The labels in column 0 and the values in other columns must stay in
            // the same order.
            return 5;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            if (columnIndex == 0) {
                if (rowIndex == 0) {
                    return "Total number of values";
                } else if (rowIndex == 1) {
                    return "Number values used";
                } else if (rowIndex == 2) {
                    return "Number -Inf values";
                } else if (rowIndex == 3) {
                    return "Number +Inf values";
                } else {
                    return "Number NaN values";
                }
            } else {
                if (rowIndex == 0) {
                    // The total is the values used plus the -Inf, +Inf and NaN counts. For
                    // example, 100 used, 1 -Inf, 2 +Inf and 3 NaN give 106.
                    return plot.getSeries(0).getXdata().length + plot.getNumberNegInfValues() + plot.getNumberPosInfValues() + plot.getNumberNanValues();
                } else if (rowIndex == 1) {
                    // Taken from the length of series 0's x data, not from the bar counts.
                    return plot.getSeries(0).getXdata().length;
                } else if (rowIndex == 2) {
                    return plot.getNumberNegInfValues();
                } else if (rowIndex == 3) {
                    return plot.getNumberPosInfValues();
                } else {
                    return plot.getNumberNanValues();
                }
            }
        }

        @Override
        public String getColumnName(final int columnIndex) {
            if (columnIndex == 0) {
                return "Data";
            }
            return "Count";
        }

        @Override
        public String getHeaderText() {
            // No header text.
            return null;
        }
    }

    /**
     * Inner class bound to its histogram. Its getters read that histogram's current arrays, so
     * later setBreaks or setBarCounts calls show through.
     */
    private class HistogramAsHistogramPlotAccessor extends PlotAsPlotAccessor implements HistogramPlotAccessor {

        public HistogramAsHistogramPlotAccessor() {
            super(Histogram.this);
        }

        @Override
        public int[] getBarCounts() {
            return Histogram.this.getBarCounts();
        }

        @Override
        public double[] getBreakPoints() {
            return Histogram.this.getBreakPoints();
        }
    }
    
    @Override
    public HistogramPlotAccessor getPlotAccessor() {
        // A new accessor is created on each call.
        return new HistogramAsHistogramPlotAccessor();
    }

}
