package com.zalvevio.api.free.datatypes;

/**
 * Helper class for storing pairs of integers or objects.
 */
public final class ClcPair {

    // DATA MEMBERS

    public Object first = null;
    public Object second = null;
    public int firstInt;
    public int secondInt;
    public double firstDouble;
    public double secondDouble;

    // CONSTRUCTORS

    /**
     * Constructs a pair of objects. Note that there is special consideration of combinations of two Integers and two
     * Doubles, for which the int and double values are set as well.
     */
    public ClcPair(Object first, Object second) {
        this.first = first;
        this.second = second;
        // Two Integers also get exact double copies. Any other combination, including mixed types
        // or nulls, leaves all numeric fields at 0.
        if (first instanceof Integer && second instanceof Integer) {
            this.firstInt = (int) first;
            this.secondInt = (int) second;
            firstDouble = firstInt;
            secondDouble = secondInt;
        } else if (first instanceof Double && second instanceof Double) {
            this.firstDouble = (double) first;
            this.secondDouble = (double) second;
            // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2. Values beyond the int
            // range clamp to its limits, and NaN gives 0.
            firstInt = (int) firstDouble;
            secondInt = (int) secondDouble;
        }
    }

    /**
     * Constructs a pair of integers. Both the int and the Integer values are set.
     */
    public ClcPair(int first, int second) {
        this.firstInt = first;
        this.secondInt = second;
        firstDouble = firstInt;
        secondDouble = secondInt;

        this.first = (Integer) firstInt;
        this.second = (Integer) secondInt;
    }

    /**
     * Constructs a pair of doubles. Both the double and the Double values are set.
     */
    public ClcPair(double first, double second) {
        this.firstDouble = first;
        this.secondDouble = second;
        // Same truncation as in the object constructor, e.g. 3.9 gives 3.
        firstInt = (int) firstDouble;
        secondInt = (int) secondDouble;

        this.first = (Double) firstDouble;
        this.second = (Double) secondDouble;
    }

    // STRINGER

    @Override
    public String toString() {
        return "ClcPair[" + first + ", " + second + "]";
    }
}
