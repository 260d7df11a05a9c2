/*
 * Splits target model data into coverage-ordered bins and summarises each bin. Both public entry
 * points store the bin layout in the static binInfo field and choose which per-target value is
 * measured. createBins then sorts a copy of the input by increasing log base coverage, and
 * calculateBinData walks the bins in order. Each bin gets a spread estimate of the chosen value
 * and the median log coverage, and every target is tagged with its bin number as a side effect.
 * binInfo is static state read by all the private helpers, so it must be set before they run.
 */
package com.zalvevio.plugins.cnvdetection.tools.binning;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.tools.CnvMathTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts target model data by increasing log coverage and splits it into bins,
 * computing descriptive statistics for each bin.
 */
@SuppressWarnings("javadoc")
public class CnvBinSorted {

	public static CnvBinData[] calculateWithAdjustedRlr(List<CnvTargetModelData> modelData, CnvBinInfo binInfo) {
		// This must come before createBins, because getDataInBin and the index calculation read
		// the layout from this static field.
		CnvBinSorted.binInfo = binInfo;
		CnvTargetModelDataValueProvider provider = new CnvTargetModelDataValueProvider() {
			@Override
			public double getValue(CnvTargetModelData d) {
				return d.getAdjustedRlr();
			}
		};
		return createBins(modelData.toArray(new CnvTargetModelData[0]), provider);
	}

	public static CnvBinData[] calculateWithResiduals(Collection<CnvTargetModelData> modelData, CnvBinInfo binInfo) {
		CnvBinSorted.binInfo = binInfo;
		CnvTargetModelDataValueProvider provider = new CnvTargetModelDataValueProvider() {
			@Override
			public double getValue(CnvTargetModelData d) {
				return d.getResidual();
			}
		};
		return createBins(modelData.toArray(new CnvTargetModelData[0]), provider);
	}

	interface CnvTargetModelDataValueProvider {
		double getValue(CnvTargetModelData d);
	}
		
	public static class CnvBinData {
		private final double sdtDev;
		private final double logCoverage;
		public CnvBinData(double sdtDev, double logCoverage) {
			this.sdtDev = sdtDev;
			this.logCoverage = logCoverage;
		}
		public double getAdjRlrStdDev() { return sdtDev; }
		public double getLogCoverage() { return logCoverage; }
	}
	
	private static CnvBinInfo binInfo;

	private static CnvBinData[] createBins(CnvTargetModelData[] modelData, CnvTargetModelDataValueProvider provider) {
		// Sorting a clone leaves the caller's array order untouched, but the elements are shared
		// and later get their bin number set.
		CnvTargetModelData[] sortedData = modelData.clone();
		Comparator<CnvTargetModelData> logCoverageIncreasing = new Comparator<CnvTargetModelData>() {
			@Override
			public int compare(CnvTargetModelData o1, CnvTargetModelData o2) {
				double logCov1 = o1.getLogBaseCoverage();
				double logCov2 = o2.getLogBaseCoverage();
				// Double.compare gives a total order, so NaN coverages sort after all numbers and
				// equal values compare as zero.
				if (Double.compare(logCov1, logCov2) < 0)
					return -1;
				else if (Double.compare(logCov1, logCov2) > 0)
					return 1;
				else
					return 0;
			}
		};
		Arrays.sort(sortedData, logCoverageIncreasing);

		return calculateBinData(sortedData, provider);
	}

	private static CnvTargetModelData[] getDataInBin(int binNumber,	CnvTargetModelData[] sortedData) {
		if (binNumber >= binInfo.getBinCount() || binNumber < 0)
			throw new IllegalArgumentException("The requested bin does not exist");
		Pair<Integer, Integer> indexes = getStartAndEndIndexFromBinNumber(binNumber);
		return (CnvTargetModelData[]) ArrayTools.getSubArray(sortedData, indexes.left(), indexes.right());
	}

	private static CnvBinData[] calculateBinData(CnvTargetModelData[] sortedData, CnvTargetModelDataValueProvider provider) {
		CnvBinData[] binData = new CnvBinData[binInfo.getBinCount()];

		for (int i = 0; i < binInfo.getBinCount(); i++) {
			CnvTargetModelData[] modelData = getDataInBin(i, sortedData);
			double[] adjustedRlrs = new double[modelData.length];
			double[] logCoverages = new double[modelData.length];

			for (int j = 0; j < modelData.length; j++) {
				// Records the bin index on the shared target object itself.
				modelData[j].setBinNumber(i);
				adjustedRlrs[j] = provider.getValue(modelData[j]);
				logCoverages[j] = modelData[j].getLogBaseCoverage();
			}

			// Spread is estimated from the interquartile range and the coverage summary is a
			// median, both less sensitive to outlying targets than a standard deviation and a
			// mean.
			double adjRlrStdDev = CnvMathTools.calculateStdDevEstimateFromIQR(adjustedRlrs);
			double logCoverageMean = CnvMathTools.calculateMedian(logCoverages);
			binData[i] = new CnvBinData(adjRlrStdDev, logCoverageMean);
		}

		return binData;
	}

	private static Pair<Integer, Integer> getStartAndEndIndexFromBinNumber(int binNumber) {
		// Bins are consecutive slices of binSize and the last bin takes any remainder. Example:
		// with inputSize 1000, binSize 300 and binCount 3, the starts are 0, 300 and 600, and the
		// last bin ends at 1000 rather than 900.
		int start = binNumber * binInfo.getBinSize();
		int end;
		if (binNumber + 1 == binInfo.getBinCount()) {
			end = binInfo.getInputSize();
		} else {
			end = (binNumber + 1) * binInfo.getBinSize();
		}
		return Pair.of(start, end);
	}

}
