/*
 * Accumulates per-read and per-position base statistics over the shared batch list each time
 * call() runs, so counts add up across batches rather than being reset. call() walks every record
 * once, bumping the read-length histogram, per-position A/T/C/G/other tallies, and rounded GC and
 * N percentage histograms. After the last batch, buildBasicAnalysis() turns these raw arrays into
 * FrequencyDistribution objects and totals and packages them into a BasicAnalysis. The arrays are
 * sized in the constructor from maxLength, so every record passed in must be no longer than
 * maxLength.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.DataConst;

import java.util.List;
import java.util.concurrent.Callable;

/* package */ class BasicAnalysisTask implements Callable<Integer> {

  /**
   * The same list instance the owning analyzer refills between runs; this task only reads it.
   */
  private final List<SequenceRecord> records;

  /**
   * Upper bound on record length; it sizes the length histogram and the per-position arrays.
   */
  private final int maxLength;

  // basic data
  private final long[] lengthCounts;

  /**
   * Indexed by rounded GC percentage, so 101 slots cover 0 through 100 inclusive.
   */
  private final long[] gcPercentCounts;

  private final long[] nPercentCounts;

  private final long[] adenineCounts;

  private final long[] cytosineCounts;

  private final long[] guanineCounts;

  private final long[] thymineCounts;

  private final long[] nCounts;

  /* package */ BasicAnalysisTask(List<SequenceRecord> records, int maxLength) {
    this.records = records;
    this.maxLength = maxLength;

    // Needs maxLength + 1 slots because a record of exactly maxLength is stored at index
    // maxLength.
    lengthCounts = new long[maxLength + 1];
    gcPercentCounts = new long[101];
    nPercentCounts = new long[101];

    // Per-position arrays need only maxLength slots because positions run from 0 to length - 1.
    adenineCounts = new long[maxLength];
    cytosineCounts = new long[maxLength];
    guanineCounts = new long[maxLength];
    thymineCounts = new long[maxLength];
    nCounts = new long[maxLength];
  }

  @Override
  public Integer call() {
    // for each sequence record
    for (SequenceRecord record : records) {
      // extract values
      int length = record.length;

      // store length
      lengthCounts[record.length]++;

      // skip empty reads
      if (length == 0) {
        // Skipping avoids dividing by a zero length in the percentage calculations.
        continue;
      }

      // extract data
      byte[] s = record.symbols;
      int gcCount = 0, nCount = 0;

      // for each base
      for (int i = 0; i < length; i++) {
        // update counts
        byte symbol = s[i];
        if (symbol == DataConst.A) {
          adenineCounts[i]++;
        } else if (symbol == DataConst.T) {
          thymineCounts[i]++;
        } else if (symbol == DataConst.C) {
          cytosineCounts[i]++;
          gcCount++;
        } else if (symbol == DataConst.G) {
          guanineCounts[i]++;
          gcCount++;
        } else {
          nCounts[i]++;
          nCount++;
        }
      }

      // store GC percentage
      int gcPercent = (int) Math.round(100.0 * gcCount / length);
      gcPercentCounts[gcPercent]++;

      // store N percentage
      int nPercent = (int) Math.round(100.0 * nCount / length);
      nPercentCounts[nPercent]++;
    }

    // no result
    return null;
  }

  /* package */ BasicAnalysis buildBasicAnalysis() {
    // create frequency distributions for basic values
    FrequencyDistribution lengthDist = DataConst.toFreqDist(lengthCounts);

    FrequencyDistribution lengthBelowDist = new FrequencyDistribution();
    for (long i = 0, endN = maxLength; i < endN; i++) {
      // For each position i below maxLength, stores the total read count minus the distribution's
      // cumulative count at i, as computed by FrequencyDistribution.
      lengthBelowDist.add(i, lengthDist.getCummulativeCount() - lengthDist.getCummulativeCount(i));
    }

    FrequencyDistribution gcPercentDist = DataConst.toFreqDist(gcPercentCounts);
    FrequencyDistribution nPercentDist = DataConst.toFreqDist(nPercentCounts);

    FrequencyDistribution adeninePositionDist = DataConst.toFreqDist(adenineCounts);
    FrequencyDistribution thyminePositionDist = DataConst.toFreqDist(thymineCounts);
    FrequencyDistribution cytosinePositionDist = DataConst.toFreqDist(cytosineCounts);
    FrequencyDistribution guaninePositionDist = DataConst.toFreqDist(guanineCounts);

    // Combines the cytosine and guanine per-position arrays into a single distribution.
    FrequencyDistribution gcDist = DataConst.toFreqDist(cytosineCounts, guanineCounts);

    FrequencyDistribution atgcPositionDist =
        DataConst.toFreqDist(adenineCounts, thymineCounts, cytosineCounts, guanineCounts);

    FrequencyDistribution nPositionDist = DataConst.toFreqDist(nCounts);

    // gather totals
    long totalSeqCount = lengthDist.getCummulativeCount();
    long totalSeqBelowCount = lengthBelowDist.getCummulativeCount();
    // Each total is the cumulative count of the matching per-position distribution built above.
    long totalNonACount = adeninePositionDist.getCummulativeCount();
    long totalNonTCount = thyminePositionDist.getCummulativeCount();
    long totalNonCCount = cytosinePositionDist.getCummulativeCount();
    long totalNonGCount = guaninePositionDist.getCummulativeCount();
    long totalNonGCCount = gcDist.getCummulativeCount();
    long totalNonATGCCount = atgcPositionDist.getCummulativeCount();
    long totalNCount = nPositionDist.getCummulativeCount();

    // build analysis
    return new BasicAnalysis(
        lengthDist,
        lengthBelowDist,
        gcPercentDist,
        nPercentDist,
        adeninePositionDist,
        thyminePositionDist,
        cytosinePositionDist,
        guaninePositionDist,
        gcDist,
        nPositionDist,
        atgcPositionDist,
        totalSeqCount,
        totalSeqBelowCount,
        totalNonACount,
        totalNonTCount,
        totalNonCCount,
        totalNonGCount,
        totalNonGCCount,
        totalNCount,
        totalNonATGCCount);
  }
}
