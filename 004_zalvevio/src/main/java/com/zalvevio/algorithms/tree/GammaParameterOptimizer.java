/*
 * Fits the gamma rate-variation shape parameter by minimizing the negated log-likelihood of a
 * TreeLogLikelihoodCalculator, and each evaluation writes the trial value into that shared
 * calculator before reading the likelihood.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;

public class GammaParameterOptimizer extends NumericalFunction {


	private TreeLogLikelihoodCalculator likelihoodCalculator;

	public GammaParameterOptimizer(TreeLogLikelihoodCalculator likelihoodCalculator) {
		super(1);
		this.likelihoodCalculator = likelihoodCalculator;


	}

	@Override
	public double evaluate(double[] param) {

		double[] newParam = new double[param.length];
		// The minimizer works on the square root, so any trial maps to a non-negative shape, e.g.
		// -1.5 gives 2.25.
		newParam[0] = param[0] * param[0];
		likelihoodCalculator.setGammaDistributionParameter(newParam[0]);
		return -likelihoodCalculator.getLogLikelihoodIncludingRateVariation();
	}

	public double optimizeGammaParameter() {
		Minimizer min = new Minimizer();
		double[] param = new double[]{Math.sqrt(likelihoodCalculator.getGammaDistributionParameter()) };
		param = min.minimize(this, param);
		double newParam = param[0] * param[0];
		return newParam;
	}
}
