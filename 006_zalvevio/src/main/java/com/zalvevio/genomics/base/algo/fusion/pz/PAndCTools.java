/*
 * Computes a z-score and a one-sided binomial p-value for how many reads support a fusion out of
 * all reads. Both counts are first reduced by the minimum read count minus one.
 */
package com.zalvevio.genomics.base.algo.fusion.pz;

import org.apache.commons.math3.stat.inference.AlternativeHypothesis;
import org.apache.commons.math3.stat.inference.BinomialTest;

public final class PAndCTools {

  private PAndCTools() {
  }

  public static double zScore(int fusionSupportingReads, int totalReads, int minimumReads, double mappingErrorRate) {
    int minimumReadsMinus1 = minimumReads - 1;

    // For 10 supporting reads of 100, minimum 3 and error 0.01, z = (10 - 1 - 1.98) / sqrt(98 *
    // 0.0099), about 7.1. If either count is below the minimum, the result is negative infinity.
    if (fusionSupportingReads > minimumReadsMinus1 && totalReads > minimumReadsMinus1) {
      double nominator = (fusionSupportingReads - mappingErrorRate * totalReads
          - (minimumReadsMinus1) * (1.0 - mappingErrorRate));
      double denominator = Math.sqrt((totalReads - (minimumReadsMinus1)) * mappingErrorRate * (1.0 - mappingErrorRate));
      double z = nominator / denominator;
      return z;
    }
    return Double.NEGATIVE_INFINITY;

  }

  public static double pValue(int fusionSupportingReads, int totalReads, int minimumReads, double mappingErrorRate) throws PValueComputeException {

    int minimumReadsMinus1 = minimumReads - 1;
    // With 10 of 100 and minimum 3, the counts become 8 of 98. The test gives the chance of at
    // least that many successes at the error rate, so 0 successes gives 1.
    int fusionSupportingReadsAboveMinimumMinus1 = Integer.max(0, fusionSupportingReads - (minimumReadsMinus1));
    int totalReadsAboveMinimumMinus1 = Integer.max(0, totalReads - (minimumReadsMinus1));

    if (fusionSupportingReadsAboveMinimumMinus1 > totalReadsAboveMinimumMinus1) {
      throw new PValueComputeException("Internal error, could not calculate p value. N: " + totalReads + " o: " + fusionSupportingReads + " e: "
          + mappingErrorRate + " a: " + minimumReads);
    }
    BinomialTest binomTest = new BinomialTest();
    double pValue = binomTest.binomialTest(totalReadsAboveMinimumMinus1, fusionSupportingReadsAboveMinimumMinus1,
        mappingErrorRate, AlternativeHypothesis.GREATER_THAN);

    return pValue;
  }
}
