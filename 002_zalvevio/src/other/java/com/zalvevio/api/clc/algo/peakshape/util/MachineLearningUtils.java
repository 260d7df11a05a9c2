/*
 * Statistical helpers: area under the ROC curve from two score samples, normal quantiles and
 * one-sided upper-tail p-values, and a mapping from a histogram-like array onto standard normal
 * quantiles. calculateAUCROC pools and sorts the scores, then sweeps a step curve over groups of
 * tied scores. getZtestQuantile builds on getQuantileOfNormal, which uses the inverse error
 * function and hands very small probabilities to qnormSmallX.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

import static com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra.sum;
import static java.lang.Double.isInfinite;
import static java.lang.Double.isNaN;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;
import static org.apache.commons.math3.special.Erf.erfInv;
import static org.apache.commons.math3.special.Erf.erfc;

public final class MachineLearningUtils {
    /**
     * Returns 0.5 when either sample is empty. When positiveIfHigh is false, every score is
     * negated, so the ordering of low and high scores flips.
     */
    public static double calculateAUCROC(Collection<? extends Number> pos, Collection<? extends Number> neg, boolean positiveIfHigh) {
        int nPositives = pos.size();
        int nNegatives = neg.size();

        if (nNegatives <= 0 || nPositives <= 0) {
            return 0.5;
        }

        // Each pair holds the possibly negated score and a flag that is true for members of pos.
        List<Pair<Double, Boolean>> posNeg = CreateList.of();
        for (Number number : pos) {
            double d = number.doubleValue();
            posNeg.add(Pair.of(positiveIfHigh ? d : -d, true));
        }
        for (Number number : neg) {
            double d = number.doubleValue();
            posNeg.add(Pair.of(positiveIfHigh ? d : -d, false));
        }

        // sort list based on the double values
        Collections.sort(posNeg, Pair.<Double, Boolean>leftComparator());

        // do weighted AUC:
        double m = 1.0 / nNegatives; // m = fpr increment for each miss
        double n = 1.0 / nPositives; // n = tpr increment for each hit

        double auc = 0;
        double tpr = 0, fpr = 0; // true pos rate, false pos rate
        // Scores are swept in ascending order while tpr and fpr accumulate the positive and
        // negative shares already passed. Each tie group adds its negative share times the
        // positives already passed plus half the group's own positive share, so ties count half.
        for (int i = 0; i < posNeg.size(); i++) {
            double misses = 0, hits = 0;
            double predicate = posNeg.get(i).left();
            // process all items equal to this bin:
            do {
                if (posNeg.get(i).right()) {
                    hits += n;
                } else {
                    misses += m;
                }
            } while (i < posNeg.size() - 1 && posNeg.get(i + 1).left() == predicate && (++i) > 0);
            // add next column
            auc += misses * (tpr + hits / 2);

            fpr += misses;
            tpr += hits;
        }
        // add final column
        auc += (1 - fpr) * (tpr + (1 - tpr) / 2);

        assert (Math.abs(fpr - 1) < 1e-10);
        assert (Math.abs(tpr - 1) < 1e-10);
        assert (auc >= -1e-10 && auc <= 1 + 1e-10);

        // Clamps rounding drift into the range 0 to 1, since the asserts are skipped when
        // assertions are disabled.
        if (auc < 0) {
            auc = 0;
        } else if (auc > 1) {
            auc = 1;
        }

        return auc;
    }


    
    /**
     * Negates the lower-tail quantile to get an upper critical value; alpha 0.05 gives about
     * 1.645.
     */
    public static final double getZtestQuantile(double alpha){
    		return -getQuantileOfNormal(alpha);
    }
    
   public static final double getQuantileOfNormal(double alpha) {

    		// very small arguments use the tail approximation qnormSmallX
    		if (alpha < 1e-12)
    			return qnormSmallX(alpha);
    		
    		// Uses the identity quantile(p) = sqrt(2) * erfInv(2p - 1); for example, p 0.5 gives 0
    		// and p 0.975 gives about 1.96.
    		return sqrt(2) * erfInv(2*alpha - 1.0);
   }
   
   public static final double getOneSidedZtestPvalue(double alpha) {
	   
	   // For example, alpha 0 gives 0.5 and alpha 1.645 gives about 0.05.
	   return  erfc(alpha / sqrt(2)) / 2.0;   //this computes P(Z>alpha)
  }
   
    /**
     * Treats values as unnormalized weights over bins and returns one normal score per bin. When
     * the total is below 1e-16, it returns an all-zero array of the same length.
     */
    public static final double[] quantileNormalizePdf(double[] values)
    {
        LinearAlgebra.replaceNaNs(values, 0);

        if (sum(values)<1e-16) {
            return new double[values.length];
        }

        double[] cdf=LinearAlgebra.cdf(values,new double[values.length]);

        double[] theoQuantiles=new double[cdf.length];

        NormalDistribution distribution=new NormalDistribution();
        // Each bin maps to the normal quantile of the midpoint of its cumulative range, and the
        // first range starts at 0. A cdf of [0.5, 1.0] gives the quantiles of 0.25 and 0.75, about
        // -0.674 and 0.674.
        theoQuantiles[0]=distribution.inverseCumulativeProbability(cdf[0]/2);
        for (int i=1;i<cdf.length;i++)
        {
            theoQuantiles[i]=distribution.inverseCumulativeProbability((cdf[i]+cdf[i-1])/2);

            // all _remaining_ values will also have a cumulative prob ~1 when using the theor quantiles, so calculate this and exit
            if (isInfinite(theoQuantiles[i])||isNaN(theoQuantiles[i]))
            {
                // Once a quantile comes out infinite or NaN, that entry and all later ones copy
                // the previous finite quantile, and the loop stops.
                Arrays.fill(theoQuantiles, i, theoQuantiles.length, i>0?theoQuantiles[i - 1]:0);
                break;
            }
        }
        return theoQuantiles;
    }
    
    /**
     * Returns negative infinity for p of 0. Otherwise it evaluates, in Horner form, a ratio of two
     * polynomials in q = sqrt(-2 ln p) using the fixed coefficient arrays c and d.
     */
    static final double qnormSmallX(double p) {

    	if(p==0.0)
    		return Double.NEGATIVE_INFINITY;
    	
        /*  Coefficients in rational approximations. */

        double c[] = {
                         -7.784894002430293e-03,
                         -3.223964580411365e-01,
                         -2.400758277161838e+00,
                         -2.549732539343734e+00,
                         4.374664141464968e+00,
                         2.938163982698783e+00 };

        double d[] = {
                         7.784695709041462e-03,
                         3.224671290700398e-01,
                         2.445134137142996e+00,
                         3.754408661907416e+00 };

        double q,x;
        
        
            // For example, p = 1e-13 gives ln p of about -29.93, so q is about 7.74.
            q=sqrt(-2*log(p));
            x=(((((c[0]*q+c[1])*q+c[2])*q+c[3])*q+c[4])*q+c[5]) /
                    ((((d[0]*q+d[1])*q+d[2])*q+d[3])*q+1);
        

        return x;
    }

}
