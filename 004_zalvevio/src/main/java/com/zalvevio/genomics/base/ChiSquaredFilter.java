/*
 * Tests, with a chi-squared test on a 2 by 10 table, how a symbol's counts in five categories on
 * each strand depart from total coverage, and accepts the symbol when the p-value reaches the
 * threshold. Sparse columns are merged before the statistic is computed, and each deviation is
 * shrunk by a fixed fraction of its expected value.
 */
package com.zalvevio.genomics.base;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

public class ChiSquaredFilter implements PileupFilter {

  /**
   * Distributions for 1 to 9 degrees of freedom; ten cells allow at most 9.
   */
  private static ChiSquaredDistribution[] distributions = new ChiSquaredDistribution[9];

  private double threshold;
  private double shrinkage = 0.02;

  static {
    for(int i = 0; i < distributions.length; i++) {
      distributions[i] = new ChiSquaredDistribution(i+1);
    }
  }


  public ChiSquaredFilter(double threshold) {
    this.threshold = threshold;
  }

  /**
   * Builds a throwaway filter: pValue ignores the threshold, but the 0.02 shrinkage still applies.
   */
  public static double score(PileupCounts counts, byte symbol) {
    return new ChiSquaredFilter(0.0).scoreForSymbol(counts, symbol);
  }

  public static double pValueOf(double[] f, double[] r, double[] tf, double[] tr) {
    return new ChiSquaredFilter(0.0).pValue(f, r, tf, tr);
  }

  private double scoreForSymbol(PileupCounts counts, byte symbol) {

    // forward and reverse orientation
    double[] f = new double[5];
    double[] r = new double[5];

    // forward and reverse total coverage
    double[] tf = new double[5];
    double[] tr = new double[5];

    for(int i = 0; i < 5; i++) {
      f[i] = counts.getCountAt(symbol, i);
      r[i] = counts.getReverseCountAt(symbol, i);
    }

    for(int i = 0; i < 5; i++) {
        tf[i] = 0.0;
        tr[i] = 0.0;
    }

    for(int i = 0; i < 5; i++) {
      // Totals add up every symbol code from -1 to 4 in each of the five categories.
      for(byte j = -1; j <= 4; j++) {
        tf[i] += counts.getCountAt(j, i);
        tr[i] += counts.getReverseCountAt(j, i);
      }
    }

    return pValue(f, r, tf, tr);

  }

  double pValue(double[] f, double[] r, double[] tf, double[] tr) {

    // forward and reverse orientation
    double[] s = new double[10];

    // forward and reverse coverage
    double[] ts = new double[10];

    double o = 0.0;
    double to = 0.0;

    for(int i = 0; i < 5; i++){
      s[i] = f[i];
      s[i+5] = r[i];
      ts[i] = tf[i];
      ts[i+5] = tr[i];
    }

    // df is the number of non-empty columns minus one, so zero or one such column gives p = 1.
    int df = -1;

    for(int i = 0; i < s.length; i++) {
      if(s[i] != 0.0 || ts[i] != 0.0)
        df++;
    }

    if(df <= 0) return 1.0;

    // merge the two smallest cells while the smallest one is below 5
    while(df > 2) {

      double m1 = 0.0;
      double m2 = 0.0;

      int im1 = 0;
      int im2 = 0;

      for(int i = 0; i < s.length; i++) {
        double v = s[i] + ts[i];
        if(v != 0.0) {
          // m1 and m2 track the smallest and second-smallest non-zero column totals, with 0.0
          // meaning not yet set.
          if(m1 == 0.0 || v <= m1) {
            m2 = m1;
            im2 = im1;
            m1 = v;
            im1 = i;
          }
          else if (m2 == 0.0 || v <= m2) {
            m2 = v;
            im2 = i;
          }
        }
      }

      // For totals 3, 8, 2, 10 and 6, df is 4; 2 and 3 merge into 5 and df drops to 3, and then
      // the smallest total, 5, ends the loop.
      if(m1 >= 5.0)
        break;

      s[im1] += s[im2];
      ts[im1] += ts[im2];
      s[im2] = 0.0;
      ts[im2] = 0.0;

      df--;
    }

    for(int i = 0; i < s.length; i++) {
      o += s[i];
      to += ts[i];
    }

    double to2     = o + to;
    double score   = 0.0;

    for(int i = 0; i < s.length; i++) {

      // Expected counts under independence: row total times column total divided by the grand
      // total.
      double expo = o * (s[i] + ts[i]) / to2;
      double expo2 = to * (s[i] + ts[i]) / to2;

      if(expo > 0) {
        score += shrunkSquare(s[i]-expo, expo, shrinkage); // Equivalent to (s[i] - expo) * (s[i] - expo) / expo (when shrinkage = 0)
      }
      if(expo2 > 0) {
        score += shrunkSquare(ts[i]-expo2, expo2, shrinkage); // Equivalent to (ts[i] - expo2) * (ts[i] - expo2) / expo2 (when shrinkage = 0)
      }
    }

    // Upper tail of the chi-squared distribution at the reduced df.
    return 1.0 - distributions[df-1].cumulativeProbability(score);

  }

  // Compute ((|x| - s*m)+)^2 / m
  private double shrunkSquare(double x, double m, double s){
    double shrunk_abs = Math.abs(x) - s*m;
    return shrunk_abs < 0 ? 0.0 : (shrunk_abs*shrunk_abs)/m;
  }

  @Override
  public boolean accept(PileupCounts counts, byte symbol) {
    double score = scoreForSymbol(counts, symbol);
    return score >= threshold;
  }

}
