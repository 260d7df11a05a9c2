package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.MathArrays;

/**
 * The class calculates Bonferroni- and FDR-values given an array of p-values.
 */
public class PValueCorrector {

	private PValueCorrector() {
		// Cannot be instantiated
	}

	/**
	 * Calculates FDR values with independent filtering. The filtering level is chosen as the lowest quantile
	 * of the independent statistic at which the number of significant tests reaches the maximum of the
	 * smoothed number of significant tests minus one standard deviation of the residuals.
	 * <p><br>
	 * Assumes higher values of independentStatistic are better in the sense that their p-values are less likely
	 * to be artifactual (non-uniform).
	 *    
	 * @param targetFdr - FDR level at or below which a test counts as significant
	 * @param pValues - the p values to correct
	 * @param independentStatistic - vector of test statistics for the independent filtering
	 * @return the FDR corrected p values, NaN is put if input was NaN or value was removed during independent filtering
	 */
	public static double[] getFdrValuesFilteredByIndependentStatistic(final double targetFdr, final double[] pValues,
			final double[] independentStatistic) {
		// Both arrays are indexed with the same positions in goodIndexes, so they must line up
		// one-to-one.
		if (pValues.length != independentStatistic.length) {
			throw new IllegalArgumentException("Lengths of pValues and independent filtering statistics must match.");
		}
		// Only positions with a non-NaN p-value take part in filtering and correction. NaN
		// positions come back as NaN through reinsertNaNs.
		int[] goodIndexes = IntStream.range(0, pValues.length).filter(i -> !Double.isNaN(pValues[i])).toArray();
		// If every p-value is NaN, or the input is empty, the input is returned as an unchanged
		// copy.
		if (goodIndexes.length == 0) {
			return pValues.clone();
		}

		// 101 quantile levels: 0.00, 0.01, ..., 1.00, both ends included.
		double[] quantiles = IntStream.rangeClosed(0, 100).mapToDouble(i -> i / 100d).toArray();
		double[] independentStatisticsWithoutNaNs = extractIndexes(independentStatistic, goodIndexes);
		// The statistic is checked only where the p-value is non-NaN. A NaN there would fail every
		// >= threshold comparison, so that test would always be dropped.
		if (Arrays.stream(independentStatisticsWithoutNaNs).anyMatch(Double::isNaN)) {
			throw new IllegalArgumentException("Independent filtering statistic cannot be NaN");
		}

		double[] independentStatisticThresholds = new double[quantiles.length]; //thresholds for the indep. statistic
		double[] significantTests = new double[quantiles.length];
		double[] pValuesWithoutNaNs = extractIndexes(pValues, goodIndexes);
		for (int i = 0; i < quantiles.length; i++) {
			double iQuantile = quantiles[i];
			double iIntependentStatisticThreshold = MathArrayTools.percentile(independentStatisticsWithoutNaNs, iQuantile);

			final double[] iCorrectedValues = fdrsAtOrAboveThreshold(pValuesWithoutNaNs, independentStatisticsWithoutNaNs, 
					iIntependentStatisticThreshold);
			// Tests filtered out at this threshold have NaN FDRs. NaN <= targetFdr is false, so
			// they are never counted.
			final double iNumberOfSignificant = Arrays.stream(iCorrectedValues).filter(x -> x <= targetFdr).count();

			independentStatisticThresholds[i] = iIntependentStatisticThreshold;
			significantTests[i] = iNumberOfSignificant;
		}
		double fDRSFilteredMinIndependentThreshold;
		double optimalQuantile;
		final double numberOfSignificantTargetValue = calculateTargetNumberOfSignificantTests(independentStatisticThresholds, significantTests);
		// The lowest quantile whose count reaches the target is chosen. If no quantile reaches it,
		// quantile 0 is used.
		optimalQuantile = IntStream.range(0, quantiles.length)
				.filter(i -> significantTests[i] >= numberOfSignificantTargetValue)
				.mapToDouble(i -> quantiles[i]).findFirst().orElse((double) 0);
		fDRSFilteredMinIndependentThreshold = MathArrayTools.percentile(independentStatisticsWithoutNaNs, optimalQuantile);
		// Do the final calculation.
		// FDR values of discarded rows are set to NaN
		final double[] correctedValues = fdrsAtOrAboveThreshold(pValuesWithoutNaNs, independentStatisticsWithoutNaNs,
				fDRSFilteredMinIndependentThreshold);
		// correctedValues has one entry per non-NaN p-value, in input order, which is the layout
		// reinsertNaNs expects.
		return reinsertNaNs(pValues, correctedValues);
	}

	/**
	 * Several quantiles can give the same threshold. Only the first occurrence of each is kept,
	 * because LoessInterpolator.smooth needs strictly increasing x values.
	 */
	private static double calculateTargetNumberOfSignificantTests(final double[] independentStatisticThresholds,
			final double[] significantTests) {
		Set<Double> uniqueThresholds = new HashSet<>();
		int[] wellBehavedIndex = IntStream.range(0, independentStatisticThresholds.length)
				.filter(i -> uniqueThresholds.add(independentStatisticThresholds[i])).toArray();
		double[] independentStatisticThresholdFiltered = extractIndexes(independentStatisticThresholds, wellBehavedIndex);
		double[] significantTestsFiltered = extractIndexes(significantTests, wellBehavedIndex);
		
		// The bandwidth is at least 0.3, at least 2/n so each local fit spans two or more points,
		// and at most 1. With 101 unique thresholds it is 0.3, with 5 it is 0.4, and with 1 it is
		// capped at 1.
		final double bandwidth = Math.min(1, Math.max(2d / wellBehavedIndex.length, 0.3));//bandwidth is sensible and in [0,1]
		final double[] smoothedSignificant = new LoessInterpolator(bandwidth, 2)
				.smooth(independentStatisticThresholdFiltered, significantTestsFiltered);
		final double maxSmoothed = ArrayTools.max(smoothedSignificant);

		double[] differences = MathArrays.ebeSubtract(significantTestsFiltered, smoothedSignificant);
		double standardDeviation = Math.sqrt(StatUtils.variance(differences));
		// The target is the peak of the smoothed curve lowered by one sample standard deviation of
		// the residuals. A noisy curve therefore lets a lower quantile qualify.
		return maxSmoothed - standardDeviation;
	}

	private static double[] extractIndexes(double[] input, int[] goodIndexes) {
		return Arrays.stream(goodIndexes).mapToDouble(i -> input[i]).toArray();
	}

	/**
	 * Calculate FDR values given pValues for all tests that pass the independentStatisticThreshold,
	 * and return NaN for the tests that fail 
	 * @param pValues the p values without NaNs
	 * @param independentStatistic the independent statistic for each p value
	 * @param independentStatisticThreshold the lowest independent statistic a test must have to be kept
	 * @return the FDR values, NaN for tests below the threshold
	 */
	private static double[] fdrsAtOrAboveThreshold(final double[] pValues, final double[] independentStatistic,
			final double independentStatisticThreshold) {
		// Tests whose statistic equals the threshold are kept.
		final int[] aboveThresholdIndexes = IntStream.range(0, independentStatistic.length)
				.filter(i -> independentStatistic[i] >= independentStatisticThreshold).toArray();
		final double[] pValuesAboveThreshold = extractIndexes(pValues, aboveThresholdIndexes);
		
		// FDRs are computed over the kept tests only, so the test count m is the number kept, not
		// the full input size.
		final double[] calculateFdrWithoutNaNs = calculateFdrWithoutNaNs(pValuesAboveThreshold);
		final double[] fdrIncludingBelowThreshold = new double[pValues.length];
		Arrays.fill(fdrIncludingBelowThreshold, Double.NaN);
		for (int i = 0; i < aboveThresholdIndexes.length; ++i) {
			int aboveThresholdIndex = aboveThresholdIndexes[i];
			fdrIncludingBelowThreshold[aboveThresholdIndex] = calculateFdrWithoutNaNs[i];
		}
		
		return fdrIncludingBelowThreshold;

	}

    /**
     * Generates FDR values from p-values.
     *
     * @param pValues the p values to correct
     * @return the FDR corrected p values, NaN in the matching index if the corresponding input was NaN 
     */
    public static double[] getFdrValues(final double[] pValues) {
    	// The correction runs on the non-NaN values only, so NaNs do not add to the test count.
    	double[] pValuesWithoutNaNs = Arrays.stream(pValues).filter(x -> !Double.isNaN(x)).toArray();
    	final double[] correctedValues = calculateFdrWithoutNaNs(pValuesWithoutNaNs);
    	return reinsertNaNs(pValues, correctedValues);
    }

	//the positions of a NaN in the rankings are filled with nan FDR-values,
	private static double[] calculateFdrWithoutNaNs(double[] pValues) {
		double w;

		List<DoubleAndIntegerHolder> column = new ArrayList<>();

		for (int i = 0; i < pValues.length; i++) {
			column.add(new DoubleAndIntegerHolder(pValues[i], i));
		}

		//used during sorting, column might not be sorted with NaNs last, always check before use.
		Collections.sort(column, DoubleAndIntegerHolder.getDoubleComparator());

		double[] tmpValues = new double[pValues.length];

		int size = column.size() - 1;
		// Trailing NaNs in the sorted order get NaN and are skipped by the step-up pass.
		while ((size > -1) && Double.isNaN(column.get(size).d)) {
			tmpValues[size] = Double.NaN;
			size--;
		}
		if (size > -1) {
			//first in the step (size iteration) before the nan's are set to nan:
			tmpValues[size] = column.get(size).d;

			// w equals the 1-based rank of index i while the loop runs, because it starts at size
			// for i = size-1 and both decrease together.
			w = size;
			//The commands below implement the exact FDR correction formulas, which are of the form:
			//
			//j = m-number of non-NaN values
			//for i=m-1 to 1
			//preFDRs[i] = l[i]*m/j
			//FdrConst[i] = min(FdrConst[i+1],min(preFdrs[i],1))
			//
			//however, keeping track of the number of non-NaN values
			//and the number of decreases - i=m-j-1 - that have occurred,
			//we do not need to keep track of the indices,
			// only the current FdrConst[i+1] value and the w=j values
			//(note that we begin with NaN's):
			//
			//FdrConst = nan
			//for q=0 to i                   <- loop control
			//j = j-1                      <- length control
			//FdrNew = FdrConst[i+1]       <- pt to prev iteration
			//preFdr[i] = l[i]*m/j         <- col iteration
			//FdrConst[i] = min(FdrNew,preFdr[i]) <- min control
			//FdrFinal[index] = FdrConst[i]
			for (int i = size - 1; i >= 0; i--) {
				// Taking the minimum with the next-higher value keeps the result non-decreasing in
				// p.
				tmpValues[i] = Math.min(tmpValues[i + 1], Math.min(((double) column.get(i).d * (double)tmpValues.length / w), 1));
				w--;
			}
		}


		double[] fdrValues = new double[pValues.length];

        // To get these in the correct order, also when using NaN, we have to use the tmp
        // column with non-NaN values plus index
		for (int i = 0; i < tmpValues.length; i++) {
			// n is the original input index, so results are scattered back to input order. The min
			// also caps the largest value, which the loop leaves unscaled.
			fdrValues[column.get(i).n] = Math.min(tmpValues[i], 1);
		}
		return fdrValues;
	}

	/**
	 * correctedValues must hold exactly one value per non-NaN entry of pValues, in the same order.
	 */
	private static double[] reinsertNaNs(final double[] pValues, final double[] correctedValues) {
		final double[] fdr = new double[pValues.length];
		int correctedIndex = 0;
		for (int i = 0; i < fdr.length; ++i) {
			if (! Double.isNaN(pValues[i])) {
				fdr[i] = correctedValues[correctedIndex];
				correctedIndex++;
			} else {
				fdr[i] = Double.NaN;
			}
		}
		return fdr;
	}


	/**
	 * Retrieve Bonferroni corrected values given an array of p-values
	 * @param pValues the p values to correct
	 * @return array of Bonferroni corrected p-values
	 */
	public static double[] getBonferroniValues(final double[] pValues) {
		double[] bonfVal = new double[pValues.length];
		int bonfValSize = pValues.length - ArrayTools
				.countOccurrences(pValues, Double.NaN);
		for (int i = 0; i < bonfVal.length; i++) {
			// Each value is multiplied by the test count (length minus NaN occurrences) and capped
			// at 1, so 0.01 with 20 tests gives 0.2. A NaN input stays NaN because Math.min(NaN,
			// 1) is NaN.
			bonfVal[i] = Math.min(pValues[i] * bonfValSize, 1);
		}

		return bonfVal;
	}


	
	}
