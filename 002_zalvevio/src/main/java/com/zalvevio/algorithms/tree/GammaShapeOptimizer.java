/*
 * Finds the gamma rate-variation parameter that maximizes a tree's log-likelihood by minimizing
 * its negative over one variable x. The parameter is x squared, which keeps it non-negative for
 * any x.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.clc.math.functions.Minimizer;
import com.zalvevio.api.clc.math.functions.NumericalFunction;

public class GammaShapeOptimizer extends NumericalFunction {
  private TreeLogLikelihoodCalculator likelihoodCalculator;
  
  public GammaShapeOptimizer(TreeLogLikelihoodCalculator likelihood) {
	super(1);
	likelihoodCalculator = likelihood;
  }

  public double evaluate(double[] params) {
    double[] param = new double[params.length];
    param[0] = params[0] * params[0]; // Ensure positive value.
    likelihoodCalculator.setGammaDistributionParameter(param[0]);
    double loglik = likelihoodCalculator.getLogLikelihoodIncludingRateVariation();
    return -loglik;
  }

  /**
   * Starts from the square root of the current value, so 4.0 gives 2.0, and squares the result, so
   * an argmin of 1.5 returns 2.25. evaluate sets the parameter on the calculator, which is left
   * holding the last value tried.
   */
  public double estimateGammaParameter() {
    Minimizer minimizer = new Minimizer();
    double[] start_values = new double[] {Math.sqrt(likelihoodCalculator.getGammaDistributionParameter())};
    double[] argmin = minimizer.minimize(this, start_values);
    return argmin[0] * argmin[0];
  }

}
