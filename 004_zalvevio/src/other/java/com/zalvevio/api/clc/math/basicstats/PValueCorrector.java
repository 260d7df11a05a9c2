package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.ArrayTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PValueCorrector {

    private PValueCorrector() {}


    /**
     * Returns FDR values in the corresponding index from p-values. Benjamini-Hochberg FDR is used. NaN's are allowed
     * but the FDR value for NaNs will be set to NaN.
     */
    public static double[] getFdrValues(double[] yOrg) {
        // NaNs are removed first so that m in Benjamini-Hochberg counts only defined p-values.
        // reinsertNaNs restores them at their original indexes.
        double[] y = Arrays.stream(yOrg).filter(value -> !Double.isNaN(value)).toArray();
        double[] fdr1 = calculateFdrWithoutNaNs(y);
        double[] fdr2 = reinsertNaNs(yOrg, fdr1);
        return fdr2;
    }

    /**
     * Reference:
     *
     * Benjamini Y. and Hochberg Y. 1995. Controlling the false discovery rate - a practical and powerful
     * approach to multiple testing. J. Roy. Statist. Soc. B 1995;57;289-300.
     */
    private static double[] calculateFdrWithoutNaNs(double[] yOrg) {
        List<DoubleAndIntegerHolder> y = new ArrayList<>();
        for (int idx=0; idx<yOrg.length; idx++) {
            y.add( new DoubleAndIntegerHolder(yOrg[idx], idx) );
        }

        // step1: get value,index pairs, sorted by value
        Collections.sort(y, DoubleAndIntegerHolder.getDoubleComparator());

        double[] fdr = new double[yOrg.length]; // return

        // step2: skip trailing NaNs; tail becomes the last defined position
        double prev = Double.NaN;
        int tail;
        for (tail=(y.size()-1); (tail>-1) && Double.isNaN(y.get(tail).d); tail--) {
            fdr[tail] = Double.NaN; // dont touch
        }
        if (tail > -1) { // if there is any defined at all
            // The largest p-value has rank m, so its FDR is p * m / m = p.
            fdr[tail] = y.get(tail).d;
            prev = fdr[tail];
            int count = tail;

            // step3: iterated assignment from maximum to minimum
            double cValue;
            for (int next=tail-1; next>=0; next--) {
                // count equals next + 1, the 1-based rank. For example, with sorted p = 0.01,
                // 0.02, 0.03, 0.04 and m = 4, every FDR becomes 0.04.
                cValue = y.get(next).d * yOrg.length / count; // value at current position
                count--;
                // The running minimum from the top keeps adjusted values non-decreasing in p.
                prev = Math.min(prev, cValue); // choose min of prev new and current value
                fdr[next] = prev;
                fdr[next] = Math.min(fdr[next], 1.0); //bound by 1.0
            }
        }
        double[] returnDouble = new double[yOrg.length];
        for (int k=0; k<fdr.length; k++) {
            // n maps each sorted position back to its input index. Empty input returns an empty
            // array.
            returnDouble[y.get(k).n] = Math.min(fdr[k], 1.0); // set all values to be in right place and bound by 1
        }
        return returnDouble;
    }


    /**
     * nonNaNs must have exactly one entry per non-NaN value of orginal, in order.
     */
    private static double[] reinsertNaNs(double[] orginal, double[] nonNaNs) {
        double[] values = new double[orginal.length];
        int idx2 = 0;
        for (int idx1=0; idx1<values.length; idx1++) {
            if (!Double.isNaN(orginal[idx1])) {
                values[idx1] = nonNaNs[idx2];
                idx2++;
            } else {
                values[idx1] = Double.NaN;
            }
        }
        return values;
    }
    
    /**
     * Returns Bonferroni values in the corresponding index from p-values. The returned values are corrected for
     * the number of values analyzed but the input p-values are not re-ordered.
     * The Bonferroni correction is given by: p' = p * m where p' is the adjusted p-value, p the original
     * p-value and m the number of samples/probes/rows/dimensions analyzed.
     */
    public static double[] getBonferroniValues(double[] pValues) {

        double[] bonferroni = new double[pValues.length];
        // m is the length minus the NaN entries counted by ArrayTools.
        int count = pValues.length - ArrayTools.countOccurrences(pValues, Double.NaN);
        for (int i = 0; i < bonferroni.length; i++) {
            // A NaN p-value stays NaN, since Math.min returns NaN when either argument is NaN.
            bonferroni[i] = Math.min(pValues[i] * count, 1.0);
        }
        return bonferroni;
    }
}
