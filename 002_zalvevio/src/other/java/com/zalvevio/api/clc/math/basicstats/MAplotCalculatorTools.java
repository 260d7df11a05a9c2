package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;

/**
 * Tools for creatign data for MA-plots.
 *
 */

public final class MAplotCalculatorTools
{

//------------------------------------------------------------------------------

  private MAplotCalculatorTools()
  {
    super();
  }

//------------------------------------------------------------------------------
  /**
   * Creates an array of two-dimensional points for use in MA-ploting.
   * <p>
   * <table><tbody>
   * <tr><td valign=top>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>
   * <td> x = 0.5*(obs1+obs2);<br>
   *      y=obs2-obs1;</td></tr></tbody></table>
   * <p>
   * The pairs are permuted so the values of x (the average value) appear in ascending order. The permutation is also applied to the optional string array of names for the individual elements.
   *
   * @param obs1 An array of observations - groups themselves must contain observations aligned across groups.
   * @param obs2 An array of observations - groups themselves must contain observations aligned across groups.
   * @param names The names of the individual elements in the data.
   * @return The sorted averages, the corresponding differences and the permuted names.
   * @throws IllegalArgumentException If the given arrays are of unequal length.
   */

  public static AMvalues createAMValues(double[] obs1, double[] obs2, String[] names) throws IllegalArgumentException
  {
    try
    {
      // Only obs1 and obs2 are checked. When names is given, it is reordered by the same
      // permutation.
      if(obs1.length!=obs2.length)
        throw new IllegalArgumentException("Data vectors have unequal length.");

      DoubleDouble[] d = new DoubleDouble[obs2.length];
      for(int i=0;i<obs2.length;i++)
      {
        // x is the average and y is the difference obs2 - obs1. obs1 3 and obs2 5 give (4, 2).
        d[i] = new DoubleDouble(0.5*(obs1[i]+obs2[i]),obs2[i]-obs1[i]);// Should accept positive and negative data ...
      }
      // Sorting the pairs together keeps each average with its own difference. The same
      // permutation is then applied to names.
      Permutation perm = PermutationTools.getSortingPermutation(d);
      perm.permute(d);

      double[] av = new double[d.length];
      double[] v = new double[d.length];
      for(int i=0,len=d.length; i<len; i++)
      {
        av[i] = d[i].d1;
        v[i] = d[i].d2;
      }

      String[] elmtNames = null;
      // Without names, the result holds null names.
      if(names!=null)
        elmtNames = (String[]) perm.getPermuted(names);

      return new AMvalues(av,v,elmtNames);
    }
    catch(IllegalArgumentException err)
    {
      throw err;
    }
  }

//------------------------------------------------------------------------------

}
