/*
 * Fits a straight line of rlr against log base coverage over a list of target model data and keeps
 * its slope and intercept. When the fit is impossible or undefined, calculate returns the shared
 * zero line NULL_REGRESSION instead, so callers always get usable numbers.
 */
package com.zalvevio.plugins.cnvdetection.statistics;

import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class CnvRegression {

    private final double slope;
    private final double intercept;

    /**
     * Shared zero-slope, zero-intercept fallback returned for degenerate input.
     */
    public static final CnvRegression NULL_REGRESSION = new CnvRegression(0.0, 0.0);

    public static CnvRegression calculate(List<CnvTargetModelData> modelData) {
        double[][] data = convertToArray(modelData);
        // Zero or one point cannot define a line, so the zero fallback is used.
        if (data.length > 1) {
            SimpleRegression reg = new SimpleRegression();
            reg.addData(data);
            CnvRegression cnvRegression = new CnvRegression(reg.getSlope(), reg.getIntercept());
            // SimpleRegression yields NaN when the x values have no spread, e.g. every target has
            // the same log base coverage.
            if (Double.isNaN(reg.getSlope()) || Double.isNaN(reg.getIntercept())) {
                return NULL_REGRESSION;
            }
            return cnvRegression;
        } else {
            return NULL_REGRESSION;
        }

    }

    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }

    private CnvRegression(double slope, double intercept) {
        this.slope = slope;
        this.intercept = intercept;
    }

    private static double[][] convertToArray(List<CnvTargetModelData> modelData) {
        List<double[]> dataList = new ArrayList<double[]>();
        for (CnvTargetModelData model : modelData) {
            // Column 0 is the regression's x (log base coverage), column 1 its y (rlr).
            dataList.add(new double[]{model.getLogBaseCoverage(), model.getRlr()});
        }
        return dataList.toArray(new double[0][]);
    }

}
