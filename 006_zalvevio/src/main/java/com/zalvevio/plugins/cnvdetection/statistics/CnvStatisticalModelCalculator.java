/*
 * Builds a coverage-dependent statistical model from normal-karyotype targets and scores targets
 * against it. calculateStatisticalModels fits the rlr regression, writes each target's adjusted
 * rlr, bins the targets and models standard deviation by log coverage, with the mean fixed at
 * zero. calculatePValues then walks every target in a mapper, stores its estimated mean, standard
 * deviation and normal-distribution p-value, and finishes with FDR correction. The model must be
 * built before calculatePValues, which reads its regression and both functions.
 */
package com.zalvevio.plugins.cnvdetection.statistics;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.plugins.cnvdetection.algo.report.CnvReportBuilder;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.tools.CnvMathTools;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinInfo;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinSorted;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class CnvStatisticalModelCalculator {

    /**
     * Chooses between doubled-smaller-tail p-values and upper-tail-only p-values.
     */
    static final boolean TWO_TAILED = true;

    private CnvStatisticalModelCalculator() {
    }

    /**
     * Calculate Statistical models based on the given data
     *
     * @param caseName              passed to the report builders
     * @param normalKaryotypeModelDatas         the data from which to generate the models
     * @param binInfo               instructions to the binning
     * @param modelActivity         not used by this calculation
     * @param reportBuilders        optional report builders used for adding debug output. Can be null.
     * @param p                     passed to the report builders
     * @param algo                  passed to the report builders
     * @return the statistical model
     */
    public static CnvStatisticalModel calculateStatisticalModels(String caseName, List<CnvTargetModelData> normalKaryotypeModelDatas, CnvBinInfo binInfo, Activity modelActivity, CnvReportBuilder[] reportBuilders, CnvDetectionParameters p, Algo algo) {
        CnvRegression regression = CnvRegression.calculate(normalKaryotypeModelDatas);
        // Adjusted rlr is written into every target before the report builders and the binning
        // step receive the list.
        setAdjustedRlr(normalKaryotypeModelDatas, regression);

        if (reportBuilders != null) {
            for (CnvReportBuilder rb : reportBuilders) {
                rb.addStatisticsData(caseName, regression, normalKaryotypeModelDatas, p, algo);
            }
        }
        // The binning result drives the standard deviation model.
        CnvBinSorted.CnvBinData[] binData = CnvBinSorted.calculateWithAdjustedRlr(normalKaryotypeModelDatas, binInfo);
        UnivariateFunction stDevModel = modelStdDev(binData);
        UnivariateFunction meanModel = modelMean();
        return new CnvStatisticalModel(meanModel, stDevModel, regression);
    }

    /**
     * Returns 0 for every coverage, so each p-value measures how far the adjusted rlr lies from
     * zero.
     */
    private static UnivariateFunction modelMean() {
        UnivariateFunction meanModel = new UnivariateFunction() {
            public double value(double x) {
                return 0.0;
            }
        };
        return meanModel;
    }

    /**
     * Models the per-bin standard deviation of adjusted rlr against each bin's log coverage.
     */
    public static UnivariateFunction modelStdDev(CnvBinSorted.CnvBinData[] binData) {
        UnivariateFunction stDevModel = modelStDev(binData, new CnvBinDataValueProvider() {
            @Override
            double getValue(CnvBinSorted.CnvBinData d) {
                return d.getAdjRlrStdDev();
            }
        });
        return stDevModel;
    }

    /**
     * Calculate p-values for the given set of estimated mean values and estimated standard error values.
     */
    public static void calculatePValues(CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper, CnvStatisticalModel models, Activity modelActivity) {
        CnvRegression regression = models.getRegression();
        UnivariateFunction meanModel = models.getMeanModel();
        UnivariateFunction stDevModel = models.getStdModel();
        int cnt = 0;
        int processed = 0;
        int max = targetLevelCnvChromosomeDataMapper.size();
        java.util.Iterator<CnvTargetModelData> iter = targetLevelCnvChromosomeDataMapper.getModelDataIterator();
        while (iter.hasNext()) {
            // Progress is reported once every 1001 targets: cnt reaches 1000 on the 1000th target
            // and triggers on the next, so processed values 1000, 2001 and so on are reported.
            if (cnt == 1000) {
                modelActivity.setProgress(processed, max);
                cnt = 0;
            } else {
                cnt++;
            }
            processed++;

            CnvTargetModelData data = iter.next();
            // Targets flagged as not statistically useful get their adjusted rlr computed here
            // from the model's regression.
            if (!data.isStatisticallyUseful()) {
                data.calculateAdjustedRlr(regression);
            }
            // Low-coverage targets get NaN for mean, std and p-value, so the FDR step skips them.
            if (!data.isLowCoverage()) {
                double std = stDevModel.value(data.getLogBaseCoverage());
                double mean = meanModel.value(data.getLogBaseCoverage());
                data.setMeanEst(mean);
                data.setStdEst(std);
                // NormalDistribution rejects a non-positive standard deviation, and the linear
                // model can fall below zero outside the binned range, so such targets get a NaN
                // p-value.
                if (std <= 0.0) {
                    data.setPValue(Double.NaN);
                } else {
                    NormalDistribution dist = new NormalDistribution(mean, std);
                    double x = data.getAdjustedRlr();
                    if (TWO_TAILED) {
                        // Doubles the smaller tail; e.g. mean 0, std 1, x = -1.96 gives a
                        // cumulative probability of about 0.025 and a p-value of about 0.05.
                        if (x <= mean) {
                            data.setPValue(dist.cumulativeProbability(x) * 2);
                        } else {
                            data.setPValue((1 - dist.cumulativeProbability(x)) * 2);
                        }
                    } else {
                        data.setPValue(1 - dist.cumulativeProbability(x));
                    }
                }
            } else {
                data.setMeanEst(Double.NaN);
                data.setStdEst(Double.NaN);
                data.setPValue(Double.NaN);
            }
        }

        // Runs only after every p-value is set, because the correction sees the whole set of
        // non-NaN values at once.
        CnvMathTools.fDRCorrectModelDatas(targetLevelCnvChromosomeDataMapper);

        modelActivity.setProgress(1.0);

    }

    private static void setAdjustedRlr(List<CnvTargetModelData> modelData, CnvRegression regression) {
        for (CnvTargetModelData d : modelData) {
            d.calculateAdjustedRlr(regression);
        }
    }

    /**
     * Chooses the model by bin count: one bin gives a constant, two or three bins give a
     * straight-line fit, and four or more give an exponential decay fit.
     */
    private static UnivariateFunction modelStDev(CnvBinSorted.CnvBinData[] binData, CnvBinDataValueProvider dataProvider) {
        UnivariateFunction stDevModel;
        int numBins = binData.length;
        // An empty bin array cannot support any model.
        if (numBins < 1) {
            throw new IllegalArgumentException("The number of bins cannot be less than 1");
        } else if (numBins == 1) {
            final CnvBinSorted.CnvBinData data = binData[0];
            stDevModel = new UnivariateFunction() {

                public double value(double x) {
                    return dataProvider.getValue(data);
                }
            };
        } else if (numBins < 4) {
            double[][] data = new double[binData.length][2];
            for (int i = 0; i < binData.length; i++) {
                data[i][0] = binData[i].getLogCoverage();
                data[i][1] = dataProvider.getValue(binData[i]);
            }
            SimpleRegression reg = new SimpleRegression();
            reg.addData(data);
            final double m = reg.getSlope();
            final double c = reg.getIntercept();
            stDevModel = new UnivariateFunction() {
                public double value(double x) {
                    return m * x + c;
                }
            };

        } else {
            stDevModel = exponentialDecayModel(binData, dataProvider);
        }
        return stDevModel;
    }

    /**
     * Lets one model-fitting routine work on whichever per-bin value the caller selects.
     */
    private abstract static class CnvBinDataValueProvider {
        abstract double getValue(CnvBinSorted.CnvBinData binData);
    }

    /**
     * Fits y = a*exp(k*x) by regressing log y on x, so a = exp(intercept) and k = slope. For
     * example, an intercept of ln 0.4 and a slope of -0.1 give 0.4*exp(-0.5), about 0.243, at x =
     * 5. Each provided value must be positive for its log to be finite.
     */
    private static UnivariateFunction exponentialDecayModel(
            CnvBinSorted.CnvBinData[] binData, CnvBinDataValueProvider dataProvider) {
        double[][] data = new double[binData.length][2];
        for (int i = 0; i < data.length; i++) {
            data[i][0] = binData[i].getLogCoverage();
            data[i][1] = Math.log(dataProvider.getValue(binData[i]));
        }
        if (data.length > 1) {
            SimpleRegression reg = new SimpleRegression();
            reg.addData(data);
            // y = a*exp(k*x);
            final double a = Math.exp(reg.getIntercept());
            final double k = reg.getSlope();
            // Only a non-increasing curve is accepted. If deviation rises with coverage, a
            // constant at the median value is used instead.
            if (k <= 0.0) {
                return new UnivariateFunction() {
                    public double value(double x) {
                        return a * Math.exp(k * x);
                    }
                };
            } else {
                return getConstantFunctionMedianY(data);
            }
        } else {
            throw new IllegalArgumentException(
                    "At least 2 points are required for an exponential decay model for statistical deviation.");
        }
    }

    /**
     * Exponentiates the median of the log values. With an even count the percentile averages the
     * two middle logs, so log values of ln 0.2 and ln 0.8 give exp of their average, which is 0.4.
     */
    private static UnivariateFunction getConstantFunctionMedianY(
            double[][] data) {
        double[] y = getColumn(data, 1);
        final double median = Math.exp(StatUtils.percentile(y, 50));
        return new UnivariateFunction() {
            public double value(double x) {
                return median;
            }
        };
    }

    /**
     * Copies one column of an n-by-2 array into its own array.
     */
    private static double[] getColumn(double[][] data, int coord) {
        double[] column = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            column[i] = data[i][coord];
        }
        return column;
    }

}
