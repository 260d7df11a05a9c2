/*
 * Builds quality histograms from the records in the shared batch: one histogram of each read's
 * rounded mean quality, and one per read position. Counts accumulate across repeated call() runs.
 * buildQualityAnalysis() converts them into FrequencyDistribution objects, adding a per-position
 * data-point count.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.DataConst;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/* package */ class QualityAnalysisTask implements Callable<Integer> {

  private final List<SequenceRecord> records;

  private final int readLength;

  private final long[] meanQualityCounts;

  private final long[][] positionQualityCounts;

  /* package */ QualityAnalysisTask(List<SequenceRecord> records, int readLength) {
    this.records = records;
    this.readLength = readLength;
    // Quality scores serve directly as indices, so each score must lie between 0 and 64.
    this.meanQualityCounts = new long[65];
    this.positionQualityCounts = new long[readLength][65];
  }

  @Override
  public Integer call() {
    // for each sequence record
    for (SequenceRecord record : records) {
      // extract values
      int length = record.length;

      // skip empty reads or missing qualities
      if (length == 0) {
        continue;
      }
      byte[] q = record.qualities;
      if (q == null) {
        // Reads without quality scores add nothing to either histogram.
        continue;
      }

      // count qualities per position
      long totalQuality = 0;
      for (int i = 0; i < length; i++) {
        positionQualityCounts[i][q[i]]++;
        totalQuality += q[i];
      }

      // store mean quality
      int meanQuality = (int) Math.round((double) totalQuality / length);
      meanQualityCounts[meanQuality]++;
    }

    // no result
    return null;
  }

  /* package */ QualityAnalysis buildQualityAnalysis() {
    FrequencyDistribution readQualityDist = DataConst.toFreqDist(meanQualityCounts);

    List<FrequencyDistribution> baseQualityDists = new ArrayList<>();

    FrequencyDistribution baseQualityDataPointDist = new FrequencyDistribution();
    for (int i = 0, endN = readLength; i < endN; i++) {
      FrequencyDistribution dist = DataConst.toFreqDist(positionQualityCounts[i]);
      baseQualityDists.add(dist);

      // For each position, records the cumulative count of that position's distribution, i.e. how
      // many quality values were seen there.
      baseQualityDataPointDist.add(i, dist.getCummulativeCount());
    }

    return new QualityAnalysis(
        readQualityDist, baseQualityDists, baseQualityDataPointDist);
  }

}
