package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tools for dealing with prioritized transcript sets.
 *
 */
public class PrioritizedTranscriptTools {

  public static final String TAG_PARENT = "Parent";
  public static final String PRIORITY_ANNOTATION = "Priority";

  /**
   * Selects the value with the highest priority for each gene.
   *
   * @param <T>
   * @param overlappingOrFlankingTranscripts
   */
  public static <T> List<T> selectWithHighestPriorityPerStrand(Collection<ValueForCdsAndTranscript<T>> overlappingOrFlankingTranscripts) {
    // The initial capacity is only a size hint; the result holds one value per gene that has a
    // priority.
    List<T> result = new ArrayList<>(2);
    result.addAll(selectWithHighestPriorities(overlappingOrFlankingTranscripts));
    return result;
  }

  /**
   * Retrieve all changes on transcripts that have the highest priority for
   * each gene that either intersects or flanks. For each such
   * transcript/change only the CDS with the highest priority will be
   * considered
   *
   * @param changeStart
   * @param changeEnd
   * @param tcChanges
   * @param geneFlankingSettings
   */
  public static List<DnaChange> selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGene(
          int changeStart, int changeEnd,
          Collection<ValueForCdsAndTranscript<DnaChange>> tcChanges,
          GeneFlankingSettings geneFlankingSettings) {
    // Never returns null, even when nothing is selected.
    List<DnaChange> result = CreateList.of();

    List<DnaChange> withHighestPriorities = selectWithHighestPrioritiesIntersectingOnExonOrFlankingGene(changeStart, changeEnd, tcChanges, geneFlankingSettings);
    if (withHighestPriorities != null) {
      result.addAll(withHighestPriorities);
    }
    return result;
  }

  /**
   * From a list of transcript changes where if there are multiple competing
   * changes within the same gene, get all that have the highest priority. Each
   * is returned in a list.
   *
   * @param transcriptChanges
   */
  private static <T> List<T> selectWithHighestPriorities(Collection<ValueForCdsAndTranscript<T>> transcriptChanges) {
    Map<String, T> geneIdToBestChange = CreateMap.of();
    Map<String, Number> geneIdToHighestPriority = CreateMap.of();
    for (ValueForCdsAndTranscript<T> cdsTranscriptChange : transcriptChanges) {
      Feature transcript = cdsTranscriptChange.getTranscript();

      Number priority = getPriority(transcript);
      if (priority == null) {
        // Doesn't have a priority. Ignore
        continue;
      }
      String parent = getGeneId(transcript);
      // A numerically lower priority wins, and on equal priority the later transcript replaces the
      // earlier one. Example: priorities 2 then 1 for one gene keep 1.
      if (!geneIdToHighestPriority.containsKey(parent) || geneIdToHighestPriority.get(parent).longValue() >= priority.longValue()) {
        T change = cdsTranscriptChange.getValue();
        geneIdToBestChange.put(parent, change);
        geneIdToHighestPriority.put(parent, priority);
      }
    }
    // Result order follows the map's iteration, not input order.
    return geneIdToBestChange.values().stream().collect(Collectors.toList());
  }

  public static Number getPriority(Feature transcript) {
    // A Number or a numeric string is accepted. Any other type, or an unparsable string, counts as
    // no priority and the transcript is skipped by callers.
    Object priorityAnnotation = transcript.getFirstAnnotation(PRIORITY_ANNOTATION);

    if (priorityAnnotation == null) {
      // Doesn't have a priority. Ignore
      return null;
    }
    if (priorityAnnotation instanceof Number) {
      return (Number) priorityAnnotation;
    } else if (priorityAnnotation instanceof String) {
      String number = (String) priorityAnnotation;
      try {
        // Example: "3" gives 3, while " 3" or "3.5" give null.
        return Long.parseLong(number);
      } catch (NumberFormatException e) {
        // Not a valid priority. Ignore
        return null;
      }
    }
    return null;
  }

  /**
   * From a list of transcript changes where there is at least one intersecting
   * exon. If there are multiple competing changes within the same gene, get
   * all that have the highest priority. If result does not contain exon
   * intersecting changes, flanking gene changes are returned instead.
   *
   * @param changeStart
   * @param changeEnd
   * @param transcriptChanges
   * @param geneFlankingSettings
   */
  private static List<DnaChange> selectWithHighestPrioritiesIntersectingOnExonOrFlankingGene(int changeStart, int changeEnd, Collection<ValueForCdsAndTranscript<DnaChange>> transcriptChanges, GeneFlankingSettings geneFlankingSettings) {
    // first try to select all exon intersecting
    List<DnaChange> exonIntersecting = selectWithHighestPrioritiesIntersectingOnExon(changeStart, changeEnd, transcriptChanges);
    // Changes that intersect an exon take precedence; flanking changes are considered only when
    // there are none.
    if (!exonIntersecting.isEmpty()) {
      return exonIntersecting;
    }
    // if nothing exon intersecting and gene flanking is requested then attempt to extract
    List<DnaChange> geneFlanking = selectWithHighestPrioritiesFlankingGene(changeStart, changeEnd, transcriptChanges, geneFlankingSettings);
    if (geneFlanking != null) {
      return geneFlanking;
    }
    // Null here becomes an empty list in the public caller.
    return null;
  }

  /**
   * Selects the transcript changes that intersect with the transcript region.
   *
   * @param changeStart
   * @param changeEnd
   * @param transcriptChanges
   */
  private static List<DnaChange> selectWithHighestPrioritiesIntersectingOnExon(int changeStart,
          int changeEnd,
          Collection<ValueForCdsAndTranscript<DnaChange>> transcriptChanges) {
    Map<String, DnaChange> geneIdToBestChange = CreateMap.of();
    Map<String, Number> geneIdToHighestPriority = CreateMap.of();
    for (ValueForCdsAndTranscript<DnaChange> cdsTranscriptChange : transcriptChanges) {
      Feature transcript = cdsTranscriptChange.getTranscript();

      Number priority = getPriority(transcript);
      if (priority == null) {
        // Doesn't have a priority. Ignore
        continue;
      }
      String geneId = getGeneId(transcript);
      if (geneId == null) {
        continue;
      }

      // Same rule as above: skip only when a strictly better (lower) priority is already stored,
      // so ties go to the later transcript.
      if (geneIdToHighestPriority.containsKey(geneId) && geneIdToHighestPriority.get(geneId).longValue() < priority.longValue()) {
        continue;
      }

      boolean intersecting = false;
      Region region = transcript.getRegion();
      DnaChange change = cdsTranscriptChange.getValue();

      // -1 means the change was not shifted. Otherwise the interval moves by the shift and keeps
      // its length. Example: change 100..102 shifted to 105 is tested as 105..107.
      int shiftedChangeLoc = change.getShiftedStartOfVariant();
      if (shiftedChangeLoc != -1) {
        final int changeEndLoc = changeEnd + (shiftedChangeLoc - changeStart);

        intersecting = region.isIntersecting(shiftedChangeLoc, changeEndLoc);
      } else {
        intersecting = region.isIntersecting(changeStart, changeEnd);
      }
      if (!intersecting) {
        continue;
      }
      geneIdToBestChange.put(geneId, change);
      geneIdToHighestPriority.put(geneId, priority);
    }
    return geneIdToBestChange.values().stream().collect(Collectors.toList());
  }

  /**
   * Get the gene id of a feature from its Parent, gene or gene_name
   * annotation.
   *
   * @param f
   */
  private static String getGeneId(Feature f) {
    // Annotations are cast to String, so a non-String value throws ClassCastException. Lookup
    // order is Parent, then gene, then gene_name, giving null if none is present.
    String geneId = (String) f.getFirstAnnotation(TAG_PARENT);
    if (geneId != null) {
      return geneId;
    }
    geneId = (String) f.getFirstAnnotation("gene");
    if (geneId != null) {
      return geneId;
    }
    geneId = (String) f.getFirstAnnotation("gene_name");
    if (geneId != null) {
      return geneId;
    }
    return geneId;
  }

  /**
   * Returns the changes from the transcripts with highest priority iff gene
   * flanking is enabled and no intersections are found. Otherwise null is
   * returned.
   *
   * @param start
   * @param end
   * @param transcriptChanges
   * @param geneFlankingSettings
   */
  private static List<DnaChange> selectWithHighestPrioritiesFlankingGene(int start, int end, Collection<ValueForCdsAndTranscript<DnaChange>> transcriptChanges, GeneFlankingSettings geneFlankingSettings) {
    // Only isAnyGeneFlanking is consulted here; the flanking distances themselves are not compared
    // against the change.
    if (!geneFlankingSettings.isAnyGeneFlanking()) {
      return null;
    }
    if (!isGeneFlanking(start, end, transcriptChanges)) {
      return null;
    }
    // Picks per gene among all transcripts with a priority, not just those near the change.
    return PrioritizedTranscriptTools.<DnaChange>selectWithHighestPriorities(transcriptChanges);
  }

  private static boolean isGeneFlanking(int start, int end,
          Collection<ValueForCdsAndTranscript<DnaChange>> changes) {
    for (ValueForCdsAndTranscript<DnaChange> cdsTranscriptChange : changes) {
      Feature transcript = cdsTranscriptChange.getTranscript();

      Region region = transcript.getRegion();
      // Uses the unshifted change coordinates, unlike the exon intersection test.
      if (PolymorphismTools.isIntersecting(start, end, region)) {
        // Any intersecting transcript, with or without a priority, rules out flanking.
        return false;
      }
    }
    return true;
  }

}
