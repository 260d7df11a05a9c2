/*
 * Accumulates read-merging statistics and turns them into a report. Callers feed it through
 * addCounts and addDistributions, possibly many times, since both add to totals kept in this
 * object's fields. createReportElements then builds a summary table of merged versus unmerged
 * reads. It adds histogram plots for the alignment-score and length distributions that hold data.
 * createReport does not use its argument: it wraps a fresh call to createReportElements in a
 * SimpleReport, so the report reflects whatever has been added up to that point.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleLong;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.text.NumberFormat;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MergedReadsReportCalculator extends AbstractReportCalculator {

	private final ApplicationContext context;
	private final FrequencyDistribution alignmentScores;
	private final FrequencyDistribution mergedLengths;
	private final FrequencyDistribution combinedLengths;
	private final FrequencyDistribution overlapLengths;
	/**
	 * Counts print as grouped integers, and percentages keep at most two fraction digits, so in an
	 * English locale 2/3 prints as 66.67%.
	 */
	private final NumberFormat countFormat;
	private final NumberFormat percentFormat;
	private int mergedCount = 0;
	private int notMergedCount = 0;

	public MergedReadsReportCalculator(ApplicationContext context) {
		this.context = context;
		alignmentScores = new FrequencyDistribution();
		mergedLengths = new FrequencyDistribution();
		overlapLengths = new FrequencyDistribution();
		combinedLengths = new FrequencyDistribution();
		countFormat = NumberFormat.getIntegerInstance();
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(2);
	}

	@Override
	protected Report createReport(List<ReportElement> reportElements) throws InterruptedException {
		// create a new Report object containing the report elements
		return new SimpleReport(createReportElements(), null);
	}

	/**
	 * Adds to the running totals rather than replacing them, so counts from several batches sum
	 * up.
	 */
	public void addCounts(int merged, int notMerged) {
		this.mergedCount += merged;
		this.notMergedCount += notMerged;
	}

	/**
	 * Each argument's contents are merged into the matching distribution held here. The parameter
	 * order differs from the field order, so arguments must be passed as alignment scores,
	 * combined lengths, overlap lengths, then merged lengths.
	 */
	public void addDistributions(FrequencyDistribution alignmentScores, FrequencyDistribution combinedLengths, FrequencyDistribution overlapLengths, FrequencyDistribution mergedLengths) {
		this.alignmentScores.addAll(alignmentScores);
		this.combinedLengths.addAll(combinedLengths);
		this.overlapLengths.addAll(overlapLengths);
		this.mergedLengths.addAll(mergedLengths);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		List<ReportElement> reportElements = CreateList.of();

		reportElements.add(createSummaryElement());

		// The summary table is always present. Plots are added only for distributions that
		// received values, so an input with no values yields just the summary.
		if (!alignmentScores.isEmpty()) {
			reportElements.add(createAlignmentScoreElement());
		}

		if (!mergedLengths.isEmpty()) {
			reportElements.add(createMergedLengthElement());
		}
		return reportElements;
	}

	private ReportElement createSummaryElement() {
		ReportCompositeElement summaryElement = new ReportCompositeElement();
		String caption = "Summary";
		summaryElement.setCaption(caption);

		List<String[]> rows = CreateList.of();
		int totalCount = mergedCount + notMergedCount;
		// Each share divides by the sum of both counts: 75 merged and 25 not merged give 75% and
		// 25%, and the total row is fixed at 100%.
		rows.add(new String[]{ "Merged", countFormat.format(mergedCount), percentFormat.format((double)mergedCount / totalCount) });
		rows.add(new String[]{ "Not merged", countFormat.format(notMergedCount), percentFormat.format((double)notMergedCount / totalCount) });
		rows.add(new String[]{ "Total", countFormat.format(totalCount), percentFormat.format(1) });

		String[] columns = new String[]{ " ", "Number of reads", "Percentage" };
		ClcReportTableModel tableModel = new ClcReportTableModel(columns, rows.toArray(new String[0][0]));
		ReportTableElement tableElement = new ReportTableElement(tableModel);
		summaryElement.addReportElement(tableElement);
		return summaryElement;
	}

	private ReportElement createAlignmentScoreElement() {
		String caption = "Alignment score distribution";
		ReportCompositeElement alignmentScoreElement = new ReportCompositeElement();
		alignmentScoreElement.setCaption(caption);

		// The x range runs from this distribution's own minimum to its maximum, which are read
		// only after createReportElements has checked that it is non-empty.
		DataSeries series = createHistogramSeries(alignmentScores, new DoubleLong(alignmentScores.getMin(), alignmentScores.getMax()),
				caption, "Alignment score");
		Plot plot = createPlot(caption, series);
		ReportElement histogramElement = new ReportGraphicsElement(plot);
		alignmentScoreElement.addReportElement(histogramElement);
		return alignmentScoreElement;
	}

	private ReportElement createMergedLengthElement() {
		String caption = "Merged pairs length distribution";
		ReportCompositeElement mergedLengthElement = new ReportCompositeElement();
		mergedLengthElement.setCaption(caption);

		// All three length series share one range, so their bins line up on a common axis in the
		// same plot.
		DoubleLong range = rangeOf(combinedLengths, overlapLengths, mergedLengths);
		DataSeries series1 = createHistogramSeries(combinedLengths, range,
				"Combined read length before merging", "bp");
		DataSeries series2 = createHistogramSeries(overlapLengths, range,
				"Overlap length", "bp");
		DataSeries series3 = createHistogramSeries(mergedLengths, range,
				"Length after merging", "bp");
		Plot plot = createPlot(caption, series1, series2, series3);
		ReportElement histogramElement = new ReportGraphicsElement(plot);
		mergedLengthElement.addReportElement(histogramElement);
		return mergedLengthElement;
	}

	/**
	 * Takes the smallest minimum and the largest maximum over the non-empty distributions. Minima
	 * 150, 10, 180 and maxima 300, 120, 290 give 10 to 300, and if all are empty the range is 0 to
	 * 0.
	 */
	private DoubleLong rangeOf(FrequencyDistribution... distributions) {
		SortedSet<Long> mins = new TreeSet<Long>();
		SortedSet<Long> maxs = new TreeSet<Long>();

		for (FrequencyDistribution distribution : distributions) {
			if (!distribution.isEmpty()) {
				mins.add(distribution.getMin());
				maxs.add(distribution.getMax());
			}
		}

		if (mins.isEmpty()) {
			return new DoubleLong(0, 0);
		}
		return new DoubleLong(mins.first(), maxs.last());
	}

	private Plot createPlot(String name, DataSeries... series) {
		FunctionPlot plot = new FunctionPlotImpl(name);
		// The name, histogram mode, data and history entry are all set between startNoUndoBlock
		// and endNoUndoBlock, which must stay paired.
		plot.startNoUndoBlock();
		plot.setName(name);
		plot.setHistogram(true);
		for (DataSeries data : series) {
			plot.addData(data);
		}
		plot.addHistory(new HistoryEntry(name + " plot created", context));
		plot.endNoUndoBlock();

		return plot;
	}

	private DataSeries createHistogramSeries(
			FrequencyDistribution distribution, DoubleLong range, String name, String xAxisText) {

		// The range's n1 and n2 are passed as the lower and upper bounds of the histogram, and the
		// y axis is labelled with occurrences.
		return DataSeriesTools.getHistogramDataSeriesFor(distribution, range.n1, range.n2, 100,
				DataSeriesTools.ID_VALUATOR, name, xAxisText, "Occurences");
	}
}
