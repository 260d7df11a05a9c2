package com.zalvevio.api.clc.math.basicstats;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Class for holding a double and an integer in each object. It is used to
 * return a structure containing two pieces of information.
 *
 *
 */
public final class DoubleAndIntegerHolder {

    /**
     * A double.
     */
    public double d;
    /**
     * An integer
     */
    public int n;

    /**
     * Create a DoubleAndIntegerHolder containing a double and an integer.
     *
     * @param d [IN] The double.
     * @param n [IN] The integer.
     */
    public DoubleAndIntegerHolder(double d, int n) {
        // Values are stored as given, with no validation.
        this.d = d;
        this.n = n;
    }

    /**
     * Create a comparator that compares the double.
     *
     * @return The comparator.
     */
    public static Comparator<DoubleAndIntegerHolder> getDoubleComparator() {
        return new DoubleAndIntegerHolderComparatorByDouble();
    }

    /**
     * Comparator of DoubleAndIntegerHolder comparing by the double.
     */
    private static class DoubleAndIntegerHolderComparatorByDouble implements
            Comparator<DoubleAndIntegerHolder>, Serializable {

        private static final long serialVersionUID = -3142260288202318871L;

        @Override
        public int compare(DoubleAndIntegerHolder o1, DoubleAndIntegerHolder o2) {
            // Double.compare orders NaN above positive infinity and -0.0 below 0.0. n is ignored,
            // so holders with equal d compare as equal whatever their n.
            return Double.compare(o1.d, o2.d);
        }
    }

}
