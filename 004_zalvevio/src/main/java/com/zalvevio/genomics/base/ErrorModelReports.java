/*
 * Builds a composite report from an ErrorContext with three parts: a histogram of estimated error
 * percentages per quality score, a histogram of how many sites were examined at each quality, and
 * tables of estimated actual-to-called base frequencies. The tables cover unknown qualities and
 * bins of ten quality scores. Counts are first tallied per quality from the site models, and every
 * later section stops at the last quality with a positive count. Site models are looked up by
 * reference symbol and quality; reference -1 feeds the '-' row and quality -1 means the quality
 * score is unknown.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.util.MathArrays;

public class ErrorModelReports
{
  /**
   * Progress is only set to zero here and is not advanced afterwards. The returned composite
   * holds, in order, the error-rate section, the quality-distribution section, and then one table
   * section per interval.
   */
  public static ReportElement errorModelReport(ErrorContext errors, Activity progress, Algo algo)
  {
    progress.setProgress(0.0);
    // countsPerPosition and errorPercentages cast each value to int and use it as an index into an
    // array of this same length, so the values have to lie within 0..255.
    double[] qualities = ArrayTools.createStepFilled(256, 0.0, 1.0);
    double[] countsPerPosition = countsPerPosition(errors, qualities);
    // Is -1 when no known quality has a positive count, which makes both included arrays below
    // empty.
    int lastPositiveCount = lastPositiveIndex(countsPerPosition);
    // Keeps indices 0 through lastPositiveCount, so if 41 is the highest quality with a count,
    // both included arrays have 42 entries.
    double[] includedCounts = ArrayTools.getSubArray(countsPerPosition, 0, lastPositiveCount + 1);
    double[] includedQualities = ArrayTools.getSubArray(qualities, 0, lastPositiveCount + 1);
    ReportCompositeElement composite = new ReportCompositeElement();
    composite.setCaption("Error model");
    {
      ReportCompositeElement errorRatesForCategories = new ReportCompositeElement();
      errorRatesForCategories.setCaption("Error rates for quality categories");
      double[] errorPercentages = errorPercentages(errors, includedQualities);
      // Is -1 when includedQualities is empty or every estimate is NaN, which sends the section to
      // the text branch below.
      int lastErrorEstimateIndex = lastValidIndex(errorPercentages);

      if (lastErrorEstimateIndex > -1) {
        String reportTitle = "Error rates for the different quality categories";
        String xAxisName = "Quality";
        String yAxisName = "Error (%)";
        String name = "Average";
        // errorPercentages has the length of includedQualities, so lastErrorEstimateIndex never
        // exceeds lastPositiveCount and the minimum always comes to lastErrorEstimateIndex + 1.
        double[] xValues = ArrayTools.getSubArray(includedQualities, 0, Math.min(lastPositiveCount + 1, lastErrorEstimateIndex + 1));
        double[] yValues = ArrayTools.getSubArray(errorPercentages, 0, Math.min(lastPositiveCount + 1, lastErrorEstimateIndex + 1));
        errorRatesForCategories.addReportElement(histogramElement(reportTitle, xAxisName, yAxisName, xValues, name, yValues, algo));
        // NaN entries stay in the series; they are counted here only so the note can report how
        // many qualities lack an estimate.
        int numberOfUnknownErrorRates = countNaN(yValues);
        if (numberOfUnknownErrorRates > 0) {
          errorRatesForCategories.addReportElement(new ReportTextElement("Quality scores for which no error estimates are available are not shown"
                                                                        + " (in total " + numberOfUnknownErrorRates + " quality scores)."));
        }
      }
      else {
        errorRatesForCategories.addReportElement(new ReportTextElement("Quality scores were not available for any reads."));
      }
      composite.addReportElement(errorRatesForCategories);
    }
    {
      ReportCompositeElement distribution = new ReportCompositeElement();
      distribution.setCaption("Qualities of examined sites");
      if (lastPositiveCount > -1) {
        FunctionPlot qStats = histogramPlot("Distribution of the qualities of examined sites", "Quality", "Counts", includedQualities, "Total", includedCounts, algo);
        distribution.addReportElement(new ReportGraphicsElement(qStats));
      }
      else {
        distribution.addReportElement(new ReportTextElement("Count was zero for all known quality scores."));
      }
      composite.addReportElement(distribution);
    }
    List<int[]> fromTo = new ArrayList<>();
    // The unknown-quality table is added only when the models at quality -1 hold a positive total.
    if (totalCount(errors) > 0) {
      // special interval for unknown qualities
      fromTo.add(new int[]{-1, -1});
    }
    // Splits 0..lastPositiveCount into bins of ten, with a possibly shorter last bin. With
    // lastPositiveCount 37 this yields 0-9, 10-19, 20-29 and 30-37, and with -1 it yields no bins.
    for (int i = 0; i <= lastPositiveCount; i += 10) {
      int from = i;
      int to = Math.min(i + 9, lastPositiveCount);
      fromTo.add(new int[]{from, to});
    }
    for (int[] current : fromTo) {
      ReportCompositeElement table = new ReportCompositeElement();
      if (current[0] == -1 && current[1] == -1) {
        table.setCaption("Estimated frequencies of actual to called bases (unknown quality scores)");
      }
      else {
        table.setCaption("Estimated frequencies of actual to called bases (quality scores: " + current[0] + "-" + current[1] + ")");
      }
      // Rows come back as A, C, G, T, '-' and columns as A, C, G, T, N, '-'. This matches the
      // names below, except that columnNames also carries the legend column.
      Number[][] rates = rateTable(errors, current);
      String[] columnNames = new String[]{"Called (across):\nActual (below):", "A", "C", "G", "T", "N", "-"};
      List<ReportTableColumnIdentifier> columnIds = List.of(ReportIdentifiers.LEGEND_COLUMN, ReportIdentifiers.COLUMN_A,
                                                            ReportIdentifiers.COLUMN_C, ReportIdentifiers.COLUMN_G,
                                                            ReportIdentifiers.COLUMN_T, ReportIdentifiers.COLUMN_N,
                                                            ReportIdentifiers.COLUMN_DASH);
      String[] rowNames = new String[]{"A", "C", "G", "T", "-"};
      List<ReportTableRowIdentifier> rowIds = List.of(ReportIdentifiers.ROW_A, ReportIdentifiers.ROW_C, ReportIdentifiers.ROW_G,
                                                      ReportIdentifiers.ROW_T, ReportIdentifiers.ROW_DASH);

      ReportElement reportTable = ReportElementFactory.createTable(columnNames, rowNames, rates, ReportIdentifiers.AVERAGE_ERROR, columnIds, rowIds);
      table.addReportElement(reportTable);
      NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
      // A bin's upper bound never exceeds lastPositiveCount, so each index stays inside
      // includedCounts.
      if (current[0] >= 0) {
        long totalCountForQualities = 0;
        for (int i = current[0]; i <= current[1]; ++i) {
          totalCountForQualities += (long) includedCounts[i];
        }
        table.addReportElement(new ReportTextElement("Number of sequenced bases with quality scores " + current[0] + "-" + current[1] + ": " + format.format(totalCountForQualities)));
      }
      else {
        // Gives the same sum as totalCount(errors): counts of symbols 0..4 over references -1..3
        // at quality -1.
        long totalCountForUnknownQuality = 0;
        for (byte ref = -1; ref <= 3; ++ref) {
          SiteModel siteModel = errors.getModel(ref, -1);
          if (siteModel != null) {
            for (byte var = 0; var <= 4; ++var) {
              totalCountForUnknownQuality += siteModel.getCount(var);
            }
          }
        }
        table.addReportElement(new ReportTextElement("Number of sequenced bases with unknown quality scores: " + format.format(totalCountForUnknownQuality)));
      }
      composite.addReportElement(table);
    }
    return composite;
  }

  private static ReportElement histogramElement(String name, String xName, String yName, double[] xValues, String seriesName, double[] yValues, Algo algo)
  {
    FunctionPlotImpl plot = new FunctionPlotImpl(name);
    plot.startNoUndoBlock();
    plot.setName(name);
    AssociativeDataSeries series = new AssociativeDataSeries(seriesName, xName, yName, xValues, yValues);
    plot.addData(series);
    // Must follow addData so that the global maximum reflects the series; the range starts at
    // zero.
    plot.setPreferredAxisRangeY(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxY()));
    plot.setHistogram(true);
    // Records algo in the plot's history. Every change sits inside the no-undo block opened above,
    // which is closed on the next line.
    plot.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo));
    plot.endNoUndoBlock();
    return new ReportGraphicsElement(plot);
  }

  /**
   * For each reference row and called column, averages the model probability across the qualities
   * in [from, to] and returns it as a percentage, weighting each quality by that row's count
   * there. For example, counts 30 and 10 with probabilities 0.9 and 0.5 give 100 × (0.9×30/40 +
   * 0.5×10/40) = 80.
   */
  private static Number[][] rateTable(ErrorContext errors, int[] fromTo)
  {
    int from = fromTo[0];
    int to = fromTo[1];
    // create objects to contain error rates and counts
    final int referenceRow = 4;
    int referenceCount = 5;
    int variableCount = 5;
    // Row 4 holds reference -1, and the extra column 5 holds the deletion symbol v = -1.
    Double[][] rates = new Double[referenceCount][variableCount + 1];
    // Holds one slot per quality in the interval, indexed by offset from from; the unknown
    // interval {-1, -1} gets a single slot.
    double[][] counts = new double[referenceCount][to - from + 1];
    // tally up total number of examples
    for (int i = from; i <= to; ++i) {
      // loop over reference symbols (except N)
      for (byte r = -1; r <= 3; ++r) {
        int rr = r == -1 ? referenceRow : r;
        SiteModel model = errors.getModel(r, i);
        for (byte v = -1; v <= 4; ++v) {
          int vv = v == -1 ? variableCount : v;
          // A model's count for v is added only when its probability for v is a number, so NaN
          // entries add no weight.
          if (model != null && !Double.isNaN(v == -1 ? model.delProbability : model.nucProbabilities[v])) {
            counts[rr][i - from] += model.getCount(v);
          }
          // Fills every Double cell with 0.0, because the += in the second pass would fail when
          // auto-unboxing a null cell.
          rates[rr][vv] = 0.0;
        }
      }
    }
    for (int i = from; i <= to; ++i) {
      // loop over reference symbols (except N)
      for (byte r = -1; r <= 3; ++r) {
        int rr = r == -1 ? referenceRow : r;
        SiteModel model = errors.getModel(r, i);
        // loop over variable symbols, including N and deletions
        for (byte v = -1; v <= 4; ++v) {
          int vv = v == -1 ? variableCount : v;
          if (model != null) {
            double p = v == -1 ? model.delProbability : model.nucProbabilities[v];
            if (!Double.isNaN(p)) {
              // ArrayTools.sum(counts[rr]) is the row total over the whole interval. It is
              // complete only after the first pass, which is why tallying and averaging run as two
              // separate loops.
              rates[rr][vv] += 100.0 * (p * counts[rr][i - from] / ArrayTools.sum(counts[rr]));
            }
          }
          else {
            rates[rr][vv] += 0.0;
          }
        }
      }
    }
    return rates;
  }

  /**
   * For each quality, averages 1 minus the probability of calling the reference's own base over
   * references A..T, weighted by each reference's count of its own symbol. For example, counts 300
   * and 100 with probabilities 0.99 and 0.95 give 100 × (0.01×0.75 + 0.05×0.25) = 2.0.
   */
  private static double[] errorPercentages(ErrorContext errors, double[] qualities)
  {
    // create object to contain error rates
    double[] rates = new double[qualities.length];
    // create reusable local arrays for counts
    double[] errorRates = new double[4];
    // Both arrays are reused across qualities; each entry of counts is rewritten on every round
    // before it is read.
    double[] counts = new double[4];
    for (double quality : qualities) {
      int q = (int) quality;
      // tally up total number of examples
      for (byte var = 0; var <= 3; ++var) {
        SiteModel model = errors.getModel(var, q);
        if (model != null) {
          counts[var] = model.getCount(var);
          errorRates[var] = 1.0 - model.nucProbabilities[var];
        }
        else {
          counts[var] = 0;
        }
      }
      double sum = ArrayTools.sum(counts);
      if (sum > 0) {
        // MathArrays.scale returns a new array, so counts now refers to weights that sum to 1.
        counts = MathArrays.scale(1.0 / sum, counts);
        rates[q] = 100 * ArrayTools.sum(MathArrays.ebeMultiply(errorRates, counts));
      }
      else {
        // A quality without counts for any of the four references reports 0 rather than NaN.
        rates[q] = 0;
      }
    }
    return rates;
  }

  /**
   * Follows the same steps as histogramElement, but returns the bare plot so that the caller can
   * wrap it.
   */
  private static FunctionPlot histogramPlot(String name, String xName, String yName, double[] xValues, String seriesName, double[] yValues, Algo algo)
  {
    FunctionPlot plot = new FunctionPlotImpl(name);
    plot.startNoUndoBlock();
    plot.setName(name);
    AssociativeDataSeries series = new AssociativeDataSeries(seriesName, xName, yName, xValues, yValues);
    plot.addData(series);
    plot.setPreferredAxisRangeY(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxY()));
    plot.setHistogram(true);
    plot.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(plot, algo));
    plot.endNoUndoBlock();
    return plot;
  }

  /** Returns an array of counts for each quality score. */
  private static double[] countsPerPosition(ErrorContext errors, double[] qualities)
  {
    // Sums, per quality, the counts of called symbols 0..4 over references -1..3, giving the
    // number of examined sites at that quality.
    double[] counts = new double[qualities.length];
    for (double quality : qualities) {
      double sum = 0;
      int q = (int) quality;
      // loop over reference symbols (except N)
      for (byte r = -1; r <= 3; ++r) {
          SiteModel model = errors.getModel(r, q);
          if (model != null) {
            for (byte v = 0; v <= 4; ++v) {
              sum += model.getCount(v);
            }
          }
      }
      counts[q] += sum;
    }
    return counts;
  }

  /**
   * Returns the index of the last entry above zero, or -1 if none; zero entries before it are kept
   * by the callers.
   */
  private static int lastPositiveIndex(double[] counts)
  {
    int result = -1;
    for (int i = 0; i < counts.length; ++i) {
      if (counts[i] > 0) {
        result = i;
      }
    }
    return result;
  }

  /**
   * Returns -1 for an empty array or one holding only NaN.
   */
  private static int lastValidIndex(double[] counts)
  {
    int result = -1;
    for (int i = 0; i < counts.length; ++i) {
      if (!Double.isNaN(counts[i])) {
        result = i;
      }
    }
    return result;
  }

  private static int countNaN(double[] array)
  {
    int count = 0;
    for (double value : array) {
      if (Double.isNaN(value)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Sums the counts at unknown quality (-1), over symbols 0..4 and references -1..3. It is used
   * only to decide whether the unknown-quality table is added.
   */
  private static long totalCount(ErrorContext errors)
  {
    long total = 0;
    for (byte r = -1; r < 4; ++r) {
      SiteModel model = errors.getModel(r, -1);
      if (model == null) {
        continue;
      }
      for (byte v = 0; v < 5; ++v) {
        total += model.getCount(v);
      }
    }
    return total;
  }
}
