/*
 * Counts every k-mer at every start position across all reads, packing each k-mer into an int of 2
 * bits per base. call() slides a rolling code along each read and counts a window only when its
 * last k bases contain no N. buildKmerAnalysis() decodes each code back to symbols and computes an
 * expected probability from base frequencies, taken from a BasicAnalysis when one is supplied. It
 * returns the entries sorted together with a distribution merged across all positions. As in the
 * other tasks, counts accumulate over repeated call() runs on the shared batch list.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.DataConst;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/* package */ class KmerAnalysisTask implements Callable<Integer> {

  private final List<SequenceRecord> records;

  private final int readLength;

  private final int kmerLength;

  private final int kmerCount;

  private final int kmerMask;

  private final long[][] positionKmerCounts;

  /* package */ KmerAnalysisTask(List<SequenceRecord> records, int readLength, int kmerLength) {
    // Caps the length at 15 because 4^15 = 2^30 is the largest power of four that fits in an int,
    // both for the array size and for the code.
    if (kmerLength > 15) {
      throw new IllegalArgumentException("kmerLength can't exceed 15");
    }
    this.records = records;
    this.readLength = readLength;
    this.kmerLength = kmerLength;
    kmerCount = (int) Math.pow(4, kmerLength);
    // For k = 3, the mask is 63, which keeps only the low 6 bits, i.e. the last three bases.
    kmerMask = kmerCount - 1;
    // Memory grows as readLength * 4^k longs, so large k values get expensive quickly.
    positionKmerCounts = new long[readLength][kmerCount];
  }

  @Override
  public Integer call() {
    // for each sequence record
    for (SequenceRecord record : records) {
      // extract values
      int length = record.length;

      // skip empty reads
      if (length == 0) {
        continue;
      }

      // extract data
      byte[] s = record.symbols;

      // gather data for kmer analysis
      int fullN = 0;
      int kmer = 0;
      for (int i = 0; i < length; i++) {
        byte b = s[i];
        // Shifting before the mask drops the oldest base, so the code always holds at most the
        // last k bases.
        kmer = (kmer << 2) & kmerMask;
        if (b < DataConst.N) {
          // This relies on A, C, G and T being coded 0 to 3, below DataConst.N, so each base fits
          // in the two freed bits.
          kmer |= b;
          fullN++;
        } else {
          // An N resets the run length, so a window is counted only after k clean bases; by then,
          // the stale bits left from before the N have been shifted out.
          fullN = 0;
        }
        if (fullN >= kmerLength) {
          // The window ends at i and so starts at i - k + 1; for k = 3, the first count lands at
          // position 0 when i reaches 2.
          positionKmerCounts[i - kmerLength + 1][kmer]++;
        }
      }
    }

    // no result
    return null;
  }

  /* package */ KmerAnalysis buildKmerAnalysis(BasicAnalysis basics) {
    // calculate ACGT ratios
    double probA = 0.25;
    double probT = 0.25;
    double probC = 0.25;
    double probG = 0.25;
    if (basics != null) {
      // Each base's share is its total divided by the BasicAnalysis non-N total; without a
      // BasicAnalysis, a uniform 0.25 is used instead.
      probA = (double) basics.getTotalAdenineCount() / basics.getTotalNonNCount();
      probT = (double) basics.getTotalThymineCount() / basics.getTotalNonNCount();
      probC = (double) basics.getTotalCytosineCount() / basics.getTotalNonNCount();
      probG = (double) basics.getTotalGuanineCount() / basics.getTotalNonNCount();
    }

    // create entries from counts
    List<KmerAnalysisEntry> entries = new ArrayList<>();
    FrequencyDistribution countPerPositionDist = new FrequencyDistribution();
    for (int i = 0; i < kmerCount; i++) {
      // extract kmer symbols
      byte[] symbols = new byte[kmerLength];
      for (int j = 0; j < kmerLength; j++) {
        // The first symbol sits in the highest bits; for k = 2, code 6 (binary 0110) decodes to
        // symbol codes [1, 2].
        int shift = 2 * (kmerLength - 1 - j);
        symbols[j] = (byte) ((i >> shift) & 3);
      }

      // calculate expected value
      double expectedProb = kmerProbability(symbols, probA, probT, probC, probG);
      // A zero probability occurs when some base in this k-mer never appeared, and such k-mers are
      // left out entirely.
      if (expectedProb == 0) {
        continue;
      }

      // build number of instances per position for kmer
      FrequencyDistribution dist = new FrequencyDistribution();
      for (int j = 0; j < readLength; j++) {
        dist.add(j, positionKmerCounts[j][i]);
      }
      // Merges every k-mer's per-position counts into one overall distribution.
      countPerPositionDist.addAll(dist);
      entries.add(new KmerAnalysisEntry(symbols, expectedProb, dist));
    }
    Collections.sort(entries, new KmerAnalysisEntry.ExpectedRatioComparator());

    // create Kmer analysis
    return new KmerAnalysis(kmerLength, entries, countPerPositionDist);
  }

  /**
   * Multiplies the per-base probabilities; for example, with probA 0.3 and probT 0.2, the k-mer AT
   * gets 0.06. Any code other than A, T, C or G throws.
   */
  private static double kmerProbability(
      byte[] symbols, double probA, double probT, double probC, double probG) {
    double prob = 1.0;
    for (byte b : symbols) {
      if (b == DataConst.A) {
        prob *= probA;
      } else if (b == DataConst.T) {
        prob *= probT;
      } else if (b == DataConst.C) {
        prob *= probC;
      } else if (b == DataConst.G) {
        prob *= probG;
      } else {
        throw new IllegalArgumentException("no ambiguous bases allowed here");
      }
    }
    return prob;
  }
}
