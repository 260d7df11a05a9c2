/*
 * Builds immutable numeric axis ranges through static factories that validate the bounds, widen
 * collapsed ranges to a positive width, and round bounds outward to a snapping step. The step is
 * NumericTools.pow10 of an exponent that magnitudeBase places two below the width's order of
 * magnitude. The nice-boundary factories snap first and then pass the result through
 * createNonEmptyRange, so a collapsed input still ends up with a width. Instances expose only
 * their bounds and an EPSILON-tolerant containment test.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.misc.NumericTools;

import java.math.BigDecimal;

/**
 * An immutable range representation also capable of suggesting nicer ranges.
 */
public final class AxisRange {

    private final double min;
    private final double max;

    /**
     * Widths below this count as empty, and contains accepts values up to this far outside either
     * bound.
     */
    private static final double EPSILON = 1E-10;


    /**
     * Does no validation: the public factories call checkInput first, while enlarge and
     * enlargeZeroStart build instances directly.
     */
    private AxisRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static AxisRange createRange(double minValue, double maxValue) {

        checkInput(minValue, maxValue);
        return new AxisRange(minValue, maxValue);
    }

    public static AxisRange createNonEmptyRange(double minValue, double maxValue) {

        checkInput(minValue, maxValue);
        AxisRange suggestion;

        // A collapsed range is padded on both sides. Near zero the pad is a fixed 5E-11. Otherwise
        // it scales with the value: min = max = 250 gives floor(log10 250) = 2, so the exponent is
        // 1. The pad is never below 5E-11.
        if (maxValue - minValue < EPSILON) {
            if (Math.abs(maxValue) < EPSILON) {
                suggestion = new AxisRange(Math.min(-5E-11, minValue), Math.max(5E-11, maxValue));
            } else {
                double eps = Math.max(5E-11, NumericTools.pow10((int)Math.floor(Math.log10(Math.abs(maxValue))) - 1));

                suggestion = new AxisRange(minValue - eps, maxValue + eps);
            }
        } else {
            suggestion = new AxisRange(minValue, maxValue);
        }

        return suggestion;
    }

    public static AxisRange createNonEmptyRange(AxisRange range) {

        AxisRange suggestion;

        // Returns the same instance when the width is already at least EPSILON, so no new object
        // is built.
        if (range.max - range.min < EPSILON) {
            suggestion = createNonEmptyRange(range.min, range.max);
        } else {
            suggestion = range;
        }

        return suggestion;
    }


    public static AxisRange createNiceBoundaryNonEmptyRange(AxisRange range) {

        return createNiceBoundaryNonEmptyRange(range.getMin(), range.getMax());
    }

    public static AxisRange createNiceBoundaryNonEmptyRange(double minValue, double maxValue) {

        checkInput(minValue, maxValue);

        // Worked example: 0.123 to 0.456 has width 0.333, and log10 of that rounds to 0, so the
        // base is -2. Then floor(12.3) = 12 and ceil(45.6) = 46, which become 0.12 and 0.46.
        int magnitudeBase = magnitudeBase(minValue, maxValue);
        double magnitude = NumericTools.pow10(magnitudeBase);

        int minInt = (int)Math.floor(minValue / magnitude);
        int maxInt = (int)Math.ceil(maxValue / magnitude);

        BigDecimal bdMin = BigDecimal.valueOf(minInt);
        BigDecimal bdMax = BigDecimal.valueOf(maxInt);

        // BigDecimal moves the decimal point exactly, so 12 with base -2 gives 0.12 without the
        // binary rounding error of a double multiplication.
        minValue = bdMin.movePointRight(magnitudeBase).doubleValue();
        maxValue = bdMax.movePointRight(magnitudeBase).doubleValue();

        // Snapping can still leave min equal to max, so the emptiness guard runs again.
        return createNonEmptyRange(minValue, maxValue);
    }

    private static int magnitudeBase(double minValue, double maxValue) {
        double max = Math.abs(maxValue - minValue);

        if (Double.isInfinite(max)) {
            throw new IllegalArgumentException("Values too far apart (max - min is inf)");
        }

        // For a zero width, the exponent comes from the magnitude of max instead: 250..250 gives
        // round(2.40) - 2 = 0.
        if (max < EPSILON) {
            max = Math.abs(maxValue);
        }

        // Subtracting two makes the step about a hundredth of the width: a width of 94 gives
        // round(1.97) - 2 = 0.
        int magnitudeBase = (int)Math.round(Math.log10(max)) - 2;

        return magnitudeBase;
    }

    public static AxisRange createZeroStartNonEmptyRange(double maxValue) {
        // The clamp keeps max from falling below the fixed 0 start, so a zero or negative max
        // yields [0, EPSILON] instead of failing checkInput.
        maxValue = Math.max(EPSILON, maxValue);
        return createNonEmptyRange(0, maxValue);
    }

    public static AxisRange createNiceBoundaryZeroStartNonEmptyRange(double maxValue) {
        maxValue = Math.max(EPSILON, maxValue);
        return createNiceBoundaryNonEmptyRange(0, maxValue);
    }

    public boolean contains(double n) {
        boolean result;

        // Both ends are inclusive and widened by EPSILON, which absorbs rounding in computed
        // positions.
        if (min - EPSILON <= n && n <= max + EPSILON) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean equals(Object o) {
        boolean result;

        if (o == this) {
            result = true;
        } else if (!(o instanceof AxisRange)) {
            result = false;
        } else {
            AxisRange n = (AxisRange) o;

            if (min != n.min) {
                result = false;
            } else if (max != n.max) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    public int hashCode() {
        int result = 19;

        result = 31 * result + (new Double(min).hashCode());
        result = 31 * result + (new Double(max).hashCode());

        return result;
    }

    public String toString() {
        return "AxisRange[" + min + ", " + max + "]";
    }

    // -- Property Accessors --------------------------------------------------

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }


    // -- Private methods -----------------------------------------------------

    private static void checkInput(double minValue, double maxValue) {
        // NaN fails every comparison, so it passes this check and is caught by the next one.
        if (maxValue < minValue) {
            throw new IllegalArgumentException("max cannot be smaller than min: " + maxValue + "<" + minValue);
        }

        if (Double.isNaN(minValue) || Double.isNaN(maxValue)) {
            throw new IllegalArgumentException("NaN not allowed");
        }

        if (Double.isInfinite(minValue) || Double.isInfinite(maxValue)) {
            throw new IllegalArgumentException("Infinities not allowed");
        }
    }

    public static AxisRange enlarge(AxisRange range) {
        // Widens each side by one snapping step; [0, 37] has exponent 0. No checkInput runs here,
        // and bounds too far apart throw from magnitudeBase.
        double magnitude = NumericTools.pow10(magnitudeBase(range.getMin(), range.getMax()));
        return new AxisRange(range.getMin() - magnitude, range.getMax() + magnitude);
    }


    public static AxisRange enlargeZeroStart(AxisRange range) {
        // The comparison is exact, so the range must start at exactly 0.0, as the zero-start
        // factories produce.
        if (range.getMin() != 0.0) {
            throw new IllegalArgumentException("range must start at 0.0");
        }
        // Only the top grows, by a step whose exponent comes from the span 0 to max.
        double magnitude = NumericTools.pow10(magnitudeBase(0.0, range.getMax()));
        return new AxisRange(0.0, range.getMax() + magnitude);
    }
}
