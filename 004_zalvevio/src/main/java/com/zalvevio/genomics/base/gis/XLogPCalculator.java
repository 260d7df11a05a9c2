/*
 * Matches one variant against per-track streams of track items, and prepares a variant's
 * annotation layout for such matching. matchVariants walks each track iterator once, sorts its
 * items into exact matches, partial MNV matches and overlaps, and tags a lazily created copy of
 * the input variant with annotations named after the track. annotateWithTracks samples each track
 * to learn which statistics and annotation keys it carries, then returns a copy of the input
 * variant whose track-derived columns come after its other annotations. Both build keys the same
 * way: a statistic label or original key followed by the track name.
 */
package com.zalvevio.genomics.base.gis;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Substitution;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class XLogPCalculator {

  /**
   * Statistics a MappingVariant may carry, each turned into a column. Every label ends in a space
   * so appending a track name gives the column name, e.g. "Count " + "T1" gives "Count T1".
   * Declaration order matters: buildColumnNames sorts a track's columns by ordinal.
   */
  enum StatisticKind {
    COUNT("Count "),
    COVERAGE("Coverage "),
    FREQUENCY("Frequency "),
    FORWARD_COUNT("Forward count "),
    REVERSE_COUNT("Reverse count "),
    PROBABILITY("Probability "),
    AVERAGE_QUALITY("Average quality "),
    ZYGOSITY("Zygosity "),
    ;

    private String label;

    StatisticKind(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }


  }

  /**
   * Compute matches for the given variant against a list of iterators
   *
   * @param copyDetails Copy details from tracks to the result?
   */
  public static MatchResult matchVariants(TrackItem<Variant> variant, List<Iterator<TrackItem<?>>> tracks,
                                          boolean matchPartialMnvsRecursively, boolean copyDetails) {
    Variant inputVariant = variant.get();
    SequenceAlteration alteration = inputVariant.getSequenceAlteration();
    // Stays null until some track yields an overlap, partial or exact match; after that every
    // track annotates the same copy, so createObject runs at most once per call.
    Variant resultVariant = null;
    boolean matchesSomething = false;
    for (Iterator<TrackItem<?>> track : tracks) {
      List<Variant> exactMatches = new ArrayList<Variant>();
      List<Variant> partialMnvMatches = new ArrayList<Variant>();
      List<Variant> overlaps = new ArrayList<Variant>();
      // Taken from the first item; an empty iterator leaves it null, but then all three lists are
      // empty and no annotation uses it.
      String thisTrackName = null;
      while (track.hasNext()) {
        TrackItem<?> trackItem = track.next();
        if (thisTrackName == null) {
          thisTrackName = trackItem.getTracklet().getTrack().getName();
        }
        // Assumes every item holds a Variant; any other payload throws ClassCastException here.
        Variant trackVariant = (Variant) trackItem.get();
        SequenceAlteration trackAlteration = trackVariant.getSequenceAlteration();
        if (alterationsMatch(alteration, trackAlteration)) {
          exactMatches.add(trackVariant);
        } else if (isMnvPartialMatch(alteration, trackAlteration)) {
          partialMnvMatches.add(trackVariant);
        }
        if (isOverlap(alteration, trackAlteration)) {
          overlaps.add(trackVariant);
        }
      }
      // Since every item counts as an overlap, any track that delivers at least one item adds
      // "Overlap" with the track name as value.
      if (overlaps.size() > 0) {
        if (resultVariant == null) {
          resultVariant = inputVariant.createObject();
        }
        resultVariant.addAnnotation("Overlap", thisTrackName);
      }

      if (partialMnvMatches.size() > 0) {
        if (resultVariant == null) {
          resultVariant = inputVariant.createObject();
        }
        resultVariant.addAnnotation("Partial MNV match", thisTrackName);
      }

      // Collects the partial-MNV pieces that lie on a chain where each piece starts where the
      // previous one ends, running from the input's start to its end.
      Set<Variant> matches = new HashSet<Variant>();
      if (matchPartialMnvsRecursively) {
        SortedMap<Integer, List<Variant>> byStart = indexByStart(partialMnvMatches);
        // Example: input spans 10 to 13 and the partial matches span 10 to 11 and 11 to 13; the
        // chain 10, 11, 13 ends on 13, so both pieces join exactMatches and the track counts as an
        // exact match. They stay annotated as partial matches too.
        if (reachesRange(byStart, alteration.getStart(), alteration.getEnd(), matches)) {
          exactMatches.addAll(matches);
        }
      }

      // Only exact matches, including chained partial ones, set matched; overlaps or partials
      // alone give an annotated variant with matched false.
      if (exactMatches.size() > 0) {
        matchesSomething = true;
        if (resultVariant == null) {
          resultVariant = inputVariant.createObject();
        }
        if (copyDetails) {
          for (Variant matchVariant : exactMatches) {
            copyAnnotations(resultVariant, matchVariant, thisTrackName);
          }
        }
        resultVariant.addAnnotation("Exact match", thisTrackName);
      }
    }
    // The variant is null when no track delivered any item.
    return new MatchResult(resultVariant, matchesSomething);
  }

  /**
   * Annotate a variant with tracks
   */
  public static Variant annotateWithTracks(Variant inputVariant, List<VariantTrack> tracks) {
    // Collects the annotation key names seen in sampled items, one row per chromosome per track.
    HeaderStructure header = new HeaderStructure();
    Set<Pair<StatisticKind, String>> statistics = new HashSet<Pair<StatisticKind, String>>();
    if (!tracks.isEmpty()) {
      for (VariantTrack track : tracks) {
        // Chromosomes come from the first track's genome and are used for every track.
        for (Chromosome chromosome : tracks.get(0).getGenome().getChromosomes()) {
          int limit = 0;
          for (TrackCursor iter = track.getTracklet(chromosome).getCursor(); iter.hasNext(); ) {
            Variant item = (Variant) iter.next().get();
            if (item instanceof MappingVariant) {
              MappingVariant mvariant = (MappingVariant) item;
              if (mvariant.getCount() != null) {
                statistics.add(Pair.of(StatisticKind.COUNT, track.getName()));
              }
              if (mvariant.getCoverage() != null) {
                statistics.add(Pair.of(StatisticKind.COVERAGE, track.getName()));
              }
              if (mvariant.getFrequency() != null) {
                statistics.add(Pair.of(StatisticKind.FREQUENCY, track.getName()));
              }
              if (mvariant.getForwardCount() != null) {
                statistics.add(Pair.of(StatisticKind.FORWARD_COUNT, track.getName()));
              }
              if (mvariant.getReverseCount() != null) {
                statistics.add(Pair.of(StatisticKind.REVERSE_COUNT, track.getName()));
              }
              if (mvariant.getProbability() != null) {
                statistics.add(Pair.of(StatisticKind.PROBABILITY, track.getName()));
              }
              if (mvariant.getAverageQuality() != null) {
                statistics.add(Pair.of(StatisticKind.AVERAGE_QUALITY, track.getName()));
              }
            }
            for (NoRemovalIterator<ClcKeyValue> diter = item.getAnnotationIterator(); diter.hasNext(); ) {
              ClcKeyValue kv = diter.next();
              // The value is dropped because only key names are needed for columns; the key is
              // built exactly as copyAnnotations builds it, so the names line up.
              header.parseAnnotation(new ClcKeyValue(prefixKey(track.getName(), kv), null));
            }
            // The loop breaks once limit passes 1000, so at most 1001 items per chromosome are
            // inspected; keys that appear only on later items get no column.
            limit++;
            if (limit > 1000) {
              break;
            }
          }
          header.finishRow();
        }
      }
    }
    header.finish();
    // Every name matching can write: the three fixed tags, the statistic columns and the sampled
    // annotation columns.
    Set<String> columns = new HashSet<String>();
    columns.add("Exact match");
    columns.add("Partial MNV match");
    columns.add("Overlap");
    List<String> statisticColumns = buildColumnNames(statistics, tracks);
    columns.addAll(statisticColumns);
    for (int i = 0; i < header.size(); i++) {
      columns.add(header.getColumnName(i));
    }
    // Captured before the copy is stripped, since the copy's annotations are rebuilt in a new
    // order.
    List<ClcKeyValue> originalAnnotations = IteratorTools.getList(inputVariant.getAnnotationIterator());
    Variant result = inputVariant.createObject();
    for (Object key : inputVariant.getAnnotationKeys()) {
      result.removeAnnotation(key);
    }

    // First pass keeps annotations unrelated to the tracks at the front, in their original order.
    for (ClcKeyValue kv : originalAnnotations) {
      if (!columns.contains(kv.getKey().toString())) {
        result.addAnnotation(kv.getKey(), kv.getValue());
      }
    }

    // Null placeholders fix the column order: fixed tags, then statistics in sorted order, then
    // header columns.
    result.setAnnotation("Exact match", null);
    result.setAnnotation("Partial MNV match", null);
    result.setAnnotation("Overlap", null);
    for (String columnName : statisticColumns) {
      result.addAnnotation(columnName , null);
    }
    for (int i = 0; i < header.size(); i++) {
      result.addAnnotation(header.getColumnName(i), null);
    }

    // Values the input already had under track column names, e.g. an earlier "Exact match", are
    // added back after the placeholders.
    for (ClcKeyValue kv : originalAnnotations) {
      if (columns.contains(kv.getKey().toString())) {
        result.addAnnotation(kv.getKey(), kv.getValue());
      }
    }
    return result;
  }

  /**
   * Sorts by the track's position in the list, then by StatisticKind order. Example: tracks [A, B]
   * and pairs {(COVERAGE, B), (COUNT, B), (FREQUENCY, A)} give "Frequency A", "Count B", "Coverage
   * B".
   */
  private static List<String> buildColumnNames(Set<Pair<StatisticKind, String>> statistics, final List<VariantTrack> tracks) {
    // If two tracks share a name, the later index wins.
    final Map<String, Integer> trackOrder = new HashMap<String, Integer>();
    int index = 0;
    for (VariantTrack track : tracks) {
      trackOrder.put(track.getName(), index);
      index++;
    }
    List<Pair<StatisticKind, String>> statisticList = new ArrayList<Pair<StatisticKind, String>>(statistics);
    Collections.sort(statisticList, new Comparator<Pair<StatisticKind, String>>() {
      @Override
      public int compare(Pair<StatisticKind, String> o1, Pair<StatisticKind, String> o2) {
        int thisTrackIndex = trackOrder.get(o1.right());
        int thisKindIndex = o1.left().ordinal();
        int thatTrackIndex = trackOrder.get(o2.right());
        int thatKindIndex = o2.left().ordinal();
        int compare = Integer.compare(thisTrackIndex, thatTrackIndex);
        if (compare != 0) {
          return compare;
        }
        return Integer.compare(thisKindIndex, thatKindIndex);
      }
    });
    List<String> result = new ArrayList<String>();
    for (Pair<StatisticKind, String> pair : statisticList) {
      String trackName = pair.right();
      String pre = pair.left().toString();
      result.add(pre + trackName);
    }
    return result;
  }

  /**
   * Appends a space and the track name to the key, e.g. key "Gene" and track "T1" give "Gene T1".
   */
  private static String prefixKey(String suffix, ClcKeyValue clcKeyValue) {
    return clcKeyValue.getKey().toString() + " " + suffix;
  }


  /**
   * Depth-first search from start: tries every partial match that begins there and recurses from
   * its end, succeeding when a chain lands exactly on end; overshooting or a gap with no piece
   * starting there fails. All candidates are tried rather than stopping at the first success, so
   * acc gets every variant on any successful chain, and only those.
   */
  private static boolean reachesRange(SortedMap<Integer, List<Variant>> byStart, int start, int end, Set<Variant> acc) {
    if (start == end) {
      return true;
    }
    if (start > end) {
      return false;
    }
    if (!byStart.containsKey(start)) {
      return false;
    }
    boolean posReach = false;
    for (Variant candidate : byStart.get(start)) {
      int endPos = candidate.getSequenceAlteration().getEnd();
      if (reachesRange(byStart, endPos, end, acc)) {
        acc.add(candidate);
        posReach = true;
      }
    }
    return posReach;
  }

  /**
   * Copies db xrefs, every annotation under its suffixed key, and each non-null MappingVariant
   * statistic as label plus suffix, the same names buildColumnNames produces, so values fall into
   * the columns annotateWithTracks reserved.
   */
  private static void copyAnnotations(Variant resultVariant, Variant matchVariant, String suffix) {
    for (String dbXref : matchVariant.getDbXrefs()) {
      resultVariant.addDbXref(dbXref);
    }
    for (Iterator<ClcKeyValue> iterator = matchVariant.getAnnotationIterator(); iterator.hasNext(); ) {
      ClcKeyValue next = iterator.next();
      resultVariant.addAnnotation(prefixKey(suffix, next), next.getValue());
    }

    if (matchVariant instanceof MappingVariant) {
      MappingVariant m = (MappingVariant) matchVariant;
      if (m.getCount() != null) {
        resultVariant.addAnnotation(StatisticKind.COUNT.toString() + suffix, m.getCount());
      }
      if (m.getCoverage() != null) {
        resultVariant.addAnnotation(StatisticKind.COVERAGE.toString() + suffix, m.getCoverage());
      }
      if (m.getFrequency() != null) {
        resultVariant.addAnnotation(StatisticKind.FREQUENCY.toString() + suffix, m.getFrequency());
      }
      if (m.getForwardCount() != null) {
        resultVariant.addAnnotation(StatisticKind.FORWARD_COUNT.toString() + suffix, m.getForwardCount());
      }
      if (m.getReverseCount() != null) {
        resultVariant.addAnnotation(StatisticKind.REVERSE_COUNT.toString() + suffix, m.getReverseCount());
      }
      if (m.getProbability() != null) {
        resultVariant.addAnnotation(StatisticKind.PROBABILITY.toString() + suffix, m.getProbability());
      }
      if (m.getAverageQuality() != null) {
        resultVariant.addAnnotation(StatisticKind.AVERAGE_QUALITY.toString() + suffix, m.getAverageQuality());
      }
    }
  }

  /**
   * Groups by start position in ascending key order; variants sharing a start keep their input
   * order within the list.
   */
  private static SortedMap<Integer, List<Variant>> indexByStart(List<Variant> variants) {
    SortedMap<Integer, List<Variant>> result = new TreeMap<Integer, List<Variant>>();
    for (Variant variant : variants) {
      Integer start = variant.getSequenceAlteration().getStart();
      if (!result.containsKey(start)) {
        result.put(start, new ArrayList<Variant>());
      }
      result.get(start).add(variant);
    }
    return result;
  }

  static boolean alterationsMatch(SequenceAlteration alteration, SequenceAlteration trackAlteration) {
    return alteration.matches(trackAlteration);
  }

  /**
   * Only an Mnv or ReferenceMnv input against a Substitution that lies inside its span without
   * covering exactly the same span can match. The substitution's alternative symbols are compared
   * with the input's at the offset between starts. Example: input starts at 100 with symbols ACGT,
   * substitution starts at 101 with CG; offset 1 reads C and G from the input, so it matches.
   */
  static boolean isMnvPartialMatch(SequenceAlteration resultVariant, SequenceAlteration b) {
    if (resultVariant instanceof Mnv || resultVariant instanceof ReferenceMnv) {
      if (b instanceof Substitution) {
        if (resultVariant.getStart() <= b.getStart() && resultVariant.getEnd() >= b.getEnd() &&
            (resultVariant.getStart() != b.getStart() || resultVariant.getEnd() != b.getEnd())) {
          int startIndex = b.getStart() - resultVariant.getStart();
          byte[] ka = resultVariant.getAlternativeSymbols();
          byte[] kb = b.getAlternativeSymbols();
          for (int i = 0; i < kb.length; i++) {
            byte a1 = ka[startIndex + i];
            byte a2 = kb[i];
            if (a1 != a2) {
              return false;
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  // Every item delivered by a track iterator counts as an overlap.
  static boolean isOverlap(SequenceAlteration resultVariant, SequenceAlteration b) {
    return true;
  }

  /**
   * Variant is null when no track delivered any item; matched is true only when some track had an
   * exact or fully chained partial match.
   */
  public static class MatchResult {
    public final Variant variant;
    public final boolean matched;

    MatchResult(Variant variant, boolean matched) {
      this.variant = variant;
      this.matched = matched;
    }
  }

}
