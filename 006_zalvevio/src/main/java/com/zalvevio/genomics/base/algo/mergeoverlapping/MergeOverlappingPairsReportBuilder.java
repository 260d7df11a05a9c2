/*
 * Collects merge statistics from one or more job results and turns them into a report: a summary
 * table of merged versus non-merged read counts, plus histograms of alignment score and of read
 * lengths before and after merging. Callers feed data through addStats and addAlignmentScores,
 * which add into running counts and distributions held by the builder. Report building reads those
 * totals, so every result must be added before the report is created. A histogram section is left
 * out whenever its distribution is empty.
 */
package com.zalvevio.genomics.base.algo.mergeoverlapping;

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

/**
 * Report builder for the merge overlapping pairs results
 */
public class MergeOverlappingPairsReportBuilder extends AbstractReportCalculator
{
	private final ApplicationContext context;
	private final FrequencyDistribution score, mergedLength, readLength, overlap;
	private final NumberFormat intFormat, percFormat;
	/**
	 * Running read counts summed over every addStats call, starting at zero.
	 */
	private int merged = 0, nonMerged = 0;

	public MergeOverlappingPairsReportBuilder(ApplicationContext context)
	{
		this.context = context;
		score = new FrequencyDistribution();
		mergedLength = new FrequencyDistribution();
		overlap = new FrequencyDistribution();
		readLength = new FrequencyDistribution();
		intFormat = NumberFormat.getIntegerInstance();
		percFormat = NumberFormat.getPercentInstance();
		// Percentages keep at most two decimals, so a fraction of 1/3 prints as about 33.33%.
		percFormat.setMaximumFractionDigits(2);
	}

	@Override
	protected Report createReport(List<ReportElement> elements) throws InterruptedException
	{
		// The passed elements list is ignored; the report is built fresh from the accumulated
		// counts and distributions.
		return new SimpleReport(createReportElements(), null);
	}

	public void addStats(int merged, int nonMerged)
	{
		// Values are added, not replaced, so calling this once per job result yields the overall
		// totals.
		this.merged += merged;
		this.nonMerged += nonMerged;
	}

	public void addAlignmentScores(FrequencyDistribution score, FrequencyDistribution readLength,
			FrequencyDistribution overlap, FrequencyDistribution mergedLength)
	{
		// Each incoming distribution is merged into this builder's own, leaving the caller's
		// distributions untouched.
		this.score.addAll(score);
		this.readLength.addAll(readLength);
		this.overlap.addAll(overlap);
		this.mergedLength.addAll(mergedLength);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException
	{
		List<ReportElement> elements = CreateList.of();
		elements.add(createSummary());
		// The summary is always present, while the score and length sections only appear when data
		// were added.
		if (!score.isEmpty())
		{
			elements.add(createScoreElement());
		}
		if (!mergedLength.isEmpty())
		{
			elements.add(createLengthElement());
		}
		return elements;
	}

	private ReportElement createSummary()
	{
		ReportCompositeElement rce = new ReportCompositeElement();
		rce.setCaption("Summary");
		List<String[]> rows = CreateList.of();
		// With a total of zero, the double divisions give NaN instead of throwing an exception.
		int total = merged + nonMerged;
		rows.add(new String[] { "Merged", intFormat.format(merged), percFormat.format((double) merged / total) });
		rows.add(new String[] { "Not merged", intFormat.format(nonMerged),
				percFormat.format((double) nonMerged / total) });
		rows.add(new String[] { "Total", intFormat.format(total), percFormat.format(1) });
		String[] header = new String[] { " ", "Number of reads", "Percentage" };
		ClcReportTableModel model = new ClcReportTableModel(header, rows.toArray(new String[0][0]));
		rce.addReportElement(new ReportTableElement(model));
		return rce;
	}

	private ReportElement createScoreElement()
	{
		final String title = "Alignment score distribution";
		ReportCompositeElement graph = new ReportCompositeElement();
		graph.setCaption(title);
		// The x range spans only the observed scores, so scores from 12 to 80 give a range of 12
		// to 80.
		DataSeries data = createHistogramData(score, new DoubleLong(score.getMin(), score.getMax()), title, "Alignment score");
		Plot plot = createHistogram(title, data);
		graph.addReportElement(new ReportGraphicsElement(plot));
		return graph;
	}

	private ReportElement createLengthElement()
	{
		final String title = "Merged pairs length distribution";
		ReportCompositeElement graph = new ReportCompositeElement();
		graph.setCaption(title);
		// All three series share one range so they line up on the same axis; overlaps of 10–60,
		// read lengths of 150–300 and merged lengths of 140–290 give 10–300.
		DoubleLong minMax = getMinMax(readLength, overlap, mergedLength);
		DataSeries data = createHistogramData(readLength, minMax, "Combined read length before merging", "bp");
		DataSeries data2 = createHistogramData(overlap, minMax, "Overlap length", "bp");
		DataSeries data3 = createHistogramData(mergedLength, minMax, "Length after merging", "bp");
		Plot plot = createHistogram(title, data, data2, data3);
		graph.addReportElement(new ReportGraphicsElement(plot));
		return graph;
	}

	private DoubleLong getMinMax(FrequencyDistribution... data)
	{
		// Sorted sets let first() return the smallest minimum and last() the largest maximum, and
		// empty distributions are skipped so they add no values.
		SortedSet<Long> min = new TreeSet<Long>();
		SortedSet<Long> max = new TreeSet<Long>();
		for (FrequencyDistribution fd : data)
		{
			if (!fd.isEmpty())
			{
				min.add(fd.getMin());
				max.add(fd.getMax());
			}
		}
		if (min.isEmpty())
		{
			// Fallback range used when every distribution is empty.
			return new DoubleLong(0, 0);
		}
		return new DoubleLong(min.first(), max.last());
	}

	private Plot createHistogram(String title, DataSeries... data)
	{
		FunctionPlot plot = new FunctionPlotImpl(title);
		// Build the plot without recording undo steps
		plot.startNoUndoBlock();
		plot.setName(title);
		plot.setHistogram(true);
		for (DataSeries ds : data)
		{
			plot.addData(ds);
		}
		// The history entry ties the plot's creation to the application context.
		HistoryEntry entry = new HistoryEntry(title + " plot created", context);
		plot.addHistory(entry);
		plot.endNoUndoBlock();
		return plot;
	}

	private DataSeries createHistogramData(FrequencyDistribution fd, DoubleLong minMax, String title, String xTitle)
	{
		// The shared min and max bound the series, a fixed 100 and the identity valuator are
		// handed to the library, and the y axis is titled Occurrences.
		return DataSeriesTools.getHistogramDataSeriesFor(fd, minMax.n1, minMax.n2, 100,
				DataSeriesTools.ID_VALUATOR, title, xTitle, "Occurrences");
	}
}
