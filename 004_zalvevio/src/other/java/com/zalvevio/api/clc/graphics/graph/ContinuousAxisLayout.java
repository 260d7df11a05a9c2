package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A representation of a continuous axis with calculated tick mark positions.
 */
public class ContinuousAxisLayout extends AxisLayout {

    private double relativeTickSpacing = 1d;
    private int zeroTick; // Index of tick which lies on zero
    private int majorTickStep; // Number of ticks to a major tick
    private int majorTickOffset; // Offset of when major ticks start, relative to the zero tick
    private NumberFormat format;
    private double minTickSpacing = 5d;
    /**
     * Major tick interval limits start unbounded until the setters narrow them.
     */
    private double minMajorTickInterval = -Double.MAX_VALUE;
    private double maxMajorTickInterval = Double.MAX_VALUE;
    private double unitStepSize;

    /**
     * Constructor.
     *
     * @param plot the plot which holds the series for the axis
     * @param horizontal true if horizontal axis
     * @param axisRange the range of the axis
     */
    public ContinuousAxisLayout(Plot plot, boolean horizontal, AxisRange axisRange) {
        // Without series, title, min and max stay unset.
        if (plot.getSeriesCount() > 0) {
            DataSeries ds = plot.getSeries(0);
            title = (horizontal ? ds.getXTitle() : ds.getYTitle());
            min = axisRange.getMin();
            max = axisRange.getMax();

            for (int series = 1; series < plot.getSeriesCount(); series++) {
                ds = plot.getSeries(series);
                if (!title.equals((horizontal ? ds.getXTitle() : ds.getYTitle()))) {
                    // Mixed titles leave minTickSpacing at its default of 5.
                    return; // don't calculate minTickSpacing if the series have different titles
                }
            }

            // Vertical labels get no width estimate because only their height matters.
            if (horizontal) { // vertical space doesn't matter if writing labels vertically
                minTickSpacing = getExpectedDigitsNeeded(min, max, ds.getLength()) + 10d;
            }
        }
    }

    private int getExpectedDigitsNeeded(double min, double max, int numPoints) {
        int expectedDigits;
        // If both ends need the same digit count, precision is estimated from the common prefix of
        // min and min plus one data step.
        int minDigits = getDigitsToWrite(Math.abs(min));
        int maxDigits = getDigitsToWrite(Math.abs(max));

        if (minDigits == maxDigits) {
            DecimalFormat f = new DecimalFormat("0.0000000000000");
            String minString = f.format(Math.abs(min));
            String stepSizeString = f.format(Math.abs(min + (max - min) / numPoints));

            // The step does not show within 13 decimals, so the full string plus 4 is used.
            if (minString.equals(stepSizeString)) {
                expectedDigits = minString.length() + 4;
            } else {
                int i = 0;
                while ((i < minString.length()) && (i < stepSizeString.length())
                        && (minString.charAt(i) == stepSizeString.charAt(i))) {
                    ++i;
                }

                // indexOf('.') is the count of integer digits.
                expectedDigits = Math.max(i, minString.indexOf('.')); //use the bigger of significant digits or decimal points
            }
        } else {
            expectedDigits = Math.max(minDigits, maxDigits);
        }
        return expectedDigits;
    }

    /**
     * Example: 250 gives 1 + ceil(2.40) = 4, and 0.05 gives 2 + ceil(1.30) = 4, matching "0.05".
     */
    private int getDigitsToWrite(double absValue) {
        if (absValue == 0d) {
            return 1;
        }

        int digits = 1;

        if (absValue < 1d) {
            ++digits;
        }

        return digits + (int) Math.ceil(Math.abs(Math.log10(absValue)));
    }

    /**
     * Constructor where axis will have a label rather than number series.
     *
     * @param axisRange the range of the axis
     * @param axisTitle the name of the axis
     */
    public ContinuousAxisLayout(AxisRange axisRange, String axisTitle) {
        min = axisRange.getMin();
        max = axisRange.getMax();

        title = axisTitle;
    }

    /**
     * Sets the spacing between ticks. Minor ticks might have a closer spacing.
     *
     * @param minSpacing minimum tick spacing.
     */
    public void setMinTickSpacing(double minSpacing) {
        minTickSpacing = minSpacing;
    }

    @Override
    protected void calc() {
        double length = (max - min);

        // An empty range gets an integer format only; step and tick count keep their previous
        // values.
        if (length == 0d) {
            format = new DecimalFormat("0");
            return;
        }

        step = length * relativeTickSpacing;
        double logStep = Math.log10(step);
        // factor scales step into [1, 10). For example, step 0.037 gives factor 100 and a scaled
        // step of 3.7.
        double factor = NumericTools.pow10((int) -Math.floor(logStep));
        step *= factor;

        // The step is rounded up to 2, 5 or 10 times a power of ten, so ticks are never closer
        // than requested. Major intervals become 10, 20 or 50 times that power.
        if (step <= 2d) {
            step = 2d / factor;
            majorTickStep = 5;
        } else if (step <= 5d) {
            step = 5d / factor;
            majorTickStep = 4;
        } else {
            step = 10d / factor;
            majorTickStep = 5;
        }

        if (majorTickStep * step < minMajorTickInterval) { // min and max are given in absolute units
            majorTickStep = (int) (minMajorTickInterval / step);
        } else if (majorTickStep * step > maxMajorTickInterval) {
            // Kept at least 1 because isMajor takes a modulo by majorTickStep.
            majorTickStep = Math.max((int) (maxMajorTickInterval / step), 1);
        }

        tickCount = (int) (length / step) + 1;
        // Truncation toward zero can leave the first tick above a negative min. The loop below
        // corrects it: min -3 with step 5 gives minIndex 0, then -1, so the first tick is -5.
        int minIndex = (int) (min / step);
        int maxIndex;

        do {
            // stepSize is the axis fraction per tick; unitStepSize is the axis fraction per data
            // unit.
            stepSize = 1d / (tickCount - 1);
            unitStepSize = stepSize / step;
            zeroTick = -minIndex;
            // Aligns major ticks to the zero value even when zero is off the axis. For example,
            // min 12, step 5 and majorTickStep 4 give offset -2, so index 2, value 20, is major.
            majorTickOffset = (-minIndex) % majorTickStep;
            maxIndex = zeroTick + (tickCount - 1);

            if ((0 - zeroTick) * step > min) {
                --minIndex;
                ++tickCount;
            } else if ((maxIndex - zeroTick) * step < max) {
                ++tickCount;
            } else {
                break;
            }
        } while (true);

        if (majorTickStep * step >= 1d) {
            format = new DecimalFormat("0");
        } else {
            StringBuffer fmt = new StringBuffer("0.");
            // Decimal places follow factor. For example, factor 1000 gives the pattern "0.00".
            double p10 = Math.log10(factor);

            for (int i = 1; i < p10; i++) {
                fmt.append("0");
            }

            format = new DecimalFormat(fmt.toString());
        }
    }

    /**
     * Calculates the layout for the given axis size.
     *
     * @param size the size of the axis
     */
    public void calc(double size) {
        // For example, spacing 5 over 500 pixels makes the raw step 1% of the range before
        // rounding.
        relativeTickSpacing = minTickSpacing / size;
        calc();
    }

    /**
     * Returns whether the tick with the given index lies on zero.
     *
     * @param idx the tick index
     * @return true if the tick is the zero tick
     */
    public boolean isZero(int idx) {
        return idx == zeroTick;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMajor(int idx) {
        return (((idx - majorTickOffset) % majorTickStep) == 0);
    }

    /**
     * Sets the minimum tick interval for major ticks.
     *
     * @param min minimum interval
     */
    public void setMinimumMajorTickInterval(double min) {
        minMajorTickInterval = min;
    }

    /**
     * Sets the maximum tick interval for major ticks.
     *
     * @param max maximum interval
     */
    public void setMaximumMajorTickInterval(double max) {
        maxMajorTickInterval = max;
    }

    /**
     * Returns the tick interval for major ticks.
     *
     * @return the tick interval
     */
    public double getMajorTickInterval() {
        return majorTickStep * step;
    }

    /**
     * {@inheritDoc}
     */
    public String getString(int idx) {
        // Label value is the distance from the zero tick in steps.
        return format.format((idx - zeroTick) * step);
    }

    /**
     * Returns the minimum position.
     *
     * @return the minimum position
     */
    public double getMinimumPosition() {
        return getPosition(0);
    }

    /**
     * Returns the maximum position.
     *
     * @return the maximum position
     */
    public double getMaximumPosition() {
        return getPosition(tickCount - 1);
    }

    /**
     * {@inheritDoc}
     */
    public double getZeroTickPosition() {
        return getPosition(zeroTick);
    }

    /**
     * {@inheritDoc}
     */
    public double getUnitStepSize() {
        return unitStepSize;
    }
}
