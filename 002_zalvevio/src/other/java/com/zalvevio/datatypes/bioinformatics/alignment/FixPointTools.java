package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tools for manipulating fixpoints in alignments.
 */
public class FixPointTools {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "FixPointTools"); //$NON-NLS-1$
    /**
    * Hashmap key for fixpoint descriptions.
    */
   public final static class FixPointKey {
      /**
       * Must not be null, because both equals and hashCode dereference it.
       */
      public String sequenceName;
      public int occurrence;

      public FixPointKey(String sequenceName, int occurrence) {
         this.sequenceName = sequenceName;
         this.occurrence = occurrence;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof FixPointKey)) {
            return false;
         }
         FixPointKey o = (FixPointKey) obj;
         // Two keys are equal only when both the name and the occurrence match. A fixpoint
         // therefore pairs with one in another sequence by name and by the order it appears.
         return o.sequenceName.equals(sequenceName) && o.occurrence == occurrence;
      }

      @Override
      public int hashCode() {
         return sequenceName.hashCode() + occurrence;
      }
   }


   /**
    * Check if given sequence contains a fixpoint.
    *
    * @param sequence the sequence to test
    * @return true if the given Sequence contains a fixpoint.
    */
   static public boolean containsFixPoint(BasicSequence sequence) {
       Iterator<Feature> featureIterator = sequence.getFeatureIterator();
       while(featureIterator.hasNext())  {
           if(isFixPoint(featureIterator.next())) {
              return true;
           }
       }
       return false;
   }

    /**
     * Test whether a feature is a Fixpoint.
     *
     * @param f the Feature to test
     * @return true if the given Feature is a Fixpoint feature.
     */
    public static boolean isFixPoint(Feature f) {
        return f.getType().equals(FeatureTypes.ALIGNMENT_FIXPOINT);
    }

    /**
     * Add a fixpoint to a Sequence. The fixpoint is placed from the first to the last position (inclusive), both
     * starting with 0.
     *
     * @param seq the Sequence to add the fixpoint to.
     * @param firstPos the first position in the fixpoint
     * @param lastPos the last position in the fixpoint
     * @param context the context for doing undo history on the operation
     */
    public static void addFixPoint(Sequence seq, int firstPos, int lastPos, ApplicationContext context) {
        // Every unnamed fixpoint gets the same name. Across sequences they are paired purely by
        // the order in which they appear among the features.
        addNamedFixPoint(seq, "Fixpoint", firstPos, lastPos, context); //$NON-NLS-1$
    }

    /**
     * Same function as {@link #addFixPoint}, only the fixpoint is given a name (which must not be same as existing
     * fixpoint).
     *
     * @param seq      the Sequence to add the fixpoint to.
     * @param name     the name to give the fixpoint
     * @param firstPos the first position in the fixpoint
     * @param lastPos  the last position in the fixpoint
     * @param context  the context for doing undo history on the operation
     */
    public static void addNamedFixPoint(Sequence seq, String name, int firstPos, int lastPos,
                                        ApplicationContext context) {
        Feature f = new Feature(name, new Region(firstPos, lastPos));
        f.setType(FeatureTypes.ALIGNMENT_FIXPOINT);
        seq.addFeature(f, createFixPointHistoryEntry(f.getRegion(),context), "add fixpoint"); //$NON-NLS-1$
    }

    /**
     * Create a new undo history entry for adding a fixpoint.
     *
     * @param region the region for the added fixpoint
     * @param context the current application context.
     *
     * @return the new history entry
     */
    public static HistoryEntry createFixPointHistoryEntry(Region region,ApplicationContext context) {
        HistoryEntry entry = new HistoryEntry("Added alignment fixpoint",context);
        entry.addParameterEntry("Position",region.toUserString());
        return entry;
    }

    /**
     * Returns a list of fixpoints common to the two sequences/alignments.
     * @param seqOrAlignOne The first sequence or alignment
     * @param seqOrAlignTwo The second sequence or alignment
     * @return A list of FixPoint objects, where the location in each of the sequences/alignments is given. If
     * no fixpoints are found, null is returned.
     */
    public static List<FixPoint> findFixPoints(Sequence seqOrAlignOne, Sequence seqOrAlignTwo) {
        // Returns null, not an empty list, when the two share no fixpoint keys.
        Map<FixPointKey, DoubleInt> fixpointsOne = getFixPointPositions(seqOrAlignOne);
        Map<FixPointKey, DoubleInt> fixpointsTwo = getFixPointPositions(seqOrAlignTwo);

        return matchFixPoints(fixpointsOne, fixpointsTwo);
    }

    /**
     * Returns a list of fixpoints common to the two sequences/alignments.
     * @param seqOrAlignOne The first sequence or alignment
     * @param seqOrAlignTwo The second sequence or alignment
     * @return A list of FixPoint objects, where the location in each of the sequences/alignments is given. If
     * no fixpoints are found, null is returned.
     */
    public static List<FixPoint> findFixPoints(Alignment seqOrAlignOne, Alignment seqOrAlignTwo) {
        Map<FixPointKey, DoubleInt> fixpointsOne = getFixPointPositions(seqOrAlignOne);
        Map<FixPointKey, DoubleInt> fixpointsTwo = getFixPointPositions(seqOrAlignTwo);

        return matchFixPoints(fixpointsOne, fixpointsTwo);
    }

    private static List<FixPoint> matchFixPoints(Map<FixPointKey, DoubleInt> fixpointsOne,
                                           Map<FixPointKey, DoubleInt> fixpointsTwo) {
        List<FixPoint> fixpoints = new ArrayList<FixPoint>();
        for(FixPointKey key : fixpointsOne.keySet()) {
            DoubleInt fixpointOne = fixpointsOne.get(key);
            DoubleInt fixpointTwo = fixpointsTwo.get(key);
            // Keys found in only one of the maps are dropped.
            if(fixpointTwo != null) {
                fixpoints.add(new FixPoint(fixpointOne.n1, fixpointOne.n2, fixpointTwo.n1, fixpointTwo.n2));
            }
        }

        if(fixpoints.size() == 0)
            return null;

        // HashMap iteration order is arbitrary. The sort gives the conflict scan below a
        // left-to-right order.
        Collections.sort(fixpoints);

        // Check that the list is "conflict free".
        int currentOneMax = 0;
        int currentTwoMax = 0;
        for (Iterator<FixPoint> it = fixpoints.iterator(); it.hasNext();) {
            FixPoint fixpoint = it.next();
            // A fixpoint that starts before the previous kept end, on either side, is removed.
            // Only that fixpoint is dropped, and the rest stay. A start equal to the previous end
            // is allowed. Example: after (0/5, 0/5), the fixpoint (5/8, 3/6) is removed because 3
            // < 5. If every match is removed, an empty list is returned, not null.
            if(fixpoint.firstStart < currentOneMax || fixpoint.secondStart < currentTwoMax) {
                logger.warn("fix point order conflicting, ignoring all."); //$NON-NLS-1$
                it.remove();
            } else {
               currentOneMax = fixpoint.firstEnd;
               currentTwoMax = fixpoint.secondEnd;
            }
        }
        return fixpoints;
    }

    /**
    * Goes through the alignment sequences and returns the fixpoint positions.
    * @param a the alignment.
    * @return a map of fixpoint positions (key: name - value: positions).
    */
   public static Map<FixPointKey, DoubleInt> getFixPointPositions(Alignment a) {
      Map<FixPointKey, DoubleInt> result = new HashMap<FixPointKey, DoubleInt>();
      // For each key, n1 collects the largest converted last position and n2 the smallest
      // converted first position over all sequences that carry the key. A key found in only one
      // sequence keeps that sequence's values.
      for (int i = 0; i < a.getSequenceCount(); i++) {
          AlignmentSequenceIndexer indexer = new AlignmentSequenceIndexer(a, i);
          Map<FixPointKey, DoubleInt> fixpoints = getFixPointPositions(a.getSequence(i));
          for (FixPointKey key : fixpoints.keySet()) {
              DoubleInt fpPos = fixpoints.get(key);
              DoubleInt alignmentPositions = result.get(key);
              // The per-sequence map stores n1 == n2, so converting n1 for both bounds covers the
              // whole position.
              int max = RegionTools.convertLastPosition(fpPos.n1, indexer);
              int min = RegionTools.convertFirstPosition(fpPos.n1, indexer);
              if (alignmentPositions == null) {
                  // DoubleInt is built as (max, min), so here n1 is the maximum and n2 the
                  // minimum.
                  result.put(key, new DoubleInt(max, min));
              } else {
                  if (alignmentPositions.n1 < max) {
                      alignmentPositions.n1 = max;
                  }
                  if (alignmentPositions.n2 > min) {
                      alignmentPositions.n2 = min;
                  }
              }
          }
      }
      // Keys are dropped when the sequences place them in different columns. Example: columns 10
      // and 14 give max 14 and min 10, so the key is removed.
      removeInvalidPositions(result);
      return result;
   }

    /**
    * Goes through the sequence features and returns the first and last position of every fixpoint feature.
    * @param s the sequence.
    * @return a map of fixpoint positions (key: name - value: first/last occurence).
    */
   public static Map<FixPointKey, DoubleInt> getFixPointPositions(Sequence s) {
      Map<FixPointKey, DoubleInt> result = new HashMap<FixPointKey, DoubleInt>();
      Map<String, Integer> occurences = new HashMap<String, Integer>();
      // Each fixpoint feature yields two keys for its name: one for its start and one for its end.
      // Example: two "A" features at 5..9 and 20..24 give (A,0)=5, (A,1)=9, (A,2)=20 and (A,3)=24.
      for(Iterator<Feature> i = s.getFeatureIterator(); i.hasNext();) {
          Feature f = i.next();
          if(isFixPoint(f)) {
              String aName = f.getName();
              Integer io = occurences.get(aName);
              int occurence = 0;
              if(io != null) {
                 occurence = io;
              }
              Region r = f.getRegion();
              // The start uses the minimum of the first position and the end uses the maximum of
              // the last position, so fuzzy bounds widen the fixpoint.
              int pos = r.getFirstPos().getMin();
              // set first occurence
              result.put(new FixPointKey(aName, occurence++), new DoubleInt(pos, pos));
              pos = r.getLastPos().getMax();
              result.put(new FixPointKey(aName, occurence++), new DoubleInt(pos, pos));
              occurences.put(aName, new Integer(occurence));
          }
      }
      return result;
   }

    /**
    * The maximum in a fix point is not valid, if the last position of last
    * aligned fix point in all the sequences is smaller (would indicate a
    * shorter alignment result) than the start of the first fix point.
    * The minimum (in retrospective) is not valid, if the first fix point begins
    * later than the last fix point occurence in some other sequence (then
    * the alignment result would be longer than all the sequences).
    */
   private static void removeInvalidPositions(Map<FixPointKey, DoubleInt> result) {
      for (Iterator<FixPointKey> i = result.keySet().iterator(); i.hasNext();) {
          FixPointKey key = i.next();
          DoubleInt di = result.get(key);
          // For alignment maps, n1 is the maximum and n2 the minimum, so this keeps a key only
          // when every sequence agrees on its column.
          if (di.n2 < di.n1) {
              // last fixpoint occurance lies before first fix point
              i.remove();
          }
      }
   }

    /**
     * The feature-type check runs first, so lists without any fixpoint type skip the per-sequence
     * scan. Only REGULAR sequences are counted.
     */
    public static boolean hasFixPointsInTwoSequences(List<? extends ClcObject> list) {
        // Make sure we have the fixpoint feature type
        boolean hasFixPointFeature = SequenceTools.getFeatureTypes(SequenceType.REGULAR, list).contains(FeatureTypes.ALIGNMENT_FIXPOINT);
        if (!hasFixPointFeature)
            return false;

        // Check that fixpoints can be detected in two sequences
        int numSequencesContainingFixPoints = 0;
        for (BasicSequence seq : SequenceTools.getBasicSequenceIterable(SequenceType.REGULAR, list)) {
            if (containsFixPoint(seq)) {
                // Stops as soon as a second sequence with a fixpoint is found.
                if (++numSequencesContainingFixPoints == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasFixPointsInTwoSequences(ClcObject[] rootList) {
        return hasFixPointsInTwoSequences(Arrays.asList(rootList));
    }
}
