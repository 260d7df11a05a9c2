/*
 * Builds one negative-binomial, log-link GLM fit per gene that was not filtered out, and then
 * estimates a dispersion for each gene. The constructor extracts counts and offsets. For the full
 * model it also stores prior-adjusted counts in each container. It then fits one GlmSolver per
 * gene, serially or on a thread pool, and records each element on its container.
 * calculateTagwiseDispersions must be called after construction. It evaluates each fit's penalized
 * log likelihood at fixed dispersions and adds a moving average over genes ordered by average log
 * CPM. It then maximizes a spline of that curve to set each element's refined dispersion.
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
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.SimpleUnivariateValueChecker;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariateOptimizer;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

/**
 * Perform EdgeR ensemble discovery, result is the GLMSolvers generating the individual models. Also needed are the
 * normalization strategy and the design matrix
 */
public final class GlmEnsemble
{
  private static final double PRIOR = 0.125;
  private static final double WINDOW_SIZE_MULTIPLIER = 0.015;
  private static final double TRENDED_WEIGHT_MULTIPLIER = 20;

  /**
   * Grid on a log2 scale that spans the Brent search interval; its first and last values bound the
   * dispersion search.
   */
  private static final double[] DISPERSION_GRID_POINTS = ArrayTools.createStepFilled( 11, -6, 1.2 );
  /**
   * Filled by the static block below; each entry is the dispersion matching the grid value at the
   * same index.
   */
  private static final double[] DISPERSION_SPLINE_POINTS = new double[DISPERSION_GRID_POINTS.length];

  private static final int MAXIMUM_SPLINE_ITERATIONS = 100;
  private static final double TOLERANCE = 1e-14;
  private static final SimpleUnivariateValueChecker CONVERGENCE_CHECKER =
      new SimpleUnivariateValueChecker( TOLERANCE, TOLERANCE, MAXIMUM_SPLINE_ITERATIONS );

  /**
   * Convenience default for the normalizer constructor argument.
   */
  public static final NormalizationStrategy TMM_NORMALIZER = TmmNormalizationStrategy.INSTANCE;

  /**
   * Runs after both arrays above exist, because static initializers execute in textual order.
   */
  static
  {
    for ( int i = 0; i < DISPERSION_GRID_POINTS.length; i++ )
    {
      double gridPoint = DISPERSION_GRID_POINTS[i];
      DISPERSION_SPLINE_POINTS[i] = getDispersionAtGridPoint( gridPoint );
    }
  }



  /**
   * Filled in gene order by setupEnsemble; the same elements are also stored on the gene
   * containers.
   */
  private final List<EnsembleElement> geneGlm = new ArrayList<>();
  private final double trendedWeight;
  private final int numberOfGenes;
  private final int numberOfSamples;
  private final double[][] counts;

  /**
   * Applies the same filter and minimum of one gene that the constructor enforces, so callers can
   * test before constructing.
   */
  public static boolean isStatisticalAnalysisPossible( List<TagSpecificInfoContainer> unfilteredGeneListContainers )
  {
    List<TagSpecificInfoContainer> geneListContainers = unfilteredGeneListContainers.stream().filter(
        ( x ) -> !x.isFilteredOut() ).collect(
            Collectors.toList() );
    return geneListContainers.size() >= 1;
  }

  public GlmEnsemble( List<TagSpecificInfoContainer> unfilteredGeneListContainers,
                      boolean isNullModel,
                      DesignMatrix matrix,
                      int numberOfTreatmentGroups,
                      int availableThreads,
                      NormalizationStrategy normalizer,
                      Activity activity ) throws AlgoException, InterruptedException
  {
    List<TagSpecificInfoContainer> geneListContainers = unfilteredGeneListContainers.stream().filter(
        ( x ) -> !x.isFilteredOut() ).collect(
            Collectors.toList() );
    // first get some useful dimensions
    numberOfGenes = geneListContainers.size();
    // Without at least one gene, the sample count could not be read from the first container.
    if ( numberOfGenes < 1 )
    {
      throw new AlgoWarningException( "Statistical analysis is not possible due to insufficient coverage." );
    }
    // The sample count is taken from the first gene only.
    numberOfSamples = geneListContainers.get( 0 ).getResponses().getValues().length;
    // Weight given to the windowed average in the dispersion smoothing. For example, 6 samples and
    // 2 treatment groups give 20 / 4 = 5.
    trendedWeight = TRENDED_WEIGHT_MULTIPLIER / ( numberOfSamples - numberOfTreatmentGroups );

    // extract the counts for all the samples as double type
    counts = NormalizationStrategyTools.extractCounts( geneListContainers );

    // calculate auxiliary values needed
    double[] librarySize = MathArrayTools.rowSums( counts );
    // One value per gene; it is later used to order genes for the moving window.
    double[] avLogCPM = CpmCalculator.aveLogCPM( counts, librarySize );
    double[] offset = normalizer.computeOffset( geneListContainers );

    // do we need to set priors?
    if ( !isNullModel )
    {
      // calculate the prior -- that is part of the full model only
      List<double[]> listOfCountsPerSample = new ArrayList<double[]>();
      // counts is indexed by sample first, so each row is one sample's counts across genes.
      for ( int sample = 0; sample < numberOfSamples; sample++ )
      {
        listOfCountsPerSample.add( counts[sample] );
      }

      List<double[]> adjustedCounts =
          CpmCalculator.getAdjustedCounts( PRIOR, listOfCountsPerSample, librarySize );

      // Transposes the per-sample adjusted rows into one array per gene, indexed by sample. The
      // solver reads these arrays as its responses.
      for ( int gene = 0; gene < adjustedCounts.get( 0 ).length; gene++ )
      {
        double[] adj = new double[adjustedCounts.size()];
        for ( int sample = 0; sample < adjustedCounts.size(); sample++ )
        {
          adj[sample] = adjustedCounts.get( sample )[gene];
        }
        TagSpecificInfoContainer tagSpecificInfoContainer = geneListContainers.get( gene );
        tagSpecificInfoContainer.setAdjustedResponses( adj );
      }
    }

    // now set up the ensemble
    setupEnsemble( geneListContainers, isNullModel, matrix, avLogCPM, offset, availableThreads, activity );
  }

  private void setupEnsemble( final List<TagSpecificInfoContainer> geneListContainers,
                              final boolean nullHypothesis,
                              final DesignMatrix design,
                              final double[] avLogCPM, final double[] offset, int availableThreads,
                              final Activity activity ) throws AlgoException, InterruptedException
  {
    // Every callable writes only to its own gene's container. Results are collected from the
    // futures afterward, so geneGlm is never touched concurrently.
    if ( availableThreads > 1 )
    {
      List<Callable<EnsembleElement>> callables = new ArrayList<Callable<EnsembleElement>>();
      for ( int gene = 0; gene < numberOfGenes; gene++ )
      {
        final int finalGene = gene;
        callables.add( new Callable<EnsembleElement>() {

          @Override
          public EnsembleElement call()
          {
            return setupEnsembleForGene( geneListContainers.get( finalGene ), nullHypothesis, design,
                avLogCPM[finalGene], offset, activity, finalGene );
          }
        } );
      }
      ExecutorService threadPool = Executors.newFixedThreadPool( availableThreads );
      // invokeAll blocks until every task finishes and returns the futures in the order of the
      // callables. This keeps geneGlm in gene order.
      List<Future<EnsembleElement>> results = threadPool.invokeAll( callables );

      threadPool.shutdown();

      for ( Future<EnsembleElement> future : results )
      {
        try
        {
          geneGlm.add( future.get() );
        }
        catch ( ExecutionException e )
        {
          // A failure in any gene's fit aborts the whole ensemble, and its cause is kept.
          throw new AlgoException( "Error setting up ensemble", e );
        }
      }
    }
    else
    {
      for ( int gene = 0; gene < numberOfGenes; gene++ )
      {
        EnsembleElement ee = setupEnsembleForGene( geneListContainers.get( gene ), nullHypothesis, design,
            avLogCPM[gene], offset, activity, gene );
        geneGlm.add( ee );
      }
    }
  }

  /**
   * Fits one gene's model, stores it as the reduced or full model element on the container, and
   * returns it.
   */
  private EnsembleElement setupEnsembleForGene(
      TagSpecificInfoContainer geneContainer,
      boolean nullHypothesis,
      DesignMatrix design,
      double aveLogCPM,
      double[] offset, Activity activity, int gene )
  {
    GlmSolver solver = new GlmSolver( geneContainer.getAdjustedResponses(), design, offset,
        GlmFamily.NEGATIVE_BINOMIAL, GlmLink.LOG );
    solver.solveGlm();
    EnsembleElement ee = new EnsembleElement( solver, aveLogCPM );
    if ( nullHypothesis )
    {
      geneContainer.setEnsembleElementReducedModel( ee );
    }
    else
    {
      geneContainer.setEnsembleElementFullModel( ee );
    }
    // Reports progress only at genes 0, 500, 1000 and so on; under threads these calls can arrive
    // out of order.
    if ( gene % 500 == 0 )
    {
      activity.setProgress( gene, numberOfGenes );
    }
    return ee;
  }

  public void calculateTagwiseDispersions()
  {
    calculateTagwiseDispersions( false );
  }

  /**
   * With filtering on, the first estimate is followed by five more rounds. Each round refits every
   * GLM with its current refined dispersion and then re-estimates all dispersions.
   */
  public void calculateTagwiseDispersions( boolean useOutlierFiltering )
  {
    calculateTagwiseDispersions( geneGlm );
    // re calculate to freeze outliers
    if ( useOutlierFiltering )
    {
      int iterationCount = 0;
      while ( iterationCount < 5 )
      {
        for ( EnsembleElement ee : geneGlm )
        {
          GlmSolver solver = ee.getSolver();
          solver.resolveGlmWithFixedDispersion( ee.getDispersionRefined() );
        }
        calculateTagwiseDispersions( geneGlm );
        iterationCount++;
      }
    }
  }

  /**
   * The parameter shadows the field. The sort copies only the list order; setting the dispersion
   * updates the shared element objects, so results reach geneGlm whatever its order.
   */
  private void calculateTagwiseDispersions( List<EnsembleElement> geneGlm )
  {
    // sort according to average CPM
    List<EnsembleElement> sortedGeneGlm = geneGlm.stream().sorted( ( a, b ) -> Double.compare(
        a.averageLogCpm,
        b.averageLogCpm ) ).collect( Collectors.toList() );
    int nGenes = sortedGeneGlm.size();
    double[][] logLikelihoodAtKnownDispersions = logLikelihoodAtKnownDispersion( sortedGeneGlm,
        DISPERSION_SPLINE_POINTS );

    // Row order follows the sorted list, so windows span genes of neighbouring average log CPM.
    double[][] windowedLogLikelihoodAtKnownDispersions = windowLogLikelihoodAtKnownDispersions(
        logLikelihoodAtKnownDispersions, trendedWeight );

    // setup the optimizer
    UnivariateOptimizer optimizer = new BrentOptimizer( Math.sqrt( MathTools.machineEpsilonDouble() ), TOLERANCE,
        CONVERGENCE_CHECKER );
    double[] gridPoints = GlmEnsemble.DISPERSION_GRID_POINTS;
    SearchInterval interval = new SearchInterval( gridPoints[0], gridPoints[gridPoints.length - 1] );
    for ( int gene = 0; gene < nGenes; gene++ )
    {
      // A spline over the grid values, not the dispersions themselves, fitted to this gene's
      // windowed likelihoods. The optimum is therefore found on the log2 scale.
      UnivariateObjectiveFunction fun = new UnivariateObjectiveFunction(
          StatisticsTools.fMMSpline( DISPERSION_GRID_POINTS, windowedLogLikelihoodAtKnownDispersions[gene] ) );
      UnivariatePointValuePair pair = optimizer.optimize( MaxEval.unlimited(),
          fun,
          GoalType.MAXIMIZE, interval );
      // Maps the optimum back to a dispersion. For example, a maximum at grid value 0 gives 0.2.
      sortedGeneGlm.get( gene ).setDispersionRefined( getDispersionAtGridPoint( pair.getPoint() ) );
    }
  }

  /**
   * Inverse of the grid scale: gridPoint -6 gives 0.2 / 64 = 0.003125, and each +1 doubles the
   * dispersion.
   */
  private static double getDispersionAtGridPoint( double gridPoint )
  {
    return 0.2 * Math.pow( 2, gridPoint );
  }

  /**
   * 
   * @param sortedGeneGlm sorted by average logCPM
   * @param dispersionSplinePoints the dispersions at which the log likelihoods are evaluated
   * @return the penalized log likelihood for each gene (first index) at each spline point (second index)
   */
  private static double[][] logLikelihoodAtKnownDispersion(
      List<EnsembleElement> sortedGeneGlm,
      double[] dispersionSplinePoints )
  {
    int nGenes = sortedGeneGlm.size();
    double[][] logLikelihoodAtSplinePoints = new double[nGenes][dispersionSplinePoints.length];
    for ( int gene = 0; gene < nGenes; gene++ )
    {
      for ( int splinePoint = 0; splinePoint < dispersionSplinePoints.length; splinePoint++ )
      {
        // Each solver is evaluated at each fixed dispersion, giving genes × points evaluations in
        // total.
        logLikelihoodAtSplinePoints[gene][splinePoint] =
            sortedGeneGlm.get( gene ).solver.calculateTotalPenalizedLogLikelihood(
                dispersionSplinePoints[splinePoint] );
      }
    }
    return logLikelihoodAtSplinePoints;
  }

  /**
   * 
   * @param logLikelihoodAtKnownDispersions the log likelihoods at the 11 spline points, or any points really
   * @param trendedWeight the weight given to the moving window average
   * @return a two dimensional array with the first dimension being the gene index and the second the spline point,
   *         holding the gene's own log likelihood plus the weighted average over the moving window
   */
  private static double[][] windowLogLikelihoodAtKnownDispersions( double[][] logLikelihoodAtKnownDispersions,
                                                                   double trendedWeight )
  {
    // Reads the width from row 0, so all rows are expected to share one length.
    int numberOfSplinePoints = logLikelihoodAtKnownDispersions[0].length;
    int nGenes = logLikelihoodAtKnownDispersions.length;
    // Truncated toward zero. For example, 1000 genes give 15, while fewer than 67 genes give 0.
    // With 0, upperBound equals lowerBound, the added term is zero, and only the gene's own
    // likelihood remains.
    int halfWindowSize = (int) ( WINDOW_SIZE_MULTIPLIER * nGenes );

    double[][] windowLogLikelihoodAtKnownDispersions = new double[nGenes][numberOfSplinePoints];
    double[][] cumulativeLogLikelihood = new double[nGenes][numberOfSplinePoints];

    // calculate the moving window for each spline point

    for ( int splinePoint = 0; splinePoint < numberOfSplinePoints; splinePoint++ )
    {

      // get the cumulative sums
      cumulativeLogLikelihood[0][splinePoint] = logLikelihoodAtKnownDispersions[0][splinePoint];
      for ( int gene = 1; gene < nGenes; gene++ )
      {
        // Running sums let each window total be taken as one difference instead of re-adding the
        // window.
        cumulativeLogLikelihood[gene][splinePoint] = cumulativeLogLikelihood[gene - 1][splinePoint]
            + logLikelihoodAtKnownDispersions[gene][splinePoint];
      }
      for ( int gene = 0; gene < nGenes; gene++ )
      {
        // Windows are clipped at both ends. For example, with halfWindowSize 15, gene 5 uses
        // bounds 0 and 20 and divides by 21.
        int lowerBound = Math.max( 0, gene - halfWindowSize );
        int upperBound = Math.min( nGenes - 1, gene + halfWindowSize );
        // The gene's own value plus trendedWeight times the difference of cumulative sums at
        // upperBound and lowerBound, divided by the count upperBound - lowerBound + 1.
        windowLogLikelihoodAtKnownDispersions[gene][splinePoint] =
            logLikelihoodAtKnownDispersions[gene][splinePoint]
                + trendedWeight
                    * ( cumulativeLogLikelihood[upperBound][splinePoint] - cumulativeLogLikelihood[lowerBound][splinePoint] )
                    / ( upperBound - lowerBound + 1 );
      }
    }
    return windowLogLikelihoodAtKnownDispersions;
  }


  /**
   * Pairs a fitted solver with its gene's average log CPM, which sets the gene's place in the
   * window ordering.
   */
  static class EnsembleElement
  {
    private final GlmSolver solver;
    /**
     * Stays 0 until calculateTagwiseDispersions has run; the outlier rounds read it back to refit.
     */
    private double dispersionRefined;
    private final double averageLogCpm;

    private EnsembleElement( GlmSolver solver, double averageLogCpm )
    {
      this.solver = solver;
      this.averageLogCpm = averageLogCpm;
    }

    public GlmSolver getSolver()
    {
      return solver;
    }

    public double getDispersionRefined()
    {
      return dispersionRefined;
    }

    /**
     * Private, so only the dispersion estimation in GlmEnsemble writes this value.
     */
    private void setDispersionRefined( double dispersionRefined )
    {
      this.dispersionRefined = dispersionRefined;
    }

    @Override
    public String toString()
    {
      return "EnsembleElement [solver=" + solver + ", dispersionRefined=" + dispersionRefined + ", averageLogCpm="
          + averageLogCpm + "]";
    }
  }
}
