/*
 * Finds, records and resolves disagreements between a sequence cluster's main sequence and the
 * matches aligned to it. A conflict position is a main position where some match residue differs
 * from the main residue. A bit-flipped value ~p marks an insertion point before main position p,
 * and that encoding is shared by the position sets, the one-interval regions of Conflict and
 * Resolved conflict features, and the comparators. Rewriting the main sequence runs
 * doUpdateMainSequence, then calcConsensusForMainUpdate (per-column counts, optionally parallel),
 * then createRefMap, then changeMainSequence, then SequenceClusterTools.updateMatches, and it
 * recurses over any range that last call reports. Annotation upkeep merges freshly computed
 * positions with existing features and applies the removals and additions in one undo block.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleByte;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.SortedCollection;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.TreeSortedCollection;
import com.zalvevio.api.base.util.iterator.BooleanIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SequenceClusterConflictTools {

    /**
     * A comparator for conflict positions in all storage/match positions
     */
    public static final Comparator<Integer> CONFLICT_POSITION_ALIGNMENT_COMPARATOR = MatchListConflictTools.CONFLICT_POSITION_ALIGNMENT_COMPARATOR;


    /**
     * Orders conflict positions by main-sequence base, reading ~p as p, and uses the indexer to
     * break a tie between an insertion point and the residue at the same base.
     */
    private static final class ConflictSequencePositionComparator implements Comparator<Integer> {

        /**
         * Converts main positions to alignment columns, needed only when an insertion point and a
         * residue share a base.
         */
        private final BasicIndexer indexer;

        public ConflictSequencePositionComparator(BasicIndexer indexer) {
            this.indexer = indexer;
        }

        /**
         * Used for seqeuence storage positions (indels are seperated by a bit flip and not just -1)
         *
         * This is messy, because if we have

         A C C G

         and this is stored as

         A C - - C - G
         0 1       2 3

         then conflictpositions aligned are 1,2 and 6.
         These would inversed result in -2 (C insert), -3 (C insert), 6.
         Sorted this becomcs -3, -2, 6.
         However, the positions we have in annotations are 1, -3, and (from base 0 so insert at left) 6.
         These are to be sorted as as -3 (insert before position 0), 1, 6.

         So the sorting is ascending but the bit flip is reversed.

         */
        @Override
        public int compare(Integer o1, Integer o2) {

            int i1 = o1;
            int i2 = o2;

            // The gap flags are kept before the values are turned back into plain positions; for
            // example ~3 (that is -4) and 3 both become 3, but only the first is flagged as a gap.
            boolean i1gap = i1 < 0;
            boolean i2gap = i2 < 0;

            if (i1 < 0) {
                i1 = ~i1;
            }

            if (i2 < 0) {
                i2 = ~i2;
            }

            if (i1 == i2) {
                if (i1gap == i2gap) {
                    return 0;
                } else {
                    // One position is an insert and the other a residue at the same main sequence position.
                    // The insert sorts first only if the gap is still there before the residue.
                    int alignPos = RegionTools.convertFirstPosition(i1gap ? i2 : i1, indexer);
                    // A negative sequence position in the column just left of that residue means
                    // that column is still a main gap, so the insertion sorts first; otherwise the
                    // insertion and the residue compare equal.
                    boolean gapStillThere = indexer.getSequencePosition(alignPos - 1) < 0;
                    if (gapStillThere) {
                        return i1gap ? -1 : 1;
                    } else {
                        return 0;
                    }
                }
            } else {
                // Different bases compare by plain main position whatever the gap flags are; for
                // example ~5 (insert before 5) against 2 gives 5 - 2 = 3, so ~5 sorts after 2.
                return i1 - i2;
            }
        }


    }

    /**
     * Empty replacement passed to replaceSymbols to delete a span of the main sequence.
     */
    private static final byte[] NO_SYMBOLS = new byte[0];

    /**
     * Cluster annotation key whose value is read back as an index into
     * ConflictResolutionMode.VALUES.
     */
    private static final String CONFLICT_RESOLUTION_MODE_KEY = "assembly_conflict_resolution_mode";

    /**
     * Prefix of the quoted note naming the resolution mode; getConflictResolutionMode finds the
     * note by this prefix after stripping quotes.
     */
    private static final String CONFLICT_RESOLUTION_NOTE_PREFIX = "Conflict resolution: ";

    /**
     * Prefix of the quoted note that carries the per-symbol counts from getConflictText;
     * reverseComplementConflictAnnotation finds that note by this prefix to regenerate it.
     */
    private static final String CONFLICT_NOTE_PREFIX = "Conflict: ";

    /**
     * Annotation key under which both the counts note and the resolution note are stored, so one
     * feature holds several values under it.
     */
    private static final String NOTE_KEY = "note";

    /**
     * Get the sorted conflict positions of all matches in 'cluster' relative to the main sequence (for assemblies, these will be alignment positions).
     * The return set has values for a position in the main sequence will have a bit flip, if it marks that an insertion should be inserted at this position.
     * Thus it is NOT possible to simply subtract one and sort to get a comparable position in the main sequence.
     * Use 'CONFLICT_POSITION_ALIGNMENT_COMPARATOR' if you want to use these numbers to show annotations on a cluster.
     */
    public static SortedSet<Integer> getConflictPositions(SequenceCluster cluster, Activity activity) throws InterruptedException {
        // A null activity is replaced by NullActivity.INSTANCE so callers may skip progress
        // reporting; the main sequence is the reference for every match.
        return MatchListConflictTools.getConflictPositions(cluster, cluster.getMainSequence(), activity == null ? NullActivity.INSTANCE : activity);
    }

    /**
     * Same null handling, but the set is built by
     * MatchListConflictTools.getConflictPositionsNoIndels.
     */
    public static SortedSet<Integer> getConflictPositionsNoIndels(SequenceCluster cluster, Activity activity) throws InterruptedException {
        return MatchListConflictTools.getConflictPositionsNoIndels(cluster, cluster.getMainSequence(), activity == null ? NullActivity.INSTANCE : activity);
    }


    /**
     * Returns the mainposition of the given alignment position, if any match has a residue different from the main residue there.
     * This operation is relatively costly, and should only be used if only one position is queried.
     * if not, use {@link #getConflictPositions(SequenceCluster, int, int)}
     *
     * @param globalAlignment The global Alignment of the cluster
     * @param alignPos The requested alignment position
     *
     * @return The main position if there is a conflict in the given alignment position, else null
     *
     */
    public static Integer getConflictPosition(SequenceCluster cluster, GlobalAlignment globalAlignment, MovableByteIterator mainResidues, int alignPos) {
        // A gap column gives a negative, bit-flipped main position, which is returned as it is
        // when a conflict is found there.
        int mainPos = globalAlignment.getMainPosition(false, alignPos);

        // -1 stands for a main gap, so in a gap column any match residue other than a gap counts
        // as a conflict.
        byte mainResidue = -1;
        if (mainPos >= 0) {
            // The caller's iterator is moved to mainPos, so its position changes with each call.
            mainResidues.moveTo(mainPos);
            mainResidue = mainResidues.next();
        }

        // Only matches that intersect the single column [alignPos, alignPos + 1) are visited, with
        // unaligned ends excluded.
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster, globalAlignment), alignPos, alignPos + 1);
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            byte matchResidue = intersection.currentChildResidue(UnalignedEnds.EXCLUDE, alignPos);
            // The first differing match ends the search; a column where all matches agree with the
            // main gives null.
            if (mainResidue != matchResidue) {
                // We have a conflict at replace or insere position
                return mainPos;
            }
        }

        return null;
    }


    /**
     * Get all conflict positions in a given align range
     *
     * @param cluster a aligned cluster
     * @param alignStart start of alignement
     * @param alignEnd end of alignment (exclusive)
     *
     * @return a collection of bounded conflict positions, all in the range [alignStart, alignEnd[
     */
    public static SortedSet<Integer> getConflictPositions(SequenceCluster cluster, int alignStart, int alignEnd) {
        // The TreeSet orders by the alignment comparator and drops duplicates, so a position that
        // differs in many matches is reported once.
        SortedSet<Integer> result = new TreeSet<Integer>(CONFLICT_POSITION_ALIGNMENT_COMPARATOR);
        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster), alignStart, alignEnd);
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            // Each child's cursor walks its match column by column and can visit columns outside
            // the range, so those are filtered below.
            final GlobalCursor cursor = intersection.currentChildGlobalCursor(UnalignedEnds.EXCLUDE);
            do {
                int alignPos = cursor.alignPositionBounded();
                // alignStart is inclusive and alignEnd exclusive.
                if (alignPos >= alignStart && alignEnd > alignPos) {
                    byte mainResidue = cursor.mainResidue();
                    byte matchResidue = cursor.matchResidue();
                    if (mainResidue != matchResidue) {
                        // In a main gap column mainPositionBounded gives a bit-flipped value,
                        // which is recorded as an insertion conflict.
                        int mainPos = cursor.mainPositionBounded();
                        result.add(mainPos);
                    }
                }
            } while (cursor.next());
        }
        return result;
    }


    public static void annotateConflicts(SequenceCluster cluster, Activity activity) throws InterruptedException {
        // A null mode is passed on, and getConflictAnnotation then adds no resolution note.
        ConflictResolutionMode conflictResolutionMode = getConflictResolutionModeAnnotation(cluster);
        SortedSet<Integer> conflictPositions = SequenceClusterConflictTools.getConflictPositions(cluster, activity);
        List<Feature> conflictAnnotations = new ArrayList<Feature>();
        // One new Conflict feature is built per position; existing conflict features are neither
        // checked nor removed here, unlike in updateExistingConflictAnnotations.
        for (Integer pos : conflictPositions) {
            conflictAnnotations.add(getConflictAnnotation(cluster, pos, conflictResolutionMode));
        }
        // The event block makes listeners see all added features as one change.
        cluster.startEventBlock();
        cluster.getMainSequence().addFeatures(conflictAnnotations);
        cluster.endEventBlock();
    }


    /**
     * Returns each CONFLICT feature of the sequence whose region is a single point or a single
     * residue.
     */
    public static List<Feature> getConflictAnnotations(Sequence sequence) {
        return getConflictAnnotations(sequence, FeatureTypes.CONFLICT);
    }

    /**
     * Applies the same filter to RESOLVED_CONFLICT features.
     */
    public static List<Feature> getResolvedAnnotations(Sequence sequence) {
        return getConflictAnnotations(sequence, FeatureTypes.RESOLVED_CONFLICT);
    }

    private static List<Feature> getConflictAnnotations(Sequence sequence, String feautureType) {
        List<Feature> result = new ArrayList<Feature>();
        // Features with other region shapes are skipped, so getConflictPosition can be called on
        // every result without throwing.
        Iterator<Feature> iterator = sequence.getFeatureIterator(feautureType);
        while (iterator.hasNext()) {
            Feature f = iterator.next();
            if (isConflictRegion(f.getRegion())) {
                result.add(f);
            }
        }
        return result;
    }


    /**
     * Range form: only features inside alignment columns [alignStart, alignEnd) are returned,
     * sorted by decoded conflict position.
     */
    public static SortedCollection<Feature> getConflictAnnotations(BasicIndexer indexer, int alignStart, int alignEnd) {
        return getConflictAnnotations(indexer, alignStart, alignEnd, FeatureTypes.CONFLICT);
    }

    public static SortedCollection<Feature> getResolvedAnnotations(BasicIndexer indexer, int alignStart, int alignEnd) {
        return getConflictAnnotations(indexer, alignStart, alignEnd, FeatureTypes.RESOLVED_CONFLICT);
    }

    private static SortedCollection<Feature> getConflictAnnotations(BasicIndexer indexer, int alignStart, int alignEnd, String featureType) {
        // Features are ordered by the position getConflictPosition decodes from their region,
        // compared with the alignment comparator.
        SortedCollection<Feature> result = new TreeSortedCollection<Feature>(new Comparator<Feature>() {
            @Override
            public int compare(Feature f1, Feature f2) {
                return CONFLICT_POSITION_ALIGNMENT_COMPARATOR.compare(
                        getConflictPosition(f1),
                        getConflictPosition(f2));
            }
        });
        // An empty range returns the empty collection before any coordinate conversion.
        if (alignStart == alignEnd) {
            return result;
        }
        Sequence sequence = indexer.getSequence();
        // The alignment range is turned into main coordinates only to narrow the feature query;
        // exact filtering happens in alignment coordinates below.
        int mainStart = RegionTools.convertFromAlignmentCoordinates(alignStart, indexer);
        int mainEnd = RegionTools.convertFromAlignmentCoordinates(alignEnd, indexer);
        Iterator<Feature> it = sequence.getFeatureIterator(featureType, mainStart, mainEnd);
        while (it.hasNext()) {
            Feature feature = it.next();
            // Each returned feature is checked again against the alignment range in alignment
            // coordinates.
            if (isConflictRegion(feature.getRegion()) && isRegionInAlignmentInterval(feature.getRegion(), indexer, alignStart, alignEnd)) {
                result.add(feature);
            }
        }
        return result;
    }

    private static boolean isRegionInAlignmentInterval(Region region, BasicIndexer indexer, int alignStart, int alignEnd) {
        // The region's span in alignment coordinates runs from the minimum of its first position
        // to the maximum of its last.
        Region alignRegion = RegionTools.convertToAlignmentCoordinates(region, indexer);
        int alignRegionStart = alignRegion.getFirstPos().getMin();
        int alignRegionEnd = alignRegion.getLastPos().getMax();
        // Normally the region's last column must lie strictly before alignEnd; with range [10,
        // 20), a region ending at column 19 passes and one ending at 20 does not, unless the
        // non-empty case below admits it.
        if (alignStart <= alignRegionStart && alignRegionEnd < alignEnd) {
            return true;
        } else if (alignRegion.getSize() > 0 && alignStart <= alignRegionStart && alignRegionEnd <= alignEnd) {
            // a "bit-flipping" conflict position, which is next to an indel-only character
            return true;
        }
        return false;
    }

    /**
     * Rewrites the main sequence so its residues follow refMap, then overwrites the span from
     * mainSequenceStart with the non-gap symbols of newSymbols and, if newQuality is given, their
     * qualities. newSymbols is aligned, with negative bytes as gaps. refMap has one entry per old
     * main residue, with ~n for deleted residues. Order matters: deletions run first, back to
     * front, then zero-byte placeholders fill insertions, so the sequence has its final length
     * before the symbols are written.
     */
    static void changeMainSequence(Sequence mainSequence, int mainSequenceStart, byte[] newSymbols, int[] refMap, byte[] newQuality) {
        int gapCount = 0;
        // All edits below are grouped in one event block, closed at the end of the method.
        mainSequence.startEventBlock();
        // Gaps are counted so the compacted symbol array can be sized exactly.
        for (int i = 0; i < newSymbols.length; i++) {
            if (newSymbols[i] < 0) {
                gapCount++;
            }
        }

        int deletionEnd = -1;
        // Walking from the end keeps the positions of earlier residues valid while later deleted
        // runs are removed; deletionEnd is the exclusive end of the current run of deleted
        // entries, or -1 outside a run.
        for (int oldMainPos = refMap.length - 1; oldMainPos >= 0; oldMainPos--) {

            // A run starts here, and its exclusive end is the position after this deleted entry.
            if (deletionEnd < 0 && refMap[oldMainPos] < 0) {
                deletionEnd = oldMainPos + 1;
            } else if (0 <= deletionEnd && 0 <= refMap[oldMainPos]) {
                // A kept residue left of the run was reached, so the run is [oldMainPos + 1,
                // deletionEnd).
                mainSequence.replaceSymbols(NO_SYMBOLS, oldMainPos + 1, deletionEnd);
                deletionEnd = -1;
            }
        }
        // A run reaching position 0 is removed here, because the loop ended inside it.
        if (0 <= deletionEnd) {
            mainSequence.replaceSymbols(NO_SYMBOLS, 0, deletionEnd);
        }

        // insert placeholder residues where the new sequence has insertions
        int inserted = 0;
        // inserted and deleted track the shift so far, so oldMainPos + inserted - deleted is where
        // the old residue now sits. With refMap {0, ~1, 1, 3}, old residue 1 is deleted first; at
        // old position 3 the target 3 exceeds 3 + 0 - 1 = 2, so one placeholder goes in at 2 and
        // the length stays 4.
        int deleted = 0;
        for (int oldMainPos = 0; oldMainPos < refMap.length; oldMainPos++) {
            // A target beyond the shifted position means new residues come before this old
            // residue; the gap is filled with zero bytes that the next step overwrites.
            if (refMap[oldMainPos] > oldMainPos + inserted - deleted) {
                // insert 'insert' residues
                int insert = refMap[oldMainPos] - oldMainPos - inserted + deleted;
                byte[] dummySymbols = new byte[insert];
                mainSequence.replaceSymbols(dummySymbols, oldMainPos + inserted - deleted, oldMainPos + inserted - deleted);
                inserted += insert;
            } else if (refMap[oldMainPos] < 0) {
                // Deleted entries were already removed above, so here they only add to the shift.
                deleted++;
            }
        }

        // Gaps are stripped from the aligned symbols, and the quality of each kept column is
        // carried alongside.
        byte[] newMainSequenceSymbols = new byte[newSymbols.length - gapCount];
        byte[] newQualityScores = newQuality != null ? new byte[newSymbols.length - gapCount] : null;
        int mainSequencePos = 0;
        for (int alignPos = 0; alignPos < newSymbols.length; alignPos++) {
            if (newSymbols[alignPos] >= 0) {
                newMainSequenceSymbols[mainSequencePos] = newSymbols[alignPos];
                if (newQuality != null) {
                    newQualityScores[mainSequencePos] = newQuality[alignPos];
                }
                mainSequencePos++;
            }
        }
        // The end is clamped to the current length so the replacement cannot run past the sequence
        // end.
        mainSequence.replaceSymbols(newMainSequenceSymbols, mainSequenceStart, Math.min(mainSequence.getLength(), mainSequenceStart + newMainSequenceSymbols.length));

        if (newQualityScores != null) {
            // Quality scores cover the whole sequence: the new values are copied in at
            // mainSequenceStart, and a sequence without scores first gets a zero-filled array of
            // its full length.
            QualityScores existingQuality = TraceDataTools.getQualityScores(mainSequence);
            byte[] existingArray;
            if (existingQuality == null) {
                existingArray = new byte[mainSequence.getLength()];
            } else {
                existingArray = TraceDataTools.getAllQualityScores(mainSequence);
            }
            System.arraycopy(newQualityScores, 0, existingArray, mainSequenceStart, newQualityScores.length);
            if (existingQuality == null) {
                existingQuality = new QualityScores(existingArray);
            } else {
                existingQuality.setConfidence(existingArray);
            }
            // The scores are added back to the sequence whether they were created here or edited
            // in place.
            TraceDataTools.addQualityScores(mainSequence, existingQuality);
        }
        mainSequence.endEventBlock();

    }

    /**
     * @param oldAlignedResidues for each aligned position, whether the old main sequence has a residue there
     * @param newAlignedResidues for each aligned position, whether the new main sequence has a residue there
     * @param refMap an array of int's, one per old main sequence residue. It is filled with a mapping from positions in old
     * to positions in new. Bit-flipped numbers represent residues deleted in new.
     * @param preservedGaps will be modified to contain a map from aligned gap positions to number of preserved gap residues there.
     *
     * @return true if refMap is an identity (new == old), else false
     */
    static boolean createRefMap(int mainSequenceStart, BooleanIterator oldAlignedResidues, BooleanIterator newAlignedResidues, int[] refMap, MapOfCounts<Integer> preservedGaps) {

        // Stays true only if no column inserts or deletes a main residue.
        boolean refMapIsId = true;

        // Positions before mainSequenceStart lie outside the updated range and map to themselves.
        int oldMainSeqPos = 0;
        int newMainSeqPos = 0;
        while (oldMainSeqPos < mainSequenceStart) {
            refMap[oldMainSeqPos] = newMainSeqPos;
            oldMainSeqPos++;
            newMainSeqPos++;
        }

        // Keep track of indel-only positions for both sequences
        int nextPossibleOldPreservedGaps = oldMainSeqPos;
        // A column that is a gap in both old and new counts as a preserved gap only at these
        // markers. An insertion moves the old marker past the current old position, and a deletion
        // moves the new marker past the current new position, so both-gap columns after them are
        // not counted on that side.
        int nextPossibleNewPreservedGaps = newMainSeqPos;

        while (newAlignedResidues.hasNext() && oldAlignedResidues.hasNext()) {

            // Worked example with start 0: old columns A - C and new columns A G - give refMap[0]
            // = 0; the insertion then moves the new position to 2; the deleted C gets refMap[1] =
            // ~2; the method returns false.
            boolean oldResidue = oldAlignedResidues.next();
            boolean newResidue = newAlignedResidues.next();

            if (oldResidue && !newResidue) {
                // A deleted mainsequence residue
                refMap[oldMainSeqPos] = ~newMainSeqPos;
                refMapIsId = false;
                oldMainSeqPos++;
                nextPossibleOldPreservedGaps = oldMainSeqPos;
                nextPossibleNewPreservedGaps = newMainSeqPos + 1;
            } else if (!oldResidue && newResidue) {
                // An inserted mainsequence residue
                refMapIsId = false;
                nextPossibleOldPreservedGaps = oldMainSeqPos + 1;
                newMainSeqPos++;
                nextPossibleNewPreservedGaps = newMainSeqPos;
            } else if (oldResidue && newResidue) {
                // An edited mainsequence residue
                refMap[oldMainSeqPos] = newMainSeqPos;
                oldMainSeqPos++;
                nextPossibleOldPreservedGaps = oldMainSeqPos;
                newMainSeqPos++;
                nextPossibleNewPreservedGaps = newMainSeqPos;
            } else {

                // Old-side counts are keyed by the plain old position and new-side counts by the
                // bit-flipped new position, so non-negative and negative keys keep the two sides
                // apart in one map.
                if (oldMainSeqPos == nextPossibleOldPreservedGaps) {
                    preservedGaps.add(oldMainSeqPos, 1 /* for now, just count 1 at a time */);
                }
                if (newMainSeqPos == nextPossibleNewPreservedGaps) {
                    preservedGaps.add(~newMainSeqPos, 1 /* for now, just count 1 at a time */);
                }
            }
        }

        // skip remaining residues in new
        while (newAlignedResidues.hasNext()) {
            // Remaining new residues only advance the new position used by later entries.
            if (newAlignedResidues.next()) {
                newMainSeqPos++;
            }
        }

        // remaining residues in old are deleted
        while (oldAlignedResidues.hasNext()) {
            // Remaining old residues have no new counterpart and are mapped as deleted.
            if (oldAlignedResidues.next()) {
                refMap[oldMainSeqPos++] = ~newMainSeqPos;
            }
        }


        // if refMap is not entirely present (old seq was longer)
        // add the last residues.
        while (oldMainSeqPos < refMap.length) {
            // Residues after the updated range keep their order, offset by the net change in
            // length.
            refMap[oldMainSeqPos] = newMainSeqPos;
            oldMainSeqPos++;
            newMainSeqPos++;
        }

        return refMapIsId;
    }

    /**
     * Overload that reads negative bytes as gaps in both aligned symbol arrays.
     */
    static boolean createRefMap(int mainSequenceStart, byte[] oldAlignedSymbols, byte[] newAlignedSymbols, int[] refMap, MapOfCounts<Integer> mapOfCounts) {
        return createRefMap(mainSequenceStart, createResidueIterator(oldAlignedSymbols), createResidueIterator(newAlignedSymbols), refMap, mapOfCounts);
    }

    static BooleanIterator createResidueIterator(final byte[] symbols) {
        return new BooleanIterator() {

            private int index = 0;

            @Override
            public boolean next() {
                // A non-negative byte is a residue and a negative one a gap; next() reads and
                // advances without checking the index, so callers check hasNext() first, as
                // createRefMap does.
                return 0 <= symbols[index++];
            }

            @Override
            public boolean hasNext() {
                return index < symbols.length;
            }

        };
    }

    /**
     * Both ends may equal the alignment length as reported by a SequenceClusterIndexer, so an
     * empty range at the very end is accepted.
     */
    private static void validateAlignStartAndEnd(int alignStart, int alignEnd, SequenceCluster cluster) {
        MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, false);
        if (alignStart < 0 || multiIndexer.getLength() < alignStart) {
            throw new IndexOutOfBoundsException("alignStart out of bounds [0, " + multiIndexer.getLength() + "]: " + alignStart);
        }
        if (alignEnd < 0 || multiIndexer.getLength() < alignEnd) {
            throw new IndexOutOfBoundsException("alignEnd out of bounds [0, " + multiIndexer.getLength() + "]: " + alignEnd);
        }
        if (alignEnd < alignStart) {
            throw new IllegalArgumentException("alignEnd cannot be smaller than alignStart");
        }
    }

    /**
     * Applies the cluster's stored mode to a changed range of a de novo assembly. Nothing happens
     * for an empty range, for a cluster without the assembly_de_novo annotation, or for a cluster
     * without a valid mode annotation.
     */
    public static void updateExistingMainSequence(SequenceCluster cluster, int alignStart, int alignEnd) {
        if (alignStart != alignEnd && cluster.hasAnnotation("assembly_de_novo")) {
            // Non-trivial alignment and is de novo to begin with.
            ConflictResolutionMode conflictResolutionMode = getConflictResolutionModeAnnotation(cluster);
            if (conflictResolutionMode == null) {
                return;
            }
            updateExistingMainSequence(cluster, conflictResolutionMode, alignStart, alignEnd);
        }
    }

    /**
     * Does nothing if conflictResolutionMode is {@link ConflictResolutionMode#FOLLOW_MAIN}
     */
    static void updateExistingMainSequence(SequenceCluster cluster, ConflictResolutionMode conflictResolutionMode, int alignStart, int alignEnd) {
        // The range and the de novo flag are checked again, because this overload is also called
        // directly with a given mode.
        if (alignStart != alignEnd && cluster.hasAnnotation("assembly_de_novo")) {
            if (conflictResolutionMode == ConflictResolutionMode.FOLLOW_MAIN) {
                // don't do anything.
                return;
            }
            // NullActivity is passed, so the InterruptedException is caught only to satisfy the
            // signature and is ignored.
            try {
                doUpdateMainSequence(cluster, conflictResolutionMode, alignStart, alignEnd, NullActivity.INSTANCE);
            } catch (InterruptedException ex) {
                // Not cancellable
            }
        }
    }

    /**
     * @param cluster The assembly we want to unify using the 'mode'
     * @param mode The action to perform - must be one of IUPAC_CONSENSUS, VOTE_UNAMBIGUOUS, VOTE_QUALITY and MOST_AMBIGUOUS_IF_AMBIGUOUS. If
     * an assembly is not only traceData, VOTE_UNAMBIGUOUS is used instead of VOTE_QUALITY
     */
    public static void updateMainSequence(SequenceCluster cluster, ConflictResolutionMode mode, Activity activity) throws InterruptedException {

        // Only these four modes may be applied to a whole assembly; any other mode, FOLLOW_MAIN
        // included, throws.
        if (mode != ConflictResolutionMode.IUPAC_CONSENSUS &&
                mode != ConflictResolutionMode.VOTE_UNAMBIGUOUS &&
                mode != ConflictResolutionMode.VOTE_QUALITY &&
                mode != ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS) {
            throw new IllegalArgumentException("Wrong mode");
        }

        // Quality voting falls back to unambiguous voting when the mode reports no use of quality
        // scores or TraceDataTools.hasOnlyTraceData is false.
        if (mode == ConflictResolutionMode.VOTE_QUALITY && (!mode.usesQualityScores() || !TraceDataTools.hasOnlyTraceData(cluster))) {
            mode = ConflictResolutionMode.VOTE_UNAMBIGUOUS;
        }

        // The whole alignment, from column 0 to its length, is recomputed.
        doUpdateMainSequence(cluster, mode, 0, cluster.getGlobalAlignment().getLength(false), activity);
    }

    /**
     * Update the mainsequence at aligncoordinates [alignStart; alignEnd[
     *
     * @throws IndexOutOfBoundsException If any of alignStart, alignEnd are out of range [0, alignment length]
     * @throws IllegalArgumentException If alignEnd is smaller than alignStart
     * @throws NullPointerException if 'mode' is null
     */
    static void doUpdateMainSequence(SequenceCluster cluster, ConflictResolutionMode mode, int alignStart, int alignEnd, Activity activity) throws InterruptedException {
        // Validation runs before the arrays are sized by alignEnd - alignStart, so a reversed
        // range fails with IllegalArgumentException rather than a negative array size.
        validateAlignStartAndEnd(alignStart, alignEnd, cluster);

        // Mutable holders that calcConsensusForMainUpdate fills with the count of new residues
        // before the first and after the last old main residue.
        SingleInt extraNewMainSymbolsAtStart = new SingleInt(0);
        SingleInt extraNewMainSymbolsAtEnd = new SingleInt(0);
        byte[] oldConsensus = new byte[alignEnd - alignStart];
        byte[] newConsensus = new byte[alignEnd - alignStart];
        // Quality is collected only for modes that use quality scores; null tells
        // changeMainSequence to leave the scores alone.
        byte[] quality = mode.usesQualityScores() ? new byte[alignEnd - alignStart] : null;
        calcConsensusForMainUpdate(cluster, mode, alignStart, alignEnd, oldConsensus, newConsensus, quality, extraNewMainSymbolsAtStart, extraNewMainSymbolsAtEnd);
        GlobalAlignment beforeGA = cluster.getGlobalAlignment();
        // A range starting in a gap column gives a bit-flipped value, which is decoded into a
        // plain main position.
        int mainStartPos = beforeGA.getMainPosition(false, alignStart);
        if (mainStartPos < 0) {
            mainStartPos = ~mainStartPos;
        }

        Sequence mainSequence = cluster.getMainSequence();

        // refMap spans the whole main sequence, not only the updated range; createRefMap also
        // fills the entries outside it.
        int[] refMap = new int[mainSequence.getLength()];
        MapOfCounts<Integer> preservedGaps = MapOfCounts.createEmpty();
        boolean refMapIsId = createRefMap(mainStartPos, oldConsensus, newConsensus, refMap, preservedGaps);

        // When alignStart lies inside a run of main gaps, the run's columns before alignStart
        // count as preserved gaps on both sides. For a run starting at 40 with alignStart 43, 3 is
        // added under key 40 and under ~40.
        int alignStartIncPrevGaps = getAlignmentStartofGapsBeforeGap(beforeGA, alignStart);
        if (alignStartIncPrevGaps != alignStart) {
            preservedGaps.add(alignStartIncPrevGaps, alignStart - alignStartIncPrevGaps);
            preservedGaps.add(~alignStartIncPrevGaps, alignStart - alignStartIncPrevGaps);
        }

        // The main sequence is changed before the matches are updated through refMap.
        changeMainSequence(mainSequence, mainStartPos, newConsensus, refMap, quality);

        // If no residue was inserted or deleted, match coordinates still fit and updateMatches is
        // skipped.
        if (!refMapIsId) {


            RefMap refMapHolder = new RefMap(refMap, preservedGaps);
            refMapHolder.extraNewResiduesAtEnd = extraNewMainSymbolsAtEnd.n;
            refMapHolder.extraNewResiduesAtStart = extraNewMainSymbolsAtStart.n;
            // A non-null range from updateMatches is converted to columns of the new global
            // alignment and recomputed without progress reporting; further ranges recurse again in
            // the same way.
            DoubleInt recalcRange = SequenceClusterTools.updateMatches(cluster, refMapHolder);
            if (recalcRange != null) {
                GlobalAlignment afterGA = cluster.getGlobalAlignment();
                doUpdateMainSequence(cluster, mode, afterGA.getAlignmentPositionMain(true, recalcRange.n1, false), afterGA.getAlignmentPositionMain(true, recalcRange.n2, true), NullActivity.INSTANCE);
            }
        }
    }

    /**
     * Returns alignStart unless both alignStart and the column before it are main gap columns. In
     * that case it returns the column getAlignmentPositionMain gives for the main position encoded
     * by the earlier column, which doUpdateMainSequence uses as the start of the gap run.
     */
    private static int getAlignmentStartofGapsBeforeGap(GlobalAlignment ga, int alignStart) {
        // Column 0 has no column before it.
        if (alignStart == 0) {
            return alignStart;
        }
        int mainStartPos = ga.getMainPosition(false, alignStart);
        if (mainStartPos >= 0) {
            return alignStart;
        }
        int prevMainStartPos = ga.getMainPosition(false, alignStart - 1);
        if (prevMainStartPos >= 0) {
            return alignStart;
        }

        return ga.getAlignmentPositionMain(false, ~prevMainStartPos, false);
    }

    /**
     * @param oldConsensus an aligned array that will contain each old consenus residue
     * @param newConsensus an aligned array that will contain each new consenus residue
     */
    private static void calcConsensusForMainUpdate(
            SequenceCluster cluster,
            ConflictResolutionMode mode,
            int alignStart,
            int alignEnd,
            byte[] oldConsensus,
            byte[] newConsensus,
            byte[] quality,
            SingleInt extraNewMainSymbolsAtStart,
            SingleInt extraNewMainSymbolsAtEnd) throws InterruptedException {
        Sequence mainSequence = cluster.getMainSequence();
        Alphabet alphabet = mainSequence.getAlphabet();
        // Count arrays have slot 0 for gaps plus one slot per symbol including ambiguous ones,
        // matching getSingleThreadedCounts.
        int alphaSizeWithAmbig = alphabet.sizeWithAmbiguous();
        byte ambigSymbol = alphabet.getMostAmbiguousSymbolIndex();
        // Quality sums are gathered only when the mode uses them and the cluster has only trace
        // data; otherwise the quality array, if allocated, is never written.
        boolean useQualityScores = mode.usesQualityScores() && TraceDataTools.hasOnlyTraceData(cluster);
        Pair<IoArray.Session.Int[], IoArray.Session.Int[]> countPair = getCounts(cluster, alignStart, alignEnd, alphabet, useQualityScores);
        IoArray.Session.Int[] symCounts = countPair.left();
        IoArray.Session.Int[] qualitySums = countPair.right();

        GlobalAlignment ga = cluster.getGlobalAlignment();
        // A boundary that falls in a gap column is decoded from its bit-flipped form.
        int mainSequenceStart = ga.getMainPosition(false, alignStart);
        if (mainSequenceStart < 0) {
            mainSequenceStart = ~mainSequenceStart;
        }
        int mainSequenceEnd = ga.getMainPosition(false, alignEnd);
        if (mainSequenceEnd < 0) {
            mainSequenceEnd = ~mainSequenceEnd;
        }
        // Start extras are counted only when the range begins at main position 0 of a non-empty
        // sequence, and end extras only when the range reaches the main sequence end; a true flag
        // means counting is off for that end.
        boolean extraNewMainSymbolsAtStartCalculated = (mainSequenceStart != 0 || mainSequence.getLength() == 0);
        boolean extraNewMainSymbolsAtEndCalculated = mainSequenceEnd != mainSequence.getLength();

        int mainResidueStart = mainSequenceStart < 0 ? ~mainSequenceStart : mainSequenceStart;
        int mainResidueEnd = mainSequenceEnd < 0 ? ~mainSequenceEnd : mainSequenceEnd;
        // The residue iterator advances only on columns where the main has a residue, which keeps
        // it in step with the alignment columns.
        BulkByteIterator mainResidueIt = mainSequence.getResidueIterator(mainResidueStart, mainResidueEnd);
        // The column buffers are reused for every column; entries whose count array is null are
        // never written and stay zero.
        int[] columnSymbolCount = new int[alphaSizeWithAmbig + 1];
        int[] columnQualityCount = useQualityScores ? new int[alphaSizeWithAmbig + 1] : null;
        for (int alignPos = alignStart; alignPos < alignEnd; alignPos++) {
            int regionPos = alignPos - alignStart;

            int symbolSum = 0;
            // symbolSum includes gap slot 0, so it counts every match entry covering the column.
            for (int j = 0; j < symCounts.length; j++) {
                if (symCounts[j] != null) {
                    columnSymbolCount[j] = symCounts[j].get(regionPos);
                    symbolSum += columnSymbolCount[j];
                }
            }

            // -1 marks a main gap column.
            byte mainResidue = ga.getMainPosition(false, alignPos) < 0 ? -1 : mainResidueIt.next();
            // A column that no match covers keeps a fully ambiguous main residue unchanged.
            if (symbolSum == 0 && mainResidue == ambigSymbol) {
                newConsensus[regionPos] = mainResidue;
            } else if (useQualityScores) {
                for (int j = 0; j < qualitySums.length; j++) {
                    if (qualitySums[j] != null) {
                        columnQualityCount[j] = qualitySums[j].get(regionPos);
                    }
                }
                // Quality-aware resolution returns the chosen symbol in b1 and its quality in b2.
                DoubleByte consensusPair = mode.getConflictResolution(alphabet, mainResidue, columnSymbolCount, symbolSum, columnQualityCount);
                newConsensus[regionPos] = consensusPair.b1;
                quality[regionPos] = consensusPair.b2;

            } else {
                newConsensus[regionPos] = mode.getConflictResolution(alphabet, mainResidue, columnSymbolCount, symbolSum);
            }
            oldConsensus[regionPos] = mainResidue;
            // Worked example for a range spanning the whole main: old columns - - A C - and new
            // columns G T A C T give 2 start extras, since the first residue column stops start
            // counting, and 1 end extra, since each old residue resets the end count.
            if (mainResidue >= 0) {
                extraNewMainSymbolsAtEnd.n = 0;
                extraNewMainSymbolsAtStartCalculated = true;
            } else if (newConsensus[regionPos] >= 0) {
                if (!extraNewMainSymbolsAtEndCalculated) {
                    extraNewMainSymbolsAtEnd.n++;
                }
                if (!extraNewMainSymbolsAtStartCalculated) {
                    extraNewMainSymbolsAtStart.n++;
                }
            }
        }
        // The per-range count arrays are released once the consensus is built.
        freeIoArrays(symCounts);
        freeIoArrays(qualitySums);
    }

    /**
     * Cleans up the IoArray behind each session, skipping a null array and null entries.
     */
    private static void freeIoArrays(IoArray.Session.Int[] ioArrays) {
        if (ioArrays == null) {
            return;
        }
        for (int i = 0; i < ioArrays.length; i++) {
            if (ioArrays[i] != null) {
                ioArrays[i].getIoArray().cleanup();
            }
        }
    }

    /**
     * Returns per-symbol counts and optional quality sums for columns [alignStart, alignEnd),
     * indexed by column minus alignStart, with slot 0 for gaps and symbol s at slot s + 1. A range
     * needing at most two 1000-column jobs is counted directly; a longer range is split into jobs
     * counted in parallel, then merged into full-range arrays.
     */
    public static Pair<IoArray.Session.Int[], IoArray.Session.Int[]> getCounts(final SequenceCluster cluster, final int alignStart, final int alignEnd, final Alphabet alphabet, final boolean sumQualityScores) throws InterruptedException {
        // Arbitrary width chosen
        final int jobWidth = 1000;
        // For example, 2500 columns give ceil(2.5) = 3 jobs and run in parallel, while 2000
        // columns give 2 jobs and run single-threaded.
        int jobCount = (int) Math.ceil((alignEnd - alignStart) / (double) jobWidth);
        if (jobCount <= 2) {
            return getSingleThreadedCounts(cluster, alignStart, alignEnd, alphabet, sumQualityScores);
        }

        // The pool is shut down in the finally block whether counting succeeds or fails.
        final CountService<Pair<IoArray.Session.Int[], IoArray.Session.Int[]>> countService = CountService.createInstance(jobCount);
        try {
            List<Future<Pair<IoArray.Session.Int[], IoArray.Session.Int[]>>> countResults = CreateList.of();
            for (int i = 0; i < jobCount; i++) {
                final int jobIndex = i;
                countResults.add(countService.submit(new Callable<Pair<IoArray.Session.Int[], IoArray.Session.Int[]>>() {
                    @Override
                    public Pair<IoArray.Session.Int[], IoArray.Session.Int[]> call() throws Exception {
                        // Job i covers [alignStart + 1000 * i, min(alignEnd, that + 1000)), so
                        // only the last job can be shorter.
                        int jobStart = alignStart + jobIndex * jobWidth;
                        int jobEnd = Math.min(alignEnd, jobStart + jobWidth);
                        return getSingleThreadedCounts(cluster, jobStart, jobEnd, alphabet, sumQualityScores);
                    }
                }));

            }

            int futureIndex = 0;
            IoArray.Session.Int[] symCounts = null;
            IoArray.Session.Int[] qualitySums = null;
            // Futures are read in submission order, so futureIndex matches the job index used to
            // place each slice.
            for (Future<Pair<IoArray.Session.Int[], IoArray.Session.Int[]>> future : countResults) {
                Pair<IoArray.Session.Int[], IoArray.Session.Int[]> countResult = future.get();

                IoArray.Session.Int[] symCount = countResult.left();
                IoArray.Session.Int[] qualitySum = countResult.right();
                int countSize = symCount.length;
                // The merged arrays are sized from the first job's slot count.
                if (symCounts == null) {
                    symCounts = new IoArray.Session.Int[countSize];
                    qualitySums = sumQualityScores ? new IoArray.Session.Int[countSize] : null;
                }
                for (int i = 0; i < countSize; i++) {
                    if (symCount[i] != null) {
                        if (symCounts[i] == null) {
                            // Full-range arrays are created only for slots some job filled, so
                            // unused slots stay null, as in a single-threaded result.
                            symCounts[i] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
                        }
                        // The slice goes at offset futureIndex * 1000; with 2500 columns the third
                        // job starts at 2000, and 2000 + 1000 exceeds 2500, so only 500 values are
                        // copied.
                        int jobStart = futureIndex * jobWidth;
                        // The last copy may crawl passed the array size. Truncate to correct width in that case.
                        int jobSize = jobStart + jobWidth > symCounts[i].length() ? symCounts[i].length() - jobStart : jobWidth;
                        symCounts[i].arrayCopy((int[]) symCount[i].toArray(), 0, jobStart, jobSize);
                        if (sumQualityScores) {
                            if (qualitySums[i] == null) {
                                qualitySums[i] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
                            }
                            // Quality sums are placed at the same offset and with the same length
                            // as the counts.
                            qualitySums[i].arrayCopy((int[]) qualitySum[i].toArray(), 0, futureIndex * jobWidth, jobSize);

                        }
                    }
                }
                // Each job's own arrays are freed once copied.
                freeIoArrays(symCount);
                freeIoArrays(qualitySum);
                futureIndex++;
            }
            return Pair.of(symCounts, qualitySums);
        } catch (ExecutionException ex) {
            // A failing job is rethrown unchecked; an interrupt during future.get propagates as
            // InterruptedException.
            throw new RuntimeException(ex);
        } finally {
            countService.cleanup();
        }
    }

    /**
     * Thread pool wrapper used by getCounts: tasks go through an ExecutorCompletionService, and
     * cleanup shuts the pool down.
     */
    private static final class CountService<E> implements Cleanupable {

        private final ExecutorService executor;
        private final CompletionService<E> inner;

        private CountService(int jobCount) {
            // No more threads than either jobs or processors.
            int poolSize = Math.min(Platform.getMaxProcessorCount(), jobCount);
            // A queue of five keeps only a few pending jobs; when it is full, the handler below
            // makes the submitting thread wait for room.
            final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(5);
            this.executor = new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, queue, new RejectedExecutionHandler() {
                
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    try {
                        // After shutdown, rejected tasks are dropped.
                        if (executor.isShutdown()) {
                            // do not do anything.
                            return;
                        }
                        // block the submitter until there is room in the queue
                        queue.put(r);
                    } catch (InterruptedException ex) {
                        // On interrupt the task is not queued, and the interrupt flag is restored
                        // for the caller.
                        Thread.currentThread().interrupt();
                    }
                    
                }
            });
            inner = new ExecutorCompletionService<E>(executor);

        }

        public static <E> CountService<E> createInstance(int jobCount) {
            return new CountService<E>(jobCount);
        }

        public Future<E> submit(Callable<E> task) {
            return inner.submit(task);
        }

        @Override
        public void cleanup() {
            // shutdownNow interrupts running jobs and discards queued ones.
            executor.shutdownNow();
        }
    }

    /**
     * Creates the Conflict feature for a position, which keeps the merge logic independent of the
     * cluster.
     */
    interface ConflictAnnotationFactory {

        Feature createConflictAnnotation(Integer conflictPosition, ConflictResolutionMode conflictResolutionMode);
    }

    /**
     * Counts each separate residue in each column
     */
    public static Pair<IoArray.Session.Int[], IoArray.Session.Int[]> getSingleThreadedCounts(SequenceCluster cluster, int alignStart, int alignEnd, Alphabet alphabet, boolean sumQualityScores) {
        // alphabet.size() + 1 slots (gap plus plain symbols) are created up front; the remaining
        // ambiguous-symbol slots are created when first seen.
        int alphabetSizeWithGap = alphabet.size() + 1;
        int alphabetWithAmbiguousAndGap = alphabet.sizeWithAmbiguous() + 1;
        IoArray.Session.Int[] symCounts = new IoArray.Session.Int[alphabetWithAmbiguousAndGap];
        IoArray.Session.Int[] qualitySums = sumQualityScores ? new IoArray.Session.Int[alphabetWithAmbiguousAndGap] : null;

        for (int i = 0; i < alphabetSizeWithGap; i++) {
            symCounts[i] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
            if (sumQualityScores) {
                qualitySums[i] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
            }
        }

        MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(cluster), alignStart, alignEnd);
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            final GlobalCursor cursor = intersection.currentChildGlobalCursor(UnalignedEnds.EXCLUDE);
            do {
                int alignPos = cursor.alignPositionBounded();
                if (alignPos >= alignStart && alignEnd > alignPos) {
                    byte countSymbol = cursor.matchResidue();
                    // Slot 0 counts gaps, and symbol s goes to slot s + 1.
                    int symbolIndex = countSymbol < 0 ? 0 : countSymbol + 1;
                    if (symCounts[symbolIndex] == null) {
                        symCounts[symbolIndex] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
                    }
                    symCounts[symbolIndex].add(alignPos - alignStart, 1);
                    if (sumQualityScores && cursor.matchHasQualityScores()) {
                        byte matchQuality = cursor.matchQuality();
                        if (qualitySums[symbolIndex] == null) {
                            qualitySums[symbolIndex] = IoArrayFactory.createIntArray(alignEnd - alignStart).createSession();
                        }
                        // Only matches with quality scores add to the sums, and a negative quality
                        // adds zero.
                        qualitySums[symbolIndex].add(alignPos - alignStart, matchQuality < 0 ? 0 : matchQuality);
                    }
                }
            } while (cursor.next());
        }

        return Pair.of(symCounts, qualitySums);
    }


    /**
     * Refreshes conflict annotations across the whole alignment using the cluster's stored mode.
     */
    public static void updateExistingConflictAnnotations(SequenceCluster cluster) {
        updateExistingConflictAnnotations(cluster, 0, cluster.getGlobalAlignment().getLength(false), null);
    }

    public static void updateExistingConflictAnnotations(SequenceCluster cluster, int alignStart, int alignEnd) {
        updateExistingConflictAnnotations(cluster, alignStart, alignEnd, null);
    }

    /**
     * Does nothing if the cluster has no valid stored mode or has only NGS read groups; a non-null
     * overrideMode replaces the stored mode for newly created annotations.
     */
    public static void updateExistingConflictAnnotations(final SequenceCluster cluster, int alignStart, int alignEnd, ConflictResolutionMode overrideMode) {
        ConflictResolutionMode defaultResolutionMode = getConflictResolutionModeAnnotation(cluster);
        if (defaultResolutionMode == null) {
            return;
        }
        if (clusterHasOnlyNGSReads(cluster)) {
            // Conflict annotations are not maintained for clusters with only NGS reads
            return;
        }
        ConflictResolutionMode conflictResolutionMode = overrideMode == null ? defaultResolutionMode : overrideMode;
        // Positions are computed fresh for the range and copied into a list so the merge can walk
        // them with a ListIterator.
        List<Integer> conflictPositions = new ArrayList<Integer>(getConflictPositions(cluster, alignStart, alignEnd));
        // The indexer is built for the main sequence via ClusterSpecialLocator.MAIN; it supplies
        // the sequence to edit and the alignment lookups for the comparator.
        BasicIndexer mainIndexer = new DefaultBasicIndexer(new SequenceClusterIndexer(cluster, true), ClusterSpecialLocator.MAIN, 0);
        updateExistingConflictAnnotations(mainIndexer, alignStart, alignEnd, conflictPositions, conflictResolutionMode, new ConflictAnnotationFactory() {

            @Override
            public Feature createConflictAnnotation(Integer conflictPosition, ConflictResolutionMode conflictResolutionMode) {
                return getConflictAnnotation(cluster, conflictPosition, conflictResolutionMode);
            }
        });
    }

    /**
     * True only if there is at least one read group and every read group has a non-null platform
     * other than CAPILLARY.
     */
    private static boolean clusterHasOnlyNGSReads(SequenceCluster cluster) {
        List<ReadGroup> readGroups = cluster.getReadGroups();
        if (readGroups == null || readGroups.isEmpty()) {
            return false;
        }
        boolean ngsOnly = true;
        for (ReadGroup rg : readGroups) {
            if (rg.getPlatform() == null || rg.getPlatform() == ReadGroupPlatform.CAPILLARY) {
                ngsOnly = false;
                break;
            }
        }
        return ngsOnly;
    }

    /**
     * Update the conflict annotations.
     *
     * Make sure that there is one and only one annotation for each conflict position.
     * Conflict annotations at positions that are no longer conflicts are replaced by resolved conflict annotations.
     */
    static void updateExistingConflictAnnotations(BasicIndexer indexer, int alignStart, int alignEnd, List<Integer> conflictPositions, ConflictResolutionMode conflictResolutionMode, ConflictAnnotationFactory conflictAnnotationFactory) {
        // Existing annotations in the range are copied into lists sorted by conflict position, so
        // three sorted streams (computed positions, conflict features, resolved features) can be
        // merged in one pass.
        List<Feature> conflictAnnotations = new ArrayList<Feature>(getConflictAnnotations(indexer, alignStart,
                alignEnd));
        List<Feature> resolvedAnnotations = new ArrayList<Feature>(getResolvedAnnotations(indexer, alignStart,
                alignEnd));
        List<Feature> missingAnnotations = new ArrayList<Feature>();
        List<Feature> unwantedAnnotations = new ArrayList<Feature>();

        ListIterator<Integer> conflictPositionIterator = conflictPositions.listIterator();
        ListIterator<Feature> conflictAnnotationIterator = conflictAnnotations.listIterator();
        ListIterator<Feature> resolvedAnnotationIterator = resolvedAnnotations.listIterator();
        // The streams are compared with the sequence-position comparator, which reads ~p as p and
        // uses the indexer to settle an insertion against a residue at the same base.
        Comparator<Integer> comparator = new ConflictSequencePositionComparator(indexer);
        // Each pass peeks at the head of each stream and advances one or more of them; an
        // exhausted stream gives null, which before() treats as later than any position.
        while (conflictPositionIterator.hasNext() || conflictAnnotationIterator.hasNext() || resolvedAnnotationIterator.hasNext()) {
            Integer conflictPosition = null;
            Feature conflictAnnotation = null;
            Integer annotatedConflictPosition = null;
            Feature resolvedAnnotation = null;
            Integer annotatedResolvedPosition = null;

            // next() followed by previous() reads the head without consuming it.
            if (conflictPositionIterator.hasNext()) {
                conflictPosition = conflictPositionIterator.next();
                conflictPositionIterator.previous();
            }
            if (conflictAnnotationIterator.hasNext()) {
                conflictAnnotation = conflictAnnotationIterator.next();
                conflictAnnotationIterator.previous();
                annotatedConflictPosition = getConflictPosition(conflictAnnotation);
            }
            if (resolvedAnnotationIterator.hasNext()) {
                resolvedAnnotation = resolvedAnnotationIterator.next();
                resolvedAnnotationIterator.previous();
                annotatedResolvedPosition = getConflictPosition(resolvedAnnotation);
            }

            // The smallest head decides the action; the first three branches handle a head that
            // stands alone at its position, and the rest handle heads that coincide.
            if (before(conflictPosition, annotatedConflictPosition, comparator) && before(conflictPosition, annotatedResolvedPosition, comparator)) {
                /*
                 * missing annotation: conflictPosition
                 */
                missingAnnotations.add(conflictAnnotationFactory.createConflictAnnotation(conflictPosition, conflictResolutionMode));
                conflictPositionIterator.next();
            } else if (before(annotatedConflictPosition, conflictPosition, comparator) && before(annotatedConflictPosition, annotatedResolvedPosition, comparator)) {
                /*
                 * unwanted annotation: conflictAnnotation
                 * missing annotation: resolved conflict
                 */
                unwantedAnnotations.add(conflictAnnotation);
                // A conflict feature with no current conflict is replaced by a resolved version of
                // itself.
                missingAnnotations.add(getResolvedConflictAnnotation(conflictAnnotation));
                conflictAnnotationIterator.next();
            } else if (before(annotatedResolvedPosition, conflictPosition, comparator) && before(annotatedResolvedPosition, annotatedConflictPosition, comparator)) {
                /*
                 * nothing to be done
                 */
                resolvedAnnotationIterator.next();
            } else if (coincide(conflictPosition, annotatedConflictPosition, comparator) && before(conflictPosition, annotatedResolvedPosition, comparator)) {
                /*
                 * unwanted annotation: conflictAnnotation
                 * missing annotation: conflictAnnotation (based on annotations)
                 */
                unwantedAnnotations.add(conflictAnnotation);
                // A still-valid conflict feature is regenerated so its counts note is current, but
                // it keeps the resolution mode noted on it.
                ConflictResolutionMode existingMode = getConflictResolutionMode(conflictAnnotation);
                missingAnnotations.add(conflictAnnotationFactory.createConflictAnnotation(conflictPosition, existingMode));
                conflictPositionIterator.next();
                conflictAnnotationIterator.next();
            } else if (coincide(conflictPosition, annotatedResolvedPosition, comparator) && before(conflictPosition, annotatedConflictPosition, comparator)) {
                /*
                 * unwanted annotation: resolvedAnnotation
                 * missing annotation: conflictPosition
                 */
                missingAnnotations.add(conflictAnnotationFactory.createConflictAnnotation(conflictPosition, conflictResolutionMode));
                // A resolved feature at a position that is again a conflict is removed, and a new
                // Conflict feature with the current mode is added.
                unwantedAnnotations.add(resolvedAnnotation);
                conflictPositionIterator.next();
                resolvedAnnotationIterator.next();
            } else if (coincide(annotatedConflictPosition, annotatedResolvedPosition, comparator) && before(annotatedConflictPosition, conflictPosition, comparator)) {
                /*
                 * unwanted annotation:  conflictAnnotation + resolvedAnnotation
                 * missing annotation:  resolved conflict (based on conflictAnnotation)
                 */
                unwantedAnnotations.add(conflictAnnotation);
                unwantedAnnotations.add(resolvedAnnotation);
                // A conflict feature and a resolved feature at a position with no conflict are
                // collapsed into one resolved version of the conflict feature.
                missingAnnotations.add(getResolvedConflictAnnotation(conflictAnnotation));
                conflictAnnotationIterator.next();
                resolvedAnnotationIterator.next();
            } else if (coincide(conflictPosition, annotatedConflictPosition, comparator) && coincide(conflictPosition, annotatedResolvedPosition, comparator)) {
                /*
                 * unwanted annotation:  conflictAnnotation + resolvedAnnotation
                 * missing annotation: conflict annotation (based on annotations)
                 */
                unwantedAnnotations.add(conflictAnnotation);
                // All three heads coincide: the conflict feature is regenerated with its existing
                // mode and the resolved feature is dropped.
                ConflictResolutionMode existingMode = getConflictResolutionMode(conflictAnnotation);
                missingAnnotations.add(conflictAnnotationFactory.createConflictAnnotation(conflictPosition, existingMode));
                unwantedAnnotations.add(resolvedAnnotation);
                conflictPositionIterator.next();
                conflictAnnotationIterator.next();
                resolvedAnnotationIterator.next();
            }
        }

        Sequence sequence = indexer.getSequence();
        // Removals are applied before additions, together in one undo step named for the update.
        sequence.startUndoAndEventBlock("update conflict annotation");
        sequence.removeFeatures(unwantedAnnotations);
        sequence.addFeatures(missingAnnotations);
        sequence.endUndoAndEventBlock();

    }

    /**
     * Merge ordering: null is never before anything, and any position is before null.
     */
    private static boolean before(Integer pos1, Integer pos2, Comparator<Integer> comparator) {
        if (pos1 == null) {
            return false;
        }
        if (pos2 == null) {
            return true;
        }
        return comparator.compare(pos1, pos2) < 0;
    }

    /**
     * Two nulls do not coincide, so exhausted streams never match each other.
     */
    private static boolean coincide(Integer pos1, Integer pos2, Comparator<Integer> comparator) {
        if (pos1 == null || pos2 == null) {
            return false;
        }
        return comparator.compare(pos1, pos2) == 0;
    }

    /**
     * Builds the region that marks a conflict position: ~p gives Region(p, p) and p gives
     * Region(p, p + 1); for example -6 gives Region(5, 5) and 7 gives Region(7, 8).
     */
    public static Region getConflictRegion(int position) {
        if (position < 0) {
            return new Region(~position, ~position);
        } else {
            return new Region(position, position + 1);
        }
    }

    /**
     * A conflict region has exactly one interval, with maximal length 0 (an insertion point) or 1
     * (a single residue).
     */
    private static boolean isConflictRegion(Region region) {
        if (region == null) {
            return false;
        }
        Iterator<Interval> intervalIter = region.getIntervalIterator();
        if (!intervalIter.hasNext()) {
            // Empty region is not expected, filter out
            return false;
        }
        Interval interval = intervalIter.next();
        if (intervalIter.hasNext()) {
            // More than one interval, not expected
            return false;
        }
        return interval.getMaxLength() < 2;
    }

    /**
     * Inverse of getConflictRegion: a zero-length interval starting at p gives -p - 1, the same
     * value as ~p, so a point at 5 yields -6; otherwise the start is returned. Throws for features
     * whose region is not a conflict region.
     */
    public static Integer getConflictPosition(Feature conflictAnnotation) {
        if (!isConflictRegion(conflictAnnotation.getRegion())) {
            throw new IllegalArgumentException("Feature '" + conflictAnnotation + "' is not a conflictAnnotation");
        }
        Region region = conflictAnnotation.getRegion();
        Iterator<Interval> intervalIter = region.getIntervalIterator();
        Interval interval = intervalIter.next();
        int len = interval.getMaxLength();
        int firstPos = interval.getFirstPos().getMin();
        if (len == 0) {
            // marks insert point before 'startPos';
            return (-firstPos - 1);
        } else {
            return firstPos;
        }
    }

    /**
     * Builds a Conflict feature whose region comes from the position and whose counts note comes
     * from getConflictText.
     */
    public static Feature getConflictAnnotation(SequenceCluster cluster, Integer conflictPosition, ConflictResolutionMode conflictResolutionMode) {
        return getConflictAnnotation(getConflictRegion(conflictPosition), getConflictText(cluster, conflictPosition), conflictResolutionMode);
    }

    /**
     * Notes are added in order: the counts note first, then the resolution note only when a mode
     * is given.
     */
    public static Feature getConflictAnnotation(Region region, String conflictNote, ConflictResolutionMode conflictResolutionMode) {
        Feature conflictAnnotation = new Feature("Conflict", region, FeatureTypes.CONFLICT);
        addConflictNoteToConflictAnnotation(conflictAnnotation, conflictNote);
        if (conflictResolutionMode != null) {
            addConflictResolutionNoteToConflictAnnotation(conflictAnnotation, conflictResolutionMode);
        }
        return conflictAnnotation;
    }

    /**
     * Used where a conflict no longer holds; the object from createObject keeps whatever that
     * method carries over, and only its type and name change.
     */
    public static Feature getResolvedConflictAnnotation(Feature conflictAnnotation) {
        Feature result = conflictAnnotation.createObject();
        result.setType(FeatureTypes.RESOLVED_CONFLICT);
        result.setName("Resolved conflict");
        return result;
    }

    /**
     * Moves a conflict feature to its mirrored place on the reversed main sequence and rewrites
     * its counts note for the reversed cluster; other notes are added back unchanged, in their
     * original order.
     */
    public static void reverseComplementConflictAnnotation(SequenceCluster reversedCluster, Feature originalConflictAnnotation) {
        Feature reversedConflictAnnotation = originalConflictAnnotation.getReverse(reversedCluster.getMainSequence().getLength());
        // The position is decoded from the reversed feature before the original's region is
        // replaced.
        Integer newConflictPosition = getConflictPosition(reversedConflictAnnotation);
        originalConflictAnnotation.setRegion(reversedConflictAnnotation.getRegion());
        Object[] notes = originalConflictAnnotation.getAnnotation(NOTE_KEY);
        if (notes != null) {
            // All notes are removed and added back so the regenerated counts note keeps its place
            // among them.
            originalConflictAnnotation.removeAnnotation(NOTE_KEY);
            for (int i = 0; i < notes.length; i++) {
                String noteNoQuotes;
                if (notes[i] instanceof String && (noteNoQuotes = StringTools.removeQuotes((String) notes[i])).startsWith(CONFLICT_NOTE_PREFIX)) {
                    // this is the old conflict text - change it
                    addConflictNoteToConflictAnnotation(originalConflictAnnotation, getConflictText(reversedCluster, newConflictPosition));
                } else {
                    originalConflictAnnotation.addAnnotation(NOTE_KEY, notes[i]);
                }
            }
        }
    }

    static void addConflictNoteToConflictAnnotation(Feature conflictAnnotation, String text) {
        // Notes are stored wrapped in double quotes, which readers strip with
        // StringTools.removeQuotes.
        conflictAnnotation.addAnnotation(NOTE_KEY, "\"" + CONFLICT_NOTE_PREFIX + text + "\"");
    }

    static void addConflictResolutionNoteToConflictAnnotation(Feature conflictAnnotation, ConflictResolutionMode conflictResolutionMode) {
        // The note ends with the mode's short name, which getConflictResolutionMode matches as a
        // suffix.
        conflictAnnotation.addAnnotation(NOTE_KEY, "\"" + CONFLICT_RESOLUTION_NOTE_PREFIX + conflictResolutionMode.getShortName() + "\"");
    }


    public static void setConflictResolutionModeAnnotation(SequenceCluster cluster, ConflictResolutionMode mode) {
        // Stores the mode's intValue; getConflictResolutionModeAnnotation reads the value back as
        // an index into VALUES.
        cluster.addAnnotation(CONFLICT_RESOLUTION_MODE_KEY, mode.intValue());
    }

    public static ConflictResolutionMode getConflictResolutionModeAnnotation(SequenceCluster cluster) {
        Object annotation = cluster.getAnnotation(CONFLICT_RESOLUTION_MODE_KEY);
        if (annotation instanceof Integer) {
            int mode = (Integer) annotation;
            // A non-Integer value or an out-of-range index gives null, which callers treat as no
            // mode set.
            if (0 <= mode && mode < ConflictResolutionMode.VALUES.size()) {
                return ConflictResolutionMode.VALUES.get(mode);
            }
        }
        return null;
    }

    /**
     * Finds the first note with the resolution prefix and returns the first mode in VALUES whose
     * short name ends that note; returns null if no note has the prefix.
     */
    public static ConflictResolutionMode getConflictResolutionMode(Feature conflictAnnotation) {
        Object[] notes = conflictAnnotation.getAnnotation(NOTE_KEY);
        if (notes == null) {
            return null;
        }
        for (int i = 0; i < notes.length; i++) {
            if (notes[i] instanceof String) {
                String noteNoQuotes = StringTools.removeQuotes((String) notes[i]);
                if (noteNoQuotes.startsWith(CONFLICT_RESOLUTION_NOTE_PREFIX)) {
                    for (Iterator<ConflictResolutionMode> it = ConflictResolutionMode.VALUES.iterator(); it.hasNext();) {
                        ConflictResolutionMode conflictResolutionMode = it.next();
                        if (noteNoQuotes.endsWith(conflictResolutionMode.getShortName())) {
                            return conflictResolutionMode;
                        }

                    }
                }

            }
        }
        return null;
    }

    /**
     * Finds the index of mainPos among the match's main positions with findPos, limited to the
     * match length, and converts that index into a match position.
     */
    public static int getMatchPosition(BasicLocalAlignment match, int mainPos) {
        return match.getMatchIndex(SequenceClusterTools.findPos(match.getMainSequencePositionIterator(), mainPos, match.getMatchLength()));
    }

    /**
     * Reverse lookup: finds matchPos among the match's own positions and converts that index into
     * a main position.
     */
    public static int getMainPosition(BasicLocalAlignment match, int matchPos) {
        return match.getMainIndex(SequenceClusterTools.findPos(match.getMatchSequencePositionIterator(), matchPos, match.getMatchLength()));
    }


    /**
     * Negative positions are insertion points ~p and get a list of inserted strings; other
     * positions get a count per symbol at that residue.
     */
    public static String getConflictText(SequenceCluster cluster, int position) {
        if (position < 0) {
            return getInsertConflictText(cluster, ~position);
        } else {
            return getReplaceConflictText(cluster, position);
        }
    }

    /**
     * For each overlapping match, collects the symbols of its consecutive columns whose
     * bit-flipped main position is the insertion point; a match that inserts nothing there counts
     * as "-".
     */
    private static String getInsertConflictText(SequenceCluster cluster, int mainSequencePosition) {
        Alphabet alphabet = cluster.getMainSequence().getAlphabet();
        MapOfCounts<String> countMap = MapOfCounts.createEmpty();
        StringBuilder sb = new StringBuilder();
        MatchIntersection intersection = MatchListIntersections.mainRange(MatchListSession.forCluster(cluster), mainSequencePosition, mainSequencePosition);
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            sb.setLength(0);
            final LocalCursor cursor = intersection.currentChildLocalCursor(UnalignedEnds.EXCLUDE);
            do {
                // The loop stops at the first column after the inserted run, so each match
                // contributes one string.
                if (mainSequencePosition == ~cursor.mainPositionBounded()) {
                    byte matchSymbol = cursor.matchSymbol();
                    sb.append(alphabet.getSymbol(matchSymbol).getCharName());
                } else if (0 < sb.length()) {
                    break;
                }

            } while (cursor.next());
            if (sb.length() == 0) {
                sb.append("-");
            }
            countMap.add(sb.toString(), 1);
        }

        // Strings are listed in natural String order, for example "- (3), AC (2)", since "-" sorts
        // before letters.
        List<String> keys = new ArrayList<String>(countMap.asMap().keySet());
        Collections.sort(keys);
        sb.setLength(0);
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String key = i.next();
            sb.append(key + " (" + countMap.get(key) + ")");
            if (i.hasNext()) {
               sb.append(", ");
            }
        }

        return sb.toString();
    }


    /**
     * For each overlapping match, counts the symbol aligned to main residue mainSequencePosition;
     * a negative symbol counts as a gap.
     */
    private static String getReplaceConflictText(SequenceCluster cluster, int mainSequencePosition) {
        Alphabet alphabet = cluster.getMainSequence().getAlphabet();
        int alphaSize = alphabet.sizeFull();
        int[] counts = new int[alphaSize];
        int gapCount = 0;
        MatchIntersection intersection = MatchListIntersections.mainRange(MatchListSession.forCluster(cluster), mainSequencePosition, mainSequencePosition + 1);
        while (intersection.findChild(UnalignedEnds.EXCLUDE)) {
            final LocalCursor cursor = intersection.currentChildLocalCursor(UnalignedEnds.EXCLUDE);
            do {
                if (cursor.mainPositionBounded() == mainSequencePosition) {
                    byte matchSymbol = cursor.matchSymbol();
                    if (matchSymbol < 0) {
                        gapCount++;
                    } else {
                        counts[matchSymbol]++;
                    }
                    // Only the first column at that position is counted for each match.
                    break;
                }
            } while (cursor.next());
        }

        StringBuilder sb = new StringBuilder();
        // The gap count comes first, then each symbol with a non-zero count in alphabet index
        // order, joined with commas.
        if (gapCount > 0) {
            sb.append("- (" + gapCount + ")");
        }
        for (byte i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
               sb.append(alphabet.getSymbol(i).getCharName() + " (" + counts[i] + ")");
           }
        }

        return sb.toString();
    }

}
