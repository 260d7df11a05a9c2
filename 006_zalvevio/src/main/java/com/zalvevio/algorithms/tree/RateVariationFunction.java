package com.zalvevio.algorithms.tree;

import com.zalvevio.api.clc.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;

public class RateVariationFunction extends NumericalFunction {
	// Used to calculate the log-likelihood
	private TreeLogLikelihoodCalculator calculator;
	
	public RateVariationFunction (TreeLogLikelihoodCalculator calculator) {
		// There is a single variable, whose square is the gamma parameter.
		super(1);
		this.calculator = calculator;
	}
	@Override
	public double evaluate(double[] x) {
		double[] y = new double[x.length];
		y[0] = x[0] * x[0]; // To guarantee non-negative arguments
		calculator.setGammaDistributionParameter(y[0]);
		// The log-likelihood is negated because Minimizer minimizes, so its minimum is the
		// maximum-likelihood gamma.
		return -calculator.getLogLikelihoodIncludingRateVariation();
	}
	
	/** Calculates the gamma parameter at the minimum found by
	 *  minimize. 
	 * @return the minimized gamma parameter
	 */
	public double getGammaParameterMaximizingLogLikelihood() {
		// The search starts at the square root of the current parameter, so that squaring
		// reproduces it: 0.25 starts at 0.5. evaluate also overwrites the calculator's gamma
		// parameter, so afterwards the calculator holds the last value evaluated.
		Minimizer minimizer = new Minimizer();
		// No support for \leq and \geq, so do search for square root and square transformation
		double[] min = minimizer.minimize( this, new double[] {Math.sqrt(calculator.getGammaDistributionParameter())});
		// The result is squared back from the search variable to the gamma parameter.
		return min[0] * min[0];
	}
}
