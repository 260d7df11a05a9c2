/*
 * Computes rarefaction and extrapolation curves for abundance counts. For each sample size m it
 * estimates how many distinct classes would be seen, with an interval of mean ± 1.96 standard
 * deviations. Sizes up to the total n use exact subsampling. Larger sizes extrapolate with an
 * estimate of unseen classes built from the number of singletons (f1) and doubletons (f2).
 * Variances use an estimated probability vector covering the observed classes and ceil(f0hat)
 * unseen ones; beyond n they come from the covariance of Sobs, f1 and f2 combined with the
 * extrapolation formula's gradient.
 */
package com.zalvevio.api.genomics.base.immune;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.special.Gamma;

public final class Rarefaction {

    private Rarefaction() {
    }

    /**
     * Returns estimated class probabilities: observed classes first, sorted descending, then
     * ceil(f0hat) equal entries for unseen classes. a is the mass set aside for unseen classes.
     * Since w = a/b, the amounts removed from observed entries sum to w·b = a, which the unseen
     * entries receive, so the total stays at the sum of x/n.
     */
    static double[] estimatedRelativeAbundance(Collection<Integer> abundance) {
        double n = abundance.stream().mapToLong(x -> x).sum();
        double f1 = abundance.stream().filter(x -> x == 1).count();
        double f2 = abundance.stream().filter(x -> x == 2).count();
        double f0hat = estimateF0(n, f1, f2);

        double rfs = relativeFrequencyOfSingletons(n, f1, f0hat);
        double a = f1 / n * rfs;
        double b = abundance.stream().mapToDouble(x -> x / n * Math.pow(1.0 - x / n, n)).sum();
        double w = a / b;
        double[] probObs = abundance.stream()
                .mapToDouble(x -> x)
                .map(x -> x / n * (1.0 - w * Math.pow(1.0 - x / n, n)))
                .boxed()
                .sorted(Comparator.reverseOrder())
                .mapToDouble(x -> x)
                .toArray();
        // The ceil(f0hat) unseen classes share a equally; for the counts {1,1,2,5} from
        // estimateF0, a = 2/9·16/18 ≈ 0.198, giving two entries of about 0.099.
        double[] probUnobs = DoubleStream.generate(() -> a / Math.ceil(f0hat)).limit((long) Math.ceil(f0hat)).toArray();
        return ArrayUtils.addAll(probObs, probUnobs);

    }

    /**
     * Expected number of distinct classes in a sample of size m. For m ≤ n, each observed class
     * adds its chance of appearing in m draws without replacement, 1 − C(n−x, m)/C(n, m), computed
     * through log-gamma to avoid overflow.
     */
    static double d0(Collection<Integer> abundance, int m) {
        double n = abundance.stream().mapToInt(x->x).sum();
        if(m <= n) {
            // rarefaction
            double mean = 0.0;
            for(int x : abundance) {
                if(x > 0) {
                    // When x > n − m, fewer than m items lie outside the class, so every subsample
                    // contains it; this branch also keeps the log-gamma arguments above zero.
                    double pObs = x > (n - m)
                            ? 1.0
                            : 1.0 - Math.exp(Gamma.logGamma(n - x + 1) + Gamma.logGamma(n - m + 1) - Gamma.logGamma(n - x - m + 1) - Gamma.logGamma(n + 1));
                    mean += pObs;
                }
            }
            return mean;
        }
        else {
            double sObs = 0.0;
            double f1 = 0.0;
            double f2 = 0.0;
            for(int ni : abundance) {
                if(ni > 0) {
                    ++sObs;
                }
                if(ni == 1) {
                    ++f1;
                }
                if(ni == 2) {
                    ++f2;
                }
            }

            double f0hat = estimateF0(n, f1, f2);
            double rfs = relativeFrequencyOfSingletons(n, f1, f0hat);

            // Without singletons no unseen classes are added, so the count stays at Sobs; this
            // also avoids rfs, which would be 0/0 when f1 and f0hat are both zero.
            if (f1 == 0) {
                return sObs;
            } else {
                // Adds the part of the f0hat unseen classes expected to show up in the extra m − n
                // draws; for {1,1,2,5} and m = 18, 4 + 1.78·(1 − 0.889^9) ≈ 5.16.
                return sObs + f0hat * (1 - Math.pow(rfs, m - n));
            }
        }
    }

    /**
     * Gradient of the extrapolated d0 with respect to Sobs, f1 and f2, in that order. Each input
     * is a DerivativeStructure with three free parameters, order 1 and its own index, so the
     * partial derivatives come out of the same arithmetic that builds d0. Only the
     * f1²(n−1)/(2n·f2) form of f0hat is used here.
     */
    protected static double[] getGradientD0(double sObsValue, double f1Value, double f2Value, int n, int m) {
        DerivativeStructure sObs = new DerivativeStructure(3, 1, 0, sObsValue);
        DerivativeStructure f1 = new DerivativeStructure(3, 1, 1, f1Value);
        DerivativeStructure f2 = new DerivativeStructure(3, 1, 2, f2Value);

        DerivativeStructure f0Hat = f1.pow(2).multiply((double) (n-1) / (2*n)).divide(f2);
        DerivativeStructure rfs = f0Hat.multiply(n).divide(f0Hat.multiply(n).add(f1));
        // Linear combination 1·Sobs + 1·(−f0hat·expm1((m−n)·ln rfs)), which equals Sobs + f0hat·(1
        // − rfs^(m−n)); expm1 keeps accuracy when rfs^(m−n) is close to 1.
        DerivativeStructure d0 = new DerivativeStructure(1.0, sObs, 1.0, f0Hat.multiply(rfs.log().multiply(m-n).expm1()).negate());

        return new double[]{
        	d0.getPartialDerivative(new int[]{1, 0, 0}),
    		d0.getPartialDerivative(new int[]{0, 1, 0}),
			d0.getPartialDerivative(new int[]{0, 0, 1})};
    }

    /**
     * Builds one point per requested size, in the order of ms. m = 0 gives an all-zero point; m ≤
     * n uses the variance of Sobs under the estimated probabilities; larger m combines the
     * gradient from getGradientD0 with the covariance of Sobs, f1 and f2.
     */
    public static List<PointWithCI> rarefaction(Collection<Integer> abundance, List<Integer> ms ) {
        int n = abundance.stream().mapToInt(x->x).sum();
        double[] estimatedProb = estimatedRelativeAbundance(abundance);
        List<PointWithCI> ret = new ArrayList<>();
        for (int m : ms) {
            if(m == 0) {
                ret.add(new PointWithCI(0, 0, 0, 0));
            }
            else {
                double mean = d0(abundance,m);
                double var;
                if(m <= n) {
                    var = computeVarSobs(estimatedProb, m);
                 }
                 else {
                     double[] sobsF1F2mean = computeSobsF1F2mean(estimatedProb, m);
                     double[][] sobsF1F2cov = computeSobsF1F2cov(estimatedProb, m);
                     double[] gradientD0 = getGradientD0(sobsF1F2mean[0], sobsF1F2mean[1], sobsF1F2mean[2], n, m);
                     var = 0.0;
                     for (int i = 0; i < 3; i++) {
                         // Only the upper triangle (j ≥ i) is visited, so each off-diagonal
                         // covariance enters the sum once.
                         for (int j = i; j < 3; j++) {
                             var += gradientD0[i] * gradientD0[j] * sobsF1F2cov[i][j];
                         }
                     }
                     // A negative sum is clamped to 0 so Math.sqrt below gives 0 instead of NaN.
                     var = var > 0 ? var : 0.0;
                 }
                 // The lower bound is not clamped and can fall below zero.
                 ret.add(new PointWithCI(m, mean, mean - 1.96 * Math.sqrt(var), mean + 1.96 * Math.sqrt(var)));
            }
        }
        return ret;
    }
    public static Collection<PointWithCI> rarefaction(Collection<Integer> abundance) {
        int n = abundance.stream().mapToInt(x->x).sum();
        // Default grid of 21 sizes from 0 to 2n, computed as n·i/10 with integer division; n = 25
        // gives 0, 2, 5, 7, …, 50, and n = 5 gives repeats: 0, 0, 1, 1, 2, ….
        List<Integer> ms = IntStream.rangeClosed(0, 20).map(i -> n * i / 10).boxed().collect(Collectors.toList());
        return rarefaction(abundance, ms);
    }

     /**
      * Expected Sobs, f1 and f2 for m draws with replacement: Sobs is the class count minus the
      * summed chances (1−p)^m of being missed, and f1 and f2 sum the binomial chances of exactly
      * one and exactly two hits.
      */
     protected static double[] computeSobsF1F2mean(double[] prob, int m) {
        double meanSobs = prob.length - Arrays.stream(prob).map(probZero(m)).sum();
        double meanF1 = Arrays.stream(prob).map(p -> prob1(p, m)).sum();
        double meanF2 = Arrays.stream(prob).map(p -> prob2(p, m)).sum();
        return new double[]{meanSobs, meanF1, meanF2};
    }

    /**
     * Symmetric 3×3 covariance in the order Sobs, f1, f2, matching the order of getGradientD0's
     * output; every term is summed per class from the same binomial chances.
     */
    protected static double[][] computeSobsF1F2cov( double[] prob, int m) {
         double[][] cov = new double[3][3];
        double varSobs = computeVarSobs(prob, m);
        double covS0F1 = Arrays.stream(prob).map(p -> prob1(p, m) * Math.pow(1.0 - p, m)).sum();
        double covS0F2 = Arrays.stream(prob).map(p -> prob2(p, m) * Math.pow(1.0 - p, m)).sum();
        double varF1 = Arrays.stream(prob).map(p -> prob1(p, m)).map(p1 -> p1 * (1 - p1)).sum();
        double covF1F2 = Arrays.stream(prob).map(p -> -prob2(p, m) * prob1(p, m)).sum();
        double varF2 = Arrays.stream(prob).map(p -> prob2(p, m)).map(p1 -> p1 * (1 - p1)).sum();

         cov[0][0] = varSobs;
         cov[1][0] = cov[0][1] = covS0F1;
         cov[2][0] = cov[0][2] = covS0F2;
         cov[1][1] = varF1;
         cov[2][1] = cov[1][2] = covF1F2;
         cov[2][2] = varF2;
         return cov;
     }

    /**
     * Sum of Bernoulli variances q(1−q), where q = (1−p)^m is the chance a class is missed.
     */
    private static double computeVarSobs(double[] prob, int m) {
        return Arrays.stream(prob).map(probZero(m)).map(p -> p * (1.0 - p)).sum();
    }

    private static DoubleUnaryOperator probZero(int m) {
        return p -> Math.pow(1.0 - p, m);
    }

    /**
     * m·p·(1−p)^(m−1) in log space; p = 0 gives exp(−∞) = 0. The double parameter accepts the int
     * m passed by callers.
     */
    private static double prob1(double p, double n) {
        return Math.exp(Math.log(n) + Math.log(p) + (n - 1.0) * Math.log1p(-p));
    }

    /**
     * C(m,2)·p²·(1−p)^(m−2) in log space; for m = 1 the log of zero makes the result 0.
     */
    private static double prob2(double p, int n) {
        return Math.exp(Math.log(n) + Math.log(n - 1) - Math.log(2.0) + 2.0 * Math.log(p) + (n - 2) * Math.log1p(-p));
    }


    /**
     * For the counts {1,1,2,5}, n·f0 = 16, so this gives 16/18 ≈ 0.889.
     */
    private static double relativeFrequencyOfSingletons(double n, double f1, double f0est) {
        return (n * f0est) / (n * f0est + f1);
    }

    /**
     * f0hat = (n−1)/n·f1²/(2·f2), switching to f1(f1−1)/2 when f2 is zero to avoid dividing by it.
     * For {1,1,2,5}: n = 9, f1 = 2, f2 = 1, so f0hat = 8/9·4/2 = 16/9 ≈ 1.78.
     */
    private static double estimateF0(double n, double f1, double f2) {
        return f2 == 0 ? (n - 1) / n * f1 * (f1 - 1) / 2.0 : (n - 1) / n * f1 * f1 / 2.0 / f2;
    }
}
