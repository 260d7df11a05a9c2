package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The ContinuousAxisLayout are small and simple helper-objects used
 * to handle the calculations that are needed to produce an axis with
 * tick lines and a zero tick at any zoom level.
 * <p/>
 * The tick density depends on the available image pixels: ticks try to
 * respect the minimum tick spacing, while the distance between two ticks
 * is always 2, 5 or 10 times a power of ten, so the tick labels stay on
 * nice numbers. The layout is computed when <code>calc()</code> is called.
 */
public class ContinuousAxisLayout extends AxisLayout
{
    private double minTickSpacing = 5; //minimum spacing between two ticks in image pixels
    private double relativeTickSpacing = 1; //minimum tick spacing relative to the axis length in image pixels
    private int majorTickStep;
    private int majorTickOffset;
    private int zeroTick; //the tick that is zero
    private NumberFormat format;
    private double unitStepSize;

    private double minMajorTickInterval = -Double.MAX_VALUE; //The smallest possible distance between two major ticks in axis units
    private double maxMajorTickInterval = Double.MAX_VALUE; //The maximum possible distance between two major ticks in axis units

    /**
     * Creates the layout for the horizontal or vertical axis of the given plot.
     * The horizontal axis gets extra tick spacing depending on how many characters
     * its tick labels are expected to need, provided all series share the same axis title.
     */
    public ContinuousAxisLayout(Plot plotData, boolean isHorizontal, AxisRange initialRange)
    {
        // With no series, this constructor leaves min, max and title unset.
        if (plotData.getSeriesCount() > 0)
        {
            DataSeries temp = plotData.getSeries(0);
            //the title is taken from the first series; if another series has a different title
            //the extra spacing for the horizontal axis is not applied.
            this.title = isHorizontal ? temp.getXTitle() : temp.getYTitle();
            this.min = initialRange.getMin();
            this.max = initialRange.getMax();
            for (int j = 1; j < plotData.getSeriesCount(); ++j)
            {
                temp = plotData.getSeries(j);
                if (!title.equals(isHorizontal ? temp.getXTitle() : temp.getYTitle()))
                {
                    return;
                }
            }
            if (isHorizontal)
            {  //There must be more room for the ticks
                // temp is the last series here, so its length sets the data step. Needing 3 digits
                // gives a spacing of 13.
                minTickSpacing = 10 + getExpectedDigitsNeeded(min, max, temp.getLength());
            }
        }
    }

    /**
     * Estimates how many characters a horizontal tick label needs for the range from..to.
     */
    private int getExpectedDigitsNeeded(double from, double to, int dataSetSize)
    {
        int digitsNeededForVisiblePart = Math.max(getDigitsToWrite(Math.abs(from)), getDigitsToWrite(Math.abs(to)));

        // The finer check runs only when both ends need the same number of digits.
        if (getDigitsToWrite(Math.abs(from)) == getDigitsToWrite(Math.abs(to)))
        {

            //compare the first value with the value one data step further to find how many characters differ
            DecimalFormat formatter = new DecimalFormat("0.0000000000000");
            String fromStr = formatter.format(Math.abs(from));
            String toStr = formatter.format(Math.abs(from + ((to - from) / dataSetSize)));

            if (fromStr.equals(toStr))
            {
                // If one data step does not change the 13-decimal text, it is assumed to need the
                // full text plus 4.
                digitsNeededForVisiblePart = fromStr.length() + 4;
            }
            else
            {
                int i = 0;
                while (i < fromStr.length() && i < toStr.length() && fromStr.charAt(i) == toStr.charAt(i))
                {
                    i++;
                }
                // i is the length of the common prefix. From 1 to 2 with 4 points, "1.0000…" and
                // "1.2500…" share "1.", so the result is 2.
                digitsNeededForVisiblePart = Math.max(i, fromStr.indexOf('.'));
            }
        }
        return digitsNeededForVisiblePart;
    }

    /**
     * Integer digits plus one, one more below 1, and 1 for zero. 250 gives 1+3=4 and 0.05 gives
     * 1+1+2=4.
     */
    private int getDigitsToWrite(double number)
    {
        if (number == 0)
        {
            return 1;
        }
        else
        {
            int digitsToWrite = 1;
            if (number < 1)
            {
                //increment by one more for the '0' in front of a decimal point
                digitsToWrite++;
            }
            return digitsToWrite + (int) Math.ceil(Math.abs(Math.log10(number)));
        }
    }

    public ContinuousAxisLayout(AxisRange initialRange, String colTitle)
    {
        this.min = initialRange.getMin();
        this.max = initialRange.getMax();
        this.title = colTitle;
    }

    /**
     * Calculate zero tick position and tick step distance.
     * The step is rounded to 2, 5 or 10 times a power of ten, and ticks are added
     * until the whole range from min to max is covered.
     */
    @Override
    protected void calc()
    {
        double range = this.max - this.min;

        if (range == 0)
        {
            // A zero range would make log10 and the tick count undefined.
            range = 0.1;
        }

        // Smallest step that keeps minTickSpacing pixels between ticks. With 5 pixels on a 500
        // pixel axis and a range of 200, the step is 2.
        this.step = relativeTickSpacing * range; //Minimum tick spacing changes the ideal step size (on-screen)

        // The normalizer scales the step into [1, 10). For example, 0.037 becomes 3.7 with a
        // normalizer of 100.
        int exponent = (int) -Math.floor(Math.log10(this.step));
        double normalizer = NumericTools.pow10(exponent);
        this.step *= normalizer;

        majorTickStep = 5;

        // The step is rounded up to 2, 5 or 10 times a power of ten. Major ticks fall every 5, 4
        // or 5 steps, so 3.7/100 becomes 0.05 with majors every 0.2.
        if (this.step <= 2.0)
        {
            this.step = 2 / normalizer;
        }
        else if (this.step <= 5)
        {
            this.step = 5 / normalizer;
            majorTickStep = 4;
        }
        else
        {
            this.step = 10 / normalizer;
        }

        if (majorTickStep * this.step < minMajorTickInterval)
        {
            majorTickStep = (int)(minMajorTickInterval / this.step);
        }
        else if (majorTickStep * this.step > maxMajorTickInterval)
        {
            // At least every tick stays major.
            majorTickStep = Math.max((int)(maxMajorTickInterval / this.step),1);
        }

        this.tickCount = (int) (range / this.step) + 1;

        // Truncates toward zero. This is the first tick's index counted from the zero tick.
        int index0 = (int) (this.min / this.step);

        // Ticks are added one at a time until the first tick is at or below min and the last is at
        // or above max. The sizes are recomputed every pass.
        while (true)
        {
            this.stepSize = 1.0 / (tickCount - 1);
            // unitStepSize is the fraction of the axis length per axis unit.
            this.unitStepSize = this.stepSize / this.step;

            this.zeroTick = -index0;
            // Major ticks fall on multiples of the major interval counted from zero. With
            // index0=-3 and majorTickStep 4, ticks 3 and 7 (values 0 and 0.2) are major.
            this.majorTickOffset = (-index0) % majorTickStep;

            int tick0 = 0;
            int tick1 = this.tickCount - 1;

            if ((tick0 - this.zeroTick) * this.step > this.min)
            {
                //the first tick lies above this.min: add a tick below it
                this.tickCount++;
                index0--;
            }
            else if ((tick1 - this.zeroTick) * this.step < this.max)
            {
                //the last tick lies below this.max: add a tick above it
                this.tickCount++;
            }
            else
            {
                break;
            }
        }

        // Major labels get exponent-1 decimals, the least needed to show them. An exponent of 2
        // (majors at 0.2) gives "0.0".
        if (majorTickStep * this.step >= 1.0)
        {
            format = new DecimalFormat("0");
        }
        else
        {
            StringBuffer patternBuffer = new StringBuffer("0.");
            double dec = Math.log10(normalizer);

            for (int i = 1; i < dec; ++i)
            {
                patternBuffer.append("0");
            }

            format = new DecimalFormat(patternBuffer.toString());
        }
    }

    /**
     * Sets the relative tick spacing from the minimum tick spacing and the given
     * distance in image pixels, then recalculates the layout.
     */
    public void calc(double tickToNextTickDistanceInImagePixels)
    {
        // For example, 5 pixels of spacing over 500 pixels gives 0.01.
        this.relativeTickSpacing = this.minTickSpacing / tickToNextTickDistanceInImagePixels;
        calc();
    }

    public boolean isZero(int tickIndex)
    {
        return tickIndex == zeroTick;
    }

    @Override
    public boolean isMajor(int tickIndex)
    {
        // majorTickOffset may be negative. The test still works because it only checks for a zero
        // remainder.
        return (tickIndex - majorTickOffset) % majorTickStep == 0;
    }

    /**
     * Manually set a minimum major tick interval. Observe this is only the interval between major ticks
     * and is thus different than the minimum tick spacing set with setMinTickSpacing
     * @param minMajorTickInterval The minimum distance in axis units between two major ticks.
     */
    public void setMinimumMajorTickInterval(double minMajorTickInterval)
    {
        this.minMajorTickInterval = minMajorTickInterval;
    }

    /**
     * Manually set a maximum major tick interval
     * @param maxMajorTickInterval The maximum distance in axis units between two major ticks.
     */
    public void setMaximumMajorTickInterval(double maxMajorTickInterval)
    {
        this.maxMajorTickInterval = maxMajorTickInterval;
    }

    /**
     * Return the interval between two major ticks
     * @return the distance in axis units between two major ticks.
     */
    public double getMajorTickInterval()
    {
        return majorTickStep * step;
    }

    @Override
    public String getString(int tickIndex)
    {
        // calc() must have run first, because it creates format.
        return format.format((tickIndex - zeroTick) * step);
    }

    public double getMinimumPosition()
    {
        return getPosition(0);
    }

    public double getMaximumPosition()
    {
        return getPosition(this.tickCount - 1);
    }

    @Override
    public double getZeroTickPosition()
    {
        return getPosition(zeroTick);
    }

    @Override
    public double getUnitStepSize()
    {
        return unitStepSize;
    }

    /**
     * Set the minimum tick spacing. Defaults to 5 image pixels
     * @param scale the minimum tick spacing
     */
    public void setMinTickSpacing(double scale)
    {
        this.minTickSpacing = scale;
    }
}
