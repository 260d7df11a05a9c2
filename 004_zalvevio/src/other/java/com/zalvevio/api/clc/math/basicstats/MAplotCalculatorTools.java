package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

public final class MAplotCalculatorTools {

    /** Cannot be instantiated */
    private MAplotCalculatorTools() {
    }

    /**
     * Converts a scatter plot described by values1 and values2 into an AM plot described in an AMvalues object.
     * values1, values2 and labels must have the same size. Labels may be null.
     */
    public static AMvalues createAMValues(double[] values1, double[] values2, String[] labels) throws IllegalArgumentException {

        // Labels, when given, must also match this length. That is not checked.
        if (values1.length != values2.length) {
            throw new IllegalArgumentException("Data vectors have unequal length.");
        }

        double x, y;
        // put the values into the list
        int size = values2.length;
        DoubleDouble[] listing = new DoubleDouble[size];

        for (int i = 0; i < size; i++) {
            // make m and a values
            x = 0.5 * (values1[i] + values2[i]);
            y = values2[i] - values1[i];
            // create a listing
            listing[i] = new DoubleDouble(x, y);
        }

        // sort the listing
        Permutation permutation = PermutationTools.getSortingPermutation(listing);
        permutation.permute(listing);

        // create results
        double[] arg = new double[listing.length];
        double[] value = new double[listing.length];
        for (int i = 0; i < listing.length; i++) {
            DoubleDouble anItem = listing[i];
            arg[i] = anItem.d1;
            value[i] = anItem.d2;
        }

        String[] labels2 = null;
        if (labels != null) {
            labels2 = (String[]) permutation.getPermuted(labels);
        }

        return new AMvalues(arg, value, labels2);
    }

}
