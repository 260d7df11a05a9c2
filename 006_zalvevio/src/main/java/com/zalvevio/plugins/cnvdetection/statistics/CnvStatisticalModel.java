/*
 * Immutable holder for a fitted model: mean and standard deviation as functions of log coverage,
 * plus the regression used to adjust rlr values before they are compared with the model.
 */
package com.zalvevio.plugins.cnvdetection.statistics;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class CnvStatisticalModel {
    final UnivariateFunction meanModel;
    final UnivariateFunction stdModel;
    final CnvRegression regression;

    public CnvStatisticalModel(UnivariateFunction meanModel, UnivariateFunction stdModel, CnvRegression regression) {

        this.meanModel = meanModel;
        this.stdModel = stdModel;
        this.regression = regression;
    }

    public UnivariateFunction getMeanModel() {
        return meanModel;
    }

    public UnivariateFunction getStdModel() {
        return stdModel;
    }

    public CnvRegression getRegression() {
        return regression;
    }
}
