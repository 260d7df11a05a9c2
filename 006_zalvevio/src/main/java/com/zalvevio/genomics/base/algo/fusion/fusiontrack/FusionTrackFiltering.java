/*
 * Scores every fusion from its read counts, then picks and numbers the best ones. Fusions are
 * grouped by gene pair, and groups are ordered by their best p-value and z-score. Groups are
 * admitted in that order while neither gene has reached its limit and at least one fusion passes
 * the read and exon-skipping checks. Each admitted group is trimmed to its best breakpoint pairs
 * and ranked, and only the top ranked groups are returned. Ranks, pair ids and the ignored flag
 * are written into the Fusion objects themselves.
 */
package com.zalvevio.genomics.base.algo.fusion.fusiontrack;

import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;
import com.zalvevio.genomics.base.algo.fusion.pz.PAndCTools;
import com.zalvevio.genomics.base.algo.fusion.readcount.ReadCount;
import com.zalvevio.genomics.base.algo.fusion.readcount.ReadCounts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.mutable.MutableInt;

public class FusionTrackFiltering {

  static final int MAX_NUMBER_BREAKPOINT_PAIRS = 20;

  /**
   * Counts admitted gene pairs per gene, not individual fusions.
   */
  private final int maximumNumberOfFusionsPerGene;
  private final boolean detectExonSkippings;
  private final int maxNumberOfFusions;
  private final int minimumNumberOfCrossingReads;
  private final double assumedErrorRate;

  public FusionTrackFiltering(int promiscuityThreshold, boolean detectExonSkippings, int minimumNumberOfCrossingReads,
      int maxNumberOfFusions, double assumedErrorRate) {

    this.maximumNumberOfFusionsPerGene = promiscuityThreshold;
    this.detectExonSkippings = detectExonSkippings;
    this.maxNumberOfFusions = maxNumberOfFusions;
    this.minimumNumberOfCrossingReads = minimumNumberOfCrossingReads;
    this.assumedErrorRate = assumedErrorRate;
  }

  /**
   * Groups that fail only the per-gene limit are left out without touching their ignored flag.
   * Groups with no valid fusion are flagged ignored and do not use up either gene's quota.
   */
  public FusionTrackEntries getTopEntriesFilteredAndNumbered(Fusions fusions, ReadCounts readCounts) {

    FusionTrackEntries fusionTrackEntries = getFusionTrackEntriesForAllFusions(fusions, readCounts);

    List<List<FusionTrackEntry>> remaining = new ArrayList<>();

    List<List<FusionTrackEntry>> ftesGroupedByGenePair = new ArrayList<>(fusionTrackEntries.stream()
        .collect(Collectors.groupingBy(fte -> fte.getFusion().getFusionGenePair())).values());

    // A group whose best p is 0.001 sorts before one whose best p is 0.01, whatever their
    // z-scores. Equal best p falls back to the higher best z.
    Collections.sort(ftesGroupedByGenePair, ByIncreasingPThenDecreasingZComparator.INSTANCE);

    Map<String, MutableInt> fusionsPerGene = new HashMap<>();
    for (List<FusionTrackEntry> groupedFusionTrackEntries : ftesGroupedByGenePair) {

      String fivePrimeGeneId = groupedFusionTrackEntries.get(0).getFusion().getFivePrimeGeneId();
      String threePrimeGeneId = groupedFusionTrackEntries.get(0).getFusion().getThreePrimeGeneId();

      fusionsPerGene.putIfAbsent(fivePrimeGeneId, new MutableInt(0));
      fusionsPerGene.putIfAbsent(threePrimeGeneId, new MutableInt(0));

      // Both genes must be below the limit. With a limit of 2, a gene already in two admitted
      // pairs blocks every later pair that includes it.
      if (fusionsPerGene.get(fivePrimeGeneId).getValue() < maximumNumberOfFusionsPerGene
          && fusionsPerGene.get(threePrimeGeneId).getValue() < maximumNumberOfFusionsPerGene) {

        boolean atLeastOneValidFusion = hasAtLeastOneValidFusion(groupedFusionTrackEntries);

        if (!atLeastOneValidFusion) { // mark the whole gene pair as ignored and leave it unranked
          for (FusionTrackEntry fte : groupedFusionTrackEntries) {
            fte.getFusion().setIgnored(true);
          }
          continue;
        }
        for (FusionTrackEntry fte : groupedFusionTrackEntries) {
          fte.getFusion().setIgnored(false);
        }
        // Counting happens only after admission, so ignored groups never push a gene toward the
        // limit.
        fusionsPerGene.get(fivePrimeGeneId).increment();
        fusionsPerGene.get(threePrimeGeneId).increment();

        // This sorts the group in place by p then z, so the pair ids below follow that order.
        List<FusionTrackEntry> limitedNumberOfBreakpoints = limitNumberOfBreakPoints(groupedFusionTrackEntries);

        remaining.add(limitedNumberOfBreakpoints);
      }
    }
    // Every admitted group gets a rank, including groups cut off by maxNumberOfFusions below. Pair
    // ids restart at 1 in each group.
    int fusionRank = 1;
    for (List<FusionTrackEntry> groupedFusionTrackEntries : remaining) {

      int pairId = 1;
      for (FusionTrackEntry fte : groupedFusionTrackEntries) {

        fte.setFusionRank(fusionRank);
        fte.setFusionPairId(pairId);
        pairId++;
      }
      fusionRank++;
    }

    // With maxNumberOfFusions of 0 the result is empty. Flattening keeps rank order and, within a
    // rank, pair id order.
    List<List<FusionTrackEntry>> topGroupedFusionTrackEntries = remaining.subList(0, Math.min(remaining.size(), maxNumberOfFusions));
    List<FusionTrackEntry> topFusionTrackEntries = topGroupedFusionTrackEntries.stream().flatMap(Collection::stream)
        .collect(Collectors.toList());
    return new FusionTrackEntries(topFusionTrackEntries);
  }

  /**
   * Keeps only entries strictly better than the entry at index MAX_NUMBER_BREAKPOINT_PAIRS, so
   * ties with it are dropped too. If the entries at indexes 18 to 20 share the same p and z, only
   * 18 remain.
   */
  protected List<FusionTrackEntry> limitNumberOfBreakPoints(List<FusionTrackEntry> groupedFusionTrackEntries) {
    Collections.sort(groupedFusionTrackEntries, INCREASING_P_THEN_DECREASING_Z);

    if (groupedFusionTrackEntries.size() <= MAX_NUMBER_BREAKPOINT_PAIRS) {
      return groupedFusionTrackEntries;
    }
    FusionTrackEntry limitingEntry = groupedFusionTrackEntries.get(MAX_NUMBER_BREAKPOINT_PAIRS);

    return groupedFusionTrackEntries.stream()
        .filter(entry -> INCREASING_P_THEN_DECREASING_Z.compare(entry, limitingEntry) < 0).collect(Collectors.toList());
  }

  /**
   * Supporting reads are crossing plus spanning reads, measured against the total. A
   * PValueComputeException from pValue propagates out of this method.
   */
  protected FusionTrackEntries getFusionTrackEntriesForAllFusions(Fusions fusions, ReadCounts readCounts) {
    List<FusionTrackEntry> entries = new ArrayList<>(fusions.getCount());

    for (Fusion fusion : fusions) {
      ReadCount readCount = readCounts.getForFusion(fusion);

      int totalReadCount = readCount.getTotalReadCount();
      int fusionSupportingReads = readCount.getFusionCrossingReads() + readCount.getFusionSpanningReads();

      double zScore = PAndCTools.zScore(fusionSupportingReads, totalReadCount, minimumNumberOfCrossingReads,
          assumedErrorRate);
      double pValue = PAndCTools.pValue(fusionSupportingReads, totalReadCount, minimumNumberOfCrossingReads,
          assumedErrorRate);

      FusionTrackEntry fusionTrackEntry = new FusionTrackEntry(fusion, zScore, pValue);
      entries.add(fusionTrackEntry);
    }
    return new FusionTrackEntries(entries);

  }

  private boolean hasAtLeastOneValidFusion(List<FusionTrackEntry> groupedFusionTrackEntries) {
    for (FusionTrackEntry fte : groupedFusionTrackEntries) {
      Fusion fusion = fte.getFusion();

      // Validity uses the fusion's own crossing read count, not the sum used for scoring. A
      // same-gene fusion counts only when exon skipping detection is on.
      boolean hasEnoughReads = fusion.getFusionCrossingReadCount() >= minimumNumberOfCrossingReads;
      boolean isExonSkipping = fusion.isSameGeneFusion();
      if (hasEnoughReads) {
        if (!isExonSkipping) {
          return true;
        } else if (isExonSkipping && detectExonSkippings) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Ascending p-value, with ties broken by descending z-score, puts the strongest evidence first.
   */
  private static final Comparator<FusionTrackEntry> INCREASING_P_THEN_DECREASING_Z = Comparator
      .comparingDouble(FusionTrackEntry::getPValue)
      .thenComparing(
          Comparator.comparingDouble(FusionTrackEntry::getZScore).reversed());

  /**
   * Compares whole groups by their lowest p-value, then by their highest z-score, which may come
   * from a different entry. Negating the z-scores makes higher values sort first.
   */
  private static class ByIncreasingPThenDecreasingZComparator implements Comparator<List<FusionTrackEntry>> {
    static final ByIncreasingPThenDecreasingZComparator INSTANCE = new ByIncreasingPThenDecreasingZComparator();

    @Override
    public int compare(List<FusionTrackEntry> o1, List<FusionTrackEntry> o2) {

      double o1lowestPValue = o1.stream().mapToDouble(FusionTrackEntry::getPValue).min().getAsDouble();
      double o2lowestPValue = o2.stream().mapToDouble(FusionTrackEntry::getPValue).min().getAsDouble();
      double o1highestZScore = o1.stream().mapToDouble(FusionTrackEntry::getZScore).max().getAsDouble();
      double o2highestZScore = o2.stream().mapToDouble(FusionTrackEntry::getZScore).max().getAsDouble();

      return new CompareToBuilder().append(o1lowestPValue, o2lowestPValue).append(-o1highestZScore, -o2highestZScore)
          .toComparison();
    }

  }
}
