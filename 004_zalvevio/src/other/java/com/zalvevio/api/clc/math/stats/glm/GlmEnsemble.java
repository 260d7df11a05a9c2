/*
 * Fits a negative binomial GLM with log link to each gene, then estimates one dispersion per gene.
 * The constructor drops filtered-out genes and derives library sizes, average log CPMs and an
 * offset. For a full-model fit it also stores prior-adjusted counts on the containers. It then
 * fits every gene serially or on a thread pool and records each fit on its container as the full
 * or reduced model. calculateTagwiseDispersions must come afterwards. It tabulates penalized
 * log-likelihoods over a fixed dispersion grid, adds a weighted term from genes of similar
 * abundance, and maximizes a spline of the result for each gene.
 */
package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.basicstats.StatisticsTools;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.clc.math.stats.normalization.CpmCalculator;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategyTools;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalizationStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.SimpleUnivariateValueChecker;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariateOptimizer;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

public final class GlmEnsemble
{
    /**
     * Prior count handed to getAdjustedCounts for the full-model responses.
     */
    private static final double PRIOR = 0.125;
    /**
     * Fraction of the gene count used as the window half-width; 1000 genes give 15 neighbours on
     * each side.
     */
    private static final double WINDOW_SIZE_MULTIPLIER = 0.015;
    private static final double TRENDED_WEIGHT_MULTIPLIER = 20;

    private static final double[] DISPERSION_GRID_POINTS = ArrayTools.createStepFilled(11, -6.0, 1.2);
    private static final double[] DISPERSION_SPLINE_POINTS = new double[DISPERSION_GRID_POINTS.length];

    /**
     * Runs after both arrays exist because static initializers execute in text order. The
     * likelihood table is evaluated at these dispersions, while the spline and search work in grid
     * units.
     */
    static
    {
        for(int i = 0; i < DISPERSION_GRID_POINTS.length; ++i)
        {
            DISPERSION_SPLINE_POINTS[i] = getDispersionAtGridPoint(DISPERSION_GRID_POINTS[i]);
        }
    }

    private static final int MAXIMUM_SPLINE_ITERATIONS = 100;
    private static final double TOLERANCE = 1e-14;
    /**
     * Shared by every optimization. Because it is given an iteration limit, the checker reports
     * convergence after 100 iterations even if the tolerances are not met.
     */
    private static final SimpleUnivariateValueChecker CONVERGENCE_CHECKER =
        new SimpleUnivariateValueChecker(TOLERANCE, TOLERANCE, MAXIMUM_SPLINE_ITERATIONS);

    private final List<EnsembleElement> geneGlm = new ArrayList<>();

    private final double trendedWeight;

    private final int numberOfGenes;

    private final int numberOfSamples;

    private final double[][] counts;

    public static final NormalizationStrategy TMM_NORMALIZER = TmmNormalizationStrategy.INSTANCE;

    public GlmEnsemble(
        final List<TagSpecificInfoContainer> geneContainers, final boolean nullHypothesis,
        final DesignMatrix designMatrix, final int denominatorDfToTrend, final int threads,
        final NormalizationStrategy normalizer, final Activity activity) throws AlgoException, InterruptedException
    {
        // Filtered-out containers are dropped, so every per-gene array below is indexed by
        // position in this list, not in the input.
        List<TagSpecificInfoContainer> geneListContainers
            = geneContainers.stream().filter(p -> !(p.isFilteredOut())).collect(Collectors.toList());
        numberOfGenes = geneListContainers.size();

        if(numberOfGenes < 1)
        {
            throw new AlgoWarningException("Statistical analysis is not possible due to insufficient coverage.");
        }

        numberOfSamples = geneListContainers.get(0).getResponses().getValues().length;
        // numberOfSamples must exceed denominatorDfToTrend for a finite positive weight; 6 samples
        // and 2 degrees of freedom give 20 / 4 = 5.
        trendedWeight = TRENDED_WEIGHT_MULTIPLIER / (numberOfSamples - denominatorDfToTrend);

        this.counts = NormalizationStrategyTools.extractCounts(geneListContainers);

        // Rows of counts are read as samples here, so rowSums yields one library size per sample.
        double[] librarySizes = MathArrayTools.rowSums(counts);
        double[] aveLogCpms = CpmCalculator.aveLogCPM(counts, librarySizes);
        double[] offset = normalizer.computeOffset(geneListContainers);

        // Only the full-model pass writes adjusted responses; the reduced-model pass fits whatever
        // adjusted responses the containers already hold.
        if(!nullHypothesis)
        {
            List<double[]> sampleCountRows = new ArrayList<>();
            for(int i = 0; i < numberOfSamples; i++)
            {
                sampleCountRows.add(counts[i]);
            }
            List<double[]> adjustedCountsPerSample
                = CpmCalculator.getAdjustedCounts(PRIOR, sampleCountRows, librarySizes);
            // Adjusted counts come back as one array per sample; this loop transposes them into
            // one array per gene for that gene's container.
            for(int geneIndex = 0; geneIndex < adjustedCountsPerSample.get(0).length; geneIndex++)
            {
                double[] geneCountsForSamples = new double[adjustedCountsPerSample.size()];
                for(int sampleCounter = 0; sampleCounter < adjustedCountsPerSample.size(); sampleCounter++)
                {
                    geneCountsForSamples[sampleCounter] = adjustedCountsPerSample.get(sampleCounter)[geneIndex];
                }
                geneListContainers.get(geneIndex).setAdjustedResponses(geneCountsForSamples);
            }
        }

        setupEnsemble(geneListContainers, nullHypothesis, designMatrix, aveLogCpms, offset, threads, activity);
    }

    /**
     * Both branches add elements in gene order, so geneGlm index i matches container i.
     */
    private void setupEnsemble(final List<TagSpecificInfoContainer> geneListContainers, final boolean nullHypothesis,
        final DesignMatrix designMatrix, final double[] aveLogCpms, final double[] offset, int threads,
        final Activity activity) throws AlgoException, InterruptedException
    {
        if(threads > 1)
        {
            List<Callable<EnsembleElement>> tasks = new ArrayList<>();

            for(int geneIndex = 0; geneIndex < numberOfGenes; geneIndex++)
            {
                final int finalGene = geneIndex;
                tasks.add(new Callable<EnsembleElement>()
                {
                    @Override
                    public EnsembleElement call()
                    {
                        return setupEnsembleForGene(geneListContainers.get(finalGene), nullHypothesis, designMatrix,
                            aveLogCpms[finalGene], offset, activity, finalGene);
                    }
                });
            }

            // invokeAll blocks until every task finishes, so shutdown only releases idle threads.
            // A task's exception is rethrown as AlgoException, and an interrupt while waiting
            // propagates as InterruptedException.
            ExecutorService threadRunner = Executors.newFixedThreadPool(threads);
            List<Future<EnsembleElement>> threadRunnerHandles = threadRunner.invokeAll(tasks);
            threadRunner.shutdown();

            for(Future<EnsembleElement> handle : threadRunnerHandles)
            {
                try
                {
                    geneGlm.add(handle.get());
                }
                catch(ExecutionException e)
                {
                    throw new AlgoException("Error setting up ensemble", e);
                }
            }
        }
        else
        {
            for(int geneIndex = 0; geneIndex < numberOfGenes; geneIndex++)
            {
                EnsembleElement geneCoeffContainer = setupEnsembleForGene(geneListContainers.get(geneIndex),
                    nullHypothesis, designMatrix, aveLogCpms[geneIndex], offset, activity, geneIndex);
                geneGlm.add(geneCoeffContainer);
            }
        }
    }

    /**
     * Fits the gene's adjusted responses with the shared offset and stores the element on the
     * container as full or reduced model, chosen by the flag. In the threaded path, genes run
     * concurrently, and each writes only its own container.
     */
    private EnsembleElement setupEnsembleForGene(final TagSpecificInfoContainer tagSpecificInfoContainer,
        final boolean nullHypothesis,
        final DesignMatrix designMatrix, final double aveLogCpm, final double[] offset, final Activity activity,
        final int geneIndex)
    {
        final GlmSolver solver =
            new GlmSolver(tagSpecificInfoContainer.getAdjustedResponses(), designMatrix,
                offset, GlmFamily.NEGATIVE_BINOMIAL, GlmLink.LOG);

        solver.solveGlm();

        final EnsembleElement geneCoeffContainer = new EnsembleElement(solver, aveLogCpm);

        if(nullHypothesis)
        {
            tagSpecificInfoContainer
                .setEnsembleElementReducedModel(geneCoeffContainer);
        }
        else
        {
            tagSpecificInfoContainer
                .setEnsembleElementFullModel(geneCoeffContainer);
        }

        // Progress is reported at gene indices 0, 500, 1000 and so on, possibly out of order when
        // threads are used.
        if(geneIndex % 500 == 0)
        {
            activity.setProgress(geneIndex, numberOfGenes);
        }

        return geneCoeffContainer;
    }

    /**
     * Note that we assume the ensemble to be set up and filtering to be done. The trend tagwise dispersion is now
     * calculated.
     */
    public void calculateTagwiseDispersions()
    {
        //NOTE: All tags (No filtering here) should be used when calculating weighted likelihoods

        final List<EnsembleElement> genes = geneGlm.stream().sorted((l1, l2) -> Double.compare(
            l1.averageLogCpm, l2.averageLogCpm)).collect(Collectors.toList());
        // Sorting makes window neighbours genes of similar abundance. The sorted list holds the
        // same element objects as geneGlm, so setting dispersions through it updates the ensemble.
        final int nGenes = genes.size();

        //NOTE: log likelihoods here:
        //There are nGenes observations (one for each gene...)
        //Each observation has n noOfDispersionGridPoints possible log likelihoods (one for each dispersion)
        double[][] genewiseLogLikelihoodAtKnownDispersions =
            logLikelihoodAtKnownDispersion(genes, DISPERSION_SPLINE_POINTS);

        double[][] weightedLogLikelihoods =
            windowLogLikelihoodAtKnownDispersions(genewiseLogLikelihoodAtKnownDispersions, trendedWeight);

        // Uses a relative tolerance of sqrt(machine epsilon) and an absolute tolerance of 1e-14.
        // Because MaxEval is unlimited, the checker's iteration cap and Brent's own tolerance test
        // are the only stops.
        final UnivariateOptimizer optimizer = new BrentOptimizer(
            Math.sqrt(MathTools.machineEpsilonDouble()),
            TOLERANCE,
            CONVERGENCE_CHECKER);

        final SearchInterval interval =
            new SearchInterval(DISPERSION_GRID_POINTS[0], DISPERSION_GRID_POINTS[DISPERSION_GRID_POINTS.length - 1]);

        for(int geneIndex = 0; geneIndex < nGenes; geneIndex++)
        {
            // The objective is the function fMMSpline builds through the grid points and this
            // gene's weighted likelihoods. It is searched between the first and last grid point,
            // and the best grid coordinate is mapped back to a dispersion.
            final UnivariateObjectiveFunction objectiveFunction
                = new UnivariateObjectiveFunction(
                    StatisticsTools.fMMSpline(
                        DISPERSION_GRID_POINTS,
                        weightedLogLikelihoods[geneIndex]));

            final UnivariatePointValuePair point
                = optimizer.optimize(
                    MaxEval.unlimited(),
                    objectiveFunction,
                    GoalType.MAXIMIZE,
                    interval);

            genes.get(geneIndex).setDispersionRefined(getDispersionAtGridPoint(point.getPoint()));
        }
    }

    /**
     * Maps grid coordinate g to 0.2 * 2^g: g = 0 gives 0.2, g = -6 gives 0.003125 and g = 6 gives
     * 12.8, so equal grid steps are equal dispersion ratios.
     */
    private static double getDispersionAtGridPoint(final double gridPoint)
    {
        return 0.2 * Math.pow(2, gridPoint);
    }

    /**
     * Builds a genes-by-dispersions table of each solver's total penalized log-likelihood; rows
     * follow the list order, which here is sorted by abundance.
     */
    private static double[][] logLikelihoodAtKnownDispersion(final List<EnsembleElement> geneCoeffContainers,
        final double[] values)
    {
        final int nGenes = geneCoeffContainers.size();
        double[][] genewiseLogLikelihoodAtKnownDispersions = new double[nGenes][values.length];

        for(int geneIndex = 0; geneIndex < nGenes; geneIndex++)
        {
            for(int valueIndex = 0; valueIndex < values.length; valueIndex++)
            {
                genewiseLogLikelihoodAtKnownDispersions[geneIndex][valueIndex] =
                    geneCoeffContainers.get(geneIndex).solver
                        .calculateTotalPenalizedLogLikelihood(values[valueIndex]);
            }
        }
        return genewiseLogLikelihoodAtKnownDispersions;
    }

    /**
     * Weights the log likelihood of the current gene by the trended log likelihood
     */
    private static double[][] windowLogLikelihoodAtKnownDispersions(final double[][] logLikelihood,
        final double trendedWeight)
    {
        int noOfDispersionGridPoints = logLikelihood[0].length;
        int noOfGenes = logLikelihood.length;

        //WINDOW_SIZE_MULTIPLIER * noOfGenes is: the number above and below the current tag to read likelihood values from
        int windowSize = (int)Math.floor(WINDOW_SIZE_MULTIPLIER * noOfGenes);

        double[][] weightedLikelihood = new double[noOfGenes][noOfDispersionGridPoints];
        double[][] sumOfLikelihoods = new double[noOfGenes][noOfDispersionGridPoints];

        //Initialize sum (for convenience) - the sum from 0 to i of the likelihoods (cumulative sum)
        for(int col = 0; col < noOfDispersionGridPoints; col++)
        {
            sumOfLikelihoods[0][col] = logLikelihood[0][col];
            // we assume that LL is not NaN here
            for(int row = 1; row < noOfGenes; row++)
            {
                // The array starts at zeros, so += here acts as plain assignment of the running
                // cumulative sum.
                sumOfLikelihoods[row][col] += sumOfLikelihoods[row - 1][col] + logLikelihood[row][col];
            }

            for(int rowIdx = 0; rowIdx < noOfGenes; rowIdx++)
            {
                // The window is clipped to the table. With 1000 genes (windowSize 15), row 5 gets
                // lower 0 and higher 20. Its added term is trendedWeight times the cumulative-sum
                // difference between rows 20 and 0, divided by 21. With fewer than 67 genes
                // windowSize is 0, the difference is 0, and each gene keeps its own likelihood.
                int lowerIndex = Math.max(0, rowIdx - windowSize);
                int higherIndex = Math.min(noOfGenes - 1, rowIdx + windowSize);

                final double currLogLikelihood = logLikelihood[rowIdx][col];

                weightedLikelihood[rowIdx][col] = currLogLikelihood
                    + (trendedWeight
                    * (sumOfLikelihoods[higherIndex][col] - sumOfLikelihoods[lowerIndex][col])
                    / (higherIndex - lowerIndex + 1));
            }
        }
        return weightedLikelihood;
    }

    /**
     * Pairs a gene's fitted solver with its average log CPM, which is used for sorting.
     * dispersionRefined stays 0.0 until calculateTagwiseDispersions sets it.
     */
    static class EnsembleElement
    {
        /** GLM solver over all the response samples */
        private final GlmSolver solver;

        /** The refined dispersion of this tag. This field is initialized during refining of dispersions.  */
        private double dispersionRefined;

        /**
         * the log of CPM values averaged over all samples.
         */
        private final double averageLogCpm;

        private EnsembleElement(GlmSolver solver, double averageLogCpm)
        {
            this.solver = solver;
            this.averageLogCpm = averageLogCpm;
        }

        public GlmSolver getSolver()
        {
            return this.solver;
        }

        public double getDispersionRefined()
        {
            return this.dispersionRefined;
        }

        private void setDispersionRefined(final double dispersionRefined)
        {
            this.dispersionRefined = dispersionRefined;
        }

        @Override
        public String toString()
        {
            return "EnsembleElement [solver=" + solver + ", dispersionRefined=" + dispersionRefined
                + ", averageLogCpm=" + averageLogCpm + "]";
        }
    }
}
