/*
 * Compares one main variant with variants from other tracks and builds a copy that records how
 * they match. createMatchMainVariant goes through one iterator per track and sorts each candidate
 * as exact, partial or overlapping. It marks the copy with "Exact match", "Partial MNV match" and
 * "Overlap" for that track and, if asked, copies over the exact matches' xrefs, annotations and
 * read statistics. With auto-join on, partial matches that chain across the main span are promoted
 * to exact matches. ensureFixedVariantAnnotations samples the tracks to work out every annotation
 * key a match could add, then rebuilds a variant so those keys appear in a fixed order.
 */
package com.zalvevio.genomics.base.gis.algo.dbcompare;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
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

/**
 * Has only static helpers; the one mutable state is the annotated copy that createMatchMainVariant
 * builds and fills as it goes through the tracks.
 */
public class DbVariantTools
{

   /**
    * Caps how many variants per track and chromosome ensureFixedVariantAnnotations reads when it
    * collects annotation keys.
    */
   private static final int OVERLAP_VARIANTS_TO_EXAMINE = 1000;

   /**
    * Labels for the read-statistic annotations. Each name ends in a space, so adding a track name
    * gives keys such as "Count A". The declaration order is also the sort order used in
    * getMappingVariantAnnotationKeys.
    */
   enum AnnotationKey
   {
      COUNT("Count "), COVERAGE("Coverage "), FREQUENCY("Frequency "), FORWARD_COUNT("Forward count "),
        REVERSE_COUNT("Reverse count "), PROBABILITY("Probability "), AVERAGE_QUALITY("Average quality "),
        ZYGOSITY("Zygosity ");

      private String name;

      AnnotationKey(String name)
      {
         this.name = name;
      }

      @Override
      public String toString()
      {
         return name;
      }
   }

   /**
    * Tests whether two variants' alterations overlap in position; only the start and end
    * coordinates are compared, never the symbols.
    */
   static boolean areVariantsOverlapping(Variant v1, Variant v2)
   {
      SequenceAlteration sa1 = v1.getSequenceAlteration();
      SequenceAlteration sa2 = v2.getSequenceAlteration();

      // When both are insertions the comparisons are inclusive, so insertions that only share a
      // boundary coordinate still count. Every other pair needs strict overlap, so spans that
      // merely touch do not.
      if ((sa1 instanceof Insertion || sa1 instanceof ReferenceInsertion)
              && (sa2 instanceof Insertion
              || sa2 instanceof ReferenceInsertion))
      { // special case for insertion variants
         if (sa1.getEnd() >= sa2.getStart() && sa1.getStart() <= sa2.getEnd())
         {
            return true;
         }
      }
      else
      {
         if (sa1.getEnd() > sa2.getStart() && sa1.getStart() < sa2.getEnd())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Each iterator yields the candidates from one track, and the track name is read from its first
    * item. The returned variant is a copy of the main variant made on first need and carries
    * annotations from every track. It stays null only if no iterator yielded anything.
    */
   public static MainVariantResult createMatchMainVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList,
           boolean autoJoin, boolean addAnnotations)
   {
      Variant mainVariant = mainItem.get();
      SequenceAlteration mainSequenceAlteration = mainVariant.getSequenceAlteration();

      // Shared across all tracks: the copy gathers each track's annotations, and the flag turns
      // true once any track has an exact match.
      Variant matchAnnotatedVariant = null;
      boolean isExactMatched = false;
      for (Iterator<TrackItem<?>> overlappingIterator : overlappingList)
      {
         List<Variant> exactMatches = new ArrayList<>();
         List<Variant> partialMatches = new ArrayList<>();
         List<Variant> overlappingMatches = new ArrayList<>();
         String overlappingTrackName = null;
         while (overlappingIterator.hasNext())
         {
            TrackItem<?> overlappingItem = overlappingIterator.next();
            // If a track's iterator is empty the name stays null, but then every list is empty and
            // nothing is annotated for that track.
            if (overlappingTrackName == null)
            {
               overlappingTrackName = overlappingItem.getTracklet().getTrack().getName();
            }
            Variant overlappingVariant = (Variant) overlappingItem.get();
            SequenceAlteration overlappingSequenceAlteration = overlappingVariant.getSequenceAlteration();

            // Exact is tested first and partial only in the else branch, so a candidate is never
            // in both lists. The overlap test is separate, and every candidate passes it.
            if (isExactMatch(mainSequenceAlteration, overlappingSequenceAlteration))
            {
               exactMatches.add(overlappingVariant);
            }
            else if (isPartialMatch(mainSequenceAlteration, overlappingSequenceAlteration))
            {
               partialMatches.add(overlappingVariant);
            }
            // isOverlappingMatch returns true for every candidate, so "Overlap" is added for each
            // track that yields at least one item.
            if (isOverlappingMatch(mainSequenceAlteration, overlappingSequenceAlteration))
            {
               overlappingMatches.add(overlappingVariant);
            }
         }

         // Overlap annotation
         if (overlappingMatches.size() > 0)
         {
            if (matchAnnotatedVariant == null)
            {
               matchAnnotatedVariant = (Variant) mainVariant.createObject();
            }

            matchAnnotatedVariant.addAnnotation("Overlap", overlappingTrackName);
         }

         // Partial MNV annotation
         if (partialMatches.size() > 0)
         {
            if (matchAnnotatedVariant == null)
            {
               matchAnnotatedVariant = (Variant) mainVariant.createObject();
            }

            matchAnnotatedVariant.addAnnotation("Partial MNV match", overlappingTrackName);
         }

         // Auto-join looks for chains of partial matches that cover the main span from start to
         // end. For example, an MNV spanning 10 to 13 is covered by substitutions at 10–11, 11–12
         // and 12–13.
         if (autoJoin)
         {
            Set<Variant> joinMatchVariants = new HashSet<>();

            SortedMap<Integer, List<Variant>> startPositionSortedGroupedVariants = createStartPositionSortedGroupedVariants(partialMatches);

            if (joinVariantsRecursively(startPositionSortedGroupedVariants, mainSequenceAlteration.getStart(),
                    mainSequenceAlteration.getEnd(), joinMatchVariants))
            {

               // Joined variants are treated as exact matches from here on, so their values are
               // transferred and the track gets "Exact match".
               exactMatches.addAll(joinMatchVariants);
            }
         }

         // Exact match annotation
         if (exactMatches.size() > 0)
         {
            isExactMatched = true;
            if (matchAnnotatedVariant == null)
            {
               matchAnnotatedVariant = (Variant) mainVariant.createObject();
            }

            // With addAnnotations false, the copy only gets the "Exact match" marker and no values
            // from the matched variants.
            if (addAnnotations)
            {
               for (Variant variant : exactMatches)
               {
                  // Copy xref and all annotations in the matched variants.
                  transferValues(matchAnnotatedVariant, variant, overlappingTrackName);
               }
            }

            matchAnnotatedVariant.addAnnotation("Exact match", overlappingTrackName);
         }
      }

      // variant is null when no track yielded a candidate; isExactMatched is true if any track had
      // an exact or joined match.
      return new MainVariantResult(matchAnnotatedVariant, isExactMatched);
   }

   /**
    * Returns a copy of the variant in which every key a database match could add has a fixed slot.
    * The order is: the variant's own other annotations, the three match markers, the
    * read-statistic keys, then the transferred keys. Values the variant already had for those keys
    * are put back last.
    */
   public static Variant ensureFixedVariantAnnotations(Variant variant, List<VariantTrack> overlapTracks)
   {
      HeaderStructure annotationHeaderStructure = new HeaderStructure();
      // Holds (field, track) pairs for every read statistic seen set on a sampled MappingVariant,
      // so only keys that occur in the data get slots.
      Set<Pair<AnnotationKey, String>> seenMappingVariantFields = new HashSet<>();
      if (!overlapTracks.isEmpty())
      {
         for (VariantTrack overlapTrack : overlapTracks)
         {
            // The chromosome list always comes from the first track's genome, and each track's
            // tracklet is looked up on those chromosomes.
            for (Chromosome chromosome : overlapTracks.get(0).getGenome().getChromosomes())
            {
               int variantsExamined = 0;
               TrackCursor<Variant> cursor = overlapTrack.getTracklet(chromosome).getCursor();
               while (cursor.hasNext())
               {
                  Variant overlapVariant = cursor.next().get();
                  if (overlapVariant instanceof MappingVariant)
                  {
                     MappingVariant mappingVariant = (MappingVariant) overlapVariant;
                     if (mappingVariant.getCount() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.COUNT, overlapTrack.getName()));
                     }
                     if (mappingVariant.getCoverage() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.COVERAGE, overlapTrack.getName()));
                     }
                     if (mappingVariant.getFrequency() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.FREQUENCY, overlapTrack.getName()));
                     }
                     if (mappingVariant.getForwardCount() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.FORWARD_COUNT, overlapTrack.getName()));
                     }
                     if (mappingVariant.getReverseCount() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.REVERSE_COUNT, overlapTrack.getName()));
                     }
                     if (mappingVariant.getProbability() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.PROBABILITY, overlapTrack.getName()));
                     }
                     if (mappingVariant.getAverageQuality() != null)
                     {
                        seenMappingVariantFields.add(Pair.of(AnnotationKey.AVERAGE_QUALITY, overlapTrack.getName()));
                     }
                  }

                  NoRemovalIterator<ClcKeyValue> it = overlapVariant.getAnnotationIterator();
                  while (it.hasNext())
                  {
                     ClcKeyValue overlapAnnotation = it.next();
                     // Only the track-suffixed key is passed in, with a null value, so the header
                     // columns come out as the same names transferValues writes.
                     annotationHeaderStructure.parseAnnotation(new ClcKeyValue(
                             getTransferredAnnotationKey(overlapTrack.getName(), overlapAnnotation), null));
                  }

                  // The count is checked after it is incremented and with ">", so up to 1001
                  // variants are read per chromosome before the loop stops.
                  variantsExamined++;
                  if (variantsExamined > OVERLAP_VARIANTS_TO_EXAMINE)
                  {
                     break;
                  }
               }
               // Ends one row of the header structure per chromosome; finish is called once after
               // all tracks, before its columns are read.
               annotationHeaderStructure.finishRow();
            }
         }
      }
      annotationHeaderStructure.finish();

      // Collect all annotation keys that come from the db variants.
      Set<Object> annotationKeysAddedFromDbVariant = new HashSet<>();
      // Fixed annotations
      annotationKeysAddedFromDbVariant.add("Exact match");
      // These literals must match the markers written in createMatchMainVariant, or the old values
      // would not be recognised as db-derived.
      annotationKeysAddedFromDbVariant.add("Partial MNV match");
      annotationKeysAddedFromDbVariant.add("Overlap");

      // Fixed MappingVariant fields, sorted by track order and field order.
      List<String> mappingVariantAnnotationKeys = getMappingVariantAnnotationKeys(seenMappingVariantFields, overlapTracks);
      // Keys here come from getMappingVariantAnnotationKeys, so they follow the same "Count A"
      // format that transferValues writes.
      annotationKeysAddedFromDbVariant.addAll(mappingVariantAnnotationKeys);

      // Transferred variant annotations and exact match transferred annotations.
      for (int i = 0; i < annotationHeaderStructure.size(); i++)
      {
         String annotationName = annotationHeaderStructure.getColumnName(i);
         annotationKeysAddedFromDbVariant.add(annotationName);
      }

      // Save other annotations
      List<ClcKeyValue> oldVariantAnnotations = IteratorTools.getList(variant.getAnnotationIterator());

      // Copy variant without annotations
      Variant newVariant = (Variant) variant.createObject();
      for (Object annotationKey : variant.getAnnotationKeys())
      {
         newVariant.removeAnnotation(annotationKey);
      }

      // Add back the annotations from the "old" variant that we want to keep.
      for (ClcKeyValue annotation : oldVariantAnnotations)
      {
         // Keys are compared by their string form, because the set holds strings while annotation
         // keys are Objects.
         if (!annotationKeysAddedFromDbVariant.contains(annotation.getKey().toString()))
         {
            newVariant.addAnnotation(annotation.getKey(), annotation.getValue());
         }
      }
      // fixed annotations
      newVariant.setAnnotation("Exact match", null);
      newVariant.setAnnotation("Partial MNV match", null);
      newVariant.setAnnotation("Overlap", null);

      // Added with null values to fix the order; real values come back in the loop after this.
      for (String mappingVariantFieldAnnotationKey : mappingVariantAnnotationKeys)
      {
         newVariant.addAnnotation(mappingVariantFieldAnnotationKey, null);
      }

      // Transferred variant annotations and exact match transferred annotations.
      for (int i = 0; i < annotationHeaderStructure.size(); i++)
      {
         String annotationName = annotationHeaderStructure.getColumnName(i);
         newVariant.addAnnotation(annotationName, null);
      }

      // Re-add the annotations that we are actually fixing
      for (ClcKeyValue annotation : oldVariantAnnotations)
      {
         // This second pass over the saved annotations restores values for db-derived keys that
         // already have slots, so the fixed order holds and the data stays.
         if (annotationKeysAddedFromDbVariant.contains(annotation.getKey().toString()))
         {
            newVariant.addAnnotation(annotation.getKey(), annotation.getValue());
         }
      }

      return newVariant;
   }

   /**
    * Turns the seen (field, track) pairs into annotation keys, sorted by track position in
    * overlapTracks and then by field order. For tracks [A, B] and pairs {(FREQUENCY,B), (COUNT,B),
    * (COVERAGE,A)} the result is "Coverage A", "Count B", "Frequency B".
    */
   private static List<String> getMappingVariantAnnotationKeys(Set<Pair<AnnotationKey, String>> seenMappingVariantFields, List<VariantTrack> overlapTracks)
   {
      // If a track name occurs twice, the map keeps the later index. Every pair's track comes from
      // this list, so the lookups in the comparator find a value.
      Map<String, Integer> overlapTracksOrder = new HashMap<>();
      int i = 0;
      for (VariantTrack overlapTrack : overlapTracks)
      {
         overlapTracksOrder.put(overlapTrack.getName(), i);
         i++;
      }
      List<Pair<AnnotationKey, String>> sortedMappingVariantFields = new ArrayList<>(seenMappingVariantFields);
      Collections.sort(sortedMappingVariantFields, new Comparator<Pair<AnnotationKey, String>>()
      {
         @Override
         public int compare(Pair<AnnotationKey, String> o1, Pair<AnnotationKey, String> o2)
         {
            int o1a = overlapTracksOrder.get(o1.right());
            int o1b = o1.left().ordinal();
            int o2a = overlapTracksOrder.get(o2.right());
            int o2b = o2.left().ordinal();
            int comparison = Integer.compare(o1a, o2a);
            if (comparison != 0)
            {
               return comparison;
            }
            return Integer.compare(o1b, o2b);
         }
      });

      List<String> mappingVariantAnnotationKeys = new ArrayList<>();
      for (Pair<AnnotationKey, String> mappingVariantField : sortedMappingVariantFields)
      {
         String trackName = mappingVariantField.right();
         String fieldName = mappingVariantField.left().toString();
         // The field label already ends in a space, so no separator is added here.
         mappingVariantAnnotationKeys.add(fieldName + trackName);
      }
      return mappingVariantAnnotationKeys;
   }

   /**
    * Both transferValues and the key sampling in ensureFixedVariantAnnotations build their keys
    * here, which keeps the two sets of names equal. For example, key "Frequency" from track "A"
    * becomes "Frequency A".
    */
   private static String getTransferredAnnotationKey(String originTrackName, ClcKeyValue originAnnotation)
   {
      return originAnnotation.getKey().toString()
              + " "
              + originTrackName;
   }

   /**
    * Depth-first search for chains that run from startPosition to endPosition exactly. Each step
    * follows a variant that starts at the current position and continues from its end. Returns
    * true if at least one chain reaches the end.
    */
   private static boolean joinVariantsRecursively(SortedMap<Integer, List<Variant>> startPositionSortedGroupedVariants,
           int startPosition, int endPosition, Set<Variant> joinMatchVariants)
   {

      // Landing exactly on the end completes a chain; going past it means this branch overshot the
      // span.
      if (startPosition == endPosition)
      {
         // Match
         return true;
      }
      else if (startPosition > endPosition)
      {
         return false;
      }

      // With no variant starting here, the chain has a gap and this branch fails.
      if (!startPositionSortedGroupedVariants.containsKey(startPosition))
      {
         return false;
      }

      boolean isRecursiveJoinMatch = false;
      // All branches are tried, not just the first that works, so a variant from every complete
      // chain is collected.
      for (Variant variant : startPositionSortedGroupedVariants.get(startPosition))
      {
         if (joinVariantsRecursively(startPositionSortedGroupedVariants, variant.getSequenceAlteration().getEnd(),
                 endPosition, joinMatchVariants))
         {
            // Variants are added only after their later steps have succeeded, so parts of dead-end
            // branches never enter the set.
            joinMatchVariants.add(variant);
            isRecursiveJoinMatch = true;
         }
      }

      return isRecursiveJoinMatch;
   }

   /**
    * Copies the source's db xrefs and annotations onto the target, suffixing each annotation key
    * with the track name. For a MappingVariant it also adds each non-null read statistic plus the
    * forward/reverse balance from VariantTools as "<field> <track>" keys.
    */
   private static void transferValues(Variant targetVariant, Variant sourceVariant, String trackName)
   {
      // First the db xrefs
      for (String dbXref : sourceVariant.getDbXrefs())
      {
         targetVariant.addDbXref(dbXref);
      }

      Iterator<ClcKeyValue> annotationIterator = sourceVariant.getAnnotationIterator();
      while (annotationIterator.hasNext())
      {
         ClcKeyValue annotation = annotationIterator.next();

         // Suffix the key with the track name.
         targetVariant.addAnnotation(getTransferredAnnotationKey(trackName, annotation), annotation.getValue());
      }

      // Read statistics are fields of MappingVariant rather than annotations, so they are written
      // out as annotations here.
      if (sourceVariant instanceof MappingVariant)
      {
         MappingVariant sourceMappingVariant = (MappingVariant) sourceVariant;
         if (sourceMappingVariant.getCount() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.COUNT.toString() + trackName,
                    sourceMappingVariant.getCount());
         }
         if (sourceMappingVariant.getCoverage() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.COVERAGE.toString() + trackName,
                    sourceMappingVariant.getCoverage());
         }
         if (sourceMappingVariant.getFrequency() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.FREQUENCY.toString() + trackName,
                    sourceMappingVariant.getFrequency());
         }
         if (sourceMappingVariant.getForwardCount() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.FORWARD_COUNT.toString() + trackName,
                    sourceMappingVariant.getForwardCount());
         }
         if (sourceMappingVariant.getReverseCount() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.REVERSE_COUNT.toString() + trackName,
                    sourceMappingVariant.getReverseCount());
         }
         if (VariantTools.getForwardReverseBalance(sourceMappingVariant) != null)
         {
            targetVariant.addAnnotation(
                    "Forward/reverse balance " + trackName,
                    VariantTools.getForwardReverseBalance(sourceMappingVariant));
         }
         if (sourceMappingVariant.getProbability() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.PROBABILITY.toString() + trackName,
                    sourceMappingVariant.getProbability());
         }
         if (sourceMappingVariant.getAverageQuality() != null)
         {
            targetVariant.addAnnotation(
                    AnnotationKey.AVERAGE_QUALITY.toString() + trackName,
                    sourceMappingVariant.getAverageQuality());
         }
      }
   }

   /**
    * Groups variants by start coordinate; the TreeMap keeps starts in ascending order, and
    * variants that share a start stay in input order.
    */
   private static SortedMap<Integer, List<Variant>> createStartPositionSortedGroupedVariants(List<Variant> variants)
   {
      SortedMap<Integer, List<Variant>> result = new TreeMap<>();

      for (Variant variant : variants)
      {
         Integer index = variant.getSequenceAlteration().getStart();
         if (!result.containsKey(index))
         {
            result.put(index, new ArrayList<Variant>());
         }
         result.get(index).add(variant);
      }

      return result;
   }

   /**
    * The comparison itself is delegated to the alteration's matches method.
    */
   static boolean isExactMatch(SequenceAlteration mainSequenceAlteration, SequenceAlteration overlappingSequenceAlteration)
   {
      return mainSequenceAlteration.matches(overlappingSequenceAlteration);
   }

   /**
    * A partial match is a substitution that lies inside an MNV, or reference MNV, and agrees with
    * the MNV's alternative symbols at the same offset. Every other type pairing returns false.
    */
   static boolean isPartialMatch(SequenceAlteration mainSequenceAlteration, SequenceAlteration overlappingSequenceAlteration)
   {
      if ((mainSequenceAlteration instanceof Mnv
              || mainSequenceAlteration instanceof ReferenceMnv) && overlappingSequenceAlteration instanceof Substitution)
      {

         // Rejects substitutions that stick out of the MNV, and also those with exactly the same
         // span, since that case is left to the exact-match test.
         if (!(mainSequenceAlteration.getStart() <= overlappingSequenceAlteration.getStart()
                 && mainSequenceAlteration.getEnd() >= overlappingSequenceAlteration.getEnd())
                 || (mainSequenceAlteration.getStart() == overlappingSequenceAlteration.getStart()
                 && mainSequenceAlteration.getEnd() == overlappingSequenceAlteration.getEnd()))
         {
            return false;
         }

         // Maps the substitution onto the MNV's symbol array. For an MNV starting at 10 and a
         // substitution at 11, offset 1 means the substitution's symbol 0 is compared with the
         // MNV's symbol 1.
         int mainOffset = overlappingSequenceAlteration.getStart() - mainSequenceAlteration.getStart();
         byte[] mainAlternativeSymbols = mainSequenceAlteration.getAlternativeSymbols();
         byte[] overlappingAlternativeSymbols = overlappingSequenceAlteration.getAlternativeSymbols();

         for (int i = 0; i < overlappingAlternativeSymbols.length; i++)
         {
            if (mainAlternativeSymbols[mainOffset + i] != overlappingAlternativeSymbols[i])
            {
               return false;
            }
         }

         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Takes both alterations but reads neither, so every candidate from a track counts as
    * overlapping.
    */
   static boolean isOverlappingMatch(SequenceAlteration mainSequenceAlteration, SequenceAlteration overlappingSequenceAlteration)
   {
      // Every candidate counts as overlapping.
      return true;
   }

   /**
    * Pairs the annotated copy, which may be null, with whether any track gave an exact or joined
    * match.
    */
   public static class MainVariantResult
   {
      public final Variant variant;
      public final boolean isExactMatched;

      MainVariantResult(Variant variant, boolean isExactMatched)
      {
         this.variant = variant;
         this.isExactMatched = isExactMatched;
      }
   }
}
