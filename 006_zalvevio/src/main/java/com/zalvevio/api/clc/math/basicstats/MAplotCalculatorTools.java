package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

/**
 * Tools for M and A plots
 *
 */
public final class MAplotCalculatorTools {
    /**
     Not to be instantiated.
     */
    private MAplotCalculatorTools() {
    }

    /**
     * Create A and M values points for the data series
     * @param xvalues the vector of x data
     * @param yvalues the vector of y data
     * @param names the names of the genes corresponding to the A and M values. This argument can be null all together but the elements of the array can also be null. This entities will be used in tool tip which might yield strange tooltips
     * @return the A and M values, sorted
     * @throws IllegalArgumentException if the vectors are of unequal length
     */
    public static AMvalues createAMValues(double[] xvalues, double[] yvalues, String[] names)
        throws IllegalArgumentException {
        // The length check comes before any array is built, so unequal input fails without partial
        // work.
        if (xvalues.length != yvalues.length) {
            throw new IllegalArgumentException("Data vectors have unequal length.");
        }
        // Make the A and M values
        // We just use the DoubleDouble object since it gives us sorting for cheap
        // We will still have to fix the names array, since the permutation order is lost
        DoubleDouble[] amObjects = new DoubleDouble[yvalues.length];
        for (int i = 0; i < yvalues.length; i++) {
            // A is the mean and M the difference of each pair. For example, x = 2 and y = 6 give A
            // = 4 and M = 4.
            amObjects[i] = new DoubleDouble(0.5 * (xvalues[i] + yvalues[i]), yvalues[i] - xvalues[i]);
        }
        // The pairs are sorted in the order that DoubleDouble defines. The permutation is kept so
        // names can follow the same reordering.
        Permutation perm = PermutationTools.getSortingPermutation(amObjects);
        perm.permute(amObjects);
        double[] avalues = new double[amObjects.length];
        double[] mvalues = new double[amObjects.length];
        for (int i = 0, n = amObjects.length; i < n; i++) {
            DoubleDouble dd = amObjects[i];
            avalues[i] = dd.d1;
            mvalues[i] = dd.d2;
        }
        String[] dataPointNames = null;
        if (names != null) {
            // Applying the same permutation keeps each name aligned with its A and M values. A
            // null names array gives null point names.
            dataPointNames = (String[]) perm.getPermuted(names);
        }
        return new AMvalues(avalues, mvalues, dataPointNames);
    }
}
