/*
 * Runs a per-row analysis of variance across a list of experimental groups and records, for each
 * row, an F statistic, its upper-tail p-value, a signed difference and a signed fold change
 * between the highest and lowest group means. run takes the row count from the first group and
 * hands it to computeResults. computeResults works out the group means and the grand mean for each
 * row, then takes one of two paths. When both blocked and paired are set, it uses a blocked model
 * over per-pair means; otherwise it uses a one-way model. Each path writes into the shared per-row
 * arrays, and the multiple-testing corrections are added only after every row has been processed.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.distribution.FDistribution;

public class AnovaAnalysis extends GroupStatisticsBase
{
	/**
	 * Groups in list order; the first group supplies the row count, the experiment, the block size
	 * and the pair keys, so the list must not be empty.
	 */
	private final List<ExperimentalGroup> groups;
	private final AnalysisKey analysisKey;

	public AnovaAnalysis(List<ExperimentalGroup> groups, boolean blocked, boolean paired, SampleData data, boolean bonferroniEnabled, boolean fdrEnabled, Activity activity)
	{
		super(paired, data, blocked, bonferroniEnabled, fdrEnabled, activity);
		this.groups = groups;
		// Transformed and normalized data get their own analysis type; any other SampleData value
		// keeps the original-data type.
		StatisticalAnalysisEnum analysisEnum = StatisticalAnalysisEnum.ANOVA_ORIGINAL;
		if (data.equals(SampleData.TRANSFORMED))
			analysisEnum = StatisticalAnalysisEnum.ANOVA_TRANSFORMED;
		else if (data.equals(SampleData.NORMALIZED))
			analysisEnum = StatisticalAnalysisEnum.ANOVA_NORMALIZED;
		AnalysisKey key = ExperimentFactory.getInstance().createAnalysisKey(((ExperimentalGroup)groups.get(0)).getExperiment(), analysisEnum, (List) groups, new Object[0]);

		this.analysisKey = key;
	}

	public final GroupStatisticsBase.Result2 run() throws InterruptedException
	{
		// All groups are read with this row count, so each sample column is expected to hold at
		// least this many values.
		this.rowCount = ((ExperimentalGroup)this.groups.get(0)).getRowCount();

		return computeResults(this.rowCount, this.groups.size());
	}

	public final GroupStatisticsBase.Result2 computeResults(int rowCount, int groupCount) throws InterruptedException
	{
		// Each array holds one value per row and is filled in place by computeBlockedStats or
		// computeOneWayStats.
		double[] statistics = new double[rowCount];
		double[] pValues = new double[rowCount];
		double[] differences = new double[rowCount];
		double[] foldChanges = new double[rowCount];

		for (int row = 0; row < rowCount; row++)
		{
			double[] groupMeans = new double[groupCount];
			double grandMean = 0.0D;
			int i = 0;
			int samplesInGroups = 0;
			for (ExperimentalGroup group : this.groups)
			{
				// Means are stored in list order, and the max/min group indexes used to sign the
				// difference depend on that order.
				groupMeans[(i++)] = getGroupMean(group, row);

				int groupSize = group.getSamples().size();
				samplesInGroups += groupSize;
				double[][] values = getGroupValues(group);
				for (int j = 0; j < groupSize; j++)
				{
					grandMean += values[j][row];
				}
			}
			// For example, group A with values {1, 3} and group B with value {5} give 9 / 3 = 3,
			// which is a mean over all samples rather than a mean of the group means.
			grandMean /= samplesInGroups;

			if ((this.blocked) && (this.paired))
			{
				double[] blockedSumGroups = new double[((ExperimentalGroup)this.groups.get(0)).getSamples().size()];
				int count = 0;
				// Pair keys come from the first group, and every other group is looked up with the
				// same key, so each group's pair map must contain all of them.
				for (String pair : (Set<String>) (Set) ((ExperimentalGroup)this.groups.get(0)).getPairToMemberMap().keySet())
				{
					double sum = 0.0D;
					for (ExperimentalGroup grp : this.groups)
					{
						sum += ((DoubleColumn)((ExperimentalSample)grp.getPairToMemberMap().get(pair)).getSampleColumn(this.valueColumn)).toDoubleArray()[row];
					}

					// Each slot holds the mean of one pair across all groups, filled in the first
					// group's key iteration order.
					blockedSumGroups[(count++)] = (sum / this.groups.size());
				}

				computeBlockedStats(groupMeans, blockedSumGroups, grandMean, row, differences, foldChanges, statistics, pValues);
			}
			else
			{
				computeOneWayStats(groupMeans, grandMean, row, differences, foldChanges, statistics, pValues);
			}
			this.activity.checkStop();
			// Progress is the fraction of rows done; for example, after row 4 of 10 it reports
			// 0.5.
			this.activity.setProgress((double) (row + 1) / rowCount);
		}

		GroupStatisticsBase.Result2 result = new GroupStatisticsBase.Result2(this.analysisKey, differences, foldChanges, statistics, pValues);

		// Corrections are derived from the uncorrected p-values and stored as extra columns,
		// leaving pValues unchanged.
		applyCorrections(pValues, result);
		return result;
	}

	private void computeBlockedStats(double[] groupMeans, double[] blockedSumGroups, double grandMean, int row, double[] differences, double[] foldChanges, double[] statistics, double[] pValues)
	{
		double ssBetween = 0.0D;
		double ssWithin = 0.0D;
		double ssBlockedBetween = 0.0D;
		double ssBlockedSumGroups = 0.0D;

		int groupNumber = 0;
		// The block count is the size of the first group, which serves both as the index range
		// into blockedSumGroups and in df2.
		int k = ((ExperimentalGroup)this.groups.get(0)).getSamples().size();

		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		int maxInt = -1;
		int minInt = -1;
		for (ExperimentalGroup group : this.groups)
		{
			int n = group.getSamples().size();
			double[][] values = getGroupValues(group);

			if (groupMeans[groupNumber] > max)
			{
				max = groupMeans[groupNumber];
				maxInt = groupNumber;
			}
			if (groupMeans[groupNumber] < min)
			{
				min = groupMeans[groupNumber];
				minInt = groupNumber;
			}
			for (int j = 0; j < n; j++)
			{
				ssBetween += Math.pow(groupMeans[groupNumber] - grandMean, 2.0D);
				// The within term is measured against the grand mean, and the blocked terms below
				// are subtracted from it in the denominator.
				ssWithin += Math.pow(values[j][row] - grandMean, 2.0D);

				ssBlockedBetween += Math.pow(groupMeans[groupNumber] - grandMean, 2.0D);
				ssBlockedSumGroups += Math.pow(blockedSumGroups[j] - grandMean, 2.0D);
			}
			groupNumber++;
		}

		// When every group mean is effectively zero, the row is marked as having no change.
		if ((Math.abs(max) < 1E-015D) && (Math.abs(min) < 1E-015D))
		{
			differences[row] = 0.0D;
			foldChanges[row] = 1.0D;
			statistics[row] = 0.0D;
			pValues[row] = 1.0D;
		}
		else if (minInt < maxInt)
		{
			// The sign follows group order: with means [2, 8], the min index 0 is before the max
			// index 1, which gives difference 6 and fold 4; with [8, 2] the result is -6 and -4.
			differences[row] = (max - min);
			foldChanges[row] = (max / min);
		}
		else
		{
			differences[row] = (-(max - min));
			foldChanges[row] = (-max / min);
		}
		double df1 = this.groups.size() - 1;
		// For example, 3 groups with 4 blocks give df1 = 2 and df2 = 2 × 3 = 6.
		double df2 = (this.groups.size() - 1) * (k - 1);
		double statistic = ssBetween * df2 / ((ssWithin - ssBlockedBetween - ssBlockedSumGroups) * (this.groups.size() - 1));

		statistics[row] = statistic;
		FDistribution dist = new FDistribution(df1, df2);
		// The p-value is the upper tail of the F distribution with (df1, df2) degrees of freedom.
		pValues[row] = (1.0D - dist.cumulativeProbability(statistic));
	}

	private void computeOneWayStats(double[] groupMeans, double grandMean, int row, double[] differences, double[] foldChanges, double[] statistics, double[] pValues)
	{
		double ssBetween = 0.0D;
		double ssWithin = 0.0D;

		int groupNumber = 0;
		// Counts the samples over all groups, used for the within-group degrees of freedom.
		int k = 0;
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		int maxInt = -1;
		int minInt = -1;
		for (ExperimentalGroup group : this.groups)
		{
			if (groupMeans[groupNumber] > max)
			{
				max = groupMeans[groupNumber];
				maxInt = groupNumber;
			}
			if (groupMeans[groupNumber] < min)
			{
				min = groupMeans[groupNumber];
				minInt = groupNumber;
			}

			int n = group.getSamples().size();
			k += n;
			double[][] values = getGroupValues(group);
			for (int j = 0; j < n; j++)
			{
				ssBetween += Math.pow(groupMeans[groupNumber] - grandMean, 2.0D);
				// Each value is measured against its own group mean, unlike the blocked path.
				ssWithin += Math.pow(values[j][row] - groupMeans[groupNumber], 2.0D);
			}

			groupNumber++;
		}

		if ((Math.abs(max) < 1E-015D) && (Math.abs(min) < 1E-015D))
		{
			differences[row] = 0.0D;
			foldChanges[row] = 1.0D;
			statistics[row] = 0.0D;
			pValues[row] = 1.0D;
		}
		else
		{
			if (minInt < maxInt)
			{
				differences[row] = (max - min);
				foldChanges[row] = (max / min);
			}
			else
			{
				differences[row] = (-(max - min));
				foldChanges[row] = (-max / min);
			}
			int df1 = this.groups.size() - 1;
			int df2 = k - this.groups.size();
			// F = (SSB/df1)/(SSW/df2), written as one product; for example, two groups of 3
			// samples give df1 = 1 and df2 = 4.
			double statistic = ssBetween * df2 / (ssWithin * (this.groups.size() - 1));

			statistics[row] = statistic;
			// Too few samples for the within-group degrees of freedom: no valid test
			if (df2 <= 0)
			{
				// These fills cover every row, including rows already computed, not just the
				// current one.
				Arrays.fill(statistics, Double.NaN);
				Arrays.fill(pValues, Double.NaN);
				return;
			}

			FDistribution dist = new FDistribution(df1, df2);
			pValues[row] = (1.0D - dist.cumulativeProbability(statistic));
		}
	}

	private double getGroupMean(ExperimentalGroup group, int row)
	{
		double[][] values = getGroupValues(group);
		double sum = 0.0D;
		for (int i = 0; i < values.length; i++)
		{
			sum += values[i][row];
		}
		// Averages over the group's samples; a group with no samples would divide by zero and give
		// NaN.
		return sum / values.length;
	}
}
