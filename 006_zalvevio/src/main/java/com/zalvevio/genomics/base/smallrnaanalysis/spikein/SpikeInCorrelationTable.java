/*
 * Holds the sample list, the pairwise R² entries and, per sample, the set of excluded spike-ins
 * that the spike-in report reads. Entries are ordered pairs found by linear search, and size
 * reports the number of samples.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

import com.zalvevio.api.base.util.CreateMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpikeInCorrelationTable {
  private final List<String> samples;
  private final Collection<Entry> entries;
  private final Map<String, Set<String>> excludedSpikeIns = CreateMap.of();

  public Map<String, Set<String>> getExcludedSpikeIns() {
    return excludedSpikeIns;
  }

  public SpikeInCorrelationTable(List<String> samples, Collection<Entry> entries, Map<String, Set<String>> excludedSpikeIns) {
    this.samples = samples;
    this.entries = entries;
    // The caller's excluded map is copied into this object's own map, but the sets inside are
    // shared, and getExcludedSpikeIns returns the internal map itself.
    this.excludedSpikeIns.putAll(excludedSpikeIns);
  }

  public List<String> getSamples() {
    return samples;
  }

  /**
   * Matches lhs and rhs exactly and in order, so an entry for A vs B does not answer B vs A;
   * throws when no entry matches.
   */
  public Entry getEntry(String lhs, String rhs) {
    for (Entry entry : entries) {
      if (lhs.equals(entry.lhs) && rhs.equals(entry.rhs)) {
        return entry;
      }
    }
    throw new IllegalArgumentException("No entry for " + lhs + " vs " + rhs);
  }

  public int size() {
    return samples.size();
  }

  public static class Entry {
    private final String lhs;
    private final String rhs;
    private final double rSquared;

    public Entry(String lhs, String rhs, double rSquared) {
      this.lhs = lhs;
      this.rhs = rhs;
      this.rSquared = rSquared;
    }

    public double getRSquared() {
      return rSquared;
    }

    /**
     * Converts NaN to 0.0 so callers can format the value and assign it a band; any other value
     * passes through unchanged.
     */
    public double getRSquaredOrZero() {
      if (Double.isNaN(rSquared)) {
        return 0.0d;
      }
      else {
        return rSquared;
      }
    }
  }
}
