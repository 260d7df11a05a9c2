/*
 * Holds per-read-group paired-end distance cutoffs and turns them into report elements. Each
 * PairedEndDistributionInfo stores a distance histogram, its mode and a left and a right spread.
 * From these it derives an integer window [minCutoff, maxCutoff] by walking outward from the mode
 * under two normal curves. The outer list is indexed by read group, with index 0 treated as the
 * default group, and the cutoff getters read it by that index. Reports skip entries built without
 * reads, because those have no histogram to plot or tabulate.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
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
	public static class PairedEndDistributionInfo {


		/**
		 * A null histogram marks a read group with no pairs, and isNoReads tests exactly that.
		 */
		private  final FrequencyDistribution totalPairs;
		private final int mode;
		private final double sdLeft;
		private final double sdRight;
		public final int minCutoff;
		public final int maxCutoff;
		/**
		 * The no-reads entry spans the whole int range, so its cutoffs exclude no distance.
		 */
		public PairedEndDistributionInfo(){
			this.totalPairs = null;
			this.mode = 0;
			this.sdLeft = 0;
			this.sdRight = 0;
			this.minCutoff = Integer.MIN_VALUE;
			this.maxCutoff = Integer.MAX_VALUE;
		}
		PairedEndDistributionInfo(Long mode, double sdLeft, double sdRight, FrequencyDistribution totalPairs, double gausianCutoff) {
			this.mode = mode.intValue();
			this.sdLeft = sdLeft;
			this.sdRight = sdRight;
			this.totalPairs = totalPairs;

			NormalDistribution normalLeft = new NormalDistribution(mode, sdLeft);
			NormalDistribution normalRight = new NormalDistribution(mode, sdRight);
			int minCutoff = this.mode;
			int maxCutoff = this.mode;
			// The walk starts at the mode, where the left curve's CDF is 0.5, and steps down until
			// the CDF is at or below gausianCutoff. With mode 300, sdLeft 50 and cutoff 0.025, it
			// stops near 202, about 1.96 deviations below the mode.
			while(normalLeft.cumulativeProbability(minCutoff) > gausianCutoff) {
				minCutoff--;
			}
			double gausianCutoffRight = 1.0 - gausianCutoff;
			// This mirrors the left walk on the right curve: it steps up until at least 1 -
			// gausianCutoff lies below, so the same example ends near 398.
			while(normalRight.cumulativeProbability(maxCutoff) < gausianCutoffRight) {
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

		public boolean isNoReads() {
			return this.totalPairs == null;
		}

		private ReportCompositeElement getReportElement(ApplicationContext context, int readGroup) {
			ReportCompositeElement rce = new ReportCompositeElement();
			FunctionPlot histogram
					= createHistogram(this.totalPairs, "Paired distance (Readgroup = " + readGroup + ") ", "Distance", "Number of reads", context);
			rce.addReportElement(new ReportGraphicsElement(histogram));
			rce.addReportElement(createTable());
			return rce;
		}

		private ReportElement createTable() {
			ReportCompositeElement rce = new ReportCompositeElement();
			String[] columnsNames = new String[] {" ", "cutoff", "left", "left (%)", "cutoff", "right", "right (%)"};
			List<String[]> data = CreateList.of();
			long total = totalPairs.getCummulativeCount();
			// There are eleven rows, at 0, 0.5, ..., 5.0 deviations. Since 0.5 is exact in binary,
			// 5.0 is reached and 5.5 is not.
			for(double stdev = 0; stdev < 5.1; stdev += 0.5) {
				// The cast truncates toward zero, so with mode 300, sdLeft 40 and stdev 1.5 the
				// left cutoff is 240.
				long cutoffLeft = (long) (mode - (stdev * sdLeft));
				long cutoffRight = (long) (mode + (stdev * sdRight));
				// The right columns count pairs beyond cutoffRight as the total minus the
				// cumulative count up to it. The right percentage is likewise one minus the
				// cumulative fraction.
				data.add(new String[] {Double.toString(stdev), Long.toString(cutoffLeft), Long.toString(totalPairs.getCummulativeCount(cutoffLeft)),
						Double.toString(totalPairs.getCummulativeFraction(cutoffLeft) * 100), Long.toString(cutoffRight),
						Long.toString(total - totalPairs.getCummulativeCount(cutoffRight)),
						Double.toString((1 - totalPairs.getCummulativeFraction(cutoffRight)) * 100)});
			}
			ClcReportTableModel mdl = new ClcReportTableModel(columnsNames, data.toArray(new String[0][]));
			rce.addReportElement(new ReportTableElement(mdl));
			return rce;
		}

		private FunctionPlot createHistogram(
				FrequencyDistribution fd, String title, String xName, String yName, ApplicationContext context) {
			// Bins come from Sturges' rule, applied to the values that getCloseToMean(3) returns.
			DataSeries ds = DataSeriesTools.getSturgesHistogramDataSeriesFor(fd.getCloseToMean(3), title, xName, yName);
			FunctionPlot fp = new FunctionPlotImpl(title);
			fp.startNoUndoBlock();
			fp.setName(title);
			fp.setHistogram(true);
			fp.addData(ds);
			fp.addHistory(new HistoryEntry(title, context));
			fp.endNoUndoBlock();
			return fp;
		}







	}
	private final List<PairedEndDistributionInfo> cutoffs = new ArrayList<PairedEndDistributionInfo>();

	public boolean hasReadInDefaultReadGroup() {
		// Index 0 is the default read group, so this is false when the list is empty or that entry
		// has no reads.
		return (!cutoffs.isEmpty()) && (!cutoffs.get(0).isNoReads());
	}

    /**
     * The index is a position in the list, and ArrayList.get throws IndexOutOfBoundsException
     * outside it.
     */
    public int getMinCutoff(int readGroup) {
        return cutoffs.get(readGroup).minCutoff;
    }
    /**
     * A new list is built in read-group order, so changing it does not touch this object.
     */
    public List<Integer> getMinCutoffs(){
        List<Integer> minCutoffs = new ArrayList<Integer>(this.cutoffs.size());
        for(PairedEndDistributionInfo info : this.cutoffs){
            minCutoffs.add(info.getMinCutoff());
        }
        return minCutoffs;
    }
    public List<Integer> getMaxCutoffs(){
        List<Integer> maxCutoffs = new ArrayList<Integer>(this.cutoffs.size());
        for(PairedEndDistributionInfo info : this.cutoffs){
            maxCutoffs.add(info.getMaxCutoff());
        }
        return maxCutoffs;
    }

    public int getMaxCutoff(int i) {
        return cutoffs.get(i).maxCutoff;
    }





	private PairedEndDistanceEstimations() {
	}





	public boolean isEmpty() {
		return cutoffs == null || cutoffs.isEmpty();
	}





	/**
	 * The result has no read groups, so isEmpty is true and hasReadInDefaultReadGroup is false.
	 */
	public static PairedEndDistanceEstimations createEmptyEstimations() {
		return new PairedEndDistanceEstimations();
	}







	public ReportElement getReportElement(ApplicationContext context) {
		ReportCompositeElement rce = new ReportCompositeElement();
		int i = 0;
		// i advances for every entry, skipped or not, so each plot title keeps the list index of
		// its read group.
		for(PairedEndDistributionInfo info : cutoffs) {
			if(!info.isNoReads()){
				ReportElement el = info.getReportElement(context, i);
				rce.addReportElement(el);
			}
			i++;
		}
		return rce;
	}



}
