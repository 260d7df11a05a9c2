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
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariateOptimizer;

/**
 * 
 * Class for solving GLMs (Generalized Linear Models) from 
 * responses and a design matrix. 
 * 
 * The gaussian family solves the problem for a linear model, i.e
 * yi ~ N(&mu;i, &psi;), &mu;i = g^-1(eta),  &eta; = X*&beta;
 * where &psi; is a scale parameter. 
 * Equivalently, yi = g^-1(X*&beta;) + ei where ei are assumed independently distributed
 * random, normal variables with some scale parameter &psi;.
 */
public final class GlmSolver {
	
	/** 
	 * Maximum number of iterations for the fitting loop, the line search
	 * and the dispersion loop.
	 */
	private static final int MAX_ITERATIONS = 10;
	
	/**
	 * Tolerance on the change in deviance for breaking from the iteration loop.
	 */
	private static final double TOLERANCE = 1e-8;
	
	/**
	 * Tolerance to terminate the line search in the case of regression
	 * with dispersion.
	 */
	private static final double LINE_SEARCH_TOLERANCE = 1e-2;
		
	/** 
	 * Maximum number of iterations in solving the dispersion.
	 */
	private static final int MAXIMUM_DISPERSION_ITERATIONS = 100;
	
	/** 
	 * Tolerance on the change in dispersion for breaking from the dispersion loop.
	 */
	private static final double DISPERSION_TOLERANCE = 1e-6;
	
	/**
	 * Lower and upper bounds for the dispersion parameter, used when
	 * optimizing for the dispersion parameter.
	 */
	private static final double MINIMUM_DISPERSION = 1e-3;
	private static final double MAXIMUM_DISPERSION = 10.;
	
	private final List<String> coefficientNames;
	private final double[] measurement, offset;
	private double[] beta, mu, z;
	private final double[][] x;
	private double dispersion = .1;
	private final GlmFamily family;
	private final GlmLink link;
	private final String name;
	
	/**
	 * Uses a fixed seed in order to get the same results/iterations
	 * each time this class is created with the same parameters, ensuring that the results 
	 * are replicable.
	 */
	private final Random random = new Random(98);
	
	/**
	 * Constructor for a GlmSolver without an offset.
	 * 
	 * The solver also expects the design matrix to not be singular
	 * 
	 * @param responses
	 * @param designMatrix
	 * @param family
	 * @param link
	 */
	public GlmSolver(final Responses responses, final DesignMatrix designMatrix, final GlmFamily family, 
			final GlmLink link) {
		this(responses, designMatrix, null, family, link);
	}
	
	/**
	 * Constructor of a GlmSolver, allowing an offset to be specified. This is 
	 * the normal constructor, while the other constructor is for convenience. 
	 * 
	 * @throws IllegalArgumentException if the design matrix is singular
	 * 
	 * @param responses
	 * @param designMatrix
	 * @param offset
	 * @param family
	 * @param link
	 */
	public GlmSolver(final Responses responses, final DesignMatrix designMatrix, 
			final double[] offset, final GlmFamily family, final GlmLink link) {
		
		// The check runs before any field is set, so a singular design never reaches the LU solve
		// in updateBeta.
		if(!designMatrix.isNonSingular())
			throw new IllegalArgumentException("The design matrix is singular. "
					+ "Check that no combinations of factors are linearly correlated.");
		
		try {
			this.family = family;
			this.link = link;
			measurement = responses.getValues();
			coefficientNames = designMatrix.getCoefficientNames();
			x = designMatrix.getDesignMatrix();
			
			// With no offset, a zero offset per measurement is used. A given offset is copied, so
			// later changes to the caller's array do not affect the fit.
			this.offset = offset == null ? new double[measurement.length] : offset.clone();
			// The coefficients start at zero, one per design column. Reading x[0] requires at
			// least one sample row.
			beta = new double[x[0].length];
			name = responses.getName();
			
			// Lengths are checked only after all fields are assigned, because the checks read
			// measurement, x and offset.
			validateInput();
			
		} catch (final IllegalArgumentException e) {
			throw e;
		}
	}

	private void validateInput() {
		if(!(measurement.length == x.length))			
			throw new IllegalArgumentException(String.format("Expected one measurement per sample, "
					+ "but found %d measurements for %d samples", measurement.length, 
					x.length));
		
		if(!(offset.length == measurement.length))
			throw new IllegalArgumentException(String.format("Expected one offset per measurement, "
					+ "but found %d offsets for %d measurements", 
					offset.length, measurement.length));
	}

	/**
	 * Initialize the algorithm to find coefficients &beta;.
	 */
	private void setupSolver() {

		// The first mu comes from the jittered data, not from beta, so the first weights and
		// working response need no fitted model.
		mu = Arrays.stream(measurement).
			map(y -> salt(y)).toArray();
		
		final double[] etas = Arrays.stream(this.mu).
				map(mu -> link.getEta(mu)).toArray();
		
		// The offset is removed so that z is on the X*beta scale that the weighted least squares
		// step fits.
		for(int i = 0; i < etas.length; i++)
			etas[i] -= offset[i];
		
		z = etas.clone();
	}
	
	/**
	 * Solve the GlmSolver. If dispersion is fixed, solve using regular fisher scoring iterations
	 * and if dispersion is non-trivial get the dispersion as well
	 * 
	 */
	public void solveGlm() {
		
		try {
			setupSolver();
			
			if(!family.supportsDispersion())
				solveGlmIteration();
			else
				solveGlmWithDispersion();
		} catch (final IllegalArgumentException e) {
			throw e;
		}
	}
	
	/**
	 * Calculate the dispersion parameter of the family via numeric optimization.
	 * 
	 */
	private void solveGlmWithDispersion() {
		int counter = 0;
		double change = Double.POSITIVE_INFINITY;
		// Beta fitting and dispersion fitting alternate. The loop stops when the dispersion moves
		// by at most 1e-6, or after MAX_ITERATIONS (10) rounds.
		while(Math.abs(change) > DISPERSION_TOLERANCE && counter < MAX_ITERATIONS) {
			counter++;
			solveGlmIteration();
			final double previousDispersion = dispersion;
			updateDispersionEstimate();
			change = dispersion - previousDispersion;
		}
	}

	private void solveGlmIteration() {
		
		int counter = 0;
		// This is the point the line search shrinks back toward. It is taken once, before the
		// loop.
		double[] previousBeta = beta.clone();
		double change = Double.POSITIVE_INFINITY;
		// The loop stops when the deviance changes by at most 1e-8, or after 10 steps.
		while(Math.abs(change) > TOLERANCE && counter < MAX_ITERATIONS) {
			counter++;
			// Despite its name, this holds the deviance, where lower is better.
			final double previousLogLikelihood = calculateTotalDeviance(dispersion);
			beta = updateBeta();
			double[] newBeta = beta.clone();
			double newLikelihood = calculateTotalDeviance(dispersion);
			
			double lambda = 1;
			int innerCounter = 0;
			// The step is halved while the deviance rises by more than 0.01. After 10 halvings the
			// step is 1/1024 of the full one, and that beta is kept even if the deviance is still
			// higher.
			while(newLikelihood - previousLogLikelihood > LINE_SEARCH_TOLERANCE && innerCounter < MAX_ITERATIONS) {
				innerCounter++;
				lambda /= 2;
				
				for(int i = 0; i < beta.length; i++)
					beta[i] = previousBeta[i] + lambda * (newBeta[i] - previousBeta[i]);
				
				newLikelihood = calculateTotalDeviance(dispersion);
			}
			// The change is measured after the line search, so it reflects the beta actually kept.
			change = Math.abs(previousLogLikelihood - newLikelihood);
			// Mu and z are refreshed from the kept beta, so the next updateBeta weights match it.
			final double[] newEta = calculateEta();
			mu = updateMu(newEta);
			
			// The working response is z = eta + g'(mu)(y - mu) - offset. Eta includes the offset,
			// so it is subtracted to stay on the X*beta scale.
			for(int i = 0; i < measurement.length; i++)
				z[i] = newEta[i] + link.getDerivG(mu[i]) * (measurement[i] - mu[i]) - offset[i];
		}
	}
	
	/**
	 * Add a uniformly distributed offset to mu, to ensure that any mu in [0,1]
	 * does not have a zero eta in the logit case.
	 * 
	 * @param mu
	 * @return the mu value jittered slightly.
	 */
	double salt(double mu) {
		// Mu is clamped before and after the jitter. The factor lies in [0.9995, 1.0005), so a mu
		// of 1 can become up to 1.0005 and must be clamped again.
		mu = link.restrictMuToDomain(mu);
		// Each call draws from the seeded sequence, so a second solveGlm on the same instance
		// starts from different jitter.
		final double jitteredMu = mu * (.9995 + .001 * random.nextDouble());
		return link.restrictMuToDomain(jitteredMu);
	}
	
	private double[] updateMu(final double[] eta) {
		return Arrays.stream(eta).map(etaValue -> link.getMu(etaValue)).toArray();
	}

	/**
	 * create an updated estimate for beta using the fisher information matrix and 
	 * weight matrix W.
	 * 
	 * ( a step (k) consists of solving one iteration of (19) followed by line search
	 * on (18) or any similar variation )
	 * 
	 * (19): beta^(k+1) = (X^T W(beta^(k)) X)-1 X^T W(beta^(k) * z(beta(^k))),
	 * hence the need for calculation of Fisher information matrix and z.
	 * 
	 * solve the minimization procedure
	 * arg min_{beta} (z(beta^k)-X*beta)^T*W(beta^k)*(z(beta^k)-X*beta)) 
	 * (18): ||z(beta^k)-X*beta||_{W(beta^k)}^2
	 * 
	 * @return the updated beta
	 */
	private double[] updateBeta() {
		// The weights use the current mu and dispersion. They must match the z built from the same
		// mu.
		final double[] w = calculateWeightMatrix(mu, dispersion);
		final double[] xWz = calculateXWz(w, z);
		final double[][] fisherInformationMatrix = calculateFisherInformationMatrix(w);
		
		final RealMatrix matrix = new Array2DRowRealMatrix(fisherInformationMatrix, false);
		final RealVector y = new ArrayRealVector(xWz, false);
		
		// Solves (X^T W X) beta = X^T W z. The solver throws if the information matrix is singular
		// for these weights.
		final LUDecomposition luDecomposition = new LUDecomposition(matrix);
		
		final DecompositionSolver luDecompositionBasedSolver = luDecomposition.getSolver();
		final RealVector solution = luDecompositionBasedSolver.solve(y);
		
		return solution.toArray();
	}
	
	/**
	 * Uses Brent optimization method in order to find the optimal dispersion parameter 
	 * for the currently calculated beta.
	 */
	private void updateDispersionEstimate() {
		if(family.supportsDispersion()) {
			final UnivariateOptimizer optimizer = createBrentOptimizer();
			final SearchInterval searchInterval = dispersionSearchInterval();

			// Only the dispersion varies here. Beta stays fixed while the likelihood is maximised.
			final UnivariateObjectiveFunction f = new UnivariateObjectiveFunction(disp -> calculateTotalLogLikelihood(disp));

			// Evaluations are unbounded. The checker's 100-iteration cap and the tolerances end
			// the search.
			dispersion = optimizer.optimize(new MaxEval(Integer.MAX_VALUE), 
			        f, GoalType.MAXIMIZE,
			        searchInterval).getPoint();
		}
	}
	
	/**
	 * Calculate the 'Fisher' or rather the 'Expected' information matrix: X^TWX
	 * 
	 * @param w the diagonal of the weight matrix W
	 * @return X^TWX
	 */
	private double[][] calculateFisherInformationMatrix(final double[] w) {
		final double[][] temp = GlmSolverUtils.multiplyDiagonalMatrix(MathArrayTools.transpose(x), w);
		
		return GlmSolverUtils.multiplyMatrix(temp, x);
	}
	
	private double[] calculateXWz(final double[] w, final double[] z) {
		final double[][] temp = GlmSolverUtils.multiplyDiagonalMatrix(MathArrayTools.transpose(x), w);
		
		return GlmSolverUtils.multiplyMatrixVector(temp, z);
	}
	
	/**
	 * Create the diagonal of the weight matrix W.
	 * 
	 * @param mu
	 * @param dispersion
	 * @return the diagonal elements of W
	 */
	private double[] calculateWeightMatrix(final double[] mu, final double dispersion) {
		// W_i = 1/(phi * V(mu_i, disp) * g'(mu_i)^2). For example, phi=1, V=2 and g'=0.5 give
		// 1/(1*2*0.25) = 2.
		return Arrays.stream(mu).
				map(m -> 1 / (family.getPhi() * family.getV(m, dispersion) * Math.pow(link.getDerivG(m),  2))).
				toArray();
	}
	
	/**
	 * get &eta;(i) = (X*&beta;)(i) of the linear predictor, plus the offset.
	 * 
	 * @return the linear predictor
	 */
	private double[] calculateEta() {
		// Eta here includes the offset, unlike z.
		final double[] returnEta = GlmSolverUtils.multiplyMatrixVector(x, beta);
		for(int i = 0; i < returnEta.length; i++)
			returnEta[i] += offset[i];
		return returnEta;
	}

	/**
	 * Log likelihood on the unscaled data.
	 * 
	 * @param dispersionParameter
	 * @return the total log likelihood
	 */
	public double calculateTotalLogLikelihood(final double dispersionParameter) {
		double totalLogLikelihood = 0;
		 
		final double[] eta = calculateEta();
		
		for(int i = 0; i < measurement.length; i++)
			totalLogLikelihood += family.logLikelihood(measurement[i], link.getMu(eta[i]), dispersionParameter);

		return totalLogLikelihood;
	}
	
	public double calculateTotalPenalizedLogLikelihood(double dispersionParameter) {
		return calculateTotalLogLikelihood(dispersionParameter) - getLogDetTerm(dispersionParameter);
	}
	
	/**
	 * Half the log of the absolute determinant of the information matrix,
	 * taken from the diagonal of its QR factor R.
	 */
	private double getLogDetTerm(final double dispersionParameter) {
		
		// Mu is recomputed from the current beta instead of read from the field, so any dispersion
		// can be scored for this beta.
		final double[] currentEta = calculateEta();
		final double[] currentMu = updateMu(currentEta);
		final double[] currentW = calculateWeightMatrix(currentMu, dispersionParameter);
		
		final double[][] fisherInformationMatrix = calculateFisherInformationMatrix(currentW);

		final RealMatrix matrix = new Array2DRowRealMatrix(fisherInformationMatrix, false);
		
		final QRDecomposition qrDecomposition = new QRDecomposition(matrix);

		final RealMatrix upperTriangularMatrix = qrDecomposition.getR();

		// Q is orthogonal, so |det| is the product of |R_ii|. For diagonals 2 and 8 the result is
		// 0.5*log(16), about 1.386.
		double result = 0.;
		for(int i = 0; i < upperTriangularMatrix.getColumnDimension(); i++) {
			result += Math.log(Math.abs(upperTriangularMatrix.getEntry(i, i)));
		}
		return .5 * result;
	}

	/**
	 * Deviance of the log likelihood of the model - that is, the log likelihood 
	 * for the saturated model: i.e mu(i) = data(i) minus the resulting log-likelihood  
	 * of the model. 
	 * 
	 * @param dispersionParameter
	 * @return the total deviance
	 */
	double calculateTotalDeviance(final double dispersionParameter) {
		double totalDeviance = 0;
		
		final double[] eta = calculateEta();
		
		for(int i = 0; i < measurement.length; i++)
			totalDeviance += family.deviance(measurement[i], link.getMu(eta[i]), dispersionParameter);
		
		return totalDeviance; 
	}
	
	/**
	 * Uses Brent optimization method in order to return the optimal dispersion parameter 
	 * for the currently calculated beta.
	 */
	public double getPenalizedDispersionEstimate() {

		// Only returns the estimate. The dispersion field is unchanged, so pass the result to
		// getCoefficients(disp).
		final UnivariateOptimizer optimizer = createBrentOptimizer();
		final SearchInterval searchInterval = dispersionSearchInterval();

		final UnivariateObjectiveFunction f = new UnivariateObjectiveFunction(dispersion -> calculateTotalPenalizedLogLikelihood(dispersion));

		return optimizer.optimize(new MaxEval(Integer.MAX_VALUE), 
		        f, GoalType.MAXIMIZE,
		        searchInterval).getPoint();
	}

	private SearchInterval dispersionSearchInterval() {
		
		// The search is bounded to [0.001, 10] and starts at the midpoint. A result at a bound can
		// mean the optimum lies outside.
		return new SearchInterval(MINIMUM_DISPERSION, MAXIMUM_DISPERSION);
	}


	private UnivariateOptimizer createBrentOptimizer() {
		// The relative tolerance is sqrt(machine epsilon), about 1.5e-8. The absolute tolerance is
		// 1e-7.
		return new BrentOptimizer(Math.sqrt(MathTools.machineEpsilonDouble()), 
				DISPERSION_TOLERANCE / 10, GlmSolverUtils.brentDispersionChecker(1e-14, 
						1e-14, MAXIMUM_DISPERSION_ITERATIONS));
	}
	
	public List<GlmCoefficient> getCoefficients() {
		
		// This is 0.1 unless the dispersion loop has run.
		return getCoefficients(dispersion);
	}
	
	public List<GlmCoefficient> getCoefficients(final double disp) {
		final List<GlmCoefficient> coefficients = new ArrayList<>();
		// Uses the mu field, so solveGlm must have run first.
		final double[] standardErrors = calculateCoefficientStandardErrors(disp);
		
		for(int i = 0; i < beta.length; i++) {
			// Names are matched to beta by design column index.
			coefficients.add(new GlmCoefficient(coefficientNames.get(i), beta[i], 
					standardErrors[i]));
		}
		
		return coefficients;
	}

	/**
	 * Standard errors of the calculated beta
	 * 
	 * @return the standard error of each coefficient
	 */
	private double[] calculateCoefficientStandardErrors(double disp) {

		// SE_i = sqrt(inverse(X^T W X)_ii). An inverse diagonal entry of 0.04 gives SE 0.2.
		final double[] weightMatrix = calculateWeightMatrix(mu, disp);
		final double[][] fisherInformationMatrix = calculateFisherInformationMatrix(weightMatrix);

		final RealMatrix matrix = new Array2DRowRealMatrix(fisherInformationMatrix, false);
		// Inversion throws if the information matrix is singular.
		final RealMatrix inverseInformationMatrix = MatrixUtils.inverse(matrix);
		final double[] errors = new double[fisherInformationMatrix.length];

		for(int i = 0; i < errors.length; i++)
			errors[i] = Math.sqrt(inverseInformationMatrix.getEntry(i, i));

		return errors;
	}
	
	@Override
	public String toString() {
		return "GlmSolverFisher [ name=" + name + ", beta=" + Arrays.toString(beta) + 
				",measurement=" + Arrays.toString(measurement) +
				"]";
	}

	public String getName() {
		return name;
	}
}
