/*
 * Computes per-gene two-group exact-test p-values from count matrices and stores them, with fold
 * changes and mean differences, as analysis columns of an experiment. For each row,
 * exactTestPValues uses a binomial test when the dispersion is not positive, a beta approximation
 * when both group totals exceed 900, and otherwise a summed negative-binomial tail, capping every
 * result at 1. addExactTestColumns runs this for each compared pair of groups: it selects both
 * groups' samples, fits their means through EdgeRDispersionCalculator, turns counts into
 * quantile-adjusted values, calls exactTestPValues and optionally corrects the p-values. The
 * column writes for each pair are handed to the CallableExecutor as one task.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.clc.math.basicstats.StatisticsTools;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.Columns;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.main.base.algo.experiment.ComparisonMode;
import com.zalvevio.main.base.algo.experiment.EdgeRParameters;
import com.zalvevio.main.base.algo.experiment.EmpiricalDgeAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.stat.inference.ChiSquareTest;
import org.apache.commons.math3.util.MathArrays;

public class EdgeRExactTest {

    /**
     * Only static members; the private constructor blocks instantiation.
     */
    private EdgeRExactTest() {}

    /**
     * Rows are genes and columns are the samples of each group. All three arrays need the same row
     * count, and both matrices need at least one row, since group sizes are read from row 0.
     */
    public static double[] exactTestPValues(double[][] knownCounts, double[][] counts, double[] disp) {
        int m = knownCounts.length;
        int groupSize = knownCounts[0].length;
        int groupSize2 = counts[0].length;
        double[] pvals = new double[m];
        // Row totals per group are rounded to whole counts, and negative totals are clamped to 0
        // before any test uses them.
        double[] Sepjk = MathArrayTools.round(MathArrayTools.rowSums(knownCounts));
        double[] Sepjk2 = MathArrayTools.round(MathArrayTools.rowSums(counts));
        Sepjk = setMaskedValues(Sepjk, MathArrayTools.logical(Sepjk, MathArrayTools.getDoublePredicate("<",0)), 0);
        Sepjk2 = setMaskedValues(Sepjk2, MathArrayTools.logical(Sepjk2, MathArrayTools.getDoublePredicate("<",0)), 0);
        double[] Sepjk12 = MathArrayTools.ebeSum(new double[][]{Sepjk, Sepjk2});
        // Expected totals under no difference are the pooled per-sample mean times each group
        // size. Example: sizes 3 and 3 with totals 4 and 10 give mean 14/6 and expected totals 7
        // and 7.
        double[] means = MathArrayTools.divide(Sepjk12,  groupSize + groupSize2);
        double[] Spjk = MathArrays.scale(groupSize, means);
        double[] Spjk2 = MathArrays.scale(groupSize2, means);
        // Totals over all Poisson rows form the margins of the chi-square table in binomialPValue.
        double Sjk_sum = sumUnmasked(Sepjk, disp);
        double Sjk2_sum = sumUnmasked(Sepjk2, disp);

        for (int i = 0; i < m; i++) {
            if (disp[i] <= 0) {  // Poisson
                // w is the first group's share of the samples, e.g. 0.6 for 3 of 5; equal sizes
                // give exactly 0.5, which selects the doubled-lower-tail binomial branch.
                pvals[i] = binomialPValue(Sepjk[i], Sepjk2[i], groupSize / ((double) groupSize + groupSize2), Sjk_sum, Sjk2_sum);

            } else if (Sepjk[i] > 900 && Sepjk2[i] > 900) { // Beta
                // This branch passes the unrounded rows of both groups, not the clamped totals.
                pvals[i] = betaPValue(knownCounts[i],counts[i],disp[i]);

            } else if (!(Sepjk[i] < Spjk[i] || Sepjk[i] > Spjk[i])) {
                pvals[i] = 1.0;
            } else {  // Neg. bin approx.
                double ntot = Sepjk12[i];
                double p = (groupSize + groupSize2)/ disp[i];
                // den normalises the tail sum, using a size term of (n1+n2)/disp, while each
                // group's term below uses its own size n/disp and expected total.
                double den = StatisticsTools.dNbinom(((int) ntot), Sepjk12[i], p);
                double q = groupSize/ disp[i];
                double q2 = groupSize2 / disp[i];
                int [] support;
                // In the example above, a total of 4 below its expectation of 7 gives the lower
                // tail 0..4; otherwise the support runs from the observed total up to ntot.
                if (Sepjk[i] < Spjk[i]) support = ArrayTools.createStepFilled((int) Sepjk[i] + 1, 0, 1);
                else support = ArrayTools.createStepFilled((int)ntot - (int) Sepjk[i] + 1, (int) Sepjk[i], 1);
                double num = 0.0;
                for (int x : support) {
                    double term1 = StatisticsTools.dNbinom(x, Spjk[i], q);
                    double term2 = StatisticsTools.dNbinom(ntot - x, Spjk2[i], q2);
                    // Each product is the joint weight of splitting ntot into x and ntot-x between
                    // the two groups.
                    num += term1*term2;
                }
                // Doubling one tail makes the test two-sided; the result can exceed 1, hence the
                // cap below.
                pvals[i] = num * 2 / den;
            }

              // Every branch passes through this cap, including the beta and chi-square results.
              pvals[i] = Math.min(pvals[i], 1.0d);
        }
        return pvals;
    }

    // sums the values of the entries whose dispersion is not positive
    private static double sumUnmasked(double[] vals, double[] disp) {
        int length = vals.length;
        double sum = 0;
        for (int i = 0; i < length; i++) {
            // disp must be at least as long as vals; the negated test also keeps NaN dispersions
            // out of the sum.
            if (!(disp[i] <= 0)) continue;
            sum += vals[i];
        }
        return sum;
    }

    /**
     * Two-sided test on the first group's share of the total against a beta distribution whose
     * parameters shrink as the dispersion phi grows. The tail beyond the median is doubled, with a
     * half-count continuity correction on the observed total.
     */
    private static double betaPValue(double[] y1, double[] y2, double phi) {
        double n1 = y1.length;
        double n2 = y2.length;
        double y = ArrayTools.sum(y1);
        double ntot = ArrayTools.sum(y2);
        ntot += y;
        double mu = ntot / (n1+n2);
        double a1 = n1*mu/(1+phi*mu);
        // a2 keeps the ratio n2/n1 to a1. Example: n1=2, n2=4 and a total of 1200 give mu=200;
        // with phi=0.1, a1=400/21≈19.05 and a2≈38.10.
        double a2 = n2/n1*a1;
        double pval = 1.0;
        // A zero total leaves the p-value at 1 and avoids dividing by ntot.
        if (ntot > 0) {
            BetaDistribution bd = new BetaDistribution(a1,a2);
            double med = bd.inverseCumulativeProbability(0.5);
            if ((y+0.5)/ntot < med) {
                pval = 2*bd.cumulativeProbability((y + 0.5) / ntot);
            } else if ((y-0.5)/ntot > med) {
                pval = 2*(1-bd.cumulativeProbability((y - 0.5) / ntot));
            } else {
                pval = 1.0;
            }
        }
        return pval;
    }

    /**
     * x1 and x2 are this row's group totals, w is the expected share of the first group, and sjk
     * and spjk2 are the group totals over all Poisson rows. When w is not 0.5 and x is 0, the
     * result stays 1.
     */
    private static double binomialPValue(double x1, double x2, double w, double sjk, double spjk2) {
        double x = x1+x2;
        double chiS;
        double pValue = 1;
        if (w == 0.5) {
            if (x > 0) {
                // Equal group sizes make the distribution symmetric, so twice the lower tail at
                // the smaller total gives the p-value. Example: totals 1 and 5 give 2*P(X<=1) for
                // Binomial(6, 0.5), which is 2*7/64 ≈ 0.219.
                int k = (int)Math.min(x1,x2);
                BinomialDistribution bd = new BinomialDistribution((int)x,0.5);
                // R: pval <- 2*pbinom(mn, x, 0.5)
                double p = bd.cumulativeProbability(k); // like R pbinom
                pValue = Math.min(1, 2*p);
            }
        } else {
            if (x > 10000) {
                // Use a Chisq approximation if the size is greater than 10000
                ChiSquareTest cT = new ChiSquareTest();
                // The 2x2 table sets this row's totals against the rest of each group's Poisson
                // totals; the values are truncated to long.
                chiS = cT.chiSquareTest(new long[][]{{(long)x1, (long)(sjk-x1)}, {(long)x2, (long)(spjk2-x2)}});
                pValue = chiS;
            } else {
                if (x > 0) {
                    BinomialDistribution bd = new BinomialDistribution((int) x, w);
                    // den holds the probability of each split 0..x of the total.
                    double[] den = new double[(int) x + 1];
                    for (int i = 0; i < x + 1; i++) {
                        den[i] = bd.probability(i);
                    }
                    ExactTestOrdering.ValueIndexComparator comp1 = new ExactTestOrdering.ValueIndexComparator(den);
                    List<Integer> o1 = comp1.indexList();
                    // Outcome indices are sorted by ascending probability; the sort is stable, so
                    // ties keep index order.
                    Collections.sort(o1, comp1);
                    double[] den2 = ExactTestOrdering.selectElements(den, o1);
                    double[] inminValues = new double[(int) x + 1];
                    inminValues[0] = den2[0];
                    for (int i = 1; i < x + 1; i++) {
                        // inminValues[r] is the summed probability of the r+1 least likely
                        // outcomes.
                        inminValues[i] = inminValues[i - 1] + den2[i];
                    }
                    ExactTestOrdering.ListIndexComparator comp2 = new ExactTestOrdering.ListIndexComparator(o1);
                    List<Integer> o2 = comp2.indexList();
                    // Sorting positions by the entries of o1 inverts that permutation, so o2[k] is
                    // the rank of outcome k.
                    Collections.sort(o2, comp2);
                    double[] revin = ExactTestOrdering.selectElements(inminValues, o2);
                    // The result is the total probability of outcomes no more likely than x1, with
                    // ties counted up to x1's place in the order. Example: x=2 and w=0.25 give den
                    // 0.5625, 0.375, 0.0625, running sums 0.0625, 0.4375, 1.0 and, for x1=1,
                    // 0.4375.
                    pValue = revin[(int) x1];
                }
            }
        }
        return pValue;
    }




    /**
     * Fits the means of the two groups and returns them, exponentiated, as a pair (first group left,
     * second group right).
     */
    public static Pair<double[],double[]> logFoldChanges(List<double[]> groupOffsets, List<double[]> groupFactors, double[] dispersions, List<double[][]> groupCounts) {
        // Only groupCounts is checked; the other lists are read at indexes 0 and 1.
        if (groupCounts.size() != 2) throw new IllegalArgumentException("FC values can only be computed for precisely 2 groups!");
        // Each group's offsets are appended as an extra column of its count matrix before fitting;
        // the factors and the shared dispersions are passed separately.
        double[] logMeans0 = EdgeRDispersionCalculator.fitLogMeans(MathArrayTools.addColumnToMatrix(groupCounts.get(0),groupOffsets.get(0)),groupFactors.get(0),dispersions);
        double[] logMeans1 = EdgeRDispersionCalculator.fitLogMeans(MathArrayTools.addColumnToMatrix(groupCounts.get(1),groupOffsets.get(1)),groupFactors.get(1),dispersions);
        // The fitted logs are exponentiated, so callers receive means on the linear scale.
        double[] outLog0 = MathArrayTools.exp(logMeans0);
        double[] outLog1 = MathArrayTools.exp(logMeans1);
        return Pair.of(outLog0,outLog1);
    }


    /**
     * Runs the exact test for each pair of groups, or for the reference group against each other group,
     * and stores the p-values ({@link StatisticalAnalysisColumnEnum#P_VALUE}), the fold changes
     * ({@link StatisticalAnalysisColumnEnum#GROUP_MEAN_FOLD_CHANGE}), the differences of the fitted means
     * ({@link StatisticalAnalysisColumnEnum#WEIGHTED_GROUP_MEAN_DIFFERENCE}) and, if requested, the
     * Bonferroni ({@link StatisticalAnalysisColumnEnum#BONFERRONI}) and FDR
     * ({@link StatisticalAnalysisColumnEnum#FDR}) corrected p-values in the experiment.
     */
    public static void addExactTestColumns(Experiment experiment, EdgeRParameters parameters, List<ExperimentalSample> allsamples, List<ExperimentalGroup> groups, int ordering, double[] normalizedGeneLength, double[][] dgedata, double[] geomeans, Activity activity, OutputHandler outputHandler, Algo core, CallableExecutor callableExecutor) throws InterruptedException, AlgoException {

    // 1. compute common data for all: offsets and factors
    int ngroups = groups.size();
    boolean bonferroniCorrected = (Boolean) parameters.bonferroniCorrected.get();
    boolean FDRCorrected = (Boolean) parameters.fDRCorrected.get();
    boolean computeTagwiseDispersion = (Boolean) parameters.tagwise.get();


    // These lists act as two-slot stacks: slot 0 holds the current first group and slot 1 the
    // current second group, so logFoldChanges sees exactly two entries.
    List<double[][]> alldata = new ArrayList<double[][]>();
    List<double[]> alloffsets = new ArrayList<double[]>();
    List<double[]> allfactors = new ArrayList<double[]>();

    // relative to the average, scaled to an eighth
    double[] numericAlllibsizes = MathArrays.scale(1/8.0,MathArrayTools.divide(normalizedGeneLength,ArrayTools.avg(normalizedGeneLength)));

    // For each sample, the log of its length plus twice its scaled size, e.g. log 2.125 and log
    // 6.375 for the example above.
    double[] actualmeanLogCpmAllSamples = MathArrayTools.log(MathArrayTools.ebeSum(new double[][]{normalizedGeneLength,MathArrays.scale(2,numericAlllibsizes)}));


    // geometric mean
    double mulib = ArrayTools.avg(MathArrayTools.log(normalizedGeneLength));
    // Geometric mean of normalizedGeneLength, e.g. sqrt(12) ≈ 3.46 for lengths 2 and 6.
    double gme = Math.exp(mulib);

    // Progress share per outer iteration: against a reference only one iteration runs, so it takes
    // the whole share; otherwise each of the ngroups iterations takes 1/ngroups.
    double p = ((ComparisonMode)parameters.comparisons.get()).equals(ComparisonMode.AGAINSTREFERENCE) ? 1 : 1/((double)ngroups);
    boolean reference = ((ComparisonMode)parameters.comparisons.get()).equals(ComparisonMode.AGAINSTREFERENCE);
    // 2. for each pair compute exact test values
    for (int exactiter =0; exactiter < ngroups; exactiter++) {
        // ordering is the position of the reference group in groups.
        if (reference && exactiter != ordering) continue;
        Activity activity1 = activity.getChildActivity(p);
        ExperimentalGroup current0 = groups.get(exactiter);

        // Positions of the group's samples within allsamples; they index both the rows of dgedata
        // and the per-sample arrays.
        List<Integer> idx0 = EmpiricalDgeAnalysis.indexesOfSamplesIn(allsamples,current0.getSamples());

        double[][] dgedata0 = ExactTestOrdering.selectRows(dgedata,idx0);

        double[] factor0 = ExactTestOrdering.selectElements(numericAlllibsizes,idx0);

        double[] factorOfGroup0 = ExactTestOrdering.selectElements(actualmeanLogCpmAllSamples,idx0);

        double[] libSize0 = ExactTestOrdering.selectElements(normalizedGeneLength,idx0);
        alldata.add(0,dgedata0);
        alloffsets.add(0, factor0);
        allfactors.add(0, factorOfGroup0);

        // Against a reference every other group is compared; otherwise only later groups are, so
        // each unordered pair runs once. Example: 3 groups give pairs (0,1), (0,2) and (1,2).
        int delta0 = reference ? 0 : exactiter+1;
        for (int iter2 = delta0; iter2 < ngroups; iter2++) {
            if (iter2 == exactiter) continue;
            Activity activity2 = activity1.getChildActivity(1.0 / ((double) ngroups - iter2));

            ExperimentalGroup current1 = groups.get(iter2);

            String message = "Exact test: " + current0.getName() + " vs. " + current1.getName();

            activity2.setCurrentActivity(message);
            List<Integer> idx1 = EmpiricalDgeAnalysis.indexesOfSamplesIn(allsamples,current1.getSamples());
            double[][] dgedata1 = ExactTestOrdering.selectRows(dgedata,idx1);
            double[] factor1 = ExactTestOrdering.selectElements(numericAlllibsizes,idx1);

            double[] factorOfGroup1 = ExactTestOrdering.selectElements(actualmeanLogCpmAllSamples,idx1);

            double[] libSize1 = ExactTestOrdering.selectElements(normalizedGeneLength,idx1);
            alldata.add(1,dgedata1);
            alloffsets.add(1,factor1);
            allfactors.add(1,factorOfGroup1);

            AnalysisKey key;
            List<ExperimentalGroup> groupsPair = new ArrayList<ExperimentalGroup>();
            groupsPair.add(current0);
            groupsPair.add(current1);
            ExperimentFactory eoef = ExperimentFactory.getInstance();

            // The key depends on the pair and on the tagwise option; the task below replaces the
            // columns stored under it.
            key = eoef.createAnalysisKey(experiment,  computeTagwiseDispersion ? StatisticalAnalysisEnum.EDGE_TEST_TAGWISE : StatisticalAnalysisEnum.EDGE_TEST_COMMON, groupsPair);


            // fitted means of group0 and group1
            Pair<double[],double[]> fcPair = EdgeRExactTest.logFoldChanges(alloffsets,allfactors,geomeans,alldata);
            double[] fc0 = fcPair.left();
            double[] fc1 = fcPair.right();


            double[] group0x = fc0;
            double[] group1x = fc1;

            double[] faset = new double[group0x.length];
            for (int i = 0; i < group0x.length; i++) {
                // Signed fold change: the magnitude is a ratio of at least 1, negative when the
                // first group's mean is larger. Example: means 4 and 2 give -2, means 2 and 4 give
                // 2, and equal means give 1.
                if (group0x[i] > group1x[i]) {
                    faset[i] = -group0x[i]/group1x[i];
                } else if (group0x[i] < group1x[i]) {
                    faset[i] = group1x[i]/group0x[i];
                } else
                    faset[i] = 1;
            }
            // Second group's mean minus the first group's.
            double[] differences = MathArrays.ebeSubtract(group1x,group0x);

            // Samples of both groups, first group first, for one shared fit.
            List<Integer> o2 = new ArrayList<Integer>();
            o2.addAll(idx0);
            o2.addAll(idx1);

            // 3. fitted model of the samples of both groups
            double[] mnx0 = MathArrayTools.exp(EdgeRDispersionCalculator.fitLogMeans(ExactTestOrdering.selectRows(dgedata,o2), ExactTestOrdering.selectElements(actualmeanLogCpmAllSamples,o2), geomeans));

            // a. gene x samples matrices of the fitted means for each group
            double[][] bileps = MathArrayTools.expandColumnToMatrix(mnx0,alldata.get(0).length);
            double[][] global = MathArrayTools.multiply(bileps,gme);
            // Scaled per sample by the group's normalized lengths; global is scaled by the
            // geometric mean instead.
            double[][] multipliedWith_a = MathArrayTools.multiplyByRow(bileps,libSize0);

            // 4. compute remaining values
            double[][] er0 = EdgeRDispersionCalculator.computeQuantileAdjustedMeans(MathArrayTools.transpose(dgedata0), multipliedWith_a, global, activity2,geomeans);
            // The same fitted means are expanded again, now sized by the second group's sample
            // count.
            bileps = MathArrayTools.expandColumnToMatrix(mnx0,alldata.get(1).length);
            global = MathArrayTools.multiply(bileps,gme);

            multipliedWith_a = MathArrayTools.multiplyByRow(bileps,libSize1);
            double[][] er1 = EdgeRDispersionCalculator.computeQuantileAdjustedMeans(MathArrayTools.transpose(dgedata1),multipliedWith_a,global,activity2,geomeans);
            double[] exacttestmasked = EdgeRExactTest.exactTestPValues(er0,er1,geomeans);
            // Corrections are computed only when requested; otherwise they stay null, and the task
            // does not write them.
            double[] bonferroniCorrectedPValues = bonferroniCorrected ? PValueCorrector.getBonferroniValues(exacttestmasked) : null;
            double[] fdrCorrectedValues = FDRCorrected ? PValueCorrector.getFdrValues(exacttestmasked) : null;

            // The task captures the key and the computed arrays, not the stacks, so the removals
            // below do not affect it. Removing each column before putting it lets a rerun replace
            // earlier results.
            callableExecutor.execute(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if (FDRCorrected) experiment.removeAnalysisColumn(key, StatisticalAnalysisColumnEnum.FDR);
                    if (bonferroniCorrected) experiment.removeAnalysisColumn(key, StatisticalAnalysisColumnEnum.BONFERRONI);
                    experiment.removeAnalysisColumn(key, StatisticalAnalysisColumnEnum.WEIGHTED_GROUP_MEAN_DIFFERENCE);
                    experiment.removeAnalysisColumn(key, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE);
                    experiment.removeAnalysisColumn(key, StatisticalAnalysisColumnEnum.P_VALUE);
                    experiment.putAnalysisColumn(key, StatisticalAnalysisColumnEnum.P_VALUE, Columns.wrap(exacttestmasked));
                    experiment.putAnalysisColumn(key, StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE, Columns.wrap(faset));
                    experiment.putAnalysisColumn(key, StatisticalAnalysisColumnEnum.WEIGHTED_GROUP_MEAN_DIFFERENCE,Columns.wrap(differences));
                    if (bonferroniCorrected) experiment.putAnalysisColumn(key, StatisticalAnalysisColumnEnum.BONFERRONI, Columns.wrap(bonferroniCorrectedPValues));
                    if (FDRCorrected) experiment.putAnalysisColumn(key, StatisticalAnalysisColumnEnum.FDR, Columns.wrap(fdrCorrectedValues));
                    return null;
                }
            });
                // Pop the second group so the next pair pushes into slot 1 again.
                alldata.remove(1);
                alloffsets.remove(1);
                allfactors.remove(1);

                activity2.setProgress(1);
            }
            // Pop the first group so the lists are empty for the next outer iteration.
            alldata.remove(0);
            alloffsets.remove(0);
            allfactors.remove(0);
            activity1.setProgress(1);

        }

        outputHandler.postStatus("Added p-values.", core);
        if (bonferroniCorrected || FDRCorrected) outputHandler.postStatus("Added corrected p-values.", core);
    }




    /**
     * Overwrites each flagged entry with replacement in place and returns the same array, so the
     * caller's array changes too.
     */
    private static double[] setMaskedValues(double[] values, boolean[] shouldSetToMasked, double replacement) {
        if (values.length != shouldSetToMasked.length) throw new IllegalArgumentException("Cannot reference array with logical of unequal length ");
        for (int i =0; i < values.length; i++) {
            if (shouldSetToMasked[i]) values[i] = replacement;
        }
        return values;
    }
}
