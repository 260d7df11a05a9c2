/*
 * Holds the settings and helpers shared by group statistics such as the ANOVA. It reads each
 * group's sample columns into a cached matrix and adds optional Bonferroni and FDR columns to a
 * result. The cache is keyed by group, so repeated lookups for the same group within one analysis
 * reuse a single set of arrays.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupStatisticsBase
{
	protected boolean paired;
	protected SampleData sampleData;
	protected boolean blocked;
	protected SampleColumnEnum<Double> valueColumn;
	protected int rowCount;
	/**
	 * Caches, per group, an array indexed as [sample][row].
	 */
	protected HashMap<ExperimentalGroup, double[][]> groupValues;
	protected boolean fdrEnabled;
	protected boolean bonferroniEnabled;
	protected Activity activity;

	public GroupStatisticsBase(boolean paired, SampleData sampleData, boolean blocked, boolean bonferroniEnabled, boolean fdrEnabled, Activity activity)
	{
		this.paired = paired;
		this.sampleData = sampleData;
		this.blocked = blocked;
		this.bonferroniEnabled = bonferroniEnabled;
		this.fdrEnabled = fdrEnabled;
		this.activity = activity;
		this.groupValues = new HashMap();
		// The column read from each sample is fixed by the SampleData choice.
		this.valueColumn = sampleData.columnEnum;
	}

	protected double[][] getGroupValues(ExperimentalGroup group)
	{
		// On a hit the stored matrix is returned as is, so later calls see the arrays exactly as
		// first read.
		double[][] values = (double[][]) this.groupValues.get(group);
		if (values != null) {
			return values;
		}
		List<ExperimentalSample> samples = group.getSamples();
		values = new double[samples.size()][];
		int i = 0;
		for (ExperimentalSample sample : samples)
		{
			DoubleColumn column = (DoubleColumn) sample.getSampleColumn(this.valueColumn);
			// Each row of the matrix is one sample's full column, in the group's sample order.
			values[(i++)] = column.toDoubleArray();
		}
		this.groupValues.put(group, values);

		return values;
	}

	protected void applyCorrections(double[] pValues, Result2 result)
	{
		// Each enabled correction is computed independently from the same raw p-values.
		if (this.bonferroniEnabled)
		{
			double[] bvalues = PValueCorrector.getBonferroniValues(pValues);

			result.putColumn(StatisticalAnalysisColumnEnum.BONFERRONI, bvalues);
		}

		if (this.fdrEnabled)
		{
			double[] fdrValues = PValueCorrector.getFdrValues(pValues);

			result.putColumn(StatisticalAnalysisColumnEnum.FDR, fdrValues);
		}
	}

	/**
	 * Bundles the per-row output arrays by reference, with any extra columns such as corrected
	 * p-values.
	 */
	public static final class Result2
	{
		public AnalysisKey key;
		public double[] differences;
		public double[] foldChanges;
		public double[] statistics;
		public double[] pValues;
		public Map<CustomColumnEnum<Double>, double[]> extraColumns = new HashMap();

		public Result2(AnalysisKey key, double[] differences, double[] foldChanges, double[] statistics, double[] pValues)
		{
			this.key = key;
			this.differences = differences;
			this.foldChanges = foldChanges;
			this.statistics = statistics;
			this.pValues = pValues;
		}

		/**
		 * A second put for the same column replaces the earlier array.
		 */
		public void putColumn(CustomColumnEnum<Double> column, double[] values) {
			this.extraColumns.put(column, values);
		}
	}
}
