/*
 * Computes one scaling factor per row of a count matrix, either by the TMM-style trimmed, weighted
 * mean of log ratios or by a null normalizer that always returns 1. computeNormFactors walks the
 * rows and picks a normalizer for each row. The first normalizer picked chooses the reference row,
 * and every row's factor is then computed against that row. The factors are finally rescaled so
 * their geometric mean is 1. Activity.checkStop is called between the costly steps so that a stop
 * request interrupts the work.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.main.base.algo.experiment.EdgeRParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;
import org.apache.commons.math3.util.MathArrays;

public enum NormalizationCalculator {
	
	TMM_NORMALIZER {

		@Override
		public double computeFactor(double[] selRow, double rowSum,
				EdgeRParameters params, double[] refSelRow,
				double refRowSum, Activity act) throws AlgoException,
				InterruptedException {
			
			//Trim fraction constants
			final double rTrim = 0.3;
			final double aTrim = 0.05;
			
			// Genes whose average log2 proportion is at or below this bound are discarded together
			// with the non-finite ones.
			final double minimumA = -10000000000D;
			
			final double n1 = rowSum;
			final double n2 = refRowSum;
			
			// Arrays.equals compares contents, so any row identical to the reference also gets a
			// factor of 1, not only the reference row itself.
			if (refSelRow == null || refRowSum == 0) {
				throw new AlgoException(new IllegalArgumentException("Reference column was empty!"));
			}
			
			//If the selected column and the reference column is the same one, then just return immediately
			if (Arrays.equals(selRow, refSelRow)) {
				return 1;
			}
			
			act.checkStop();
			
			//The library sizes are truncated to integers before dividing
			double[] p1 = MathArrayTools.divide(selRow, (int) n1);
			double[] p2 = MathArrayTools.divide(refSelRow, (int) n2);
			
			act.checkStop();
			
			// m is the log2 ratio of the two proportions and a is their mean log2 proportion; zero
			// counts give infinite or NaN entries that the filter below drops.
			double[] m = MathArrayTools.log2(MathArrays.ebeDivide(p1, p2));
			double[] a = MathArrayTools.ebeAvg(new double[][]{MathArrayTools.log2(p1), MathArrayTools.log2(p2)});
			
			act.checkStop();
			
			// Approximate variance of each M value, (n-x)/n/x summed over both rows; for example
			// x=10 and n=100 give 0.09 for one row.
			double[] v = MathArrays.ebeAdd(
					MathArrays.ebeDivide(MathArrayTools.divide(MathArrayTools.subtract((int) n1, selRow), (int) n1), selRow),
					MathArrays.ebeDivide(MathArrayTools.divide(MathArrayTools.subtract((int) n2, refSelRow), (int) n2), refSelRow)
					);
			
			act.checkStop();
			
			//Count number of non-discarded genes
			int mCount = selRow.length;
			
			// A first pass counts the surviving genes so the filtered arrays can be sized exactly;
			// the copy pass below must use the same condition.
			for (int i = 0; i < selRow.length; i++) {
				if (Double.isInfinite(m[i]) || Double.isNaN(m[i])
						|| Double.isInfinite(a[i])
						|| Double.isNaN(a[i])
						|| a[i] <= minimumA
						) {
					mCount--;
				}
			}
			
			//If every gene was discarded return a normalization factor of 1
			if (mCount == 0) {
				return 1;
			}
			
			act.checkStop();
			
			double[] filtM = new double[mCount];
			double[] filtA = new double[mCount];
			double[] filtV = new double[mCount];
			
			mCount = 0;
			for (int i = 0; i < selRow.length; i++) {
				if (Double.isInfinite(m[i]) || Double.isNaN(m[i])
						|| Double.isInfinite(a[i])
						|| Double.isNaN(a[i])
						|| a[i] <= minimumA
						) {
					continue;
				}
				filtM[mCount] = m[i];
				filtA[mCount] = a[i];
				filtV[mCount] = v[i];
				mCount++;
			}
			
			// Trim bounds on 1-based ranks; with 20 genes, loR=7 and hiR=14 keep the middle M
			// ranks, while loA=2 and hiA=19 drop one gene at each end of A.
			final double loR = Math.floor(rTrim * filtM.length) + 1;
			final double hiR = filtM.length + 1 - loR;
			final double loA = Math.floor(aTrim * filtM.length) + 1;
			final double hiA = filtM.length + 1 - loA;
			
			List<Integer> keep = new ArrayList<Integer>();
			
			act.checkStop();
			
			// Ties share their average rank, and no NaN is left to remove because the filter above
			// dropped them.
			double[] mRanks = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(filtM);
			
			act.checkStop();
			
			double[] aRanks = new NaturalRanking(NaNStrategy.REMOVED, TiesStrategy.AVERAGE).rank(filtA);
			
			act.checkStop();
			
			for (int i = 0; i < mRanks.length; i++) {
				if (mRanks[i] >= loR
						&& mRanks[i] <= hiR
						&& aRanks[i] >= loA
						&& aRanks[i] <= hiA) {
					keep.add(i);
				}
			}
			
			act.checkStop();
			
			// Each kept M is weighted by its inverse variance, so the later ratio
			// sum(M/v)/sum(1/v) is a weighted mean of log2 ratios.
			double[] trimfValue = ExactTestOrdering.selectElements(filtV, keep);
			double[] trimfM = MathArrays.ebeDivide(ExactTestOrdering.selectElements(filtM, keep), trimfValue);
			double[] trimfVInv = MathArrayTools.ebeDivide(1, trimfValue);
			
			//Filter out -inf, inf and NaN
			keep.clear();
			// A zero variance, as when a count equals its library size, makes both quotients
			// infinite, so such genes are dropped here.
			for (int i = 0; i < trimfM.length; i++) {
				if (Double.isInfinite(trimfM[i])
						|| Double.isNaN(trimfM[i])
						|| Double.isInfinite(trimfVInv[i])
						|| Double.isNaN(trimfVInv[i])) {
					continue;
				}
				keep.add(i);
			}
			
			double nominator = ArrayTools.sum(ExactTestOrdering.selectElements(trimfM, keep));
			double denominator = ArrayTools.sum(ExactTestOrdering.selectElements(trimfVInv, keep));
			
			act.checkStop();
			
			// The weighted mean is a log2 value, so raising 2 to it gives the linear factor.
			return Math.pow(2, nominator / denominator);
		}

		@Override
		public int findReferenceColumn(double[][] data, double[] colLibSizes) {
			//If only one dimension or at least one is a single element then we arbitrarily choose 1 as reference
			if (data.length == 1 || data[0].length == 1) {
				return 1;
			}
			
			double[] columnScore = new double[colLibSizes.length];
			
			for (int i = 0; i < data.length; i++) {
				// Each row's score is the 0.75 percentile of its counts divided by that row's
				// library size.
				columnScore[i] = MathArrayTools.percentile(MathArrayTools.divide(data[i], colLibSizes[i]), 0.75);
			}
			
			// The row whose score lies closest to the mean of all scores becomes the reference.
			return MathArrayTools.lastMinIndex(MathArrayTools.abs(MathArrayTools.subtract(columnScore, ArrayTools.avg(columnScore))));
		}
	},
	
	NULL_NORMALIZER {
		@Override
		public double computeFactor(double[] selRow, double rowSum,
				EdgeRParameters params, double[] referenceRow,
				double referenceRowSum, Activity act) throws AlgoException,
				InterruptedException {
			return 1;
		}

		@Override
		public int findReferenceColumn(double[][] data, double[] colLibSizes) {
			// The null normalizer takes row 0 as reference, and its factors ignore it anyway.
			return 0;
		}
	};
	
	//Use this constant to choose normalization implementation class
	final static EdgeRParameters.NormalizationMethod normalizationMethod = EdgeRParameters.NormalizationMethod.TMM;
	
	/**
	 * Computes the normalization factor of a row relative to a reference row.
	 */
	public abstract double computeFactor(double[] selRow, double rowSum, EdgeRParameters params, double[] referenceRow, double referenceRowSum, Activity act) throws AlgoException, InterruptedException;
	
	/**
	 * Select the column to use as reference should return the index of the column
	 */
	public abstract int findReferenceColumn(double[][] data, double[] colLibSizes);
	
	/**
	 * Normalize a count matrix and return the normalization factors used.
	 */
	public static double[] computeNormFactors(final EdgeRParameters params,
			final int nRows, final int nCols,
			final List<ExperimentalSample> columns,
			final double[] colLibSizes, final double[][] data,
			final OutputHandler exOut, final Activity act, final Algo sender,
			final CallableExecutor ceo) throws InterruptedException,
			AlgoException {		
		int i;
		NormalizationCalculator normalizer;
		
		//Chosen by the first normalizer used
		int referenceIndex = -1;
		
		final double normFactors[] = new double[nRows];
		
		for (i = 0; i < nRows; i++) {
			act.checkStop();
			act.setProgress((double) (i + 1) / (double) nRows);
			
			// The reference row always gets factor 1 before rescaling, as it is not compared with
			// itself.
			if (referenceIndex != -1 && i == referenceIndex) {
				normalizer = NULL_NORMALIZER;
			} else if (data.length == 1 || data[0].length == 1) {
				normalizer = NULL_NORMALIZER;
			} else {
				switch (normalizationMethod) {
				case TMM:
					normalizer = TMM_NORMALIZER;
					break;
				case NONE:
					normalizer = NULL_NORMALIZER;
					break;
				default:
					throw new AlgoException("Unknown normalizer: " + normalizationMethod.toString());
				}
			}
			
			// referenceIndex is set once, on the first row, by whichever normalizer was picked for
			// it, and stays fixed afterwards.
			if (referenceIndex == -1) {
				referenceIndex = normalizer.findReferenceColumn(data, colLibSizes);
			}
			
			// The row's library size comes from colLibSizes at the same index as the row.
			normFactors[i] = normalizer.computeFactor(data[i], colLibSizes[i], params, data[referenceIndex], colLibSizes[referenceIndex], act);
		}
		
		//Scale the normalization factors to a geometric mean of 1
		scaleToUnitGeometricMean(normFactors);
		
		//Compute the normalized counts
		final double[][] normCounts = new double[nRows][nCols];
		
		for (int r = 0; r < nRows; r++) {
			for (int c = 0; c < nCols; c++) {
				normCounts[r][c] = data[r][c] * normFactors[r];
			}
		}
		
		// Progress is forced to exactly 1 after the loop has reported (i+1)/nRows for each row.
		act.setProgress(1);

		return normFactors;
	}
	
	/**
	 * Divides by exp(mean(ln f)); factors 2 and 8 have a geometric mean of 4 and become 0.5 and 2.
	 */
	public static void scaleToUnitGeometricMean(final double[] normalizationFactors) {
		//All values must be positive and non zero
		MathArrays.scaleInPlace(1.0 / Math.exp(ArrayTools.avg(MathArrayTools.log(normalizationFactors))), normalizationFactors);
	}

}
