/*
 * Computes box-plot whiskers for report values after rounding each value to the precision its
 * display pattern would show. Truncation runs first (getTruncatedValues), and the result feeds
 * getWhiskers. That method takes percentiles of the pruned data, widens them by a multiple of the
 * interquartile range, and hands the candidates to BoxPlotCommons together with the data.
 */
package com.zalvevio.api.clc.report.outlier;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.clc.math.basicstats.PlotSummaryCalculatorTools;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;

public class CombinedReportOutlierTools {

  /**
   * Defaults to the quartiles and a factor of 1.5. For example, with Q1=10 and Q3=20, the IQR is
   * 10 and the candidate whiskers are -5 and 35.
   */
  public static DoubleDouble getWhiskers(double[] truncatedValues){
    return getWhiskers(truncatedValues, 25, 1.5);
  }

  public static DoubleDouble getWhiskers(double[] truncatedValues, int boxPercentile, double whiskersRangeFactor){
    double[] finiteValues = PlotSummaryCalculatorTools.getPrunedData(truncatedValues);
    // An empty array after pruning yields NaN for both whiskers instead of computing percentiles.
    if(finiteValues.length == 0){
      return DoubleDouble.with(Double.NaN, Double.NaN);
    }
    // The box percentile is converted to a fraction, so 25 gives 0.25 for the low end and 0.75 for
    // the high end.
    double lowPercentile = MathArrayTools.percentile(finiteValues, ((double)boxPercentile)/100);
    double highPercentile = MathArrayTools.percentile(finiteValues, 1 - ((double)boxPercentile)/ 100);
    double iqr = highPercentile - lowPercentile;
    double lowWhiskerByPercentile = lowPercentile - iqr * whiskersRangeFactor;
    double highWhiskerByPercentile = highPercentile + iqr * whiskersRangeFactor;
    DoubleDouble percentageWhiskers = DoubleDouble.with(lowWhiskerByPercentile, highWhiskerByPercentile);

    return BoxPlotCommons.getWhiskers(percentageWhiskers, finiteValues);

  }


  /**
   * The patterns array must be at least as long as values. A null pattern selects the default
   * two-decimal format.
   */
  public static double[] getTruncatedValues(double[] values, String[] patterns){
    double[] re = new double[values.length];
    for (int i = 0; i < values.length; i++) {
      re[i] = getTruncatedValue(values[i], patterns[i]);
    }
    return re;
  }

  // Rounds the value to the precision shown by the given display pattern.
  public static double getTruncatedValue(double value, String pattern){
    // Whole numbers are returned as they are. NaN and infinities fail this test, because
    // Math.round returns 0 or a long extreme for them, so they reach the finite check below.
    if(Math.round(value) == value){
      return value;
    }
    if(!Double.isFinite(value)){
      return value;
    }else {
      // Formats and then parses back, so 3.14159 with the default pattern becomes "3.14" and then
      // 3.14.
      DecimalFormat numberFormat = ReportTableCellValueFormatter.getDecimalFormat(pattern);
      String formatted = numberFormat.format(value);
      try {
        return numberFormat.parse(formatted).doubleValue();
      } catch (ParseException e) {
        return value;
      }
    }
  }

}
