package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.misc.NumericTools;

import java.math.BigDecimal;

/** Conveniently represents an axis range. Allows safe construction
 * of invariantly valid ranges. */
public final class AxisRange{


    /**
     * Creates an AxisRange with given min and max.
     */
    private AxisRange(final double min, final double max) {
        this.min = min;
        this.max = max;
    }



    /** Creates a new Range that contains values between min and max
     *
     * @param min The lower bound
     * @param max The upper bound
     * @throws IllegalArgumentException   If min is larger than max
     */
    public static AxisRange createRange(final double min, final double max)   {
        checkInput(min, max);
        return new AxisRange(min,max);
    }

    private static final double EPSILON = 1e-10;

    /** Creates a new Range that contains values between min and max.
     * If min0 and max0 are closer than <code>epsilon</code>, the range
     * is widened around them so that it is not empty.
     *
     * @param min0 The lower bound.
     * @param max0 The upper bound.
     * @throws IllegalArgumentException   If min0 is larger than max0.
     */
    public static AxisRange createNonEmptyRange(final double min0, final double max0)   {
        checkInput(min0, max0);   	
        final double min;
        final double max;
        // A width below EPSILON counts as empty and is widened.
        if (max0-min0 < EPSILON){
            // Near zero, the range is widened to at least ±5E-11, e.g. (0, 0) becomes (-5E-11,
            // 5E-11).
            if (Math.abs(max0)<EPSILON){
                final double eps = 5E-11; // make min and max at least 5E-11 below and above zero 
                min = Math.min(-eps,min0);
                max = Math.max(eps,max0);
            }
            else{
            	// Otherwise both ends are padded by one tenth of the power of ten at or below
            	// |max0|, but at least 5E-11. For example, (250, 250) gives floor(log10 250) = 2
            	// and a padding of 10, so the range becomes (240, 260).
            	final double eps = Math.max(5E-11,
            			NumericTools.pow10(
            					(int) Math.floor(Math.log10(Math.abs(max0)))
            					- 1));
                min = min0-eps;
                max = max0+eps;
            }
        } 
        else {
            min = min0;
            max = max0;
        }

        return new AxisRange(min,max);
    }
    
    /**
     * If the original Range is non-empty, it is returned plainly.
     * Otherwise a widened, non-empty Range is returned.
     * 
     * @see <code>createNonEmptyRange(double, double)</code> for 
     * a description for the non-emptineess of ranges.
     * 
     * @param origRange The original range
     * @return A non-empty range
     */
    public static AxisRange createNonEmptyRange(final AxisRange origRange){    	
        // Only narrow ranges are rebuilt. A wide one is returned as the same instance.
        if (origRange.max - origRange.min < EPSILON){
            return createNonEmptyRange(origRange.min, origRange.max);
        }
        return origRange;
    }

    public static AxisRange createNiceBoundaryNonEmptyRange(final AxisRange range) {
        return createNiceBoundaryNonEmptyRange(range.getMin(),
                range.getMax());
    }
    /**
     * Rounds min down and max up to multiples of 10^mag. For example, (123, 4567) has width 4444
     * and mag 2, so it becomes (100, 4600). BigDecimal shifts the decimal point exactly, so
     * negative magnitudes give clean decimals.
     */
    public static AxisRange createNiceBoundaryNonEmptyRange(double min, double max) {
        checkInput(min, max);

        final int mag = magnitudeBase(min, max);
        final double toMag = NumericTools.pow10(mag);
        final int minScaled = (int) Math.floor(min / toMag);
        final int maxScaled = (int) Math.ceil(max / toMag);
        final BigDecimal minDec = BigDecimal.valueOf(minScaled);
        final BigDecimal maxDec = BigDecimal.valueOf(maxScaled);
        return createNonEmptyRange(minDec.movePointRight(mag).doubleValue(),
                maxDec.movePointRight(mag).doubleValue());
    }

    /**
     * Returns two less than the rounded log10 of the width, or of |max| when the width is below
     * EPSILON. For example, a width of 4444 gives round(3.65) - 2 = 2.
     */
    private static int magnitudeBase(double min, double max) {
        double diff = Math.abs(max-min);
        if (Double.isInfinite(diff)){
            throw new IllegalArgumentException("Values too far apart "
                        + "(max - min is inf)");
        }
        double left;
        if (diff < EPSILON){
            left = Math.abs(max);
        } else {
            left = diff;
        }
        int exampleScale = (int) Math.round(Math.log10(left));
        int mag = exampleScale-2;
        return mag;
    }

    public static AxisRange createZeroStartNonEmptyRange(final double max0){
        // A max below EPSILON, including a negative one, is raised to EPSILON so the range always
        // starts at zero and is non-empty.
        return createNonEmptyRange(0,Math.max(EPSILON, max0));
    }

    public static AxisRange createNiceBoundaryZeroStartNonEmptyRange(final double max0){
        return createNiceBoundaryNonEmptyRange(0,Math.max(EPSILON,
                max0));
    }

    public boolean contains(final double v){
        // Both ends get an EPSILON tolerance, so values just outside the bounds still count as
        // contained.
        return (
                min-EPSILON <= v
                        )  && ( v <= max+EPSILON);
    }

    @Override
    public int hashCode(){
        int res = 19;
        final int c = 31;
        res = res*c + Double.hashCode(min);
        res = res*c + Double.hashCode(max);
        return res;
    }

    @Override
    public boolean equals(final Object obj){
        if (obj == this){
            return true;
        }
        if (!(obj instanceof AxisRange)){
            return false;
        }
        final AxisRange other = (AxisRange) obj;
        if (min != other.min){
            return false;
        }
        if (max != other.max){
            return false;
        }
        return true;
    }

    @Override
    public String toString(){
        return "AxisRange[" + min + ", " + max + "]";
    }

    /** Returns the minimum.
     * @return The minimum.
     */
    public double getMin() {
        return min;
    }

    /** Returns the maximum.
     * @return The maximum.
     */
    public double getMax()   {
        return max;
    }

    private static void checkInput(final double min, final double max) {
        // Comparisons with NaN are false, so NaN passes this check and is caught by the next one.
        if (max < min){
            throw new IllegalArgumentException(
                    "max cannot be smaller than min: "
                            + max + "<" + min);
        }
        if (Double.isNaN(min) || Double.isNaN(max)){
            throw new IllegalArgumentException("NaN not allowed");
        }
        if (Double.isInfinite(min) || Double.isInfinite(max)){
            throw new IllegalArgumentException("Infinities not allowed");
        }
    }

    /** The lower bound. */
    private final double min;
    /** The upper bound. */
    private final double max;

	/**
	 * Enlarges the range <code>origRange</code> at both ends by a step
	 * two orders of magnitude below the size of the range.
	 * 
	 * @param origRange
	 * @return the enlarged range
	 */
	public static AxisRange enlarge(final AxisRange origRange) {
		// This skips checkInput and pads both ends by 10^magnitude, e.g. (123, 4567) becomes (23,
		// 4667).
		final int magnitude = magnitudeBase(
				origRange.getMin(), origRange.getMax());
		final double scale = NumericTools.pow10(magnitude);
		return new AxisRange(origRange.getMin()-scale,
				origRange.getMax()+scale);
	}
	
	/**
	 * Enlarges the range <code>origRange</code> above its upper limit
	 * by a step two orders of magnitude below the upper limit.
	 * 
	 * @param origRange
	 * @return a range that goes from zero to slightly above the max limit
	 * @throws IllegalArgumentException If <code>origRange</code> does not start at zero
	 */
	public static AxisRange enlargeZeroStart(final AxisRange origRange) {
		// This is an exact comparison. Both 0.0 and -0.0 pass.
		if (origRange.getMin() != 0){
			throw new IllegalArgumentException("range must start at 0.0");
		}
		final int magnitude = magnitudeBase(0, origRange.getMax());
		final double scale = NumericTools.pow10(magnitude);
		return new AxisRange(0, origRange.getMax()+scale);
	}
}
