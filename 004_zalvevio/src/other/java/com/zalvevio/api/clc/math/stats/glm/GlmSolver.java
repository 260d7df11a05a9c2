/*
 * Fits a generalized linear model to one response vector by iteratively reweighted least squares.
 * The constructor checks the design matrix and input sizes. solveGlm salts the measurements into
 * starting values for mu and the working response z, then repeatedly solves the weighted normal
 * equations for beta, halving steps that raise the deviance. When the family supports dispersion,
 * beta fitting alternates with a Brent search for the dispersion that maximizes the
 * log-likelihood. beta, mu, z and dispersion are shared mutable state, and getCoefficients reads
 * mu, which is set only by solveGlm.
 */
package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariateOptimizer;

public final class GlmSolver {

    /**
     * Caps each of three loops at 10 passes: the outer dispersion rounds, the reweighting
     * iterations, and the step halvings inside each iteration.
     */
    private static final int MAX_ITERATIONS = 10;
    /**
     * Absolute change in total deviance below which the reweighting loop stops.
     */
    private static final double TOLERANCE = 0.00000001;
    /**
     * The deviance may rise by up to this much after a beta update before the step is halved.
     */
    private static final double LINE_SEARCH_TOLERANCE = 0.01;

    private static final int MAXIMUM_DISPERSION_ITERATIONS = 100;
    /**
     * Change in the dispersion estimate between outer rounds below which alternation stops.
     */
    private static final double DISPERSION_TOLERANCE = 0.000001;
    /**
     * Lower and upper bounds of the interval Brent searches for the dispersion.
     */
    private static final double MINIMUM_DISPERSION = 0.001;
    private static final double MAXIMUM_DISPERSION = 10;
    private final List<String> coefficientNames;

    private final double[] measurement;
    private final double[][] x;
    private final double[] offset;

    /**
     * beta starts as zeros and is replaced by each updateBeta; mu and z stay null until
     * setupSolver runs.
     */
    private double[] beta;
    private double[] mu;
    private double[] z;
    /**
     * Starts at 0.1 and feeds the family's variance, deviance and weights; it changes only in
     * updateDispersionEstimate.
     */
    private double dispersion;

    private final GlmFamily family;
    private final GlmLink link;

    private final String name;

    private final Random random;

    public GlmSolver(final Responses y, final DesignMatrix dmx, final double[] offset, final GlmFamily family, final GlmLink link) {

        // The fixed seed makes salting repeatable, so the same inputs give the same starting point
        // and fit.
        random = new Random( 98 );
        dispersion = 0.1;

        try {
            if ( !dmx.isNonSingular() ) {
                throw new IllegalArgumentException( "The design matrix is singular. Check that no combinations of factors are linearly correlated." );
            }
            this.family = family;
            this.link = link;

            measurement = y.getValues();
            this.coefficientNames = dmx.getCoefficientNames();
            this.x = dmx.getDesignMatrix();
            if ( offset == null ) {
                // A zero offset leaves eta equal to X times beta.
                this.offset = new double[ measurement.length ]; // Default value of offset will be zero
            } else {
                this.offset = offset.clone();
            }
            // beta has one entry per design-matrix column; an empty design matrix fails here on
            // x[0].
            beta = new double[ x[ 0 ].length ];

            name = y.getName();
            // Runs after every field it reads has been assigned.
            validateInput();

        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

    }

    public GlmSolver(final Responses y, final DesignMatrix dmx, final GlmFamily family, final GlmLink link) {
        this( y, dmx, null, family, link );
    }

    /**
     * Checks that input data is of valid form.
     * <p>
     * Ensures that correct number of measurements and correct number of offsets
     * compared to samples and measurements, respectively. If that is not the
     * case, an {@link IllegalArgumentException} is thrown.
     */
    private void validateInput() {
        try {
            // Each design-matrix row is one sample and needs exactly one measurement.
            if ( measurement.length != x.length ) {
                throw new IllegalArgumentException( String.format( "Expected one measurement per sample, but found %d measurements for %d samples",
                                measurement.length, x.length ) );
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

        try {
            if ( offset.length != measurement.length ) {
                throw new IllegalArgumentException( String.format( "Expected one offset per measurement, but found %d offsets for %d measurements",
                                offset.length, measurement.length ) );

            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

    }

    /**
     * Builds starting values from the data alone: salted measurements become mu, the link maps
     * them to eta, and z is eta with the offset removed.
     */
    private void setupSolver() {
        // Determine initial mu by salting the data
        mu = Arrays.stream( measurement ).map( mu -> salt( mu ) ).toArray();
        // Derive corresponding eta from salted data
        final double[] initEta = Arrays.stream( mu ).map( mu -> link.getEta( mu ) ).toArray();
        // Update eta to account for offset
        try {
            // Removing the offset makes z comparable with X times beta; calculateEta adds the
            // offset back.
            for ( int i = 0; i < initEta.length; i++ ) {
                initEta[ i ] = initEta[ i ] - offset[ i ];
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }
        // The first updateBeta regresses this z on x to get its beta.
        z = initEta.clone();
    }

    /**
     * Solves GLM
     */
    public void solveGlm() {
        try {
            // Each call resets mu and z from the data, but beta keeps the value from any earlier
            // fit.
            setupSolver();

            if ( family.supportsDispersion() ) {
                solveGlmWithDispersion();
            } else {
                solveGlmIteration();
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

    }

    /**
     * Alternates a full beta fit at the current dispersion with re-estimating the dispersion at
     * the fitted beta.
     */
    private void solveGlmWithDispersion() {

        int iterations = 0;
        double oldBetaDispersionDiff = Double.POSITIVE_INFINITY;

        try {
            while ( ( Math.abs( oldBetaDispersionDiff ) > DISPERSION_TOLERANCE ) && ( iterations < MAX_ITERATIONS ) ) {
                iterations += 1;
                solveGlmIteration();

                final double oldDispersion = dispersion;

                updateDispersionEstimate();
                // Signed change; the loop condition takes its absolute value.
                oldBetaDispersionDiff = dispersion - oldDispersion;
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

    }

    /**
     * Reweighting loop: solve for beta, halve the step if deviance rose, then refresh mu and z
     * from the accepted beta for the next pass.
     */
    private void solveGlmIteration() {
        int iterations = 0;
        // Captured once before the loop, so step halving always shrinks toward the beta held on
        // entry, not the previous iteration's beta.
        final double[] initialBeta = beta.clone();
        double oldDevianceDiff = Double.POSITIVE_INFINITY;

        try {
            while ( ( Math.abs( oldDevianceDiff ) > TOLERANCE ) && ( iterations < MAX_ITERATIONS ) ) {
                iterations += 1;
                double currentDeviance = calculateTotalDeviance( dispersion );
                double prevDeviance = currentDeviance;
                beta = updateBeta();
                final double[] newBeta = beta.clone();
                currentDeviance = calculateTotalDeviance( dispersion );

                double fractionOfStep = 1;
                int lineSearchIterations = 0;
                // Halving gives fractions 0.5, 0.25, and so on down to 1/1024; with an entry beta
                // of 0 and a new beta of 2 the first tries are 1 and then 0.5.
                while ( ( currentDeviance - prevDeviance > LINE_SEARCH_TOLERANCE ) && ( lineSearchIterations < MAX_ITERATIONS ) ) {
                    lineSearchIterations++;
                    fractionOfStep /= 2;
                    // Take only half as long a step
                    for ( int i = 0; i < beta.length; i++ ) {
                        beta[ i ] = initialBeta[ i ] + fractionOfStep * ( newBeta[ i ] - initialBeta[ i ] );
                    }
                    currentDeviance = calculateTotalDeviance( dispersion );
                }

                // Measured after the line search, so convergence compares deviance before the
                // update with the accepted step.
                oldDevianceDiff = Math.abs( prevDeviance - currentDeviance );

                final double[] iterationEta = calculateEta();
                mu = updateMu( iterationEta );
                for ( int i = 0; i < measurement.length; i++ ) {
                    // Linearized working response, eta plus g'(mu) times the residual, minus the
                    // offset so the next regression targets X times beta alone.
                    z[ i ] = iterationEta[ i ] + link.getDerivG( mu[ i ] ) * ( measurement[ i ] - mu[ i ] ) - offset[ i ];
                }

            }
        } catch ( final IllegalArgumentException e1 ) {
            throw passException( e1 );
        }
    }

    /**
     * Multiplies by a factor in [0.9995, 1.0005), so 10 becomes a value between 9.995 and 10.005.
     * Clamping before and after keeps the result inside the link domain; under LOG a zero count
     * becomes 0.00001, so its log is finite.
     */
    double salt(final double mu) {
        final double muInDomain = link.restrictMuToDomain( mu );
        final double newMu = random.nextDouble() * 0.001 + 0.9995;
        return link.restrictMuToDomain( muInDomain * newMu );
    }

    private double[] updateMu(final double[] eta) {
        return Arrays.stream( eta ).map( eta1 -> link.getMu( eta1 ) ).toArray();
    }

    /**
     * Solves (X^T W X) beta = X^T W z with an LU decomposition, using weights from the current mu
     * and dispersion.
     */
    private double[] updateBeta() {
        final double[] weights = calculateWeightMatrix( mu, dispersion );
        final double[] xWz = calculateXWz( weights, z );
        final double[][] xtwx = calculateFisherInformationMatrix( weights );

        final Array2DRowRealMatrix invertMatrix = new Array2DRowRealMatrix( xtwx, false );
        final DecompositionSolver solver = new LUDecomposition( invertMatrix ).getSolver();
        return solver.solve( new ArrayRealVector( xWz, false ) ).toArray();
    }

    /**
     * Brent maximizes the log-likelihood over the dispersion alone; beta stays fixed because the
     * objective reads the current beta through calculateEta.
     */
    private void updateDispersionEstimate() {
        if ( family.supportsDispersion() ) {
            final UnivariateOptimizer brentOptimizer = createBrentOptimizer();
            final SearchInterval dispersionSearchInterval = dispersionSearchInterval();

            final UnivariateObjectiveFunction objectiveFunction = new UnivariateObjectiveFunction(
                            ( final double dispersionGuess ) -> calculateTotalLogLikelihood( dispersionGuess ) );

            dispersion = brentOptimizer.optimize( MaxEval.unlimited(), objectiveFunction, GoalType.MAXIMIZE, dispersionSearchInterval ).getPoint();
        }

    }

    /**
     * X^T W X with W diagonal: each column of the transposed matrix is scaled by its sample weight
     * before multiplying by x.
     */
    private double[][] calculateFisherInformationMatrix(final double[] weights) {
        return GlmSolverUtils.multiplyMatrix( GlmSolverUtils.multiplyDiagonalMatrix( MathArrayTools.transpose( x ), weights ), x );
    }

    private double[] calculateXWz(final double[] weights, final double[] tempZ) {
        return GlmSolverUtils.multiplyMatrixVector( GlmSolverUtils.multiplyDiagonalMatrix( MathArrayTools.transpose( x ), weights ), tempZ );
    }

    /**
     * Weight w_i = 1 / (phi * V(mu_i, dispersion) * g'(mu_i)^2); under the LOG link g'(mu) = 1/mu,
     * so w_i = mu_i^2 / (phi * V).
     */
    private double[] calculateWeightMatrix(final double[] mu, final double dispersion) {
        return Arrays.stream( mu ).map( mui -> 1 / ( family.getPhi() * family.getV( mui, dispersion ) * Math
                        .pow( link.getDerivG( mui ), 2 ) ) ).toArray();
    }

    /**
     * eta = X beta + offset, one entry per sample, computed from the current beta.
     */
    private double[] calculateEta() {
        final double[] eta = GlmSolverUtils.multiplyMatrixVector( x, beta );
        try {
            for ( int i = 0; i < eta.length; i++ ) {
                eta[ i ] = eta[ i ] + offset[ i ];
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }

        return eta;
    }

    /**
     * Uses the current beta; the argument only changes the family's per-sample terms, which is
     * what lets Brent vary it alone.
     */
    public double calculateTotalLogLikelihood(final double dispersion) {
        double loglikelihood = 0.0;

        final double[] iterationEta = calculateEta();

        for ( int i = 0; i < measurement.length; i++ ) {
            final double iterationMu = link.getMu( iterationEta[ i ] );
            loglikelihood += family.logLikelihood( measurement[ i ], iterationMu, dispersion );
        }
        return loglikelihood;
    }

    /**
     * Subtracts half the log-determinant of the Fisher information at the same dispersion from the
     * plain log-likelihood.
     */
    public double calculateTotalPenalizedLogLikelihood(final double dispersion) {
        return calculateTotalLogLikelihood( dispersion ) - getLogDetTerm( dispersion );
    }

    /**
     * This function returns the term <i>1/2 log det I(theta)</i>, where
     * <i>I(theta)</i> is the Fisher information matrix.
     *
     * @param dispersion the dispersion in which to evaluate the Fisher
     *            information matrix <i>I(theta)</i>
     * @return <i>1/2 log det I(theta)</i>
     */
    private double getLogDetTerm(final double dispersion) {

        final double[] grandIterationMu = updateMu( calculateEta() );
        final double[] weights = calculateWeightMatrix( grandIterationMu, dispersion );
        final double[][] xtwx = calculateFisherInformationMatrix( weights );

        // Q is orthogonal, so |det| is the product of |R_ii|; summing their logs avoids overflow
        // in the product.
        final RealMatrix matrixR = new QRDecomposition( new Array2DRowRealMatrix( xtwx, false ) ).getR();

        double logDet = 0;

        for ( int i = 0; i < matrixR.getColumnDimension(); i++ ) {
            logDet += Math.log( Math.abs( matrixR.getEntry( i, i ) ) );
        }

        return 1. / 2 * logDet;

    }

    /**
     * Also called from the reweighting loop, so it recomputes eta and mu from beta each time
     * instead of using the stored mu.
     */
    double calculateTotalDeviance(final double dispersion) {
        double deviance = 0.0;

        final double[] iterationEta = calculateEta();

        for ( int i = 0; i < measurement.length; i++ ) {
            final double iterationMu = link.getMu( iterationEta[ i ] );
            deviance += family.deviance( measurement[ i ], iterationMu, dispersion );
        }
        return deviance;
    }

    /**
     * Returns the estimate without storing it; it can be passed to getCoefficients(double).
     */
    public double getPenalizedDispersionEstimate() {
        final UnivariateOptimizer brentOptimizer = createBrentOptimizer();
        final SearchInterval dispersionSearchInterval = dispersionSearchInterval();
        final UnivariateObjectiveFunction objectiveFunction = new UnivariateObjectiveFunction(
                        ( final double dispersionGuess ) -> calculateTotalPenalizedLogLikelihood( dispersionGuess ) );

        return brentOptimizer.optimize( MaxEval.unlimited(), objectiveFunction, GoalType.MAXIMIZE, dispersionSearchInterval ).getPoint();
    }

    private SearchInterval dispersionSearchInterval() {
        return new SearchInterval( MINIMUM_DISPERSION, MAXIMUM_DISPERSION );
    }

    private UnivariateOptimizer createBrentOptimizer() {
        // Relative tolerance is the square root of machine epsilon and absolute tolerance 1e-7;
        // the checker stops after 100 iterations or a change below 1e-14.
        return new BrentOptimizer( Math.sqrt( MathTools.machineEpsilonDouble() ), ( double ) 1e-7,
                        GlmSolverUtils.brentDispersionChecker( 1e-14, 1e-14, 100 ) );
    }

    public List<GlmCoefficient> getCoefficients() {
        return getCoefficients( dispersion );
    }

    public List<GlmCoefficient> getCoefficients(final double dispersion) {
        final List<GlmCoefficient> coefficients = new ArrayList<>();
        // Uses the stored mu from the last fit, not a mu recomputed from beta, together with the
        // given dispersion.
        final double[] stderrors = calculateCoefficientStandardErrors( dispersion );

        try {

            for ( int i = 0; i < beta.length; i++ ) {
                // Pairs the i-th column name with the i-th coefficient, relying on one name per
                // design-matrix column.
                coefficients.add( new GlmCoefficient( coefficientNames.get( i ), beta[ i ], stderrors[ i ] ) );
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }
        return coefficients;
    }

    private double[] calculateCoefficientStandardErrors(final double dispersion) {
        final double[] weights = calculateWeightMatrix( mu, dispersion );
        final double[][] fisherInformationMatrix = calculateFisherInformationMatrix( weights );
        // The covariance matrix is the inverse of the Fisher information; a singular matrix makes
        // this call throw.
        final RealMatrix covmatrix = MatrixUtils.inverse( new Array2DRowRealMatrix( fisherInformationMatrix, false ) );

        final double[] stderrors = new double[ fisherInformationMatrix.length ];

        try {
            for ( int i = 0; i < stderrors.length; i++ ) {
                stderrors[ i ] = Math.sqrt( covmatrix.getEntry( i, i ) );
            }
        } catch ( final IllegalArgumentException e ) {
            throw passException( e );
        }
        return stderrors;
    }

    @Override
    public String toString() {
        return "GlmSolverFisher [ name=" + name + ", beta=" + Arrays.toString( beta ) + ",measurement=" + Arrays
                        .toString( measurement ) + "]";
    }

    public String getName() {
        return name;
    }

    /**
     * Returns its argument unchanged, so each call site rethrows the same exception.
     */
    private static IllegalArgumentException passException(final IllegalArgumentException e) {
        return e;
    }

}
