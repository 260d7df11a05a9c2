/*
 * Builds a one-section docking report from data held by a DockingReportProducer. The report holds
 * a single composite summary that nests, in order, a table of best poses, a histogram of best-pose
 * scores and a line plot with one convergence series per statistics entry. Each graphic wraps a
 * FunctionPlotImpl that is set up between startNoUndoBlock and endNoUndoBlock.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;

public class DockingReportCalculator extends AbstractReportCalculator {

	private DockingReportProducer producer;

	public DockingReportCalculator(DockingReportProducer producer) {
		this.producer = producer;
	}

	@Override
	protected Report createReport(List<ReportElement> elements) throws InterruptedException {
		return new SimpleReport(elements, null);
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		return CreateList.of(createSummary());
	}

	/**
	 * Child elements appear in the order they are added here: table first, then histogram, then
	 * convergence plot.
	 */
	private ReportElement createSummary() {
		ReportCompositeElement rce = new ReportCompositeElement();
		rce.setCaption("Docking Summary");
		rce.addReportElement(createTable());
		rce.addReportElement(createHistogram());
		rce.addReportElement(createLinePlot());
		return rce;
	}

	private ReportElement createTable() {
		ReportCompositeElement rce = new ReportCompositeElement();
		rce.setCaption("Best found poses");

		// The producer returns cloned header and row arrays, so the model cannot replace the
		// producer's rows, though it shares each row's cells.
		ClcReportTableModel model = new ClcReportTableModel(this.producer.getResultsTableHeader(), this.producer.getResultsTableEntries());
		rce.addReportElement(new ReportTableElement(model));

		return rce;
	}

	private ReportElement createLinePlot() {
		ReportCompositeElement rce = new ReportCompositeElement();

		FunctionPlotImpl plot = new FunctionPlotImpl("Convergence plots");
		plot.startNoUndoBlock();
		plot.setName("Convergence plots");
		addDataSeries(plot);
		plot.setDirty(true);
		plot.endNoUndoBlock();

		rce.addReportElement(new ReportGraphicsElement(plot));

		return rce;
	}

	private void addDataSeries(FunctionPlotImpl graph) {
		String xtitle = "Iteration";
		String ytitle = "Best score";

		// Each entry gives the series name on the left and the best score per iteration on the
		// right, so [-5.0, -6.2, -6.2] becomes three y values. An empty statistics list leaves the
		// plot with no series.
		for (Pair<String, ArrayList<Double>> stat : this.producer.getConvergenceStatistics()) {
			// The boxed list is copied into a primitive array because the series takes double[].
			double[] yvalues = new double[stat.right().size()];
			for (int i = 0; i < stat.right().size(); i++) {
				yvalues[i] = stat.right().get(i).doubleValue();
			}

			String plotName = stat.left();
			graph.addData(new AssociativeDataSeries(plotName, xtitle, ytitle, 1.0, 2.0, 1.0, yvalues.length, yvalues, null, null));
		}
	}

	private ReportElement createHistogram() {
		ReportCompositeElement rce = new ReportCompositeElement();
		rce.setCaption("Distribution of best scores");

		//	Setup
		FunctionPlotImpl histogram = new FunctionPlotImpl("Best scores found for all docking runs");
		histogram.startNoUndoBlock();
		String xTitle = "Score";
		String yTitle = "Number of poses";
		// The producer's distribution holds each pose score truncated to a whole number.
		DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(this.producer.getBestPoseScores(), 100,
				DataSeriesTools.ID_VALUATOR, "Read count", xTitle, yTitle);

		//	Adding
		histogram.setName("Best scores");
		histogram.addData(data);
		histogram.setHistogram(true);
		histogram.endNoUndoBlock();

		rce.addReportElement(new ReportGraphicsElement(histogram));

		return rce;
	}

}
