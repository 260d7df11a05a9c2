/*
 * Holds the paired-end distance cutoffs for each read group and turns them into a report. Each
 * PairedEndDistributionInfo takes a mode and separate left and right deviations and widens a min
 * and a max cutoff outward from the mode until a normal tail reaches pValue. Entries are appended
 * through add in read-group order, so a list position is the read group index that getMinCutoff,
 * getMaxCutoff and the report titles use. An info built with the no-argument constructor has no
 * frequency distribution, counts as having no reads, keeps open cutoffs of Integer.MIN_VALUE and
 * Integer.MAX_VALUE, and is left out of the report.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

public final class PairedEndDistanceEstimations {

	/**
	 * Position in this list is the read group index, and hasReadInDefaultReadGroup reads entry 0.
	 */
	private final List<PairedEndDistributionInfo> cutoffs = new ArrayList<PairedEndDistanceEstimations.PairedEndDistributionInfo>();

	public boolean hasReadInDefaultReadGroup() {
		return !cutoffs.isEmpty() && !cutoffs.get(0).isNoReads();
	}

	/**
	 * An index with no added entry makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public int getMinCutoff(int readGroupIndex) {
		return cutoffs.get(readGroupIndex).minCutoff;
	}

	/**
	 * The list is parallel to cutoffs, so a group with no reads contributes Integer.MIN_VALUE here
	 * and Integer.MAX_VALUE in getMaxCutoffs.
	 */
	public List<Integer> getMinCutoffs() {
		List<Integer> list = new ArrayList<Integer>(cutoffs.size());
		for (PairedEndDistributionInfo pdi : cutoffs) {
			list.add(pdi.getMinCutoff());
		}
		return list;
	}

	public List<Integer> getMaxCutoffs() {
		List<Integer> list = new ArrayList<Integer>(cutoffs.size());
		for (PairedEndDistributionInfo pdi : cutoffs) {
			list.add(pdi.getMaxCutoff());
		}
		return list;
	}

	public int getMaxCutoff(int readGroupIndex) {
		return cutoffs.get(readGroupIndex).maxCutoff;
	}

	private PairedEndDistanceEstimations() {

	}

	public boolean isEmpty() {
		return cutoffs == null || cutoffs.isEmpty();
	}

	public static PairedEndDistanceEstimations createEmptyEstimations() {
		return new PairedEndDistanceEstimations();
	}

	public ReportElement getReportElement(ApplicationContext context) {
		ReportCompositeElement rce = new ReportCompositeElement();
		// The index advances for skipped entries too, so each report title keeps the group's list
		// position.
		int readGroupIndex = 0;
		for (PairedEndDistributionInfo pedi : cutoffs) {
			if (!pedi.isNoReads()) {
				rce.addReportElement(pedi.getReportElement(context, readGroupIndex));
			}
			readGroupIndex++;
		}
		return rce;
	}

	/**
	 * Null is rejected so that every loop over cutoffs can dereference each entry.
	 */
	void add(PairedEndDistributionInfo ped) {
		if (ped == null) {
			throw new IllegalArgumentException("Argument should not be null");
		}
		cutoffs.add(ped);
	}

	public static class PairedEndDistributionInfo {

		private final FrequencyDistribution totalPairs;

		private final int mode;
		private final double sdLeft;
		private final double sdRight;

		public final int minCutoff;
		public final int maxCutoff;

		public PairedEndDistributionInfo() {
			totalPairs = null;
			mode = 0;
			sdLeft = 0;
			sdRight = 0;
			minCutoff = Integer.MIN_VALUE;
			maxCutoff = Integer.MAX_VALUE;
		}

		PairedEndDistributionInfo(Long mode, double sdLeft, double sdRight, FrequencyDistribution totalPairs, double pValue) {
			this.mode = mode.intValue();
			this.sdLeft = sdLeft;
			this.sdRight = sdRight;

			this.totalPairs = totalPairs;
			// A deviation of zero or less makes the commons-math constructor throw.
			NormalDistribution ndleft = new NormalDistribution(mode, sdLeft);
			NormalDistribution ndright = new NormalDistribution(mode, sdRight);
			int minCutoff = this.mode;
			int maxCutoff = this.mode;
			// The cutoff moves left one unit at a time until the left normal's CDF is at or below
			// pValue. For example, with mode 300, sdLeft 20 and pValue 0.01, the CDF at 254 is
			// about 0.0107 and at 253 about 0.0094, so minCutoff is 253. With pValue 0.5 or more
			// neither loop runs and both cutoffs stay at the mode.
			while (ndleft.cumulativeProbability(minCutoff) > pValue) {
				minCutoff--;
			}
			double pValueMax = 1 - pValue;
			// This is the mirror step on the right tail. With sdRight 30 and pValue 0.01, the CDF
			// at 369 is about 0.9893 and at 370 about 0.9902, so maxCutoff is 370.
			while (ndright.cumulativeProbability(maxCutoff) < pValueMax) {
				maxCutoff++;
			}
			this.minCutoff = minCutoff;
			this.maxCutoff = maxCutoff;
		}

		public int getMinCutoff() {
			return minCutoff;
		}

		public int getMaxCutoff() {
			return maxCutoff;
		}

		/**
		 * This is true when totalPairs is null, as the no-argument constructor sets it.
		 */
		public boolean isNoReads() {
			return totalPairs == null;
		}

		private ReportCompositeElement getReportElement(ApplicationContext context, int readGroupIndex) {
			ReportCompositeElement rce = new ReportCompositeElement();
			Plot plot1 = createHistogram(totalPairs, "Paired distance (Readgroup = " + readGroupIndex + ") ", "Distance", "Number of reads", context);
			rce.addReportElement(new ReportGraphicsElement(plot1));
			rce.addReportElement(createTable());
			return rce;
		}

		private ReportElement createTable() {
			ReportCompositeElement rce = new ReportCompositeElement();
			String[] columnNames = {
					" ",
					"cutoff",
					"left",
					"left (%)",
					"cutoff",
					"right",
					"right (%)",
			};

			// The loop makes 11 rows for d = 0, 0.5, …, 5.0; since 0.5 is exact in binary, 5.0
			// stays below 5.1. The long casts truncate, so mode 300, sdLeft 20 and d 1.5 give min
			// 270. The right columns are the total minus the cumulative count at max, meaning the
			// pairs lying beyond max.
			List<String[]> rows = CreateList.of();
			long total = totalPairs.getCummulativeCount();
			for (double d = 0; d < 5.1; d += 0.5) {
				long min = (long) (mode - d * sdLeft);
				long max = (long) (mode + d * sdRight);
				rows.add(new String[] {
						Double.toString(d),
						Long.toString(min),
						Long.toString(totalPairs.getCummulativeCount(min)),
						Double.toString(totalPairs.getCummulativeFraction(min) * 100),
						Long.toString(max),
						Long.toString(total - totalPairs.getCummulativeCount(max)),
						Double.toString((1 - totalPairs.getCummulativeFraction(max)) * 100),
				});
			}

			ClcReportTableModel model = new ClcReportTableModel(columnNames, rows.toArray(new String[0][]));
			rce.addReportElement(new ReportTableElement(model));
			return rce;
		}

		private FunctionPlot createHistogram(FrequencyDistribution fd, String title, String xaxis, String yaxis, ApplicationContext context) {
			// The histogram is built from the sub-distribution returned by getCloseToMean(3) and
			// binned by Sturges' rule.
			FrequencyDistribution fdsub = fd.getCloseToMean(3);
			DataSeries dataSeed = DataSeriesTools.getSturgesHistogramDataSeriesFor(fdsub, title, xaxis, yaxis);
			FunctionPlot plot = new FunctionPlotImpl(title);
			// The setup calls sit between startNoUndoBlock and endNoUndoBlock, and the two calls
			// must stay paired.
			plot.startNoUndoBlock();
			plot.setName(title);
			plot.setHistogram(true);
			plot.addData(dataSeed);
			HistoryEntry entry = new HistoryEntry(title, context);
			plot.addHistory(entry);
			plot.endNoUndoBlock();
			return plot;
		}
	}

}
