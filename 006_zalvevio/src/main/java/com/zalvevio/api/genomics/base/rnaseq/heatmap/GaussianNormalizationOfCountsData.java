package com.zalvevio.api.genomics.base.rnaseq.heatmap;

/**
 * Standardizes each column of the data to have mean 0 and standard deviation 1, unless the standard deviation is very
 * small.
 *
 */
public class GaussianNormalizationOfCountsData {
  /**
   * Cut-off small values to avoid numeric overflows - this value is certainly very small for log counts data. Values
   * lower than MINIMUM_STDEV would blow up if the standard deviation was used.
   */
  private static final double MINIMUM_STDEV = 1.0e-15;

  private GaussianNormalizationOfCountsData() {}

  /**
   * Scales each column of the data to mean 0 and standard deviation 1.
   *
   * @param unnormalizedArray The data to normalise
   * @return The normalised data
   */
  public static double[][] normalize(double[][] unnormalizedArray) {
    return normalize(unnormalizedArray, VarianceType.SAMPLE);
  }

  /**
   * Scales each column of the data to mean 0 and standard deviation 1, version that uses
   * population variance instead of the sample variance.
   *
   * @param unnormalizedArray The data to normalise
   * @return The normalised data
   */
  public static double[][] normalizePopulationVariance(double[][] unnormalizedArray) {
    return normalize(unnormalizedArray, VarianceType.POPULATION);
  }

  /**
   * Input is indexed [sample][gene], and each column (gene) is standardized on its own. The array
   * must be non-empty and rectangular, since every row is read up to row 0's length.
   */
  private static double[][] normalize(double[][] unnormalizedArray, VarianceType variance) {
    final int nSamples = unnormalizedArray.length;
    double[][] normalizedArray = new double[nSamples][unnormalizedArray[0].length];
    for (int gene = 0; gene < unnormalizedArray[0].length; gene++) {
      int tempNSamples = nSamples;
      double eX = 0;
      double meanCenteredSum = 0;
      double meanCenteredSumOfSquares = 0;
      for (int sample = 0; sample < nSamples; sample++) {
        if (Double.isFinite(unnormalizedArray[sample][gene])) {
          eX += unnormalizedArray[sample][gene];
        } else {
          tempNSamples--;
        }
      }
      // Non-finite values (NaN, infinities) are left out of the count and the sums. If a column
      // has none finite, the count is 0 and the mean is NaN.
      double mean = eX / tempNSamples;
      for (int sample = 0; sample < nSamples; sample++) {
        if (Double.isFinite(unnormalizedArray[sample][gene])) {
          double deviation = unnormalizedArray[sample][gene] - mean;
          meanCenteredSum += deviation;
          meanCenteredSumOfSquares += deviation * deviation;
        }
      }
      // meanCenteredSum is zero in exact arithmetic. Subtracting its square over n removes
      // rounding error left from the first pass. Example: {1,2,3} gives mean 2 and squares 2, so
      // SAMPLE std is sqrt(2/2)=1 and the outputs are -1, 0, 1.
      double std = Math.sqrt((meanCenteredSumOfSquares - meanCenteredSum * meanCenteredSum / tempNSamples) / variance.getDenominatorForSampleCount(tempNSamples));
      boolean stdIsTooSmallForLogCountsData = std < MINIMUM_STDEV;
      // NaN < MINIMUM_STDEV is false, so the isFinite check is what catches 0/0, such as SAMPLE
      // with one finite value.
      boolean stdIsDefined = Double.isFinite(std) && !stdIsTooSmallForLogCountsData;
      for (int sample = 0; sample < nSamples; sample++) {
        if (Double.isFinite(unnormalizedArray[sample][gene])) {
          if (!stdIsDefined) {
            normalizedArray[sample][gene] = 0.0;
          } else {
            normalizedArray[sample][gene] = (unnormalizedArray[sample][gene] - mean) / std;
          }
        } else {
          // Non-finite inputs pass through unchanged.
          normalizedArray[sample][gene] = unnormalizedArray[sample][gene];
        }
      }
    }
    return normalizedArray;
  }

  private enum VarianceType {
    POPULATION {
      @Override
      double getDenominatorForSampleCount(int n) {
        return n;
      }
    },
    SAMPLE {
      @Override
      double getDenominatorForSampleCount(int n) {
        return n - 1;
      }
    };

    abstract double getDenominatorForSampleCount(int n);
  }
}
