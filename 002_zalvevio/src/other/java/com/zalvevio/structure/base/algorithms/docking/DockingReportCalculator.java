/*
 * Builds a one-section report that summarises docking results taken from a DockingResultsSource: a
 * table of the best poses, a histogram of best scores and one convergence curve per series.
 * createReportElements returns only the Docking Summary composite, whose three children are built
 * in that order. Each plot is filled inside a no-undo block that is ended only after its data has
 * been added.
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
  /**
   * Supplies every value shown; it is read each time the report elements are built.
   */
  private DockingResultsSource source;

  public DockingReportCalculator(DockingResultsSource source) {
    this.source = source;
  }

  @Override
  protected Report createReport(List<ReportElement> reportElements) throws InterruptedException {
    return new SimpleReport(reportElements, null);
  }

  @Override
  protected List<ReportElement> createReportElements() throws InterruptedException {
    return CreateList.of(createSummaryElement());
  }

  private ReportElement createSummaryElement() {
    ReportCompositeElement element = new ReportCompositeElement();
    element.setCaption("Docking Summary");

    element.addReportElement(createBestPosesElement());
    element.addReportElement(createDistributionElement());
    element.addReportElement(createConvergenceElement());

    return element;
  }

  private ReportElement createBestPosesElement() {
    ReportCompositeElement element = new ReportCompositeElement();
    element.setCaption("Best found poses");

    // Headers and rows are taken unchanged from the source.
    ClcReportTableModel table = new ClcReportTableModel(source.getBestPosesHeaders(), source.getBestPosesData());
    element.addReportElement(new ReportTableElement(table));

    return element;
  }

  private ReportElement createConvergenceElement() {
    ReportCompositeElement element = new ReportCompositeElement();
    FunctionPlotImpl plot = new FunctionPlotImpl("Convergence plots");

    plot.startNoUndoBlock();
    plot.setName("Convergence plots");
    addConvergenceSeries(plot);
    plot.setDirty(true);
    plot.endNoUndoBlock();

    element.addReportElement(new ReportGraphicsElement(plot));

    return element;
  }

  /**
   * Each source pair becomes one series named by its left value. Its boxed scores are copied in
   * order into a primitive array, so point i is the i-th stored best score; the x axis is labelled
   * Iteration and the y axis Best score.
   */
  private void addConvergenceSeries(FunctionPlotImpl plot) {
    String xName = "Iteration";
    String yName = "Best score";
    for (Pair<String, ArrayList<Double>> pair : source.getConvergenceSeries()) {
      double[] dataIndices = new double[pair.right().size()];
      for (int i = 0; i < pair.right().size(); i++) {
        dataIndices[i] = pair.right().get(i);
      }
      String name = pair.left();
      AssociativeDataSeries series = new AssociativeDataSeries(name, xName, yName, 1.0, 2.0, 1.0, dataIndices.length, dataIndices, null, null);
      plot.addData(series);
    }
  }

  private ReportElement createDistributionElement() {
    ReportCompositeElement element = new ReportCompositeElement();
    element.setCaption("Distribution of best scores");
    FunctionPlotImpl plot = new FunctionPlotImpl("Best scores found for all docking runs");
    plot.startNoUndoBlock();

    // Built from every best score in the source; setHistogram below makes the plot render this
    // series as a histogram.
    DataSeries histogramDataSeries = DataSeriesTools.getHistogramDataSeriesFor(source.getBestScores(), 100, DataSeriesTools.ID_VALUATOR, "Read count", "Score", "Number of poses");
    plot.setName("Best scores");
    plot.addData(histogramDataSeries);
    plot.setHistogram(true);

    plot.endNoUndoBlock();

    element.addReportElement(new ReportGraphicsElement(plot));

    return element;
  }




}
