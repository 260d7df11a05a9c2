/*
 * Estimates sequence duplication by counting how often each distinct read prefix recurs, tracking
 * at most maxEntries distinct prefixes. A prefix gets an entry only if a seeded random draw falls
 * below sampleRate, but once it has one, every later occurrence is counted. Counts accumulate
 * across repeated call() runs over the shared batch. buildDuplSeqAnalysis() then summarizes the
 * counts into a distribution and a sorted list of repeated prefixes.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

public class DuplSeqAnalysisTask implements Callable<Integer> {

  private final List<SequenceRecord> records;

  private final int maxLength;

  private final int maxEntries;

  private final double sampleRate;

  private final Random random;

  /**
   * The map's keys and values are the same objects, so a throwaway lookup key can find the stored
   * entry that holds the count.
   */
  private final Map<DuplSeqAnalysisEntry, DuplSeqAnalysisEntry> entries;

  /* package */ DuplSeqAnalysisTask(
      List<SequenceRecord> records, int maxLength, int maxEntries, long sequenceCount) {
    this.records = records;
    this.maxLength = maxLength;
    this.maxEntries = maxEntries;
    // With maxEntries 100000 and 400000 sequences, about a quarter of new prefixes get an entry; a
    // zero sequenceCount yields infinity, which min caps at 1.0.
    this.sampleRate = Math.min(1.0, (double) maxEntries / sequenceCount);
    // A fixed seed makes the sampling, and therefore the result, reproducible for identical input.
    random = new Random(0);
    entries = new HashMap<>();
  }

  @Override
  public Integer call() {
    // One reusable lookup key; it takes a fresh array copy on each iteration, so handing that
    // array to a new entry leaves the stored entry unaffected later.
    DuplSeqAnalysisEntry seqKey = new DuplSeqAnalysisEntry();
    for (SequenceRecord record : records) {
      // extract values
      int length = Math.min(record.length, maxLength);

      // skip empty reads
      if (length == 0) {
        continue;
      }

      // create entry key
      seqKey.symbols = Arrays.copyOf(record.symbols, length);
      // The hash is computed once from the truncated prefix and cached in the key.
      seqKey.hashCode = Arrays.hashCode(seqKey.symbols);
      DuplSeqAnalysisEntry entry = entries.get(seqKey);

      // create new entry for this sequence if sampling permits
      if (entry == null && entries.size() < maxEntries && random.nextDouble() < sampleRate) {
        entry = new DuplSeqAnalysisEntry();
        entry.symbols = seqKey.symbols;
        entry.hashCode = seqKey.hashCode;
        entry.count = 0;
        entries.put(entry, entry);
      }

      // update entry
      if (entry != null) {
        entry.count++;
      }
    }

    // no result
    return null;
  }

  /* package */ DuplSeqAnalysis buildDuplSeqAnalysis() {
    List<DuplSeqAnalysisEntry> topSequences = new ArrayList<>();
    FrequencyDistribution dist = new FrequencyDistribution();
    for (DuplSeqAnalysisEntry entry : entries.values()) {
      dist.add(entry.count);
      // Prefixes seen only once go into the distribution but are left out of the top list.
      if (entry.count > 1) {
        topSequences.add(entry);
      }
    }

    Collections.sort(topSequences, new DuplSeqAnalysisEntry.CountThenSymbolComparator());

    return new DuplSeqAnalysis(topSequences, dist);
  }
}
