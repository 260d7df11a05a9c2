package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;

/**
 * Tools to create data for histograms.
 */

public final class HistogramCalculatorTools
{
//------------------------------------------------------------------------------

  private HistogramCalculatorTools()
  {
    super();
  }

//------------------------------------------------------------------------------

  public static SturgesHistogramBuilder createSturgesHistogramBuilder(double start, double end, long values)
  {
    // Breakpoints are fixed here from start, end and the expected number of values, so values can
    // then be added in any order.
    return new SturgesHistogramBuilder(start, end, values);
  }

//------------------------------------------------------------------------------  

  /**
   *
   * Creates data for a histogram according to Sturges' rule.<br>
   * values needs to sorted in ascending order.
   * There are no strict requirements to the length of the array.
   * If too short the histogram it may not be informative.
   * <p>
   * Sturges H.A. (1926) The choice of a class interval. J. Amer. Statist. Assoc., 21, 65-66.
   *
   *
   * @param values An array of values - data for the histogram.
   *
   * @return a SingleHistogramPointsHolder holding the break points and counts.
   * @see  com.zalvevio.api.clc.math.basicstats.SingleHistogramPointsHolder
   */

  public static SingleHistogramPointsHolder createSturgesHistogram(double[] values) throws IllegalArgumentException
  {
    // values must be sorted ascending: the first and last elements are taken as minimum and
    // maximum, and calculateCounts reads the array in one pass. An empty array throws
    // ArrayIndexOutOfBoundsException.
    double minimum = values[0];
    double maximum = values[values.length-1];
    try
    {

      // All values equal gives range 0, whose logarithm is not finite. Instead, one bar of width 1
      // centred on the value holds every value.
      if(minimum==maximum) // Singular value
        return new SingleHistogramPointsHolder(new double[]{minimum-0.5, minimum+0.5},
          new int[]{values.length},0,0);

      double range = maximum - minimum;
      // Sturges' rule gives floor(log2(n) + 1) classes. For 100 values, log2(100) is about 6.64,
      // giving 7.
      double numcat = Math.floor(Math.log(values.length) / Math.log(2) + 1 ); // Sturges
      // The step is the power of ten at or below range/numcat, so breakpoints land on round
      // numbers. Range 350 with 7 classes gives 50, oom 1 and step 10.
      double oom = Math.floor(Math.log(range/numcat)/NumericTools.LOG10);

      double sep = NumericTools.pow10((int) oom);
      if(sep > range)
        sep = sep/10;

      // Start and end are rounded outwards to multiples of the step so the bars enclose the data.
      // Minimum 3.7 and maximum 41.2 with step 10 give 0 to 50 and six breakpoints.
      double start = Math.floor(minimum/sep)*sep;

      double end = Math.ceil(maximum/sep) * sep;

      double numBpts = Math.floor((end-start)/sep)+1;
      double[] bPoints = new double[(int) numBpts];

      double pt = start;
      // Breakpoints are built by repeated addition, so they may drift slightly from exact
      // multiples of the step.
      for(int i=0; i<bPoints.length; i++,pt+=sep)
        bPoints[i] = pt;

      // The counts have one more entry than the breakpoints. Index 0 is lower overflow, the last
      // index is upper overflow, and the entries between are the bars.
      int[] cpts = calculateCounts(bPoints, values);

      // The holder gets one count per bar, which is one fewer than the breakpoints.
      int lm = cpts[0];
      int[] m = new int[bPoints.length-1];
      for(int i=0; i<m.length; i++)
      {
        m[i] = cpts[i+1];
      }
      int um = cpts[cpts.length-1];

      return new SingleHistogramPointsHolder(bPoints,m,lm,um);
    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  /**
   *
   * Creates data for a histogram according to Sturges' rule.<br>
   * There are no strict requirements to the length of the array.
   * If too short ihe histogram it may not be informative.
   * <p>
   * Sturges H.A. (1926) The choice of a class interval. J. Amer. Statist. Assoc., 21, 65-66.
   *
   *
   * @param values A frequency distribution - data for the histogram.
   *
   * @return a SingleHistogramPointsHolder holding the break points and counts.
   * @see  com.zalvevio.api.clc.math.basicstats.SingleHistogramPointsHolder
   */

  public static SingleHistogramPointsHolder createSturgesHistogram(FrequencyDistribution values) throws IllegalArgumentException
  {
    // getMin and getMax must return Long here, otherwise the cast throws ClassCastException.
    double minimum = ((Long) values.getMin()).longValue();
    double maximum = ((Long)values.getMax()).longValue(); ;
    try
    {
      if(minimum==maximum) // Singular value
        return new SingleHistogramPointsHolder(new double[]{minimum-0.5, minimum+0.5},
          new int[]{(int) values.getCummulativeCount()},0,0);


      double range = maximum - minimum;
      // Sturges' rule uses the total number of observations, not the number of distinct values.
      double numcat = Math.floor(Math.log(values.getCummulativeCount()) / Math.log(2) + 1 ); // Sturges
      double oom = Math.floor(Math.log(range/numcat)/NumericTools.LOG10);

      double sep = NumericTools.pow10((int) oom);
      if(sep > range)
        sep = sep/10;

      double start = Math.floor(minimum/sep)*sep;
      double end = Math.ceil(maximum/sep) * sep;

      double numBpts = Math.floor((end-start)/sep)+1;
      double[] bPoints = new double[(int) numBpts];

      double pt = start;
      for(int i=0; i<bPoints.length; i++,pt+=sep)
        bPoints[i] = pt;

      // The distribution overload of calculateCounts puts a value equal to a breakpoint in the bar
      // above it.
      int[] cpts = calculateCounts(bPoints, values);

      int lm = cpts[0];
      int[] m = new int[bPoints.length-1];
      for(int i=0; i<m.length; i++)
      {
        m[i] = cpts[i+1];
      }
      int um = cpts[cpts.length-1];

      return new SingleHistogramPointsHolder(bPoints,m,lm,um);
    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  /**
   *
   * @param start The double to start the histogram from.
   * @param end The double to end the histogram in.
   * @param step The interval to divide the histogram into.
   * @param values The numbers to put into the histogram.
   *
   * @return A SingleHistogramPointsHolder representing the calculations for the histogram.
   *
   * @throws IllegalArgumentException If less than two break points has been calculated.
   */

  public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(double start, double end, double step,
                                                                                   double[] values) throws IllegalArgumentException
  {
    // The breakpoint count is floor((end - start) / step) + 1. Start 0, end 10 and step 3 give 0,
    // 3, 6, 9, so values above 9 are upper overflow rather than part of a bar reaching 10.
    double[] bPoints = new double[(int) (Math.floor((end-start)/step)+1)];

    // This loop advances the start parameter itself, so afterwards it no longer holds the caller's
    // start.
    for(int i=0; i<bPoints.length; i++,start+=step)
      bPoints[i] = start;

    try
    {
      // Fewer than two breakpoints means there is no bar. This check runs only after the array is
      // filled.
      if(bPoints.length < 2)
        throw new IllegalArgumentException("Start, end and sep values result in less than two break points - there for no bars ... invalid");
      int[] m = new int[bPoints.length+1];

      // values must be sorted ascending, as calculateCounts reads them in one pass.
      int[] cpts = calculateCounts(bPoints,values);
      int lm = cpts[0];
      int[] nm = new int[bPoints.length-1];
      for(int i=0; i< nm.length; i++)
        nm[i] = cpts[i+1];
      int um = cpts[cpts.length -1];

      return new SingleHistogramPointsHolder(bPoints,nm,lm,um);

    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  /**
   *
   * @param start The double to start the histogram from.
   * @param end The double to end the histogram in.
   * @param step The interval to divide the histogram into.
   * @param values The frequency distribution to create the histogram on.
   *
   * @return A SingleHistogramPointsHolder representing the calculations for the histogram.
   *
   * @throws IllegalArgumentException If less than two break points has been calculated.
   */

  public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(double start, double end, double step,
                                                                                   FrequencyDistribution values) throws IllegalArgumentException
  {
    // This uses the same breakpoint layout as the array overload, but the values are binned by the
    // distribution's calculateCounts.
    double[] bPoints = new double[(int) (Math.floor((end-start)/step)+1)];

    for(int i=0; i<bPoints.length; i++,start+=step)
      bPoints[i] = start;

    try
    {
      if(bPoints.length < 2)
        throw new IllegalArgumentException("Start, end and sep values result in less than two break points - there for no bars ... invalid");
      int[] m = new int[bPoints.length+1];

      int[] cpts = calculateCounts(bPoints,values);
      int lm = cpts[0];
      int[] nm = new int[bPoints.length-1];
      for(int i=0; i< nm.length; i++)
        nm[i] = cpts[i+1];
      int um = cpts[cpts.length -1];

      return new SingleHistogramPointsHolder(bPoints,nm,lm,um);

    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  /**
   *
   * @param numberOfBars The number of bars in the histogram.
   * @param values The double[] to get the break points from.
   *
   * @return A SingleHistogramPointsHolder that represents the calculations to be done.
   *
   * @throws IllegalArgumentException If the calculations result in less than two break points.
   */

  public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberOfBars,
                                                                          double[] values) throws IllegalArgumentException
  {
    // values must be sorted ascending, since the first and last elements are used as minimum and
    // maximum.
    double minimum = values[0];
    double maximum = values[values.length-1];

    double[] bPoints = new double[numberOfBars+1];
    // Bars have equal width from minimum to maximum. Minimum 2, maximum 12 and 5 bars give
    // interval 2 and breakpoints 2, 4, 6, 8, 10, 12.
    double interval = (maximum-minimum)/numberOfBars;
    double start = minimum;
    for(int i=0; i<bPoints.length; i++,start+=interval)
      bPoints[i] = start;

    try
    {
      // numberOfBars 0 leaves a single breakpoint and is rejected here.
      if(bPoints.length < 2)
        throw new IllegalArgumentException("Start, end and sep values result in fewer than two break points - therefore no bars ... invalid");
      int[] m = new int[bPoints.length+1];

      // The minimum equals the first breakpoint, so calculateCounts counts it as lower overflow
      // rather than in the first bar.
      int[] cpts = calculateCounts(bPoints,values);
      int lm = cpts[0];
      int[] nm = new int[bPoints.length-1];
      for(int i=0; i< nm.length; i++)
        nm[i] = cpts[i+1];
      int um = cpts[cpts.length -1];

      return new SingleHistogramPointsHolder(bPoints,nm,lm,um);

    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  /**
   *
   * @param numberOfBars The number of bars in the histogram.
   * @param values The frequency distribution to get the break points from.
   *
   * @return A SingleHistogramPointsHolder that represents the calculations to be done.
   *
   * @throws IllegalArgumentException If the calculations result in less than two break points.
   */

  public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberOfBars,
                                                                          FrequencyDistribution values) throws IllegalArgumentException
  {
    // getMin and getMax must return Long, otherwise the cast fails.
    double minimum = ((Long) values.getMin()).longValue();
    double maximum = ((Long) values.getMax()).longValue();

    double[] bPoints = new double[numberOfBars+1];
    double interval = (maximum-minimum)/numberOfBars;
    double start = minimum;
    for(int i=0; i<bPoints.length; i++,start+=interval)
      bPoints[i] = start;

    try
    {
      if(bPoints.length < 2)
        throw new IllegalArgumentException("Start, end and sep values result in fewer than two break points - therefore no bars ... invalid");
      int[] m = new int[bPoints.length+1];

      // Here values equal to a breakpoint go to the bar above it, so the minimum lands in the
      // first bar. The maximum lands in upper overflow when the last breakpoint equals it exactly.
      int[] cpts = calculateCounts(bPoints,values);
      int lm = cpts[0];
      int[] nm = new int[bPoints.length-1];
      for(int i=0; i< nm.length; i++)
        nm[i] = cpts[i+1];
      int um = cpts[cpts.length -1];

      return new SingleHistogramPointsHolder(bPoints,nm,lm,um);

    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  // First value represents elements to be placed in the lower bound bin, the last the ones to be placed in the upper bound bin

  static int[] calculateCounts(double[] breakPoints, double[] values)
  {
    // Both arrays must be sorted ascending, since each value is visited once. In the result, index
    // 0 is lower overflow, index i is the bar (breakPoints[i-1], breakPoints[i]], and the last
    // index is upper overflow.
    int [] result = new int[breakPoints.length+1];


    try
    {

      int mPos = 0;
      int bIdx =0;

      // A value equal to the first breakpoint counts as lower overflow, not in the first bar.
      while(mPos< values.length && values[mPos]<= breakPoints[0]) // initial lowerbound
      {
        result[0]++;
        mPos++;
      }

      // Bars are open below and closed above. With breakpoints 0, 10, 20, the value 10 goes to the
      // first bar and 15 to the second.
      while(mPos< values.length && bIdx < breakPoints.length-1) // Central part of histogram
      {
        while(mPos< values.length && breakPoints[bIdx]< values[mPos] && values[mPos]<= breakPoints[bIdx+1])
        {
          result[bIdx+1]++;
          mPos++;
        }
        bIdx++;
      }

      // Values left here lie above the last breakpoint. A NaN fails every comparison, so it and
      // any value after it are not counted.
      while(mPos< values.length && values[mPos]>=breakPoints[breakPoints.length-1]) // Final upper bound
      {
        result[result.length-1]++;
        mPos++;
      }
    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }

    return result;
  }

//------------------------------------------------------------------------------

  // First value represents elements to be placed in the lower bound bin, the last the ones to be placed in the upper bound bin

  static int[] calculateCounts(double[] breakPoints, FrequencyDistribution  mFD)
  {
    // elementSet must yield values in ascending order, since bIdx only moves forward. Each bar
    // holds [breakPoints[i-1], breakPoints[i]). With breakpoints 0, 10, 20, the value 0 goes to
    // the first bar, 10 to the second, and 20 to upper overflow.
    int [] result = new int[breakPoints.length+1];

      for(int i=0; i<result.length; i++)
        result[i] = 0;

      int bIdx = 0;
      for (Object aMFD : mFD.elementSet()) {
          Long lValue = (Long) aMFD;
          long value = lValue.longValue();

          // Advance to the first break point not below the value
          if (bIdx < breakPoints.length &&
                  value >= breakPoints[bIdx]) {
              bIdx++;
              while (bIdx < breakPoints.length &&
                      breakPoints[bIdx] < value) {
                  bIdx++;
              }
          }

          // Each distinct value adds its whole count to a single bin.
          result[bIdx] += mFD.getCount(value);
      }
    return result;
  }

//------------------------------------------------------------------------------

    /**
     * Creates A histogram and adds it to a new FunctionPlot object.
     *
     * @param distri The frequency distribution corresponding to the histogram.
     *
     * @param title The title of the histogram.
     *
     * @param xName The label of the x-axis.
     *
     * @param yName The label of the y-axis.
     *
     * @return A FunctionPlot containing the histogram.
     */

    public static FunctionPlot createHistogram(FrequencyDistribution distri,
                                            String title,
                                            String xName,
                                            String yName)
    {
        FunctionPlot histoPlot = new FunctionPlotImpl(title);
        // The setup calls sit between startNoUndoBlock and endNoUndoBlock. New setup calls belong
        // inside this pair.
        histoPlot.startNoUndoBlock();
        histoPlot.setName(title);
        histoPlot.setHistogram(true);
        histoPlot.addData(DataSeriesTools.getHistogramDataSeriesFor(distri,
                                                                    100,
                                                                    title,
                                                                    xName,
                                                                    yName));
        histoPlot.endNoUndoBlock();
        return histoPlot;
    }

//------------------------------------------------------------------------------

  /**
   * Creates a histogram over values between the minimum value and the median + 3 SDs.
   * @param distri The frequency distribution to create the histogram of.
   * @param title The title of the histogram.
   * @param xName The x-axis label.
   * @param yName The y-axis label.
   * @return A FunctionPlot over values between minimum and the median + 3 SDs of the given data.
   */

  public static FunctionPlot createLowerTailHistogram(FrequencyDistribution distri,
                                            String title,
                                            String xName,
                                            String yName)
  {
    // The upper limit is median + 3 SD rounded to the nearest whole number. Median 40 and SD 5.2
    // give 55.6, which rounds to 56.
    FrequencyDistribution subDist = distri.getSubDistribution(distri.getMin(),
                                                              Math.round(distri.getMedian()+3*distri.getStandardDeviation()));
    try
    {

      // An empty sub-distribution gives null, so callers must check the result.
      if(subDist.getCummulativeCount()>0)
      {
        return HistogramCalculatorTools.createHistogram(subDist,
                                                        title + " (values below median + 3SDs)",
                                                        xName,
                                                        yName);
      }

      return null;

    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

  public static class SturgesHistogramBuilder
  {
    /**
     * Counts values one at a time into Sturges breakpoints fixed from the given start, end and
     * expected number of values, so the data need not be sorted.
     */
    double min, max;
    long length;
    double[] breakPoints;
    int[] allCounts;

    private SturgesHistogramBuilder(double start, double end, long values)
    {
      min = start;
      max = end;
      // values is the expected number of values and is used only for Sturges' class count.
      length = values;

      init();
    }

    private void init()
    {
      double range = max - min;
      // This applies the same breakpoint rule as createSturgesHistogram, but to the given start
      // and end rather than to the data.
      double numcat = Math.floor(Math.log(length) / Math.log(2) + 1 ); // Sturges
      double oom = Math.floor(Math.log(range/numcat)/NumericTools.LOG10);

      double sep = NumericTools.pow10((int) oom);
      if(sep > range)
        sep = sep/10;

      double start = Math.floor(min/sep)*sep;

      double end = Math.ceil(max/sep) * sep;

      double numBpts = Math.floor((end-start)/sep)+1;

      breakPoints = new double[(int) numBpts];

      double pt = start;
      for(int i=0; i<breakPoints.length; i++,pt+=sep)
        breakPoints[i] = pt;

      // There is one slot more than there are breakpoints: lower overflow, then the bars, then
      // upper overflow.
      allCounts = new int[breakPoints.length+1];
    }

    /**
     * Add a new value to the histogram, thereby increasing the correct bin with one.
     * @param value The value to add to the histogram.
     */

    public void addValue(double value)
    {
      // Only values strictly below the first breakpoint count as lower overflow.
      if(value<breakPoints[0])
      {
        allCounts[0]++;
        return;
      }

      // A value equal to the last breakpoint stays in the last bar.
      if(value > breakPoints[breakPoints.length-1])
      {
        allCounts[allCounts.length-1]++;
        return;
      }

      // This scans the bars linearly. Each bar is open below and closed above, as in the array
      // version of calculateCounts.
      for(int i=0; i<breakPoints.length-1; i++)
      {
        if(value > breakPoints[i] && value<=breakPoints[i+1])
        {
          allCounts[i+1]++;
          return;
        }
      }
    }

    /**
     * Get the SingleHistogramPointsHolder from this builder.
     * @return The histogram points of this builder.
     */

    public SingleHistogramPointsHolder done()
    {
      // The holder receives the builder's own breakpoint array.
      int lm = allCounts[0];
      int[] mid = new int[breakPoints.length - 1];
      for(int i=0; i<mid.length; i++)
      {
        mid[i] = allCounts[i+1];
      }
      int um = allCounts[allCounts.length-1];

      return new SingleHistogramPointsHolder(breakPoints, mid, lm, um);
    }
  }
}
