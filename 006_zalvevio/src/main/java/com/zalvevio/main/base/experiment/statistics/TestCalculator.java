/*
 * Provides shared state and helpers for per-feature statistical tests between groups of samples.
 * The constructor records the data kind to analyse, the pairing and correction flags and a
 * progress activity, and takes the value column from that data kind; subclasses then set
 * featureCount. getGroupValues reads a group's samples into a cached matrix, and
 * addCorrectedPValues attaches Bonferroni and FDR columns to a StatisticalInfoHolder, which
 * carries the per-feature result arrays.
 */
package com.zalvevio.main.base.experiment.statistics;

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

public class TestCalculator {
	protected boolean areSamplePaired;
	protected SampleData dataToAnalyze;
	protected boolean usePairing;
	protected SampleColumnEnum<Double> columnEnum;
	/**
	 * Number of features per sample; it stays zero here and is set by subclasses before any
	 * results are built.
	 */
	protected int featureCount;
	/**
	 * Cache of per-group value matrices indexed [sample][feature]; a group's samples are read only
	 * on its first request.
	 */
	protected HashMap<ExperimentalGroup, double[][]> groupToValues;
	protected boolean fdr;
	protected boolean bonf;
	protected Activity pm;

	public TestCalculator(boolean areSamplePaired, SampleData dataToUse, boolean usePairing, boolean bonf, boolean fdr, Activity pm) {
			this.areSamplePaired = areSamplePaired;
			this.dataToAnalyze = dataToUse;
			this.usePairing = usePairing;
			this.bonf = bonf;
			this.fdr = fdr;
			this.pm = pm;
			groupToValues = new HashMap<ExperimentalGroup, double[][]>();
			// Unchecked cast; the column read from every sample is the one tied to the chosen data
			// kind.
			columnEnum = (SampleColumnEnum<Double>)dataToUse.columnEnum;
	}

	protected double[][] getGroupValues(ExperimentalGroup group){
		// Later calls return the same cached array, so every caller shares one matrix per group.
		if (groupToValues.get(group) != null)
			return groupToValues.get(group);
		List<ExperimentalSample> samples = group.getSamples();
		int arrayNumber  = samples.size();
		double[][] values = new double[arrayNumber][];
		int ii = 0;
		for (ExperimentalSample sample : samples){
			DoubleColumn dc = (DoubleColumn) sample.getSampleColumn(columnEnum);
			// Row order follows the group's sample list; each row holds every feature value of one
			// sample.
			values[ii++] =(dc.toDoubleArray());
		}
		groupToValues.put(group, values);
		return values;
	}

	/**
	 * Corrects  p-values using either Bonferroni method and/ or False Discovery Rate.
  	 * @param pValues
	 * @param info
   */
	protected void addCorrectedPValues(double[] pValues, StatisticalInfoHolder info){
		// The two flags are checked independently, so either, both or neither corrected column is
		// added, each computed from the same raw p-values.
		if (bonf){
			double[] bonfVal = PValueCorrector.getBonferroniValues(pValues);
			info.addColumn((CustomColumnEnum<Double>) StatisticalAnalysisColumnEnum.BONFERRONI, bonfVal);
		}if (fdr){
			double[] fdrValues =  PValueCorrector.getFdrValues(pValues);
			info.addColumn((CustomColumnEnum<Double>)StatisticalAnalysisColumnEnum.FDR, fdrValues);
		}
	}




	/**
	 *  Simplistic data structure which returns the mean difference, fold change, test statistics and uncorrected p-values.
	 *  Implemented to accommodate multiple "extra calculated" columns
	 */
	public final static class StatisticalInfoHolder {
		public AnalysisKey analysisKey;
		public double[] meanDiff;
		public double[] foldChange;
		public double[] testStatistics;
		public double[] pValues;
		/**
		 * Extra per-feature columns keyed by column enum; adding under an existing key replaces
		 * the earlier array.
		 */
		public Map<CustomColumnEnum<Double>, double[]> addedColumns;
		public StatisticalInfoHolder(AnalysisKey analysisKey, double[] meanDiff, double[] foldChange, double[] testStatistics, double[] pValues){
			addedColumns = new HashMap<CustomColumnEnum<Double>, double[]>();
			this.analysisKey = analysisKey;
			this.meanDiff = meanDiff;
			this.foldChange = foldChange;
			this.testStatistics = testStatistics;
			this.pValues = pValues;
		}
		public void addColumn(CustomColumnEnum<Double> columnEnum, double[] column){
			addedColumns.put(columnEnum, column);
		}
	}

}
