package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.misc.NumericTools;

import java.math.BigDecimal;

/**
 * Immutable. The factories that call checkInput ensure finite, non-NaN bounds with min <= max.
 */
public final class AxisRange {
    /**
     * Minimum width for the non-empty factories, and also the tolerance used by contains.
     */
    private static final double EPSILON = 1e-10;
    private final double min;
    private final double max;

    private AxisRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static AxisRange createRange(double min, double max) {
        checkInput(min, max);
        return new AxisRange(min, max);
    }

    /**
     * Create an AxisRange which is guaranteed to have a minimum dimension of 1e-10, but otherwise behaves as normal.
     * If the range could be increased on both sides, extra space is added to both sides.
     */
    public static AxisRange createNonEmptyRange(double min, double max) {
        checkInput(min, max);
        // Example: min = max = 5 gives log10(5) ≈ 0.7, floored to 0, minus 1, so spacing 0.1 and
        // the range [4.9, 5.1].
        if (max-min < EPSILON) {
            // log10 of a value near 0 diverges, so near-zero values get a fixed width of EPSILON
            // around 0 instead.
            if (Math.abs(max) < EPSILON) {
                // special case: +/- EPSILON/2
                return new AxisRange(Math.min(-EPSILON/2, min), Math.max(EPSILON/2, max));
            } else {
                // Alter the range by one tenth of the pow10 size of the number
                double spacing = Math.max(EPSILON/2, NumericTools.pow10((int) Math.floor(Math.log10(Math.abs(max)))-1));
                return new AxisRange(min-spacing, max+spacing);
            }
        } else {
            return new AxisRange(min, max);
        }
    }

    public static AxisRange createNonEmptyRange(AxisRange range) {
        if (range.max-range.min >= EPSILON) {
            // Already valid range
            return range;
        } else {
            return createNonEmptyRange(range.min, range.max);
        }
    }

    /**
     * Create a new AxisRange, which, by default, uses a linear scale. Use the other version of this method to control
     * the specific type of scale in use.
     *
     * Compute the AxisRange so that it:
     * - is guaranteed to have a minimum dimension of 1e-10
     * - is likely to have simple boundaries where possible
     * - if the range could be increased on both sides, extra space is added to both sides.
     */
    public static AxisRange createNiceBoundaryNonEmptyRange(double min, double max) {
        return createNiceBoundaryNonEmptyRangeLinear(min, max);
    }

    /**
     * Create a new AxisRange, relative to a PlotAxisProperties object. The AxisRange may then be suitable
     * for a linear plot, or a log plot, depending on the value reported by axisProperties.getScaleType().
     *
     * Compute the AxisRange so that it:
     * - is guaranteed to have a minimum dimension of 1e-10
     * - is likely to have simple boundaries where possible
     * - if the range could be increased on both sides, extra space is added to both sides.
     */
    public static AxisRange createNiceBoundaryNonEmptyRange(double min, double max, PlotAxisProperties axisProperties) {
        AxisScaleType scaleType = axisProperties.getScaleType();
        switch(scaleType) {
            case LINEAR:
                return createNiceBoundaryNonEmptyRangeLinear(min, max);
            case LOG:
                return createNiceBoundaryNonEmptyRangeLog(min, max);
            default:
                throw new IllegalArgumentException("Unexpected scale type: " + scaleType);
        }
    }

    /**
     * Compute the AxisRange so that it:
     * - is guaranteed to have a minimum dimension of 1e-10
     * - is likely to have simple boundaries where possible
     * - if the range could be increased on both sides, extra space is added to both sides.
     */
    static AxisRange createNiceBoundaryNonEmptyRangeLinear(double min, double max) {
        checkInput(min, max);
        // Compute a pow10 from which tick marks can be derived.
        // For this we need to determine the scale.
        int magnitudeBase = magnitudeBase(min, max);
        double powerOfTen = NumericTools.pow10(magnitudeBase);

        // We now have the min/max values and a step, so we can compute nice values using few digits.
        int discreteMin = (int)Math .floor(min/powerOfTen);
        int discreteMax = (int)Math .ceil(max/powerOfTen);

        // If we just multiply these, we may end up with double artifacts, so instead we use a BigDecimal.
        BigDecimal bdMin = BigDecimal.valueOf(discreteMin);
        BigDecimal bdMax = BigDecimal.valueOf(discreteMax);
        double movedMin = bdMin.movePointRight(magnitudeBase).doubleValue();
        double movedMax = bdMax.movePointRight(magnitudeBase).doubleValue();

        return createNonEmptyRange(movedMin, movedMax);
    }

    /**
     * Compute the AxisRange so that it has the full extent of all the blocks in a log scale.
     */
    static AxisRange createNiceBoundaryNonEmptyRangeLog(double min, double max) {
        checkInput(min, max);
        // Example: 3..450 becomes [1, 1000]. Exact powers of ten such as 100..100 give [100, 100].
        LogScaleCommons.checkValidForLogScalePlot(min);
        // Round min down and max up to whole powers of ten.
        int minBase = (int)Math.floor(Math.log10(min));
        double minPow = NumericTools.pow10(minBase);
        int maxBase = (int)Math.ceil(Math.log10(max));
        double maxPow = NumericTools.pow10(maxBase);
        // Create range, may evaluate to zero width
        return new AxisRange(minPow, maxPow);
    }

    /**
     * Returns the power of ten two orders below the range width. Width 100 gives 0, and width
     * 0.864 gives -2.
     */
    private static int magnitudeBase(double min, double max) {
        double diff = Math.abs(max-min);
        // Finite inputs can still overflow, for example -Double.MAX_VALUE to Double.MAX_VALUE.
        if (Double.isInfinite(diff)) {
            throw new IllegalArgumentException("Values too far apart (max - min is inf)");
        }
        // When both values are 0, log10 gives -Infinity. Math.round maps that to Long.MIN_VALUE,
        // and the int cast turns it into 0, so the result is -2.
        if (diff < EPSILON) {
            // closer than epsilon
            diff = Math.abs(max);
        }


        return (int)Math.round(Math.log10(diff)) -2;
    }

    /**
     * Create an AxisRange with a fixed min of 0.0 and max of {@code Math.max(EPSILON, max)}.
     */
    public static AxisRange createZeroStartNonEmptyRange(double max) {
        return createNonEmptyRange(0.0, Math.max(EPSILON, max));
    }

    /**
     * Create a {@code nice} AxisRange with a fixed min of 0.0 and max of {@code Math.max(EPSILON, max)}.
     */
    public static AxisRange createNiceBoundaryZeroStartNonEmptyRange(double max) {
        return createNiceBoundaryNonEmptyRangeLinear(0.0, Math.max(EPSILON, max));
    }

    public boolean contains(double value) {
        // Both ends are widened by EPSILON so rounding noise at the bounds still counts as inside.
        return min-EPSILON <= value && value <= max+EPSILON;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof AxisRange))
            return false;
        AxisRange other = (AxisRange) obj;
        return min == other.min && max == other.max;
    }


    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + Double.hashCode(min);
        result = 31 * result + Double.hashCode(max);
        return result;
    }

    @Override
    public String toString() {
        return "AxisRange[" + min + ", " + max + "]";
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    private static void checkInput(double min, double max) {
        // NaN fails the max < min test, so it reaches the NaN check next.
        if (max < min) {
            throw new IllegalArgumentException("max cannot be smaller than min: " + max + "<" + min);
        } else if (Double.isNaN(min) || Double.isNaN(max)) {
            throw new IllegalArgumentException("NaN not allowed");
        } else if (Double.isInfinite(min) || Double.isInfinite(max)) {
            throw new IllegalArgumentException("Infinities not allowed");
        }
    }

    /**
     * Enlarge the range on both ends by a margin two orders of magnitude below the range magnitude.
     */
    public static AxisRange enlarge(AxisRange range) {
        // Example: [0, 100] gives margin 1 and [-1, 101]. No checkInput is done, since the input
        // is already a range.
        int magnitudeBase = magnitudeBase(range.getMin(), range.getMax());
        double margin = NumericTools.pow10(magnitudeBase);
        return new AxisRange(range.getMin()-margin, range.getMax()+margin);
    }


    /**
     * Enlarge the range on the max side by a margin two orders of magnitude below the range magnitude.
     * @throws IllegalArgumentException if the input range does not have min = 0.0
     */
    public static AxisRange enlargeZeroStart(AxisRange range) {
        // Requires exactly 0.0. A tiny nonzero min is rejected.
        if (range.getMin() != 0.0) {
            throw new IllegalArgumentException("range must start at 0.0");
        }
        int magnitudeBase = magnitudeBase(0.0, range.getMax());
        double margin = NumericTools.pow10(magnitudeBase);
        return new AxisRange(0.0, range.getMax()+margin);
    }

}
