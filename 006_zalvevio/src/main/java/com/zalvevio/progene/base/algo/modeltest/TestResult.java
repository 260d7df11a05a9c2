package com.zalvevio.progene.base.algo.modeltest;

/**
 * Test results.
 * 
 */
class TestResult {

	/**
	 * Maximum likelihood of the tested model.
	 */
	double lnL;

	/**
	 * The model tested.
	 */
	SubstitutionModel model;

	/**
	 * Constructor.
	 * 
	 * @param lnL
	 * @param model
	 */
	TestResult(double lnL, SubstitutionModel model) {
		super();
		// Log-likelihood as returned by getLogLikelihood, not the likelihood itself.
		this.lnL = lnL;
		this.model = model;
	}
}
