/*
 * Estimates negative binomial dispersions for a count matrix whose rows are samples and whose
 * columns are transcripts, with the samples split into experimental groups. estimateDispersions
 * runs two rounds. Each round fits per-group log means with fitLogMeans, maps the counts onto a
 * common library scale with computeQuantileAdjustedMeans, and maximizes a pooled likelihood with
 * maximizeCommonDispersion to get one common dispersion. If tagwise estimation is on,
 * estimateTagwiseDispersions scores each transcript on a log2 grid around the common value, adds a
 * moving-average trend over abundance-sorted transcripts, and optimizeTrendedDispersions maximizes
 * a spline per transcript. The likelihood lives in the shared DispersionLikelihood.ZEROTH
 * constant, so loadData must run before value or groupLogLikelihood, and each load replaces the
 * data of the previous one.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.basicstats.StatisticsTools;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.main.base.algo.experiment.EdgeRParameters;
import com.zalvevio.main.base.algo.experiment.EmpiricalDgeAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;
import org.apache.commons.math3.util.MathArrays;
import org.slf4j.Logger;

/**
 * Estimates common and tagwise negative binomial dispersions.
 */
public class EdgeRDispersionCalculator{
    
    /**
     * Only movingAverage uses it, to warn when the window is clamped.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "EdgeRDispersionEstimateCalculator");
    /**
     * Fixed to MOVING, so estimateTagwiseDispersions takes the moving-average branch with a span
     * of 30% of the transcripts.
     */
    private static final EdgeRParameters.DispersionTrend trendMode = EdgeRParameters.DispersionTrend.MOVING;
    
    private EdgeRDispersionCalculator() {
    }
    
    /**
     * Returns one dispersion per transcript: the tagwise estimates when parameters.tagwise is set,
     * otherwise the common estimate repeated transcriptCount times. Rows of counts are samples, as
     * fitLogMeans indexes them, so countsT has one row per transcript.
     */
    public static double[] estimateDispersions(Experiment experiment, EdgeRParameters parameters, List<ExperimentalSample> samples, List<ExperimentalGroup> groups, int sampleCount, int transcriptCount, int groupCount, double[] samplesizes, double[][] counts, double[] mechanisticBias, double priorCount, HistoryEntry historyEntry, Activity activity, OutputHandler outputHandler, Algo algo, CallableExecutor executor) throws InterruptedException, AlgoException {
        int gridMethod = 1;
        boolean tagwiseDispersion = parameters.tagwise.get();
        double[][] countsT = MathArrayTools.transpose(counts);
        double[][] fittedMeans = null;
        double commonDispersion = .01; // initial dispersion estimate, a coefficient of variation of 10%
        { // dispersion estimation
            // Two rounds, so that the second round's mean fit and quantile mapping use the common
            // dispersion found by the first round instead of the 0.01 start value.
            int n = 2;
            final List<double[][]> groupData = new ArrayList<double[][]>();
            Activity dispersionActivity = activity.getChildActivity(.3);
            int zeroweight = 0;
            for (int iter = 0; iter < n; ++iter) {
                // Each round's share of the progress grows with the round number.
                Activity iterationActivity = dispersionActivity.getChildActivity(.45 * (iter + 1) / (double) n);
                groupData.clear();
                // The Newton fit uses the current common dispersion for every transcript.
                double[] commonDispersionTranscript = ArrayTools.createFilled(transcriptCount, commonDispersion);
                double[][] mu = new double[transcriptCount][sampleCount];
                double[][] mu2 = new double[transcriptCount][sampleCount];
                for (int i = 0; i < groupCount; ++i) {
                    activity.checkStop();
                    List<Integer> indexes = EmpiricalDgeAnalysis.indexesOfSamplesIn(samples, groups.get(i).getSamples());
                    // Rows of counts are samples, so this keeps the group's samples as a sample by
                    // transcript matrix for fitLogMeans.
                    double[][] subCountsT = ExactTestOrdering.selectRows(counts, indexes);
                    double[] subLibrarySizes = ExactTestOrdering.selectElements(samplesizes, indexes);
                    // Log rate per unit of library size for each transcript, pooled over the
                    // group's samples.
                    double[] lmeans = fitLogMeans(subCountsT, MathArrayTools.log(subLibrarySizes), commonDispersionTranscript);
                    double[] eta = MathArrayTools.exp(lmeans);
                    // The outer product of rates and library sizes gives expected counts, written
                    // into the columns of mu that belong to this group's samples.
                    scatterColumns(mu, indexes, MathArrayTools.matrixMultiply(eta, subLibrarySizes));
                    // mu2 holds the same rates at a library size of priorCount, the scale onto
                    // which the counts are mapped.
                    scatterColumns(mu2, indexes, MathArrayTools.matrixMultiply(eta, ArrayTools.createFilled(indexes.size(), priorCount)));
                }
                // mu and mu2 can be changed here, because near-zero pairs of entries get 0.25
                // added to both.
                final double[][] m = computeQuantileAdjustedMeans(countsT, mu, mu2, activity, commonDispersion);
                // Marks the mapped values that came out negative.
                boolean[][] wTemp = MathArrayTools.logical(m,
                        MathArrayTools.getDoublePredicate("<", 0));
                // Writes zero into the marked entries of m in place, so fittedMeans and m are the
                // same array.
                fittedMeans = fillMaskedEntries(m, wTemp, zeroweight);
                iterationActivity.setProgress(1.0);

                Activity fitActivity = dispersionActivity.getChildActivity(.3 * (iter + 1) / (double) n);
                for (int i = 0; i < groupCount; ++i) {
                    fitActivity.checkStop();
                    List<Integer> indexes = EmpiricalDgeAnalysis.indexesOfSamplesIn(samples, groups.get(i).getSamples());
                    // Keeps only transcripts whose total count over all samples is strictly above
                    // lowSumFilter, then takes this group's columns of the mapped values.
                    groupData.add(ExactTestOrdering.selectRows(ExactTestOrdering.selectColumns(fittedMeans, indexes), selectRowsAboveSum(countsT, parameters.lowSumFilter.get())));
                }
                // Loads groupData into the shared ZEROTH likelihood and returns the maximizing phi
                // and its log-likelihood.
                double[] commonValue = maximizeCommonDispersion(groupData, DispersionLikelihood.ZEROTH, 1e-14);
                // Converts phi back to a dispersion: phi 0.5 gives 1, and the search bounds 1e-4
                // and 0.990099… give about 1.0001e-4 and 100.
                commonDispersion = commonValue[0] / (1 - commonValue[0]);
                fitActivity.setProgress(1.0);
            }
            outputHandler.postStatus("Common dispersion estimate: " + String.format("%.6f", commonDispersion) + ".", algo);
            dispersionActivity.setProgress(1.0);
        }

        double[] aveLogCPM;
        { // computes average log CPM
            Activity activityAveLogCPM = activity.getChildActivity(.1);
            activityAveLogCPM.setCurrentActivity("Computing average log-counts per million...");
            // Average abundance per transcript in log2 counts per million, used to order
            // transcripts for the trend.
            aveLogCPM = computeLogCpm(counts, mechanisticBias, samplesizes);
            activityAveLogCPM.setProgress(1);
        }

        double[] fintD;
        if (tagwiseDispersion) {
            Activity tagwiseDispersionActivity = activity.getChildActivity(0.5);
            activity.setCurrentActivity("Estimating tagwise dispersions...");
            if (gridMethod == 0) { // unsupported
                throw new AlgoException(new UnsupportedOperationException("Only the grid interpolation method is supported in this implementation."));
            } else {
                // moderated tagwise dispersions on a grid
                final List<double[][]> groupData = new ArrayList<double[][]>();
                for (int i = 0; i < groupCount; ++i) {
                    tagwiseDispersionActivity.checkStop();
                    List<Integer> indexes = EmpiricalDgeAnalysis.indexesOfSamplesIn(samples, groups.get(i).getSamples());
                    // No low-sum filter here, so every transcript gets a tagwise value.
                    groupData.add(ExactTestOrdering.selectColumns(fittedMeans, indexes));
                }
                fintD = estimateTagwiseDispersions(aveLogCPM, groupData, sampleCount, parameters, commonDispersion, tagwiseDispersionActivity);
                tagwiseDispersionActivity.setProgress(1.0);
            }
        } else {
            // Not read later when tagwise is off, since the common value is expanded below
            // instead.
            fintD = null; // unused
        }

        // The square root of the dispersion is recorded as the biological coefficient of
        // variation, for example 0.04 gives 0.2.
        historyEntry.addParameterEntry("Common dispersion estimate: " + MathArrayTools.toSciString(commonDispersion, 4) + ", coefficient of biological variation: " + MathArrayTools.toSciString(Math.sqrt(commonDispersion), 4));

        // make final dispersions
        double[] finalDish = null;
        if (tagwiseDispersion) {
            finalDish = fintD;
        } else{
            // Every transcript gets the same common dispersion.
            finalDish = ArrayTools.createFilled(transcriptCount, commonDispersion);
        }
        return finalDish;
    }
    
    /**
     * Wraps a single value as one group with one transcript and one sample and scores it. disp is
     * passed as the phi argument, so it is on the phi scale, not the dispersion scale. It replaces
     * whatever data ZEROTH held.
     */
    public static double logLikelihoodScalar(double y, double disp){
        List<double[][]> list = new ArrayList<double[][]>();
        list.add(new double[][]{{y}});
        return logLikelihood(list, disp);
    }
    
    /**
     * Loads groupData into the shared ZEROTH instance and evaluates the summed log-likelihood at
     * the given phi. The next loadData call overwrites that data.
     */
    public static double logLikelihood(List<double[][]> groupData, double dispersion){
        EdgeRDispersionCalculator.DispersionLikelihood likelihood = EdgeRDispersionCalculator.DispersionLikelihood.ZEROTH;
        likelihood.loadData(groupData);
        return likelihood.value(dispersion);
    }
    
    /**
     * Each groupData matrix has one row per transcript and one column per sample of that group.
     * Returns one dispersion per transcript, found by maximizing the transcript's own grid
     * likelihood plus a weighted smoothed trend.
     */
    public static double[] estimateTagwiseDispersions(double[] averageLogCpms, List<double[][]> groupData, int sampleCount, EdgeRParameters parameters, double commonDispersion, Activity activity) throws AlgoException, InterruptedException{
        // general parameters used in several down-stream utilities
        int groupCount = groupData.size();
        // All groups must have the same number of rows, and the list must be non-empty.
        int transcriptCount = groupData.get(0).length;
        
        // Weight of the trend relative to a transcript's own likelihood, for example 6 samples in
        // 2 groups gives 10/4 = 2.5.
        final double prior_n = 10.0 / (sampleCount - groupCount);
        final double[] lowQuantileSeq;
        final double[] dispersionSeq;
        final double[] dispersionSeq2;
        final double[][] poiDeviation;
        final int dispersionSpan = 11; // number of logarithmic steps spanned
        {
            int m = dispersionSpan;
            double l = -6;
            double u = 6;
            // With 11 points from -6 to 6 the step is 1.2, so the grid is -6, -4.8, …, 6 in log2
            // units.
            double by = (u - l) / (m - 1);
            lowQuantileSeq = ArrayTools.createStepFilled(m, l, by);
            // Dispersions from common/64 to common*64, for example 0.0015625 to 6.4 when the
            // common value is 0.1.
            dispersionSeq = MathArrays.scale(commonDispersion, MathArrayTools.pow(2, lowQuantileSeq));
            // Converts each dispersion d to phi = d/(d+1), the scale groupLogLikelihood takes.
            dispersionSeq2 = MathArrays.ebeDivide(dispersionSeq, MathArrayTools.add(dispersionSeq, 1));
            
            // One row per grid point and one column per transcript. It starts at zero, so the loop
            // below can sum over groups.
            poiDeviation = new double[dispersionSpan][transcriptCount];

            DispersionLikelihood.ZEROTH.loadData(groupData);
            for (int i = 0; i < dispersionSpan; ++i) {
                for (int j = 0; j < groupData.size(); j++) {
                    activity.checkStop();
                    // Adds this group's per-transcript log-likelihood at grid point i.
                    poiDeviation[i] = MathArrayTools.ebeSum(new double[][] { DispersionLikelihood.ZEROTH.groupLogLikelihood(dispersionSeq2[i], j), poiDeviation[i] });
                }
            }
        }
        
        double[][] trendDeviation;
        {
            // fraction of the transcripts spanned by the moving average
            double trendSpanPercentage;
            if (trendMode == EdgeRParameters.DispersionTrend.MOVING) {
                trendSpanPercentage = .3;
            } else {
                trendSpanPercentage = .5;
            }
            switch (trendMode) {
                case MOVING:
                    // Orders transcript indexes by their average log CPM.
                    ExactTestOrdering.ValueIndexComparator aveLogCpmIndexComparator = new ExactTestOrdering.ValueIndexComparator(averageLogCpms);
                    List<Integer> transcriptToLogRank = aveLogCpmIndexComparator.indexList();
                    Collections.sort(transcriptToLogRank, aveLogCpmIndexComparator);

                    // Builds the inverse permutation, so sorted positions can be mapped back to
                    // transcript order.
                    ExactTestOrdering.ListIndexComparator comp2 = new ExactTestOrdering.ListIndexComparator(transcriptToLogRank);
                    List<Integer> transcriptFromLogRank = comp2.indexList();
                    Collections.sort(transcriptFromLogRank, comp2);

                    // Reorders the columns so that neighbouring columns have similar abundance
                    // before the moving average.
                    double[][] psiSorted = ExactTestOrdering.selectColumns(poiDeviation, transcriptToLogRank);
                    // do moving average
                    double[][] trendDeviationSorted = movingAverage(MathArrayTools.transpose(psiSorted), (int) Math.floor(trendSpanPercentage * transcriptCount));

                    // Puts the smoothed rows back in original transcript order, giving one row per
                    // transcript and one column per grid point.
                    trendDeviation = ExactTestOrdering.selectRows(trendDeviationSorted, transcriptFromLogRank); // backpermute
                    break;
                case NONE:
                    // Without a trend, each grid point's likelihood is averaged over all
                    // transcripts and given to every transcript.
                    final double[][] rowwiseAverages = new double[poiDeviation.length][];
                    {
                        int nCol = poiDeviation[0].length;
                        for (int i = 0; i < poiDeviation.length; i++) {
                            rowwiseAverages[i] = ArrayTools.createFilled(nCol, ArrayTools.avg(poiDeviation[i]));
                        }
                    }
                    // Transposed to one row per transcript, to match the MOVING branch.
                    trendDeviation = MathArrayTools.transpose(rowwiseAverages);
                    break;
                default:
                    throw new AlgoException(new IllegalArgumentException("Unsupported trend: " + trendMode));
            }
        }

        // Per transcript and grid point: its own log-likelihood plus prior_n times the trend.
        double[][] posteriorDeviations = MathArrayTools.add(MathArrayTools.transpose(poiDeviation), MathArrayTools.multiply(trendDeviation, prior_n));
        // Each result is a log2 offset from the common dispersion, within the grid range.
        double[] logSpaceDispersions = optimizeTrendedDispersions(lowQuantileSeq, posteriorDeviations, activity);
        // For example, an offset of 1 with a common value of 0.1 gives 0.2.
        double[] vec = MathArrays.scale(commonDispersion, MathArrayTools.pow(2, logSpaceDispersions)); // going from log2 space to linear space

        return vec;
    }
    
    /**
     * For each row of dispersionSpan, fits a spline through its values at the logQuantileSpan
     * points and returns the point where the spline is highest. logQuantileSpan must be ascending,
     * since its first and last entries bound the search.
     */
    public static double[] optimizeTrendedDispersions(double[] logQuantileSpan, double[][] dispersionSpan, Activity activity) throws InterruptedException{
        final double[] returnValue;
        {
            returnValue = new double[dispersionSpan.length];
            int m = logQuantileSpan.length;
            int transcriptCount = dispersionSpan.length;
            double machineEpsilonSqrt = Math.sqrt(MathTools.machineEpsilonDouble());
            // Relative tolerance is the square root of machine epsilon and absolute tolerance is
            // 1e-14.
            BrentOptimizer opt = new BrentOptimizer(machineEpsilonSqrt, 1e-14);
            {
                // The array is reused for every row, and only slot 1, the objective, changes per
                // transcript.
                OptimizationData[] data = new OptimizationData[4];
                data[0] = MaxEval.unlimited();
                data[2] = GoalType.MAXIMIZE;
                // The bounds are widened by machine epsilon, so the grid end points can be
                // returned.
                data[3] = new SearchInterval(logQuantileSpan[0] - MathTools.machineEpsilonDouble(), logQuantileSpan[m-1] + MathTools.machineEpsilonDouble());
                for (int row = 0; row < transcriptCount; ++row) {
                    activity.checkStop();
                    {
                        // spline through the grid of log-likelihoods of this transcript
                        final UnivariateObjectiveFunction fun = new UnivariateObjectiveFunction(StatisticsTools.fMMSpline(logQuantileSpan, dispersionSpan[row]));
                        data[1] = fun;
                    }
                    // Brent's method finds a local maximum, so a spline with several peaks may
                    // yield any one of them.
                    UnivariatePointValuePair p = opt.optimize(data);
                    double result = p.getPoint();
                    returnValue[row] = result;
                }
            }
        }
        
        return returnValue;
    }
    
    /**
     * Moving average over the rows of the given matrix, computed for each column.
     */
    public static double[][] movingAverage(double[][] x, int n){
        // A width of 0 or 1 returns the input array itself.
        if (n <= 1) {
            return x;
        } else{
            int nrows = x.length;
            int ncols = x[0].length;
            // A window wider than the data is clamped, so every row averages over the rows that
            // exist.
            if (n > nrows) {
                n = nrows; // we use all data instead of old behavior
                logger.warn("Warning: reducing moving average width to nrow(x)");
            }
            // determine spread before and after
            int spreadBefore = (int) Math.ceil(n / 2d);
            // For n = 3 this gives 2 rows before and 1 after, and the two always sum to n.
            int spreadAfter = (int) Math.floor(n / 2d);
            // initialize padded version of provided matrix
            double[][] padded = new double[spreadBefore + spreadAfter + nrows][ncols];
            // Running column sums.
            double[] cumsum = new double[ncols];
            // Rows below spreadBefore stay zero, so the differences below start from an empty sum.
            for (int i = spreadBefore; i<spreadBefore+nrows; ++i){
                padded[i] = MathArrayTools.ebeSum(new double[][]{cumsum, x[i - spreadBefore]});
                cumsum = padded[i];
            }
            try {
                // Trailing rows repeat the grand total, so windows past the last row add nothing.
                for (int i = spreadBefore + nrows; i < padded.length; ++i) {
                    padded[i] = cumsum.clone();
                }
            } catch (UnsupportedOperationException ex) {
                throw identity(ex);
            }
            int nn = n;
            try {
                // Overwrites the caller's x. Row i becomes the sum of rows i-spreadBefore+1
                // through i+spreadAfter, clipped to the data, because padded has nrows+n rows.
                for (int i = 0; i < padded.length-nn; ++i){
                    x[i] = MathArrays.ebeSubtract(padded[i+nn], padded[i]);
                }
            } catch (UnsupportedOperationException ex) {
                throw identity(ex);
            }
            // Full windows hold n rows.
            double[] normalizationVector = ArrayTools.createFilled(nrows, (double) nn);
            if (spreadBefore > 1){
                try {
                    // Head rows have shorter windows: with n = 3, row 0 covers rows 0 and 1, so it
                    // is divided by 2.
                    for (int i = 0; i < spreadBefore - 1; ++i) {
                        normalizationVector[i] = (nn - spreadBefore + i + 1);
                    }
                } catch (UnsupportedOperationException ex) {
                    throw identity(ex);
                }
            }
            try {
                for (int i = 0; i < spreadAfter; ++i) {
                    // Tail rows lose one row per step: with n = 3 the last row covers two rows and
                    // is divided by 2.
                    normalizationVector[nrows - spreadAfter + i] = (nn - (i + 1));
                }
            } catch (UnsupportedOperationException ex) {
                throw identity(ex);
            }
            // Divides each row by its own window size.
            double[][] ret = MathArrayTools.divideByRow(x, normalizationVector);
            return ret;
        }
    }

    /**
     * Rows of counts are samples. Returns one average abundance per transcript in log2 counts per
     * million.
     */
    public static double[] computeLogCpm(double[][] counts, double[] mechanisticBias, double[] libSizes) {
        // prior count scaled by the relative library sizes
        double[] foo = MathArrays.scale(2.0, MathArrayTools.divide(libSizes, ArrayTools.avg(libSizes)));
        // Library sizes are enlarged by twice the scaled prior counts and then logged, as offsets
        // for the mean fit.
        double[] lib = MathArrayTools.log(
                MathArrayTools.ebeSum(new double[][]{libSizes, MathArrays.scale(2.0, foo)})
        );
        // Fits the rate of each transcript with the prior counts added to the counts and a fixed
        // dispersion of 0.05.
        double[] bar = EdgeRDispersionCalculator.fitLogMeans(MathArrayTools.addColumnToMatrix(counts, foo),
                lib,
                ArrayTools.createFilled(counts[0].length, 0.05));
        // from natural log per count to log2 per million
        bar = MathArrayTools.add(bar, Math.log(1e6));
        // From natural log per count to log2 per million: a rate of 1e-5 gives (ln 1e-5 + ln
        // 1e6)/ln 2, about 3.32.
        bar = MathArrayTools.divide(bar, Math.log(2.0));
        return bar;
    }
    
    /**
     * Loads groupData into the given likelihood, which replaces its earlier data, and returns the
     * maximizing phi and its value as a two-element array.
     */
    public static double[] maximizeCommonDispersion(List<double[][]> groupData, DispersionLikelihood likelihood, double precision){
        likelihood.loadData(groupData);

        // phi is searched between 1e-4 and 0.990099…, with the square root of machine epsilon as
        // relative tolerance and precision as absolute tolerance.
        UnivariatePointValuePair p = new BrentOptimizer(Math.sqrt(MathTools.machineEpsilonDouble()), precision).optimize(
                MaxEval.unlimited(),
                new UnivariateObjectiveFunction(likelihood),
                GoalType.MAXIMIZE,
                new SearchInterval(1e-4, 0.9900990099009901));
        double[] ret = new double[2];
        ret[0] = p.getPoint();
        ret[1] = p.getValue();
        return ret;
    }
    
    /**
     * Fits the log mean of each transcript by Newton iterations.
     * @param counts - A sample X transcript matrix of counts
     * @param log_offsets - The log offset of each sample
     * @param dispers - The dispersion of each transcript
     * @return the fitted log mean of each transcript
     */
    public static double[] fitLogMeans(double[][] counts, double[] log_offsets, double[] dispers){
        try {
            // Columns of counts are transcripts and rows are samples, so nTrans below is the
            // number of samples.
            int m = counts[0].length; // number of transcripts
            double tgtLogLik = 0;
            int nTrans = counts.length;

            // setup
            final double tol = 1e-10;
            double xij = 0;
            double sumOsize = 0;
            final double[] eta = new double[m];
            double logEta;
            double jter;
            double jGradient, jInfo;

            // Each transcript is fitted on its own.
            for (int j = 0; j < m; j++) {
                sumOsize = 0;
                for (int i = 0; i < nTrans; i++) {
                    xij = counts[i][j];
                    // Counts at or below 1e-10 are left out of the start value.
                    if (xij > tol) {
                        sumOsize = sumOsize + xij / Math.exp(log_offsets[i]);
                    }
                }
                // A transcript with no counts gets a log mean of minus infinity, which is a fitted
                // mean of zero.
                if (sumOsize <= 0) {
                    eta[j] = Double.NEGATIVE_INFINITY;
                } else {
                    // Starts from the log of the mean count per unit of library size.
                    logEta = Math.log(sumOsize / nTrans);
                    // At most 50 Fisher scoring steps.
                    for (int iteration = 0; iteration < 50; ++iteration) {
                        jGradient = 0;
                        jInfo = 0;
                        for (int i = 0; i < nTrans; i++) {
                            jter = Math.exp(logEta + log_offsets[i]);
                            // Score and information of the negative binomial log mean at the
                            // current estimate.
                            jGradient = jGradient + (counts[i][j] - jter) / (1 + jter * dispers[j]);
                            jInfo = jInfo + (jter / (1 + jter * dispers[j]));
                        }
                        // For counts 10 and 30 with library sizes 1000, the start value gives
                        // means of 20, the score is 0, and the loop stops at once.
                        jGradient = jGradient / jInfo;
                        logEta = logEta + jGradient;
                        // Stops once the step is below 1e-10, otherwise keeps the estimate from
                        // the last step.
                        if (Math.abs(jGradient) < tol) {
                            break;
                        }
                    }
                    eta[j] = logEta;
                }
            }
            return eta;
        } catch (UnsupportedOperationException ex) {
            throw identity(ex);
        }
    }
    

    /**
     * Maps each value of x through the gamma distribution given by a onto the gamma distribution given by s,
     * and averages the result with a linear mapping.
     */
    public static double[][] computeQuantileAdjustedMeans(double[][] x, double[][] a, double[][] s, Activity activity, double... disp) throws InterruptedException {
        // Rows of x are transcripts, and a and s have the same shape as x.
        final int m = x.length;
        // A single dispersion is repeated for every row.
        if (disp.length < 2){
            disp = ArrayTools.createFilled(m, disp[0]); // broadcast dispersion to m
        }
        
        double[][] qwantMeans = new double[x.length][x[0].length];
        double ah, bh, hm, al;
        for (int i = 0; i < m; ++i) {
            double aih, bih;
            boolean[] term = new boolean[2];
            for (int j = 0; j < x[i].length; j++) {
                activity.checkStop();
                // The tail flag is true when x is below a or either value is NaN, and it is used
                // for both the probability and the quantile.
                term[0] = !(x[i][j] >= a[i][j]); // aIsGreater
                term[1] = term[0];
                // When both means are near zero, 0.25 is added to each. This writes into the
                // caller's arrays.
                if (a[i][j] < 1e-14 && s[i][j] < 1e-14) {
                    a[i][j] = a[i][j] + .25;
                    s[i][j] = s[i][j] + .25;
                }
                // ah = a(1 + a·disp) and bh = s(1 + s·disp), the variances whose ratio scales the
                // linear map.
                aih = a[i][j] * disp[i] + 1;
                bih = s[i][j] * disp[i] + 1;
                ah = a[i][j] * aih;
                bh = s[i][j] * bih;
                // With a = 10, s = 5, disp = 0.1 and x = 14, sqrt(7.5/20) ≈ 0.612, so hm ≈ 5 +
                // 0.612·4 ≈ 7.45.
                hm = s[i][j] + Math.sqrt(bh / ah) * (x[i][j] - a[i][j]);
                // Takes the log tail probability of x under the first gamma and reads the matching
                // quantile from the second gamma.
                al = StatisticsTools.qgamma(
                        StatisticsTools.pgamma(x[i][j], a[i][j] / aih, aih, term[0], true),
                        s[i][j] / bih, bih, term[1], true);
                // An infinite quantile, or one more than 1000 times x, is replaced by aih/bih.
                al = (Double.isInfinite(al) || x[i][j] * 1000 < al) ? aih / bih : al;
                // The result is the mean of the linear and the quantile mapping.
                qwantMeans[i][j] = (hm + al) / 2;
            }
        }
        return qwantMeans;
    }
    
    /**
     * Negative binomial log-likelihood of a dispersion, summed over the groups of the loaded data.
     */
    public enum DispersionLikelihood implements UnivariateFunction{
        /**
         * Per group and transcript, the log-likelihood is the sum over samples of lgamma(y+psi)
         * plus lgamma(n·psi), minus lgamma(n·(mean+psi)), minus n·lgamma(psi), where psi is
         * 1/dispersion.
         */
        ZEROTH {
            @Override
            public double[] groupLogLikelihood(double phi, int g) {
                // phi is dispersion/(1+dispersion), so 1/phi − 1 is 1/dispersion: phi 0.5 gives
                // psi 1.
                double psi_g = 1d / phi - 1d;
                int n_g = this.sampleCounts.get(g);
                double[][] y_g = this.designs.get(g);
                double[] bar_y_g = this.rowMeans.get(g);

                double[] v1 = MathArrayTools.rowSums(StatisticsTools.logGamma(MathArrayTools.add(y_g, psi_g)));
                double[] v2 = ArrayTools.createFilled(this.rowCount, StatisticsTools.logGamma(n_g * psi_g));
                double[] v3 = MathArrays.scale(-1, StatisticsTools.logGamma(MathArrays.scale(n_g, MathArrayTools.add(bar_y_g, psi_g))));
                double[] v4 = ArrayTools.createFilled(this.rowCount, -n_g * StatisticsTools.logGamma(psi_g));
                return MathArrayTools.ebeSum(new double[][]{v1, v2, v3, v4});
            }
        };

        protected List<double[][]> designs = new ArrayList<double[][]>(); // per group, a transcript X sample matrix
        protected List<double[]> rowMeans = new ArrayList<double[]>(); // per group, the mean of each row
        protected List<Integer> sampleCounts = new ArrayList<Integer>(); // per group, the number of samples
        /**
         * Number of transcripts, taken from the first group, which every group must match.
         */
        protected int rowCount;
        
        protected abstract double[] groupLogLikelihood(double phi, int g);
        
        
        /**
         * Sums the per-transcript log-likelihoods over all groups and then over all transcripts,
         * giving one number for the optimizer.
         */
        @Override
        public double value(double phi) {
            double[] b = new double[rowCount]; // log-likelihood per row
            for(int g=0;g<designs.size();g++){
                b = MathArrayTools.ebeSum(new double[][]{groupLogLikelihood(phi, g), b});
            }
            return ArrayTools.sum(b);
        }
        
        /**
         * Keeps the caller's list as it is, without copying it. Every matrix needs at least one
         * row.
         */
        private void storeData(List<double[][]> data){
            designs = data;
            rowCount = data.get(0).length;
            sampleCounts.clear();
            rowMeans.clear();
            for(double[][] d : data){
                sampleCounts.add(d[0].length);
                double[] row = new double[rowCount];
                for(int i=0;i<rowCount;++i){
                    row[i] = ArrayTools.avg(d[i]);
                }
                rowMeans.add(row);
            }
        }
        
        /**
         * Loads data, do first.
         * @param data One matrix per group, with a row per transcript and a column per sample of that group
         */
        protected void loadData(List<double[][]> data) {
            // Replaces any data loaded before, since ZEROTH is a single shared instance.
            storeData(data);
        }
    }
    
    /**
     * Indexes of rows whose sum is strictly greater than filterValue, in ascending order.
     */
    private static List<Integer> selectRowsAboveSum(double[][] x, double filterValue){
        List<Integer> ret = new ArrayList<Integer>();
        try {
            for (int i = 0; i < x.length; ++i) {
                if (ArrayTools.sum(x[i]) > filterValue) {
                    ret.add(i);
                }
            }
        } catch (UnsupportedOperationException ex) {
            throw identity(ex);
        }
        return ret;
    }

    /**
     * Copies column i of B into column br.get(i) of A for every row of B, so B must have as many
     * columns as br has entries.
     */
    private static void scatterColumns(double[][] A, List<Integer> br, double[][] B) {
        int i = 0;
        try {
            for (Integer col : br) {
                for (int j = 0; j < B.length; ++j) {
                    A[j][col] = B[j][i];
                }
                ++i;
            }
        } catch (UnsupportedOperationException ex) {
            throw identity(ex);
        }
    }
    
    /**
     * Overwrites the masked entries of x in place and returns the same array. Only the first rows'
     * lengths are checked, so the matrices must be rectangular.
     */
    public static double[][] fillMaskedEntries(double[][] x, boolean[][] w, double val){
        if (x.length != w.length || x[0].length != w[0].length){
            throw new IllegalArgumentException("Cannot reference array with logical of unequal dimensions ");
        }else{
            try{
                for (int i = 0; i < x.length; ++i) {
                    for (int j = 0; j < x[0].length; ++j) {
                        if (w[i][j]) {
                            x[i][j] = val;
                        }
                    }
                }
            } catch (UnsupportedOperationException ex){
                throw identity(ex);
            }
        }
        return x;
    }

    /**
     * Returns its argument unchanged, so a catch block can rethrow the exception it caught.
     */
    private static <T extends Exception> T identity(T e) {
        return e;
    }
}
