/*
 * Gives the allowed number of items as inclusive lower and upper bounds, with Integer.MAX_VALUE
 * meaning no upper limit.
 */
package com.zalvevio.api.base.algorithm;

public enum Multiplicity {
    /**
     * Exactly 1.
     */
    ONE(1, 1),
    /**
     * 1..Integer.MAX_VALUE
     */
    AT_LEAST_ONE(1, Integer.MAX_VALUE),

    /**
     * 2..Integer.MAX_VALUE
     */
    AT_LEAST_TWO(2, Integer.MAX_VALUE),

    /**
     * 0..1
     */
    ZERO_OR_ONE(0, 1),

    /**
     * 0..Integer.MAX_VALUE
     */
    ZERO_OR_MORE(0, Integer.MAX_VALUE);

    private Integer lowerBound;
    private Integer upperBound;

    Multiplicity(Integer lowerBound, Integer upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public Integer getLowerBound() {
        return lowerBound;
    }

    public Integer getUpperBound() {
        return upperBound;
    }

    /**
     * Returns the constant's name, since toString is not overridden, so getFromString maps the
     * string back to the same constant.
     */
    public String getAsString() {
        return toString();
    }

    public static Multiplicity getFromString(String stringRepresentation){
        // Needs the exact constant name, such as "ZERO_OR_ONE"; any other string throws
        // IllegalArgumentException.
        return Multiplicity.valueOf(stringRepresentation);
    }

    public static Multiplicity getDefault() {
        return AT_LEAST_ONE;
    }
}
