/*
 * Holds the summary values of one box plot: the count of real values, median, mean, percentiles,
 * minimum and maximum. All values are set once in the constructor and read back through getters.
 * Nothing is computed, checked or copied here, so whoever builds the holder decides what the
 * values mean and keeps them consistent.
 */
package com.zalvevio.api.clc.math.basicstats;

public class SingleBoxPlotPointsHolder
{

//---------------------------------------------------------------------

  private int numberRealValuesInData;
  private double median;
  private double mean;

  /**
   * The constructor stores this array reference as it is and getPercentiles returns that same
   * reference, so changes made by the caller or a reader show up in the holder.
   */
  private double[] percentiles;

  private double minimum;
  private double maximum;

//---------------------------------------------------------------------

  public SingleBoxPlotPointsHolder(int numberRealValuesInData,
                               double median,
                               double mean,
                               double[] percentiles,
                               double minimum,
                               double maximum)
  {
    super();
    // No value is checked, so a minimum above the maximum or an empty percentile array is accepted
    // as given.
    this.numberRealValuesInData = numberRealValuesInData;
    this.median = median;
    this.mean = mean;
    this.percentiles = percentiles;
    this.minimum = minimum;
    this.maximum = maximum;
  }

//---------------------------------------------------------------------

  public int getNumberRealValuesInData()
  {
    return numberRealValuesInData;
  }

//---------------------------------------------------------------------

  public double getMedian()
  {
    return median;
  }

//---------------------------------------------------------------------

  public double getMean()
  {
    return mean;
  }

//---------------------------------------------------------------------

  public double[] getPercentiles()
  {
    return percentiles;
  }

//---------------------------------------------------------------------

  public double getMinimum()
  {
    return minimum;
  }

//---------------------------------------------------------------------

  public double getMaximum()
  {
    return maximum;
  }

//---------------------------------------------------------------------

}
