package com.zalvevio.api.clc.math.basicstats;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Collection of popular distance functions between numbers. <br><br>
 *
 *
 */
public enum Distance {

    /**
     * Euclidian distance. <br>
     * $$\text{eukl}(x_1,x_2,\ldots,x_n,y_1,y_2,\ldots,y_n) = \sqrt{\sum_{i=1}^n (x_i - y_i)^2}$$
     * <br><br>
     *
     */
    EUCLIDIAN("Euclidian", "Euclidean distance", true) {
        @Override
        public double getDistance(double x1, double x2) {
            // For a single pair, the square root of the squared difference is the absolute
            // difference, so this matches MANHATTAN.
            return Math.abs(x1 - x2);
        }

        @Override
        public double getDistance(double[] d1, double[] d2) {
            // Unequal lengths throw. Two empty arrays give 0.
            if (d1.length != d2.length) {
                return error(d1, d2);
            }
            double dist = 0;
            for (int i = 0; i < d1.length; i++) {
                dist += (d1[i] - d2[i]) * (d1[i] - d2[i]);
            }
            return Math.sqrt(dist);
        }
    },
    /**
     * Manhattan distance. <br>
     * $$\text{manh}(x_1,x_2,\ldots,x_n,y_1,y_2,\ldots,y_n) = \sum_{i=1}^n |x_i - y_i|$$
     *
     *
     */
    MANHATTAN("Manhattan", "Manhattan distance", true) {
        @Override
        public double getDistance(double x1, double x2) {
            return Math.abs(x1 - x2);
        }

        @Override
        public double getDistance(double[] d1, double[] d2) {
            if (d1.length != d2.length) {
                return error(d1, d2);
            }
            double dist = 0;
            for (int i = 0; i < d1.length; i++) {
                dist += Math.abs(d1[i] - d2[i]);
            }
            return dist;
        }
    },
    /**
     * 1 - the absolute value of the Pearson correlation coefficient.
     *
     *
     */
    ONE_MINUS_PEARSON("1-Pearson", "1 - Pearson correlation", false) {
        @Override
        public double getDistance(double x1, double x2) {
            // A single pair of values has no correlation, so this metric works only on arrays.
            throw new UnsupportedOperationException("Pearson correlation is undefined for n=1");
        }

        @Override
        public double getDistance(double[] d1, double[] d2) {
            // Taking the absolute value makes a perfect negative correlation a distance of 0 as
            // well.
            return 1 - Math.abs(getPearsonCorrelation(d1, d2));
        }
    };

    /**
     * A short display name used in menus.
     */
    public final String shortDisplayName;

    /**
     * A long name for .toString().
     */
    public final String longDisplayName;

    /**
     * Whether the distance metric is defined for sequences with zero variance (e.g. all elements in a row are equal)
     */
    public final boolean allowZeroVariance;

    private Distance(final String shortDisplayName, final String longDisplayName, final boolean allowZeroVariance) {
        this.shortDisplayName = shortDisplayName;
        this.longDisplayName = longDisplayName;
        this.allowZeroVariance = allowZeroVariance;
    }

    /**
     * Get the entry with the matching short display name. Display name is case-insensitive.
     *
     * @param displayName [IN] A short display name.
     * @return The distance with the corresponding name or null. {@link Distance}
     */
    public static Distance fromShortDisplayName(final String displayName) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false, so null is returned.
        for (Distance d : Distance.values()) {
            if (d.shortDisplayName.equalsIgnoreCase(displayName)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Get the entry with the matching long display name. Display name is case-insensitive.
     *
     * @param displayName [IN] A long display name.
     * @return The distance with the corresponding name or null. {@link Distance}
     */
    public static Distance fromLongDisplayName(final String displayName) {
        for (Distance d : Distance.values()) {
            if (d.longDisplayName.equalsIgnoreCase(displayName)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return longDisplayName;
    }

    /**
     * Always throws. The double return type lets callers use it in a return statement.
     */
    private static double error(double[] d1, double[] d2) {
        throw new IllegalArgumentException("Arguments have different number of items (" + d1.length + " and " + d2.length + ")");
    }

    /**
     * Get the distance the supplied metric gives to the arguments.
     *
     * @param x1 [IN] A value.
     * @param x2 [IN] Another value.
     * @return The distance.
     */
    public abstract double getDistance(double x1, double x2);

    /**
     * Get the distance the supplied metric gives to the arguments.
     *
     * @param d1 [IN] A sequence of numbers.
     * @param d2 [IN] The other sequence of numbers. Must be of same length as first.
     * @return The distance.
     */
    public abstract double getDistance(double[] d1, double[] d2);

    /**
     * Get the Pearson correlation coefficient between the arguments. Uses the {@link SimpleRegression}. Computations
     * are done on pairwise finite values.
     *
     * @param d1 [IN] A sequence of numbers.
     * @param d2 [IN] The other sequence of numbers. Must be of same length as first.
     * @return The correlation.
     */
    public static double getPearsonCorrelation(final double[] d1, final double[] d2) {
        if (d1.length != d2.length) {
            return error(d1, d2);
        }
        SimpleRegression regression = new SimpleRegression();
        for (int i = 0; i < d1.length; i++) {
            // Pairs where either value is NaN or infinite are dropped, so the correlation may rest
            // on fewer points than the array length.
            if (Double.isFinite(d1[i]) && Double.isFinite(d2[i])) {
                regression.addData(d1[i], d2[i]);
            }
        }
        return regression.getR();
    }
}
