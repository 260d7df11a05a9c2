package com.zalvevio.plugins.cnvdetection.tools;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfoTrsIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;

public class CnvMathTools {

    private static final double LOG_2 = Math.log(2.0);

    private CnvMathTools() {
    }

    public static double calculateControlScale(double controlMeanLibrarySize, CnvSampleCoverageInfoTrsIndex.MappingInfo mappingInfo) {
        return calculateControlScale(controlMeanLibrarySize, mappingInfo.getLibrarySize());
    }

    public static double calculateControlMean(CnvSampleCoverageInfo coverageInfo) {
        List<Double> libSizes = new ArrayList<Double>();
        for (CnvSampleCoverageInfoTrsIndex.MappingInfo info : coverageInfo.getControlMappingInfos()) {
            libSizes.add(Double.valueOf(info.getLibrarySize()));
        }
        // Geometric mean of the control library sizes. StatUtils gives NaN for no controls, and 0
        // if any size is 0.
        return calculateGeometricMean(ArrayTools.toDoubleArray(libSizes));
    }

    /**
     * returns the geometric mean of data
     */
    public static double calculateGeometricMean(double[] data) {
        return StatUtils.geometricMean(data);
    }

    /**
     * returns the arithmetic mean of data
     */
    public static double calculateMean(double[] data) {
        return StatUtils.mean(data);
    }

    public static double calculateMedian(double[] data) {
        return StatUtils.percentile(data, 50.0);
    }

    public static double calculatePercentile(double data[], int p) {
        return StatUtils.percentile(data, p);
    }

    /**
     * Estimate the standard deviation of the provided values, by using a robust estimate based on the inter quartile range
     *
     * @param array the values to base the standard deviation on
     * @return the robust estimate
     */
    public static double calculateStdDevEstimateFromIQR(double[] array) {
        double perc75 = calculatePercentile(array, 75);
        double perc25 = calculatePercentile(array, 25);
        double iqr = perc75 - perc25;
        return iqr / 1.349; // For a normal distribution, this inter quartile
        // range corresponds to 1.349 sigma, where sigma is
        // the true std dev
    }

    /**
     * Calculates the logarithm (base 2) of the mean coverage of a target (pr
     * coordinate) and returns this value, or NaN if the mean coverage is zero
     */
    public static double calculateLogTargetCoverage(double[] targetCoverage) {
        double mean = calculateMean(targetCoverage);
        // A zero mean would give -Infinity, so NaN is returned instead. For example, a mean of 8
        // gives 3.
        if (mean == 0.0) {
            return Double.NaN;
        }
        return Math.log(mean) / LOG_2;
    }

    /**
     * Calculates the logarithm (base 2) of the fold change in coverage (number of mapped observations to a specific target) for a number of different targets.
     *
     * @param targetCoverage the mapped reads background coverage per target and case mapped reads coverage per target. Note both arrays must have the same length.
     * @return the logarithm (base 2) of the fold change in coverage for each of the targets. The index of the return array corresponds to index in the input target coverage
     */
    public static double[] calculateLogRatio(Pair<double[], double[]> targetCoverage) {
        // left() holds the case coverage and right() the baseline coverage. right() must be at
        // least as long as left().
        double[] logRatio = new double[targetCoverage.left().length];
        for (int i = 0; i < targetCoverage.left().length; i++) {
            double baseCoverage = targetCoverage.right()[i];
            double caseCoverage = targetCoverage.left()[i];
            // A zero count is replaced by a pseudo-count of 0.5 to keep the ratio finite. Baseline
            // 0 with case 4 gives log2(8) = 3. Baseline 4 with case 0 gives log2(0.125) = -3. Both
            // 0 gives 0.
            if ((baseCoverage == 0) && (caseCoverage == 0)) {
                logRatio[i] = 0.0;
            } else if (baseCoverage == 0 && caseCoverage > 0) {
                logRatio[i] = Math.log(caseCoverage / 0.5) / LOG_2;
            } else if (baseCoverage > 0 && caseCoverage == 0) {
                logRatio[i] = Math.log(0.5 / baseCoverage) / LOG_2;
            } else {
                logRatio[i] = Math.log(caseCoverage / baseCoverage) / LOG_2;
            }
        }
        return logRatio;
    }

    /**
     * @param controlLibrarySum expected total read-count of the control using only
     *                          normal copy number intervals;
     * @param caseLibrarySum    actual total read-count of case using only normal copy
     *                          number intervals;
     * @return double case chromosome coverage scale used to scale read-count by
     */
    static double calculateCaseScale(double controlLibrarySum,
                                     double caseLibrarySum) {
        // A zero case sum returns the neutral scale 1.0 instead of dividing by zero.
        if (caseLibrarySum == 0) {
            return 1.0;
        }
        // The result equals sqrt(control/case). For example, control 400 and case 100 give a
        // geometric mean of 200 and a scale of 2.0.
        double lSpecial = calculateGeometricMean(new double[]{controlLibrarySum, caseLibrarySum});
        return lSpecial / caseLibrarySum;
    }

    /**
     * Calculate a scale to multiply with reads relative to the average control library size
     *
     * @param controlMeanLibrarySize the library size of the nominal control, V
     * @param librarySize            the library size for the run, L
     * @return V / L
     */
    static double calculateControlScale(double controlMeanLibrarySize, double librarySize) {
        // A zero library size returns the neutral scale 1.0. Otherwise, for example, V = 200 and L
        // = 100 give 2.0.
        if (librarySize == 0) {
            return 1.0;
        }
        return controlMeanLibrarySize / librarySize;
    }

    /**
     * Corrected values are matched to targets by iteration order. The mapper must yield the same
     * order as in getPValuesIgnoringNaNs, with no p-value changed in between. Targets with a NaN
     * p-value keep their corrected p-value unset.
     */
    public static void fDRCorrectModelDatas(CnvChromosomeModelDataMapper<CnvTargetModelData> targetLevelCnvChromosomeDataMapper) {
        double[] pValues = getPValuesIgnoringNaNs(targetLevelCnvChromosomeDataMapper);
        double[] correctedPValues = PValueCorrector.getFdrValues(pValues);
        java.util.Iterator<CnvTargetModelData> iter = targetLevelCnvChromosomeDataMapper.getModelDataIterator();
        int i = 0;
        while (iter.hasNext()) {
            CnvTargetModelData next = iter.next();
            if (notNaNPValue(next)) {
                next.setCorrectedPValue(correctedPValues[i++]);
            }
        }
    }

    /**
     * Two passes: the first counts non-NaN p-values so the array is sized exactly, and the second
     * fills it in iteration order.
     */
    private static double[] getPValuesIgnoringNaNs(CnvChromosomeModelDataMapper<? extends CnvModelData> targetLevelCnvChromosomeDataMapper) {
        int nonNaNCnt = 0;
        java.util.Iterator<? extends CnvModelData> iter = targetLevelCnvChromosomeDataMapper.getModelDataIterator();
        while (iter.hasNext()) {
            if (notNaNPValue(iter.next())) {
                nonNaNCnt++;
            }
        }
        double[] pValues = new double[nonNaNCnt];
        iter = targetLevelCnvChromosomeDataMapper.getModelDataIterator();
        int i = 0;
        while (iter.hasNext()) {
            CnvModelData next = iter.next();
            if (notNaNPValue(next)) {
                pValues[i++] = next.getPValue();

            }
        }
        return pValues;
    }

    private static boolean notNaNPValue(CnvModelData data) {
        return !Double.isNaN(data.getPValue());
    }

    public static double calculateCaseScale(CnvChromosomeCoverageInfo info) {
        double baseLineSum = info.getControlTotalNormalChromosomeCoverage();
        double librarySize = info.getCaseTotalNormalChromosomeCoverage();
        return calculateCaseScale(baseLineSum, librarySize);
    }

}
