/*
 * Pairs a substitution model with the log-likelihood its fitted tree reached.
 */
package com.zalvevio.progene.base.algo.modeltest;

class ModelTestResult {

    SubstitutionModel model;
    double logLikelihood;

    ModelTestResult(double logLikelihood, SubstitutionModel model) {
        this.logLikelihood = logLikelihood;
        this.model = model;
    }

}
