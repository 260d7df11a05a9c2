/*
 * Builds a docking summary report from a DockingTableData. One composite element captioned Docking
 * Summary holds, in order, a table of the best poses, a histogram of best scores and convergence
 * plots. createReportElements supplies that element and createReport wraps the list in a
 * SimpleReport. Each plot is filled between startNoUndoBlock and endNoUndoBlock before it is
 * wrapped as a graphics element.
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

public class DockingReportCalculator extends AbstractReportCalculator{

	/**
	 * Source of every header, row, score list and frequency shown; it is read only while the
	 * report elements are built.
	 */
	private DockingTableData calculator;
	
	 public  DockingReportCalculator(DockingTableData calculator){
		 this.calculator = calculator;
	 }
	
	@Override
	protected Report createReport(List<ReportElement> arg0) throws InterruptedException {
		return new SimpleReport(arg0,null); 
	}

	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {
		return CreateList.of(buildSummaryElement());
	}


	private ReportElement buildSummaryElement() {
		ReportCompositeElement ret = new ReportCompositeElement();
		ret.setCaption("Docking Summary");
		
		ret.addReportElement(buildBestPosesElement());
		ret.addReportElement(buildScoreDistributionElement());
		ret.addReportElement(buildConvergencePlotElement());
		return ret;
	}
	
	private ReportElement buildBestPosesElement() {
		ReportCompositeElement ret = new ReportCompositeElement();
		ret.setCaption("Best found poses");
		// Headers and row strings are taken straight from the table data without reformatting.
		ClcReportTableModel table = new ClcReportTableModel(calculator.getHeaders(), calculator.getTableStrings());
		ret.addReportElement(new ReportTableElement(table));
		return ret;
	}
	

	
	private ReportElement buildConvergencePlotElement() {
		ReportCompositeElement ret = new ReportCompositeElement();
		FunctionPlotImpl plot = new FunctionPlotImpl("Convergence plots");
		plot.startNoUndoBlock();
		plot.setName("Convergence plots");
		addConvergenceData(plot);
		plot.setDirty(true);
		plot.endNoUndoBlock();
		ret.addReportElement(new ReportGraphicsElement(plot));
		return ret;
	}
	
	/**
	 * Adds one series per pair: left names the series and right holds one best score per
	 * iteration, copied into a double array. A null entry in that list would throw while unboxing.
	 * The x axis is labeled Iteration and the y axis Best score.
	 */
	private void addConvergenceData(FunctionPlotImpl plot) {
		String xAxis = "Iteration";
		String yAxis = "Best score";
		for(Pair<String, ArrayList<Double>> p : calculator.getPairs()) {
			double[] tmp = new double[p.right().size()]; 
			for(int i=0; i < p.right().size();i++) 
				tmp[i] = p.right().get(i);
			plot.addData(new AssociativeDataSeries(p.left(), xAxis, yAxis, 1.0, 2.0, 1.0, tmp.length, tmp, null, null));	
		}
	}
	
	private ReportElement buildScoreDistributionElement() {
		ReportCompositeElement ret = new ReportCompositeElement();
		ret.setCaption("Distribution of best scores");
		FunctionPlotImpl plot = new FunctionPlotImpl("Best scores found for all docking runs");
		plot.startNoUndoBlock();
		// Builds a histogram series from the calculator's frequencies with the labels Read count,
		// Score and Number of poses; setHistogram then switches the plot to histogram display.
		DataSeries series = DataSeriesTools.getHistogramDataSeriesFor(calculator.getFrequencies(), 100, DataSeriesTools.ID_VALUATOR,"Read count", "Score", "Number of poses");
		plot.setName("Best scores");
		plot.addData(series);
		plot.setHistogram(true);
		plot.endNoUndoBlock();
		ret.addReportElement(new ReportGraphicsElement(plot));
		return ret;
	}

}
