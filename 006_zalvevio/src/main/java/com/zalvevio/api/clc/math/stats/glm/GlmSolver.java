package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.analysis.differentiation.FiniteDifferencesDifferentiator;
import org.apache.commons.math3.analysis.differentiation.UnivariateDifferentiableFunction;
import org.apache.commons.math3.analysis.differentiation.UnivariateFunctionDifferentiator;
import org.apache.commons.math3.distribution.FDistribution;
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
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

/**
 * Generalized linear model (GLM) solver that estimates dispersion as part
 * of the model estimation.
 *
 * Uses the Fisher scoring method.
 */
public final class GlmSolver {
    private static final double EPS_JITTER = 0.0001;
    
    private static final int MAX_ITERATIONS = 100;
    private static final double TOLERANCE = 1e-8; 
    private static final int MAXIMUM_DISPERSION_ITERATIONS = 100;
    private static final double DISPERSION_TOLERANCE = 1e-8;
    private static final double MINIMUM_LOG10_DISPERSION = -3;
    private static final double MAXIMUM_LOG10_DISPERSION = 6;
    private static final double MAX_FRACTION_DATA_TO_DISCARD_DURING_DOWNWEIGHTING = 0.1;  // <1, of the total sample size
    private static final int MAX_OUTLIER_REWEIGHTING_ITERATIONS = 20;
    private static final double WEIGHT_TOLERANCE = 0.01;
    private static final double PROBABILITY_THRESHOLD_TO_BE_OUTLIER = 0.5;

    private final List<String> coefficientNames;
    private final double[] measurement;
    private final double[][] x;
    private final double[] offset;
    private int[] indexesByIncreasingResponse;
    private double[] beta;
    private double[] mu;
    private double[] z;  // predictor
    private double[] observationWeights;  // w_i in the log-likelihood equation

    private double dispersion = 0.1;
    private boolean usedTooManyIterations = false;

    private final GlmFamily family;
    private final GlmLink link;
    private final String name;
    /**
     * A fixed seed gives every new solver the same jitter sequence, so fits of identical input are
     * reproducible.
     */
    private final Random r = new Random(98); // Same seed each time

    /**
     * Create a new Fisher scoring solver for the passed-in data points.
     *
     * @param responses      y_i
     * @param designMatrix   x_ij
     * @param offset        q_i
     * @param family         Distribution family (i.e. Poisson, Normal, ...)
     * @param link           Link function (i.e. identity, log, ...)
     */
    public GlmSolver(
            final Responses responses,
            final DesignMatrix designMatrix,
            final double[] offset,
            final GlmFamily family,
            final GlmLink link
    ) {
        // This is checked before any field is set, so a singular design never yields a solver.
        if (!designMatrix.isNonSingular()) {
            throw new IllegalArgumentException("The design matrix is singular. Check that no combinations of factors are linearly correlated.");
        }
        
        this.family = family;
        this.link = link;
        this.measurement = responses.getValues();
        this.coefficientNames = designMatrix.getCoefficientNames();
        this.x = designMatrix.getDesignMatrix();
        // A null offset means zero for every sample. The clone keeps later caller edits out of the
        // fit.
        this.offset = offset == null ? new double[measurement.length] : offset.clone();
        // Beta has one entry per design column and starts at zero. x[0] requires at least one
        // sample row.
        this.beta = new double[x[0].length];
        this.name = responses.getName();
        // Indexes are sorted by response value, once at construction. A sorted stream is stable,
        // so ties keep their original index order.
        this.indexesByIncreasingResponse = IntStream.range(0, measurement.length).mapToObj(a -> Pair.of(a, measurement[a])).sorted(Pair.rightComparator()).mapToInt(p -> (Integer) p.left()).toArray();

        validateInput();
    }

    /**
     * Create a new Fisher scoring solver for the passed-in data points.
     *
     * Equivalent to no offsets in the input data.
     *
     * @param responses      y_i
     * @param designMatrix   x_ij
     * @param family         Distribution family (i.e. Poisson, Normal, ...)
     * @param link           Link function (i.e. identity, log, ...)
     */
    public GlmSolver(
            final Responses responses,
            final DesignMatrix designMatrix,
            final GlmFamily family,
            final GlmLink link
    ) {
        this(responses, designMatrix, null, family, link);
    }


    /**
     * Check that inputs are consistent.
     */
    private void validateInput() {
        if (measurement.length != x.length) {
            throw new IllegalArgumentException(
                String.format(
                        "Expected one measurement per sample, but found %d measurements for %d samples",
                        measurement.length,
                        x.length
                )
            );
        }

        if (offset.length != measurement.length) {
            throw new IllegalArgumentException(
                    String.format(
                            "Expected one offset per measurement, but found %d offsets for %d measurements",
                            offset.length,
                            measurement.length
                    )
            );
        }
    }

    /**
     * Prepare the variables used to run the gradient descent algorithm.
     */
    private void setupSolver() {
        usedTooManyIterations = false;

        // mu starts near the data, so that the link is evaluated inside its domain rather than at
        // a boundary value such as a zero count.
        mu =
            Arrays.
                stream(measurement).
                map((x) -> salt(x)).
                toArray();
        double[] eta =
            Arrays.
                stream(mu).
                 map((double mu_k) ->
                         link.getEta(mu_k)
                 ).
                 toArray();

        for (int i = 0; i < eta.length; i++) {
            // z is kept on the scale of X beta without the offset. This matches
            // calculateEtaAndUpdateMu, which adds the offset afterwards.
            eta[i] -= offset[i];
        }
        z = eta.clone();
    }

    /**
     * If the chosen family supports estimation of a dispersion parameter theta,
     * parameters mu and theta are estimated iteratively.
     *
     * If the chosen family does not support estimation of a dispersion parameter theta,
     * only the parameters mu are calculated.
     */
    public void solveGlm() {
        setupSolver();
        solveGlmInner();
    }

    private void solveGlmInner() {
        if (!family.supportsDispersion()) {
            solveGlmIteration();
        } else {
            solveGlmWithDispersion();
        }
    }

    /**
     * Provide a dispersion and solve the GLMs. Families that do not support
     * a dispersion cause an IllegalStateException.
     */
    public void solveGlmWithFixedDispersion(final double dispersion) {
        setupSolver();
        // This resets mu and z from the data but keeps beta and any observation weights from
        // earlier calls.
        solveGlmWithFixedDispersionInner(dispersion);
    }

    /**
     * Iteratively resolve the GLM with a fixed dispersion while
     * downweighting outliers.
     *
     * Outlier identification is done using the Cook's distance.
     * In brief, the Cook's distance of each point is calculated and
     * weights are assigned so that higher Cook's distance points
     * get lower weights.
     *
     * The parameter MAX_FRACTION_DATA_TO_DISCARD_DURING_DOWNWEIGHTING
     * controls the maximum amount of downweighting that can be assigned in
     * total to all points.
     */
    public void resolveGlmWithFixedDispersion(final double dispersion) {
        boolean isFirstTimeCalled = observationWeights == null;

        // When weights were set, this is the stored array itself, not a copy. newWeights is always
        // a fresh array, so the comparison is not affected.
        double[] previousWeights = getObservationWeights();
        boolean[] wasGoingDown = new boolean[previousWeights.length];

        for (int iterationCount = 0; iterationCount < MAX_OUTLIER_REWEIGHTING_ITERATIONS; iterationCount++) {
            final double[] newWeights = getWeightsFromDispersion(dispersion);

            // If any points have double-iterated or moved from zero weight to non-zero,
            // we have slipped out of the basin of attraction and the fit is no-good
            boolean anyDifferent = false;
            boolean isInvalid = false;
            for (int i = 0; i < measurement.length; i++) {
                if (Math.abs(newWeights[i] - previousWeights[i]) > WEIGHT_TOLERANCE) {
                    anyDifferent = true;
                }

                // A rise after a recorded fall counts as oscillation and ends reweighting. The
                // same happens for a point going straight from weight 0 back to 1.
                boolean isGoingUp = (newWeights[i] - previousWeights[i] > WEIGHT_TOLERANCE);

                if (wasGoingDown[i] && isGoingUp) {
                    isInvalid = true;
                    break;
                }

                if (newWeights[i] == 1 && previousWeights[i] == 0) {
                    isInvalid = true;
                    break;
                }
            }

            if (!anyDifferent || isInvalid) {
                return;
            }

            // On the first pass of the first call, weights start from implicit ones, so falls are
            // not recorded. A point may therefore rise once afterwards without ending the loop.
            if (iterationCount != 0 || !isFirstTimeCalled) {
                for (int i = 0; i < measurement.length; i++) {
                    wasGoingDown[i] = newWeights[i] - previousWeights[i] < -WEIGHT_TOLERANCE;
                }
            }
            previousWeights = newWeights;
            // The new weights must be stored before re-solving, because calculateWeightMatrix and
            // calculateTotalDeviance read the field.
            observationWeights = previousWeights;

            // There is no setupSolver here, so each refit starts from the current mu, z and beta
            // rather than from the data.
            solveGlmWithFixedDispersionInner(dispersion);
        }
    }

    /**
     * This returns the stored array itself, so caller edits change the fit. It returns a fresh
     * all-ones array when none is set.
     */
    public double[] getObservationWeights() {
        final double[] weights;
        if (observationWeights == null) {
            weights = new double[measurement.length];
            Arrays.fill(weights, 1);
        } else {
            weights = observationWeights;
        }
        return weights;
    }

    /**
     * The array is kept as given, without a copy or a length check.
     */
    public void setObservationWeights(final double[] observationWeights) {
        this.observationWeights = observationWeights;
    }

    private double[] getWeightsFromDispersion(final double dispersion) {
        if (beta == null) {
            throw new IllegalStateException("Cannot resolve the GLM without an existing solution i.e. call solveGlm or solveGlmWithFixedDispersion.");
        }

        double[] observationWeights = new double[measurement.length];

        // mu is set only by setupSolver, so a solve must have run before reweighting.
        final FDistribution fDist = getFDistribution();
        if (fDist != null) {
            final double[] probMoreExtremeByChance = new double[measurement.length];
            final double[] cooksDistance = calculateCooksDistance(dispersion);

            double mostUnlikely = Double.MAX_VALUE;

            for (int i = 0; i < measurement.length; i++) {
                // A large Cook's distance gives a small upper-tail probability under F(p, n - p).
                // Points below 0.5 are treated as outliers.
                final double pCooksDistanceLessThanOrEqualToThis = fDist.cumulativeProbability(cooksDistance[i]);
                probMoreExtremeByChance[i] = 1 - pCooksDistanceLessThanOrEqualToThis;

                if (probMoreExtremeByChance[i] < mostUnlikely) {
                    mostUnlikely = probMoreExtremeByChance[i];
                }
            }

            double totalDownweighting = 0;
            double totalScaledDownweighting = 0;
            final double[] scaledDownweighting = new double[measurement.length];
            for (int i = 0; i < measurement.length; i++) {
                if (probMoreExtremeByChance[i] < PROBABILITY_THRESHOLD_TO_BE_OUTLIER) {
                    double rawDownweight = 1 - probMoreExtremeByChance[i];
                    totalDownweighting += rawDownweight;

                    // Scaling by the smallest tail probability gives the most extreme point a
                    // share of exactly 1 and every other flagged point less. For example, tail
                    // probabilities 0.01 and 0.04 give shares 1 and 0.25, normalised below to 0.8
                    // and 0.2.
                    double scaledDownweight = mostUnlikely / probMoreExtremeByChance[i];
                    totalScaledDownweighting += scaledDownweight;

                    scaledDownweighting[i] = scaledDownweight;
                }
            }

            for (int i = 0; i < measurement.length; i++) {
                // With no flagged point this divides 0 by 0, but those values are never read,
                // because totalDownweighting is then also 0 and the else branch assigns unit
                // weights.
                scaledDownweighting[i] = scaledDownweighting[i] / totalScaledDownweighting;
            }

            // The cap is at least one whole observation, so small samples can still drop a point.
            // For example, n = 5 gives 0.5, raised to 1.
            final double allowedDownweighting = Math.max(1, (MAX_FRACTION_DATA_TO_DISCARD_DURING_DOWNWEIGHTING * measurement.length));
            if (totalDownweighting > 0) {
                for (int i = 0; i < measurement.length; i++) {
                    // Each point gives up its share of the capped total. Continuing the example
                    // with raw total 0.99 + 0.96 = 1.95 and n = 20 (cap 2), weights are 1 -
                    // 1.95*0.8 = -0.56 and 1 - 1.95*0.2 = 0.61. Unflagged points keep weight 1.
                    double observationWeight = 1 - Math.min(totalDownweighting, allowedDownweighting) * scaledDownweighting[i];

                    // Negative and tiny weights are snapped to exactly 0. The zero-to-one check in
                    // resolveGlmWithFixedDispersion depends on this exact value.
                    if (observationWeight < WEIGHT_TOLERANCE) {
                        observationWeights[i] = 0;
                    } else {
                        observationWeights[i] = observationWeight;
                    }
                }
            } else {
                Arrays.fill(observationWeights, 1d);
            }
        } else {
            // In the saturated/ exactly determined model, each point should have
            // weight 1
            observationWeights = new double[measurement.length];
            Arrays.fill(observationWeights, 1d);
        }

        return observationWeights;
    }

    private FDistribution getFDistribution() {
        final int numberOfSamples = this.x.length;
        final int numberOfParameters = this.x[0].length;
        final int denominatorDegreesOfFreedom = numberOfSamples - numberOfParameters;

        // With as many samples as parameters the F distribution has no denominator degrees of
        // freedom. Every point then keeps weight 1.
        if (denominatorDegreesOfFreedom == 0) {
            return null;
        }

        return new FDistribution(
                null, // use default random generator
                numberOfParameters,
                denominatorDegreesOfFreedom
        );
    }

    private void solveGlmWithFixedDispersionInner(final double dispersion) {
        if (!family.supportsDispersion()) {
            throw new IllegalStateException("Cannot specify a dispersion for " + family);
        } else {
            this.dispersion = dispersion;
        }

        solveGlmIteration();
    }

    /**
     * Iteratively solve for the maximum likelihood estimate of the dispersion
     * parameter theta. Solve the GLM using dispersion theta often enough that
     * the change is less than TOLERANCE.
     */
    private void solveGlmWithDispersion() {
        int iterations = 0;
        double deltaDispersion = Double.POSITIVE_INFINITY;

        // Each pass refits beta and mu at the current dispersion, then re-estimates dispersion
        // with mu held fixed. The first pass uses the field's current value, 0.1 unless set
        // earlier.
        while ((Math.abs(deltaDispersion) > TOLERANCE) && iterations < MAXIMUM_DISPERSION_ITERATIONS) {
            iterations++;

            final double oldDispersion = dispersion;
            solveGlmIteration();
            updateDispersionEstimate();
            deltaDispersion = dispersion - oldDispersion;
        }

        // The flag here reflects only the outer dispersion loop and replaces whatever the last
        // inner fit set.
        usedTooManyIterations = false;
        if ((Math.abs(deltaDispersion) > TOLERANCE) && (iterations == MAXIMUM_DISPERSION_ITERATIONS)) {
            usedTooManyIterations = true;
        }
    }

    /**
     * Run Fisher scoring until the deviance converges, calculating
     * coefficients beta and parameters mu.
     */
    private void solveGlmIteration() {
        int iterations = 0;
        double deltaDeviance = Double.POSITIVE_INFINITY;

        usedTooManyIterations = false;
        double[] oldBeta = beta.clone();
        // Starting at infinity guarantees the first full step is accepted without halving.
        double oldDeviance = Double.POSITIVE_INFINITY;
        
        while ((Math.abs(deltaDeviance) > TOLERANCE) && iterations < MAX_ITERATIONS) {
            iterations++;

            beta = updateBeta();
            final double[] newBeta = beta.clone();

            // Update mu.
            double[] eta = calculateEtaAndUpdateMu();
            double newDeviance = calculateTotalDeviance(dispersion);

            // Step back until deviance is decreasing, returning to old beta if
            // necessary.
            double factor = 1;
            int subSteps = 0;
            deltaDeviance = Math.abs(oldDeviance - newDeviance);

            while (newDeviance > oldDeviance && subSteps < MAX_ITERATIONS) {
                subSteps++;
                factor = factor / 2.0;
                for (int i = 0; i < beta.length; i++) {
                    // Each halving moves beta back toward the last accepted value. After k
                    // halvings the step is 2^-k of the proposed change, up to MAX_ITERATIONS
                    // halvings.
                    beta[i] = oldBeta[i] + factor * (newBeta[i] - oldBeta[i]);
                }
                eta = calculateEtaAndUpdateMu();
                newDeviance = calculateTotalDeviance(dispersion);
            }

            // If we've reached the maximum number of trips backwards and the
            // deviance still hasn't stopped decreasing, break.
            if (newDeviance == oldDeviance || subSteps == MAX_ITERATIONS) {
                if (deltaDeviance > TOLERANCE) {
                    usedTooManyIterations = true;
                    break;
                }
            }

            deltaDeviance = Math.abs(oldDeviance - newDeviance);

            // Update z.
            for (int k = 0; k < measurement.length; k++) {
                // This is the working response: eta plus g'(mu)(y - mu). The offset is removed
                // because calculateEtaAndUpdateMu adds it back to X beta.
                z[k] = (
                    eta[k] +
                    this.link.getDerivG(mu[k])*(measurement[k] - mu[k])
                ) - offset[k];
            }
            // Aliasing beta is fine only because updateBeta returns a new array each pass. Writing
            // into beta in place would also overwrite oldBeta.
            oldBeta = beta;
            oldDeviance = newDeviance;
        }

        if (Math.abs(deltaDeviance) > TOLERANCE && iterations == MAX_ITERATIONS) {
            usedTooManyIterations = true;
        }
    }

    /**
     * Used on initialization. Returns a value "Close to, but not equal to x".
     */
    double salt(final double raw) { 
        double softenedMeasurement = link.restrictMuToDomain(raw);
        // This returns 0.9999 times the clamped value plus up to 0.0001 of jitter, clamped again.
        // For example, 100 becomes about 99.99 to 99.9901. The shared generator advances, so
        // repeated setups on one instance get different jitter.
        return link.restrictMuToDomain(0.9999 * softenedMeasurement + EPS_JITTER * r.nextDouble());
    }

    /**
     * Update beta according to Fisher's scoring method.
     */
    private double[] updateBeta() {
        double[] w = calculateWeightMatrix(dispersion);
        double[] numerator = calculateXWz(w, z);
        double[][] divisor = calculateFisherInformationMatrix(w);

        final RealMatrix coefficients = new Array2DRowRealMatrix(divisor, false);
        final DecompositionSolver solver = new LUDecomposition(coefficients).getSolver();
        final double[] beta = solver.solve(
                new ArrayRealVector(numerator, false)
        ).toArray();

        return beta;
    }

    /**
     * Find maximum likelihood estimate of the dispersion parameter theta using
     * Brent's method.
     */
    private void updateDispersionEstimate() {
        if (family.supportsDispersion()) {
            final UnivariateOptimizer optimizer = createBrentOptimizer();
            // The search runs over log10 dispersion from -3 to 6, that is 0.001 to 1e6. It starts
            // at the current dispersion, which must lie inside that range for SearchInterval to
            // accept it.
            final SearchInterval interval = dispersionSearchInterval();

            final UnivariateObjectiveFunction function = new UnivariateObjectiveFunction(
                (double log10dispersion) -> calculateTotalLogLikelihood(Math.pow(10, log10dispersion))
            );

            final UnivariatePointValuePair pair = optimizer.optimize(
                    new MaxEval(Integer.MAX_VALUE),
                    function,
                    GoalType.MAXIMIZE,
                    interval
            );

            dispersion = Math.pow(10, pair.getPoint());
        }
    }

    /**
     * Calculates the Fisher information matrix I_{ts} = sum_i [ w_i x_it x_is ]
     * for the given weight vector w_i.
     */
    private double[][] calculateFisherInformationMatrix(double[] w) {
        return GlmSolverUtils.multiplyMatrix(
                GlmSolverUtils.multiplyTransposeByDiagonalMatrix(this.x, w),
                this.x
        );
    }

    /**
     * Returns the Cook's distance, measurement of the influence of each sample
     * on the coefficients (taking the parameters) in the regression analysis
     * into account.
     */
    public double[] calculateCooksDistance() {
        return calculateCooksDistance(dispersion);
    }

    /**
     * Returns the Cook's distance, measurement of the influence of each sample
     * on the coefficients (taking the parameters) in the regression analysis
     * into account.
     */
    public double[] calculateCooksDistance(final double dispersion) {
        final double[] w = calculateWeightMatrix(dispersion);
        final double[][] hatMatrix = calculateHatMatrix(w);
        final double[] h = new double[hatMatrix.length];
        for (int i = 0; i < hatMatrix.length; i++) {
            h[i] = hatMatrix[i][i];
        }

        final int p = x[0].length;

        final double[] standardizedPearsonResidualSquared = new double[hatMatrix.length];
        for (int i = 0; i < hatMatrix.length; i++) {
            standardizedPearsonResidualSquared[i] = calculatePearsonResidualSquared(i, dispersion) / (1 - h[i]);
        }


        final double[] cooksDistance = new double[hatMatrix.length];

        for (int i = 0; i < hatMatrix.length; i++) {
            // D_i = r_i^2 / (1 - h_i) * h_i / (1 - h_i) / p, where r_i is the Pearson residual
            // scaled by the family variance at this dispersion.
            cooksDistance[i] = (1.0 / p) * standardizedPearsonResidualSquared[i] * (h[i]/(1 - h[i]));
        }

        return cooksDistance;
    }

    private double calculatePearsonResidualSquared(int i, final double dispersion) {
        return Math.pow(measurement[i] - mu[i], 2) / family.getVariance(mu[i], dispersion);
    }

    /**
     * The hat matrix or probability matrix is defined implicitly in the
     * equation
     *
     *                 y_hat = Hy
     *
     *  i.e. the hat matrix puts the "hat" on y.
     *
     * The formula used here is H = W^(1/2)X(X'WX)^(-1)X'W^(1/2) where W
     * is the diagonal weight matrix.
     *
     */
    private double[][] calculateHatMatrix(final double[] w) {
        final double[][] fisherMatrix = calculateFisherInformationMatrix(w);
        final RealMatrix coefficients = new Array2DRowRealMatrix(fisherMatrix, false);

        final double[][] fisherInverse = MatrixUtils.inverse(coefficients).getData();

        final double[] sqrtW = Arrays.stream(w).map((x) -> Math.sqrt(x)).toArray();
        final double[][] sqrtWX = GlmSolverUtils.preMultiplyByDiagonalMatrix(sqrtW, x);

        final double[][] xTSqrtW = GlmSolverUtils.multiplyTransposeByDiagonalMatrix(x, sqrtW);

        return GlmSolverUtils.multiplyMatrix(sqrtWX, GlmSolverUtils.multiplyMatrix(fisherInverse, xTSqrtW));
    }


    /**
     * Calculate X^T W z, used when calculating beta_iter+1 = I^-1 (X^T W z).
     *
     * @param w The weight vector
     * @param z The predictor vector
     */
    private double[] calculateXWz(double[] w, double[] z) {
        return GlmSolverUtils.multiplyMatrixVector(
                GlmSolverUtils.multiplyTransposeByDiagonalMatrix(this.x, w),
                z
        );
    }

    /**
     * Diagonal, n x n weight matrix becomes a length n vector.
     */
    private double[] calculateWeightMatrix(final double dispersion) {
        final double[] weightMatrix = new double[mu.length];

        for (int k = 0; k < mu.length; k++) {
            final double muK = mu[k];
            final double observationWeight = observationWeights == null ? 1 : observationWeights[k];

            // This is the Fisher scoring weight: observation weight / (phi * V(mu) * g'(mu)^2). A
            // missing weight array means every observation weighs 1.
            weightMatrix[k] = observationWeight * 1.0 / (this.family.getPhi() * this.family.getV(muK, dispersion) * Math.pow(link.getDerivG(muK), 2));
        }

        return weightMatrix;
    }

    /**
     * Calculate eta = X beta + offset and update mu_i = g^-1(eta_i) for each i.
     */
    private double[] calculateEtaAndUpdateMu() {
        double[] eta = GlmSolverUtils.multiplyMatrixVector(x, beta);

        for (int i = 0; i < eta.length; i++) {
            eta[i] += offset[i];
            mu[i] = link.getMu(eta[i]);
        }
        return eta;
    }

    /**
     * Calculate the total weighted log-likelihood for the given dispersion,
     * with the observations ordered by increasing response.
     */
    public double calculateTotalLogLikelihood(double dispersion) {
        final boolean useObservationWeights = observationWeights != null;

        final double[] orderedMeasurements = new double[measurement.length];
        final double[] orderedMus = new double[measurement.length];
        final double[] orderedObservationWeights = new double[measurement.length];
        for (int i = 0; i < measurement.length; i++) {
            final int originalIndex = indexesByIncreasingResponse[i];

            orderedMeasurements[i] = measurement[originalIndex];
            orderedMus[i] = mu[originalIndex];
            orderedObservationWeights[i] = useObservationWeights ? observationWeights[originalIndex] : 1;
        }
        // The family always receives observations ordered by increasing response, in the order
        // fixed at construction.
        return family.weightedTotalLogLikelihood(orderedObservationWeights, orderedMeasurements, orderedMus, dispersion);
    }

    /**
     * Log-likelihood penalized by half the log-determinant of the Fisher
     * information matrix.
     */
    public double calculateTotalPenalizedLogLikelihood(double dispersion) {
        return calculateTotalLogLikelihood(dispersion) - getLogDetTerm(dispersion);
    }

    private double getLogDetTerm(double dispersion) {
        final double[][] fisherMatrix = calculateFisherInformationMatrix(calculateWeightMatrix(dispersion));
        final QRDecomposition solver = new QRDecomposition(new Array2DRowRealMatrix(fisherMatrix, false));
        final RealMatrix r = solver.getR();

        double penalizationTerm = 0;

        for (int i = 0; i < r.getColumnDimension(); i++) {
            // The product of |R_ii| from QR equals |det I|, so this sums to log|det I|. Half of it
            // is the penalty.
            penalizationTerm += Math.log(Math.abs(r.getEntry(i, i)));
        }

        return 0.5 * penalizationTerm;
    }

    /**
     * Calculate the total weighted deviance, used to check convergence of
     * the fit.
     */
    double calculateTotalDeviance(final double dispersion) {
        double deviance = 0;
        
        for (int i = 0; i < measurement.length; i++) {
            double observationWeight = observationWeights == null ? 1 : observationWeights[i];
            deviance += observationWeight * family.deviance(measurement[i], mu[i], dispersion);
        }
        
        return deviance;
    }

    /**
     * Return the maximum likelihood estimate of the dispersion.
     */
    public double getDispersionEstimate() {
        if (family.supportsDispersion()) {
            return dispersion;
        } else {
            throw new IllegalStateException("Cannot specify a dispersion for " + family);
        }
    }
    
    public double getPenalizedDispersionEstimate() {
        final UnivariateOptimizer optimizer = createBrentOptimizer();
        final SearchInterval interval = dispersionSearchInterval();

        final UnivariateObjectiveFunction function = new UnivariateObjectiveFunction(
                (double log10dispersion) -> calculateTotalPenalizedLogLikelihood(Math.pow(10, log10dispersion))
        );

        final UnivariatePointValuePair pair = optimizer.optimize(
                new MaxEval(Integer.MAX_VALUE),
                function,
                GoalType.MAXIMIZE,
                interval
        );

        return Math.pow(10, pair.getPoint());
    }

    private SearchInterval dispersionSearchInterval() {
        return new SearchInterval(
                    MINIMUM_LOG10_DISPERSION,
                    MAXIMUM_LOG10_DISPERSION,
                    Math.log10(dispersion)
            );
    }

    /**
     * Create the Brent optimizer used to search for the dispersion.
     */
    private static UnivariateOptimizer createBrentOptimizer() {
        return new BrentOptimizer(
                Math.sqrt(MathTools.machineEpsilonDouble()),
                1e-7,
                GlmSolverUtils.brentDispersionChecker(1e-14, 1e-14, MAXIMUM_DISPERSION_ITERATIONS)
        );
    }

    public List<GlmCoefficient> getCoefficients() {
        return getCoefficients(dispersion);
    }

    public boolean isConverged() {
        return isConverged(true);
    }

    private boolean isConverged(final boolean checkIterations) {
        // Any NaN or infinite coefficient counts as not converged, whatever the iteration flags
        // say.
        boolean isConverged = Arrays.stream(beta).allMatch(Double::isFinite);

        return checkIterations ? isConverged && !usedTooManyIterations : isConverged;
    }

    /**
     * Calculate coefficients from the current model.
     */
    public List<GlmCoefficient> getCoefficients(final double dispersion) {
        final List<GlmCoefficient> coefficientList = new ArrayList<>();
        final double[] standardErrors = calculateCoefficientStandardErrors(dispersion);
        for (int i = 0; i < beta.length; i++) {
            coefficientList.add(new GlmCoefficient(this.coefficientNames.get(i), beta[i], standardErrors[i]));
        }
        return coefficientList;
    }

    private double[] calculateCoefficientStandardErrors(final double dispersion) {
        final double[] w = calculateWeightMatrix(dispersion);

        final double[][] divisor = calculateFisherInformationMatrix(w);
        final RealMatrix divisor2 = new Array2DRowRealMatrix(divisor, false);
        final RealMatrix inverse =  MatrixUtils.inverse(divisor2);

        final double[] standardErrors = new double[divisor.length];
        for (int i = 0; i < standardErrors.length; i++) {
            // Standard errors are the square roots of the diagonal of the inverse Fisher
            // information, at the given dispersion and current observation weights.
            standardErrors[i] = Math.sqrt(inverse.getEntry(i, i));
        }

        return standardErrors;
    }

    /**
     * Standard error of the dispersion from the numerically differentiated
     * log-likelihood. Returns NaN if the fit is not finite or the dispersion
     * lies at the edge of the search interval.
     */
    public double getDispersionStandardError() {
        // Only finiteness of beta is required here, not the iteration flags.
        if (!isConverged(false) || dispersion  < Math.pow(10, MINIMUM_LOG10_DISPERSION) + 2 * DISPERSION_TOLERANCE || dispersion > Math.pow(10, MAXIMUM_LOG10_DISPERSION) - 2 * DISPERSION_TOLERANCE) {
            return Double.NaN;
        }

        final UnivariateFunction uf = x -> calculateTotalLogLikelihood(x);

        // This uses five points with step dispersion/1000. For example, dispersion 0.5 gives step
        // 0.0005, sampling from 0.499 to 0.501.
        final UnivariateFunctionDifferentiator differentiator = new FiniteDifferencesDifferentiator(5, dispersion / 1000);
        final UnivariateDifferentiableFunction completeF = differentiator.differentiate(uf);

        final DerivativeStructure xDS = new DerivativeStructure(1, 2, 0, dispersion);
        final DerivativeStructure yDS = completeF.value(xDS);

        // The negative second derivative of the log-likelihood in dispersion, with mu fixed, is
        // the observed information. A non-positive value yields NaN or infinity.
        double fisherInformation = -1 * yDS.getPartialDerivative(2);

        return Math.sqrt(1 / fisherInformation);
    }

    @Override
    public String toString() {
        return "GlmSolverFisher [ name=" + name + ", beta=" + java.util.Arrays.toString(beta) + ",measurement=" + java.util.Arrays.toString(measurement) + "]";
    }

    public String getName() {
        return name;
    }
}
