package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Two-sample t-test between two experimental groups, row by row, producing difference, fold
 * change, t and p values. Paired runs match samples by pair name instead.
 */
public class TwoGroupTTest extends GroupStatisticsBase {


	private ExperimentalGroup group1;
	private ExperimentalGroup group2;
	private boolean equalVariance;

	private AnalysisKey analysisKey;


	public TwoGroupTTest(ExperimentalGroup group1, ExperimentalGroup group2, boolean blocked, boolean paired, SampleData valueColumn, boolean equalVariance, boolean FDREnabled, boolean BonferroniEnabled, Activity activity) {
		super(blocked, valueColumn, paired, FDREnabled, BonferroniEnabled, activity);
		this.group1 = group1;
		this.group2 = group2;
		this.equalVariance = equalVariance;

		// All samples are assumed to share the row count of the first sample in group1, so group1
		// must hold at least one sample.
		this.rowCount = group1.getSamples().get(0).getRowCount();

		List<ExperimentalGroup> groups = new ArrayList<ExperimentalGroup>(2);
		groups.add(group1);
		groups.add(group2);
		// The analysis key type follows the value column: normalized and transformed values get
		// their own types, and anything else counts as original.
		StatisticalAnalysisEnum statType = StatisticalAnalysisEnum.TTEST_ORIGINAL;

		if(valueColumn.equals(SampleData.NORMALIZED)) {
			statType = StatisticalAnalysisEnum.TTEST_NORMALIZED;
		} else if(valueColumn.equals(SampleData.TRANSFORMED)) {
			statType = StatisticalAnalysisEnum.TTEST_TRANSFORMED;
		}
		this.analysisKey =  ExperimentFactory.getInstance().createAnalysisKey(group1.getExperiment(), statType, groups);
	}

	/**
	 * If blocked and paired are selected, match the members from the two groups by name and compute statistics
	 * accordingly.
	 */
	public final GroupStatisticsBase.Result2 analyze() throws InterruptedException {
		// The paired path is taken only when both blocked and paired are set; any other
		// combination runs the unpaired test.
		if (!blocked || !paired) {
			double[][] group1Values = getGroupValues(group1);
			double[][] group2Values = getGroupValues(group2);


			double[] foldChange 	= new double[rowCount];
			double[] difference 	= new double[rowCount];
			double[] TValues 		= new double[rowCount];
			double[] pValues 		= new double[rowCount];

			int group1Size = group1.getSamples().size();
			int group2Size = group2.getSamples().size();
			// Pooled degrees of freedom, e.g. 3 and 4 samples give 5.
			final double degreesOfFreedom = group1Size + group2Size - 2;

			// If both groups have only one replicate, there is no statistical test to run:
			if (group1Size + group2Size - 2 <= 0) {
				// This branch returns before any TDistribution is built, since commons-math
				// rejects zero or negative degrees of freedom. t and p are NaN here, and the FDR
				// and Bonferroni columns copy those NaN p values.
				for (int r = 0; r < rowCount; r++) {
					double sum1 = 0.0;
					for (int s = 0; s < group1Size; s++) {
						sum1 += group1Values[s][r];
					}
					double mean1 = (sum1 / group1Size);

					double sum2 = 0.0;
					for (int s = 0; s < group2Size; s++) {
						sum2 += group2Values[s][r];
					}
					double mean2 = (sum2 / group2Size);
					// Both means within 1e-15 of zero would leave the ratio undefined, so the row
					// is reported as no change.
					if (Math.abs(mean1) < 1e-15 && Math.abs(mean2) < 1e-15) {
						difference[r] = 0.0;
						foldChange[r] = 1.0;
					} else {
						difference[r] = mean1 - mean2;
						// Fold change is signed: the larger mean is divided by the smaller, and
						// the result is negative when group2 is larger, e.g. means 8 and 2 give 4,
						// means 2 and 8 give -4.
						if (mean1 > mean2) {
							foldChange[r] = mean1 / mean2;
						} else {
							foldChange[r] = -mean2 / mean1;
						}
					}
				}
				Arrays.fill(TValues, Double.NaN);
				Arrays.fill(pValues, Double.NaN);

				Result2 result = new Result2(analysisKey, difference, foldChange, TValues, pValues);
				if(fdrEnabled) {
					result.putColumn(StatisticalAnalysisColumnEnum.FDR, pValues);
				}
				if(bonferroniEnabled) {
					result.putColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pValues);
				}
				return result;
			}

			for (int r = 0; r < rowCount; r++) {
				computeRowStatistics(r, group1Size, group1Values, group2Size,
						group2Values, difference, foldChange, TValues, pValues,
						degreesOfFreedom);

				// Checked once per row so a stop request ends the run between rows; progress
				// reaches 1.0 after the last row.
				activity.checkStop();
				activity.setProgress(((double) r + 1) / rowCount);

			}
			
			Result2 result = new Result2(analysisKey, difference, foldChange, TValues, pValues);
			applyCorrections(pValues, result);
			return result;
		} else {
			return analyzePairedSamples(rowCount, valueColumn, group1, group2, group1.getPairToMemberMap(), group2.getPairToMemberMap());
		}
	}

	/**
	 * Extracts the values from group 1 and group 2 per pair name into a GroupValuePair. Then compute statistics for each row.
	 * @param rowCount the number of rows in the experiment
	 * @param valueColumn the sample column to read the values from
	 * @param group1 the first group
	 * @param group2 the second group
	 * @param paired1 the members of the first group by pair name
	 * @param paired2 the members of the second group by pair name
	 * @return the analysis result
	 * @throws InterruptedException
	 */
	public final Result2 analyzePairedSamples(int rowCount, SampleColumnEnum<Double> valueColumn, ExperimentalGroup group1, ExperimentalGroup group2, Map<String, ExperimentalSample> paired1, Map<String, ExperimentalSample> paired2) throws InterruptedException {
		// Degrees of freedom count pairs, taken from group1's sample count: 5 pairs give 4.
		final double degreesOfFreedom = group1.getSamples().size() - 1;
		// One distribution serves every row, since the degrees of freedom do not change.
		final TDistribution tDistribution = new TDistribution(degreesOfFreedom);

		double[] difference 	= new double[rowCount];
		double[] foldChange 	= new double[rowCount];
		double[] TValues 		= new double[rowCount];
		double[] pValues 		= new double[rowCount];

		// It is assumed that the number of paired values in both groups are the same!!!!!!!!
		// (This should be checked for before allowing the groups to be analyzed....)

		Map<String, GroupValuePair> pairs = new HashMap<String, GroupValuePair>();
		// Pair names come from group1. Each must also be a key of paired2, or the get returns null
		// and the dereference throws NullPointerException.
		for (String name : paired1.keySet()) {
			pairs.put(name, new GroupValuePair(((DoubleColumn) paired1.get(name).getSampleColumn(valueColumn)).toDoubleArray(), ((DoubleColumn) paired2.get(name).getSampleColumn(valueColumn)).toDoubleArray()));
		}
		int nPairs = pairs.size();
		for (int i = 0; i < rowCount; i++) {
			computeRowStatisticsFromMap(pairs, nPairs, valueColumn, difference, foldChange, TValues, pValues, i, tDistribution);
			activity.checkStop();
			activity.setProgress(((double) i + 1) / rowCount);
		}

		Result2 result = new Result2(analysisKey, difference, foldChange, TValues, pValues);
		if(fdrEnabled) {
			result.putColumn(StatisticalAnalysisColumnEnum.FDR, pValues);
		}
		if(bonferroniEnabled) {
			result.putColumn(StatisticalAnalysisColumnEnum.BONFERRONI, pValues);
		}
		applyCorrections(pValues, result);
		return result;
	}


	/**
	 * For the given row number, values are extracted for each group based on the paired values. A 
	 * T value and a p value is calculated and added to the corresponding arrays
	 * argument at the given row number.
	 * @param pairs
	 * @param nPairs
	 * @param valueColumn
	 * @param difference
	 * @param foldChange
	 * @param TValues
	 * @param pValues
	 * @param rowNumber
	 * @param tDistribution
	 */
	private void computeRowStatisticsFromMap(Map<String, GroupValuePair> pairs, int nPairs, SampleColumnEnum<Double> valueColumn, double[] difference, double[] foldChange, double[] TValues, double[] pValues, int rowNumber, TDistribution tDistribution) {
		// For each row, a set of pairs in created, and each pair consists of
		// values from one column in each group.
		double[] pairDifference = new double[nPairs];
		double[] pairFoldChange = new double[nPairs];
		int p = 0;
		// p and q advance together, so both arrays hold the same pair at the same index.
		int q = 0;
		for (String name : pairs.keySet()) {
			// The group order is swapped here to make it consistent with the
			// order assumed in the calculation of this stuff for unpaired runs.
			GroupValuePair gvp = pairs.get(name);
			pairDifference[p++] = gvp.difference(rowNumber);
			pairFoldChange[q++] = gvp.foldChange(rowNumber);

		}
		double sum1 = 0.0, sum2 = 0.0, sum3 = 0.0;
		double mean2 = 0.0;
		for (int i = 0; i < pairDifference.length; i++) {
			sum1 += pairDifference[i];
			sum2 += pairFoldChange[i];
			sum3 += pairDifference[i] * pairDifference[i];
		}

		// Pair differences are group2 minus group1, so negating the mean gives group1 minus group2
		// as in the unpaired test, e.g. pairs (5,3) and (7,4) give -2 and -3 and a reported
		// difference of 2.5.
		difference[rowNumber] = -sum1 / pairDifference.length;

		mean2 = (sum2 / pairFoldChange.length);
		// A mean ratio above 1 means group2 is higher and is reported as a negative fold change;
		// otherwise it is inverted, e.g. mean ratio 4 gives -4 and 0.25 gives 4.
		if (mean2 > 1) {
			foldChange[rowNumber] = -mean2;
		} else {
			foldChange[rowNumber] = 1 / mean2;
		}
		// Standard error of the mean difference: squared deviations over n(n-1). Differences 1, 2,
		// 3 give (14 - 36/3) / 6 = 1/3. At least two pairs are needed for a nonzero divisor.
		double std = Math.sqrt((sum3 - sum1 * sum1 / nPairs) / (nPairs * (nPairs - 1)));
		TValues[rowNumber] = difference[rowNumber] / std;
		double percentileScore = tDistribution.cumulativeProbability(TValues[rowNumber]);
		// Two-sided p value: twice the tail beyond |t|, e.g. t = 2.228 with 10 degrees of freedom
		// gives about 0.05.
		pValues[rowNumber] = (TValues[rowNumber] >= 0) ? 2.0 * (1 - percentileScore) : 2.0 * percentileScore;
	}




	/**
	 * For the given row number, values are extracted for each group and used together with the degreesOfFreedom
	 * to calculate a t-value and corresponding p-value. These values are then added to the corresponding arrays
	 * at the given row number.
	 * 
	 * @param rowNumber
	 * @param group1TotalSize
	 * @param group1Values
	 * @param group2TotalSize
	 * @param group2Values
	 * @param difference
	 * @param foldChange
	 * @param TValues
	 * @param pValues
	 * @param degreesOfFreedom
	 */
	private final void computeRowStatistics(final int rowNumber, final int group1TotalSize, double[][] group1Values, final int group2TotalSize, double[][] group2Values, double[] difference, double[] foldChange, double[] TValues, double[] pValues, double degreesOfFreedom) {
		// Built per row with the pooled degrees of freedom, and replaced below when variances are
		// not assumed equal.
		TDistribution tDist = new TDistribution(degreesOfFreedom);
		double sum1 = 0.0;
		double sum2 = 0.0;
		double mean1 = 0.0;
		double meanSq1 = 0.0;
		double variance1Sum = 0.0;
		double mean2 = 0.0;
		double meanSq2 = 0.0;
		double variance2Sum = 0.0;
		for (int s = 0; s < group1TotalSize; s++) {
			sum1 += group1Values[s][rowNumber];
			meanSq1 += group1Values[s][rowNumber] * group1Values[s][rowNumber];
		}
		mean1 = (sum1 / group1TotalSize);
		// Sum of squared deviations from the mean, not a variance, e.g. values 1, 2, 3 give 14 -
		// 36/3 = 2.
		variance1Sum = meanSq1 - sum1 * sum1 / group1TotalSize;

		for (int s = 0; s < group2TotalSize; s++) {
			sum2 += group2Values[s][rowNumber];
			meanSq2 += group2Values[s][rowNumber] * group2Values[s][rowNumber];
		}
		mean2 = (sum2 / group2TotalSize);
		variance2Sum = meanSq2 - sum2 * sum2 / group2TotalSize;

		// Both means within 1e-15 of zero leave the fold change undefined, so the row is reported
		// as no change with t 0 and p 1.
		if (Math.abs(mean1) < 1e-15 && Math.abs(mean2) < 1e-15) {
			difference[rowNumber] = 0.0;
			foldChange[rowNumber] = 1.0;
			TValues[rowNumber] = 0.0;
			pValues[rowNumber] = 1.0;

		} else {
			difference[rowNumber] = mean1 - mean2;
			if (mean1 > mean2) {
				foldChange[rowNumber] = mean1 / mean2;
			} else {
				foldChange[rowNumber] = -mean2 / mean1;
			}

			double TValue = tStatistic(group1TotalSize, group2TotalSize,
					mean1, variance1Sum, mean2, variance2Sum, equalVariance);
			TValues[rowNumber] = TValue;

			// With unequal variances the degrees of freedom depend on each row's spread, so a new
			// distribution is built for the row.
			if (!equalVariance) {
				double x1Var = variance1Sum * variance1Sum / group1TotalSize;
				double x2Var = variance2Sum * variance2Sum / group2TotalSize;
				double theNumerator = Math.pow(x1Var + x2Var, 2);
				double theDenominator = x1Var * x1Var / (group1TotalSize - 1)
						+ x2Var * x2Var / (group2TotalSize - 1);

				tDist = new TDistribution(theNumerator / theDenominator);
			}


			double percentileScore = tDist.cumulativeProbability(TValue);

			pValues[rowNumber] = (TValue >= 0) ? 2.0 * (1 - percentileScore) : 2.0 * percentileScore;
		}
	}

	/**
	 * The variance arguments are sums of squared deviations. With equal variance they are pooled
	 * over n1 + n2 - 2; otherwise each is divided by (n - 1) n to give the squared standard error
	 * of its group mean.
	 */
	private double tStatistic(int n1, int n2, double mean1, double variance1Sum, double mean2, double variance2Sum, boolean equalVariance) {
		double result;
		if (equalVariance)
			result = (mean1 - mean2)
			/ Math.sqrt((1.0 / n1 + 1.0 / n2) * (variance1Sum + variance2Sum)
					/ (n1 + n2 - 2));
		else
			result = (mean1 - mean2)
			/ Math
			.sqrt(variance1Sum / ((n1 - 1) * n1) + variance2Sum
					/ ((n2 - 1) * n2));
		return result;
	}

	/**
	 * Holds one pair's full value columns, group1 in values1 and group2 in values2. Differences
	 * and ratios are group2 against group1.
	 */
	private static class GroupValuePair {

		private double[] values1;
		private double[] values2;

		public GroupValuePair(double[] v1, double[] v2) {
			this.values1 = v1;
			this.values2 = v2;
		}

		private double difference(int i) {
			return values2[i] - values1[i];
		}

		private double foldChange(int i) {
			return values2[i] / values1[i];
		}
	}
}
