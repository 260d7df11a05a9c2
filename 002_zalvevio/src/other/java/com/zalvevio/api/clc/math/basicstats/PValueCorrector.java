/*
 * Adjusts arrays of p-values for multiple testing. One method uses a sorted step-up false
 * discovery rate rule, the other multiplies by the number of values. Both return a new array in
 * input order, capped at 1.
 */
package com.zalvevio.api.clc.math.basicstats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Various P-value correctors.
 *
 */

public class PValueCorrector
{

//------------------------------------------------------------------------------

  private PValueCorrector()
  {
    super();
  }

//------------------------------------------------------------------------------

  /**
   * Calculates FDR.
   *
   * @param pValues The p-values to correct.
   *
   * @return A new array holding the FDR values.
   */

  public static double[] getFdrValues(double[] pValues)
  {

    List<DoubleAndIntegerHolder> holders = new ArrayList<DoubleAndIntegerHolder>();
    for (int i = 0; i < pValues.length; i++) {
            holders.add(new DoubleAndIntegerHolder(pValues[i], i));
    }

    Collections.sort(holders, DoubleAndIntegerHolder.getDoubleComparator());

    double[] adjustedValues = new double[pValues.length];
    // With an empty input, count starts at -1, both passes are skipped and an empty array is
    // returned.
    long count = holders.size() - 1;

    // Trailing NaN values after sorting stay NaN.

    while (count>-1 && Double.isNaN(holders.get((int) count).d))
      adjustedValues[(int)count--] = Double.NaN;


    if(count>-1)
      {
        adjustedValues[(int) count] = holders.get((int) count).d;
        // Walking down from the largest value, index i gets p times n over its 1-based rank
        // (oldCount starts at count, which is i+1), capped at 1 and at the next adjusted value.
        // Example: inputs {0.01, 0.04, 0.03} sort to 0.01, 0.03, 0.04. The last keeps 0.04, then
        // 0.03*3/2=0.045 drops to 0.04, then 0.01*3/1=0.03, so the output is {0.03, 0.04, 0.04}.
        for(int i=(int)count-1, oldCount=(int)count; i>=0; i--)
          {
            adjustedValues[i] = Math.min(adjustedValues[i+1],
                                         Math.min((holders.get(i).d*adjustedValues.length/(oldCount--)),
                                                 1));
          }
      }
    double[] resultValues = new double[pValues.length];
    for(int i=0; i<adjustedValues.length; i++)
      {
        resultValues[(int) holders.get(i).n] = Math.min(adjustedValues[i], 1.0);
      }
    return resultValues;
  }

//------------------------------------------------------------------------------

  /**
   * Calculates Bonferroni values.
   *
   * @param pValues The p-values to correct.
   *
   * @return A new array holding the Bonferroni values.
   */

  public static double[] getBonferroniValues(double[] pValues)
  {
    double[] result = new double[pValues.length];
    for(int i=0; i<result.length; i++)
    {
      // A NaN input stays NaN, because Math.min returns NaN when either argument is NaN.
      result[i] = Math.min(pValues[i]*result.length,
                           1);
    }
    return result;
  }

//------------------------------------------------------------------------------

}
