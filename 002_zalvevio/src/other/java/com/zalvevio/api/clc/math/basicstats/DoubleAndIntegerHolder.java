package com.zalvevio.api.clc.math.basicstats;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Mutable pair with public fields; the comparator below reads only d.
 */
public final class DoubleAndIntegerHolder {

    public double d;
    public int n;

    //Comparators

    private static class DoubleAndIntegerHolderComparatorByDouble implements Comparator<DoubleAndIntegerHolder>, Serializable {
        /**
         * The comparator is Serializable, so collections sorted with it can themselves be
         * serialized.
         */
        private static final long serialVersionUID=-3142260288202318871L;


        @Override
        public int compare(DoubleAndIntegerHolder o1, DoubleAndIntegerHolder o2) {
            // Double.compare gives a total order: NaN sorts last and -0.0 before 0.0. Holders with
            // equal d compare equal whatever n is.
            return Double.compare(o1.d, o2.d);
        }
    }

    public DoubleAndIntegerHolder(double d, int n) {
        this.d = d;
        this.n = n;

    }

    /**
     * Makes a comparator which will compare DoubleAndIntegerHolder objects by their double values.
     * Suitable for eg. sorting.
     * @return a comparator ordering holders by their double value
     */
    public static Comparator<DoubleAndIntegerHolder> getDoubleComparator() {
        return new DoubleAndIntegerHolderComparatorByDouble();


    }



}
