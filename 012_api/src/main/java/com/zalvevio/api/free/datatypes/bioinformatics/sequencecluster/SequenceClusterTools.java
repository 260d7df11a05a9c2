/*
 * Static operations on sequence clusters, in which a main sequence (and optionally a consensus)
 * carries matches. Each match is a scattered local alignment split into child local alignments,
 * all placed along one global alignment. Match edits pass through ReplacementPositionsAndSymbols,
 * MatchBuilder and ModificationCollector: these compute new child column layouts, apply the symbol
 * changes to the match sequence, and only then realign the match. Main-sequence edits build a
 * RefMap from old to new main positions, and updateMatches then rebuilds every child with
 * getChildMatchUpdate. replaceSymbols dispatches among consensus, main and match edits, and
 * afterwards refreshes conflict annotations, the main sequence or the consensus over the affected
 * columns. The getStrings and print methods render rows with '-' for gaps, lowercase for unaligned
 * ends, and '<' or '>' clip markers.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.iterator.BooleanIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexerTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster.MatchAccess;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster.MatchModifier;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.LocalAlignmentMainIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.LocalAlignmentMatchIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.MatchListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.slf4j.Logger;

/**
 * Holds only static members. The two factories are fetched once from FactoryManager when the class
 * loads and are shared by every call.
 */
public final class SequenceClusterTools {

    /**
     * Tells callers of replaceSymbols whether the edit removed the whole match, removed one of its
     * child local alignments, or neither. The consensus and main branches always report NONE.
     */
    public enum Deletion {
        NONE, CHILD_DELETED, MATCH_DELETED
    }

    /**
     * Used to warn when an edit would delete the last match of a cluster, which
     * performModifications refuses to do.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SequenceClusterTools.class);

    private static final boolean DEBUG_PRINT = false;

    /**
     * Creates the BasicLocalAlignment objects built here, including the moved copies returned by
     * getChildMatchUpdate.
     */
    private static final SequenceClusterFactory CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();
    /**
    * Various operations for sub-classes of SequenceCluster.
    *
    *
    */

    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
    * Readonly Comparator for comparing Objects of type ScatteredLocalAlignment on length.
    * @see ScatteredLocalAlignment
    */
    public static final Comparator<ScatteredLocalAlignment> LENGTH_COMPARATOR = new Comparator<ScatteredLocalAlignment>() {
        // Orders longer match sequences first: the result is the second length minus the first.
        // For lengths 10 and 7 this gives 7 - 10 = -3, so the 10-residue match sorts ahead.
        public int compare(ScatteredLocalAlignment slal1, ScatteredLocalAlignment slal2) {
            return slal2.getBasicSequence().getLength() - slal1.getBasicSequence().getLength();
        }
    };

    private SequenceClusterTools() {
        // Empty private constructor to indicate this class is never initialized.
    }

    /**
    * Readonly Comparator for comparing Objects of type ScatteredLocalAlignment on
    * which part of the reference sequence is aligned.
    * @see ScatteredLocalAlignment
    */
    public static final Comparator<ScatteredLocalAlignment> ALIGNMENT_START_COMPARATOR = new Comparator<ScatteredLocalAlignment>() {
        // Ties left by MatchStartAndEndTools.compareMatchStart are broken by getMatchStartPosition
        // in descending order. A start of 12 sorts before a start of 5, because 5 - 12 = -7.
        public int compare(ScatteredLocalAlignment slal1, ScatteredLocalAlignment slal2) {
            final int compareLAStart = MatchStartAndEndTools.compareMatchStart(slal1, slal2);
            if (compareLAStart != 0) {
                return compareLAStart;
            } else {
                return slal2.getMatchStartPosition() - slal1.getMatchStartPosition();
            }
        }
    };

    /**
     * Helper class for the moveLocalAlignmentEnds method
     * that does all the necessary movements to a LocalAlignmentChild
     */
    private static class LocalAlignmentChild {
        /**
         * Working copy of one child local alignment. The two boolean arrays are parallel, one
         * entry per local alignment column, and every adjust method edits both with the same range
         * so their lengths stay equal.
         */
        private int mainStartPosition; // The start position of the child in the main sequence
        private boolean[] mainResidues; // True where the main sequence has a residue
        private int matchStartPosition; // The start position of the child in the match sequence
        private boolean[] matchResidues; // True where the match sequence has a residue
        /**
         * Set by every adjust method. moveLocalAlignmentEnds realigns the cluster and returns true
         * only when this flag is set.
         */
        private boolean changed;

        /**
         * Stores the array references as given. The adjust methods later reassign the fields with
         * results from ArrayTools.
         */
        public LocalAlignmentChild(int mainStartPosition, boolean[] mainResidues, int matchStartPosition, boolean[] matchResidues) {
            this.mainStartPosition = mainStartPosition;
            this.mainResidues = mainResidues;
            this.matchStartPosition = matchStartPosition;
            this.matchResidues = matchResidues;
        }

        /**
         * Adjusts the start, the end and the indices within the main and match residues of the LocalAlignmentChild
         * @param mainStartDelta Amount by which to adjust the mainStartPosition
         * @param matchStartDelta Amount by which to adjust the matchStartPosition
         * @param start The new first index in the current main and match residue array
         * @param end The new end index in the current main and match residue array, exclusive.
         */
        public void adjust(int mainStartDelta, int matchStartDelta, int start, int end) {
            // Both start positions move by the given deltas, which are the numbers of main or
            // match residues dropped from the front of the child.
            mainStartPosition += mainStartDelta;
            matchStartPosition += matchStartDelta;
            // A negative end is the bitwise complement of how many columns to drop from the end.
            // With 10 columns and end = ~3, ~end is 3 and end becomes 7, so columns 7 to 9 go.
            if (end < 0) {
                end = mainResidues.length - ~end;
            }
            // The same column range is cut from both arrays, which keeps them parallel.
            mainResidues = ArrayTools.getSubArray(mainResidues, start, end);
            matchResidues = ArrayTools.getSubArray(matchResidues, start, end);
            changed = true;
        }

        /**
         * Adjusts the start of the Local Alignment how it should be, with
         * a start gapRes - end resGap.
         * @param mainStartDelta Amount by which to adjust the mainStartPosition
         * @param matchStartDelta Amount by which to adjust the matchStartPosition
         * @param newMainResidues Main residues to add to the beginning of the child
         * @param newMatchResidues Match residues to add to the beginning of the child
         */
        public void adjustPrefix(int mainStartDelta, int matchStartDelta, boolean[] newMainResidues, boolean[] newMatchResidues) {
            // When columns are prepended, the deltas are zero or negative: the starts move left by
            // the number of residues the new columns hold.
            mainStartPosition += mainStartDelta;
            matchStartPosition += matchStartDelta;
            mainResidues = ArrayTools.concatenate(newMainResidues, mainResidues);
            matchResidues = ArrayTools.concatenate(newMatchResidues, matchResidues);
            changed = true;
        }

        /**
         * Adjusts the end of the Local Alignment to extend it with a start resGap - end gapRes.
         * @param newMainResidues
         * @param newMatchResidues
         */
        public void adjustSuffix(boolean[] newMainResidues, boolean[] newMatchResidues) {
            // Appending columns at the end leaves both start positions where they are.
            mainResidues = ArrayTools.concatenate(mainResidues, newMainResidues);
            matchResidues = ArrayTools.concatenate(matchResidues, newMatchResidues);
            changed = true;
        }

        /**
         * @return if the current LocalAlignmentChild begins with a GapRes
         */
        public boolean startsWithMainGap() { return !mainResidues[0]; }

        /**
         * Counts leading columns that are gaps in both sequences. With main [F, F, T] and match
         * [F, F, F] it returns 2.
         */
        public int startGapGaps() {
            int startGapGaps = 0;
            while (startGapGaps < mainResidues.length && !mainResidues[startGapGaps] && !matchResidues[startGapGaps]) {
                startGapGaps++;
            }
            return startGapGaps;
        }

        /**
         * @return a valid Local Alignment with all dangling gaps at the end trimmed.
         */
        public BasicLocalAlignment getLocalAlignment() {
            // Trims trailing gap-gap columns in place, so main [T, F, F] with match [T, F, F]
            // keeps one column. The result is null when no match residue remains.
            int cutoff = mainResidues.length;
            while (cutoff > 0 && !mainResidues[cutoff - 1] && !matchResidues[cutoff - 1]) {
                cutoff--;
            }
            if (cutoff != mainResidues.length) {
                mainResidues = ArrayTools.getSubArray(mainResidues, 0, cutoff);
                matchResidues = ArrayTools.getSubArray(matchResidues, 0, cutoff);
            }
                
            return createBasicLocalAlignment(mainStartPosition, mainResidues, matchStartPosition, matchResidues);
        }
    }
    
    /**
    * Moves the ends of a child local alignment of a match to new alignment positions.
    * @param sc the sequencecluster
    * @param mi the index of the contig
    * @param sl the sequencelocator of the match
    * @param childIndex the index of the child in the match to move
    * @param newAlignStart the new start alignment position of the child
    * @param newAlignEnd the new end alignment position of the child
    * @return true if sequencecluster was actually adjusted
    */
    public static boolean moveLocalAlignmentEnds(SequenceCluster sc, MultiIndexer mi, SequenceLocator sl, int childIndex, int newAlignStart, int newAlignEnd) {
        // The locator must be an IndexSequenceLocator. Its index selects the match whose child is
        // reshaped.
        final int matchIndex = ((IndexSequenceLocator) sl).getIndex();
        // The EventUndo is posted ahead of the block. On undo or redo it only fires a
        // SequenceClusterChangedEvent.
        sc.postEdit(new EventUndo(sc));
        sc.setDirty(true);
        // Every cluster change below falls inside this block, which is closed just before
        // returning.
        sc.startUndoAndEventBlock("moveLocalAlignment");
        final ScatteredLocalAlignment sla = sc.getMatch(matchIndex);
        final BasicLocalAlignment cla = sla.getChildLocalAlignment(childIndex);
        // Maps global alignment columns to positions in the match sequence for this child only.
        BasicIndexer clai = new DefaultBasicIndexer(mi, sl, childIndex);
        // Column flags for the whole child, one entry per local alignment column; getMatchLength
        // serves as the column count here.
        final boolean[] mainResidues = cla.getMainResidues(0, cla.getMatchLength());
        final boolean[] matchResidues = cla.getMatchResidues(0, cla.getMatchLength());
        // oldAlignStart is first taken from the column of the child's first match position, then
        // corrected below for columns in front of it.
        int oldAlignStart = RegionTools.convertFirstPosition(cla.getMatchStartPosition(), clai);
        // When the child opens with a gap-gap column, the start moves left once for each leading
        // column that lacks a match residue. Columns (F,F), (F,F), (T,T) move it left by 2.
        if (!mainResidues[0] && !matchResidues[0]) {
            for (int i = 0; i < matchResidues.length && !matchResidues[i]; i++) {
                oldAlignStart--;
            }
        } else if (mainResidues[0] && !matchResidues[0]) { // readjustment of main sequence position
            oldAlignStart = RegionTools.convertFirstPosition(cla.getMainStartPosition(), mi.getMainIndexer());
        }
        int oldAlignEnd;
        // The old end column comes from the match end when the last column holds a match residue,
        // and from the main end position otherwise.
        if (matchResidues[matchResidues.length - 1]) {
            oldAlignEnd = RegionTools.convertLastPosition(cla.getMatchEndPosition(), clai);
        } else {
            oldAlignEnd = mi.getMainIndexer().getAlignmentPosition(cla.getMainEndPosition(), false);
        }
        // lac starts as an unchanged copy of the child. The steps below adjust its start, then its
        // end, then any leading main gap.
        LocalAlignmentChild lac = new LocalAlignmentChild(cla.getMainStartPosition(), 
            mainResidues, cla.getMatchStartPosition(), matchResidues);

        // Fixing the start of the LocalAlignment the right way
        if (oldAlignStart < newAlignStart) { // New Start is more to the right
            // Over the dropped columns oldAlignStart to newAlignStart - 1, count main gaps, match
            // gaps, and columns gapped in both.
            int mainGapCount = 0;
            int matchGapCount = 0;
            int bothGapCount = 0;
            for (int i = oldAlignStart; i < newAlignStart; i++) {
                final boolean mainGap = mi.getSequencePosition(ClusterSpecialLocator.MAIN, 0, i) < 0;
                final int childSequencePosition = clai.getSequencePosition(i);
                // A child position before this child's match start belongs to an earlier child, so
                // it counts as a match gap here.
                final boolean matchGap = childSequencePosition < 0 || childSequencePosition < cla.getMatchStartPosition(); 
                if (mainGap) {
                    mainGapCount++;
                }
                if (matchGap) {
                    matchGapCount++;
                }
                if (mainGap && matchGap) {
                    bothGapCount++;
                }
            }
            // Columns gapped in both global sequences are not stored in the child, so only
            // newAlignStart - oldAlignStart - bothGapCount columns with a residue are skipped.
            // With 4 dropped columns and 1 gap-gap, the walk passes 3 such columns plus any
            // gap-gap columns between them.
            int columnsWithResiduesCount = 0;
            int posAtStartOfLACWithRes = 0;
            while (posAtStartOfLACWithRes < mainResidues.length && columnsWithResiduesCount < newAlignStart - oldAlignStart - bothGapCount) {
                if (mainResidues[posAtStartOfLACWithRes] || matchResidues[posAtStartOfLACWithRes]) {
                    columnsWithResiduesCount++;
                }
                posAtStartOfLACWithRes++;
            }
            // Each start moves right by the number of its own residues in the dropped columns.
            // Four dropped columns with one main gap shift the main start by 3.
            lac.adjust(newAlignStart - oldAlignStart - mainGapCount, newAlignStart - oldAlignStart - matchGapCount,
                posAtStartOfLACWithRes, cla.getMatchLength());
        } else if (newAlignStart < oldAlignStart) { // New start is more to the left
            // Extending left prepends one column per added alignment column. Each new column takes
            // a match residue, and takes a main residue wherever the global main sequence has one.
            boolean[] newMainResidues = new boolean[oldAlignStart - newAlignStart];
            boolean[] newMatchResidues = new boolean[oldAlignStart - newAlignStart];
            int mainGapCount = 0;
            for (int i = 0; i < newMainResidues.length; i++) {
                final int mainPosition = mi.getSequencePosition(ClusterSpecialLocator.MAIN, 0, newAlignStart + i);
                if (mainPosition < 0) {
                    mainGapCount++;
                } else {
                    newMainResidues[i] = true;
                }
            }
            Arrays.fill(newMatchResidues, true);
            // The match start moves left by all added columns, the main start only by those
            // holding a main residue. Adding 3 columns over 1 main gap gives a main delta of -2
            // and a match delta of -3.
            lac.adjustPrefix(newAlignStart - oldAlignStart + mainGapCount, newAlignStart - oldAlignStart, 
                newMainResidues, newMatchResidues);
        }
        // Fixing the end of the LocalAlignment the right way
        if (newAlignEnd < oldAlignEnd) { // End is moved left

            // Walks the dropped columns from the old end backwards. A column gapped in both global
            // sequences, but whose current lac column is not gap-gap, has no lac column of its
            // own, so it is counted instead of consumed.
            int bothGapCountFromGlobalAlignment = 0;
            boolean[] mainResiduesFromLAC = lac.mainResidues;
            boolean[] matchResiduesFromLAC = lac.matchResidues;

            //skip ahead to correct LAC position
            int posInLAC = mainResiduesFromLAC.length - 1;
            for (int posInGA = oldAlignEnd - 1; posInGA >= newAlignEnd; posInGA--) {
                final boolean mainGapFromGlobalAlignment = mi.getSequencePosition(ClusterSpecialLocator.MAIN, 0, posInGA) < 0;
                final boolean matchGapFromGlobalAlignment = clai.getSequencePosition(posInGA) < 0;
                final boolean mainGapfromLAC = !mainResiduesFromLAC[posInLAC];
                final boolean matchGapfromLAC = !matchResiduesFromLAC[posInLAC];
                if (mainGapFromGlobalAlignment && matchGapFromGlobalAlignment && (!mainGapfromLAC || !matchGapfromLAC)) {
                    bothGapCountFromGlobalAlignment++;
                } else {
                    posInLAC--;
                }
            }
            // Drops oldAlignEnd - newAlignEnd - bothGapCountFromGlobalAlignment columns from the
            // end, using the complement encoding that adjust accepts.
            lac.adjust(0, 0, 0, ~(oldAlignEnd - newAlignEnd - bothGapCountFromGlobalAlignment));
        } else if (oldAlignEnd < newAlignEnd) { // End is moved right
            // Extending right appends columns that each hold a match residue, plus a main residue
            // where the global main sequence has one; the start positions stay put.
            boolean[] newMainResidues = new boolean[newAlignEnd - oldAlignEnd];
            boolean[] newMatchResidues = new boolean[newAlignEnd - oldAlignEnd];
            for (int i = 0; i < newMainResidues.length; i++) {
                newMainResidues[i] = mi.getSequencePosition(ClusterSpecialLocator.MAIN, 0, oldAlignEnd + i) >= 0; 
            }
            Arrays.fill(newMatchResidues, true);
            lac.adjustSuffix(newMainResidues, newMatchResidues);
        }
        // Fixing possible main gap at beginning
        if (lac.startsWithMainGap()) {
            // A child that now begins with a main gap may need extra gap-gap columns so that its
            // first column lands on newAlignStart.
            final int previousAlignPos = mi.getAlignmentPosition(ClusterSpecialLocator.MAIN, lac.mainStartPosition, false);
            final int nextAlignPos = mi.getAlignmentPosition(ClusterSpecialLocator.MAIN, lac.mainStartPosition, true);
            // The needed count is the distance from previousAlignPos to newAlignStart, less the
            // gap-gap columns already at the start. Nothing is added when newAlignStart equals
            // nextAlignPos or when the count is not positive.
            final int minimumMainGaps = newAlignStart - previousAlignPos - lac.startGapGaps();
            if (newAlignStart != nextAlignPos && minimumMainGaps > 0) {
                boolean[] newMainGaps = new boolean[minimumMainGaps];
                boolean[] newMatchGaps = new boolean[minimumMainGaps];
                // Prepended gap-gap columns consume no residues, so both start deltas are zero.
                lac.adjustPrefix(0, 0, newMainGaps, newMatchGaps);
            }
        }
        // getLocalAlignment may return null when no match residue survives. realignChild then
        // passes the null to realign, or removes the whole match if this was its only child.
        if (lac.changed) {
            realignChild(sc, matchIndex, childIndex, lac.getLocalAlignment());
        }
        sc.endUndoAndEventBlock();
        return lac.changed;
    }

    /**
     * Returns null when matchRes has no true entry. Callers read null as a child that no longer
     * aligns any match residue.
     */
    private static BasicLocalAlignment createBasicLocalAlignment(int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
        if (ArrayTools.countOccurrences(matchRes, true) == 0) {
            return null;
        } else {
            return CLUSTER_FACTORY.createBasicLocalAlignment(mainStart, mainRes, matchStart, matchRes);
        }
    }

    /**
     * Copies every child except childIndex, which gets the replacement, plus the interior
     * separators. Returns null only when the sole child is replaced by nothing.
     */
    private static Pair<BasicLocalAlignment[], int[]> createSingleChildRealignment(ScatteredLocalAlignment match,
            int childIndex, BasicLocalAlignment replacement) {
        final int childCount = match.getChildLocalAlignmentCount();
        if (replacement == null && childCount == 1) {
            return null;
        }
        BasicLocalAlignment[] blas = new BasicLocalAlignment[childCount];
        // A match with n children has n - 1 interior separators; separator i + 1 marks the
        // boundary after child i.
        int[] separators = new int[blas.length - 1];
        for (int i = 0; i < childCount; i++) {
            if (i == childIndex) {
                blas[i] = replacement;
            } else {
                blas[i] = match.getChildLocalAlignment(i);
            }
            if (i < separators.length) {
                separators[i] = match.getChildLocalAlignmentSeparator(i + 1);
            }
        }
        return Pair.of(blas, separators);
    }

    /**
     * Realigns the match with one child replaced, or removes the match when the replacement is
     * null and the match has only that child.
     */
    private static void realignChild(SequenceCluster sc, int matchIndex, final int childIndex, 
            BasicLocalAlignment replacement) {
        final ScatteredLocalAlignment match = sc.getMatch(matchIndex);
        final Pair<BasicLocalAlignment[], int[]> realignment = 
            createSingleChildRealignment(match, childIndex, replacement);
        if (realignment == null) {
            sc.removeMatch(matchIndex);
        } else {
            sc.realign(matchIndex, realignment.left(), realignment.right());
        }
    }
    
    /**
     * Undo and redo restore no data themselves: both fire a change event on the cluster, and both
     * require the ALIGNMENT_CHANGE_ALIGNMENT permission.
     */
    private static class EventUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = -3067047525598314076L;

        public EventUndo(SequenceCluster contig) {
            super(contig);
        }

        protected void performUndo() throws CannotRedoException {
            final SequenceCluster contig = (SequenceCluster) getObject();
            contig.fireEvent(new SequenceClusterChangedEvent(contig));
        }

        protected void performRedo() throws CannotRedoException {
            final SequenceCluster contig = (SequenceCluster) getObject();
            contig.fireEvent(new SequenceClusterChangedEvent(contig));
        }
        
        protected Permissions getPermissionsForRedo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
        
        protected Permissions getPermissionsForUndo() {
            return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
        }
    }

    /**
     * Print the string version of this cluster on the console
     * 
     * @param sc
     *            the contig to print
     */
    public static void printCluster(final SequenceCluster sc) {
        // Defaults: unaligned ends shown, no conflict row.
        printCluster(sc, true, false);
    }

    /**
     * print the string version of this cluster on the console
     * 
     * @param sc
     *            the contig to print
     * @param showEnds
     *            unaligned residues should be shown
     */
    public static void printCluster(final SequenceCluster sc, final boolean showEnds) {
        printCluster(sc, showEnds, false);
    }

    /**
     * print the string version of this matchlist on the console
     * 
     * @param ml
     *            the matchlist to print
     */
    public static void printMatchList(final MatchList ml) {
        // Unaligned ends are shown by default.
        printMatchList(ml, true);
    }

    /**
     * Prints the match list rows, with unaligned ends in lowercase when showEnds is true.
     */
    public static void printMatchList(final MatchList ml, final boolean showEnds) {
        final AnnotatedSequenceClusterStrings annotatedStrings = getStringsInternal(ml, showEnds);
        printAnnotatedString(annotatedStrings);
    }

    /**
     * Print the string version of this contig on the console.
     * 
     * @param sc
     *            the contig to print
     * @param showEnds
     *            unaligned residues should be shown
     */
    public static void printCluster(final SequenceCluster sc, final boolean showEnds, final boolean includeConflictAnnotations) {
        // Builds the rows with their clip flags, then prints them to standard output.
        final AnnotatedSequenceClusterStrings annotatedStrings = getStringsInternal(sc, showEnds, includeConflictAnnotations);
        printAnnotatedString(annotatedStrings);
    }

    /**
     * Wraps every row into chunks as wide as the first row, ending each chunk but the last with a
     * backslash. It relies on every row's length being a multiple of the first row's: a
     * 200-character row after a 100-character first row prints as two lines.
     */
    private static void printAnnotatedString(final AnnotatedSequenceClusterStrings annotatedStrings) {
        final String[] strings = annotatedStrings.strings;
        int len = strings[0].length();
        for (int i = 0; i < strings.length; i++) {
            int offset = 0;
            while (offset + len < strings[i].length()) {
                System.out.println(getLine(i, strings[i].substring(offset, offset + len), annotatedStrings) + "\\");
                offset += len;
            }
            System.out.println(getLine(i, strings[i].substring(offset, offset + len), annotatedStrings));
        }
        System.out.println();
    }

    /**
     * Adds a '<' or '>' marker to rows clipped at that edge and a space to the others, so columns
     * stay lined up. When no row is clipped on a side, no marker column is added there.
     */
    private static String getLine(final int index, final String line, final AnnotatedSequenceClusterStrings annotatedStrings) {
        final String leftAlignedOffsetString;
        if (annotatedStrings.isClippedAtLeftEdge) {
            leftAlignedOffsetString = annotatedStrings.clippedAtLeftEnd[index] ? "<" : " ";
        } else {
            leftAlignedOffsetString = "";
        }
        final String rightAlignedOffsetString;
        if (annotatedStrings.isClippedAtRightEdge) {
            rightAlignedOffsetString = annotatedStrings.clippedAtRightEnd[index] ? ">" : " ";
        } else {
            rightAlignedOffsetString = "";
        }

        return leftAlignedOffsetString + line + rightAlignedOffsetString;
    }

    /**
     * Returns an array of strings of the elements of this cluster, using the specified show gaps setting.
     * 
     * @param sc
     *            the contig
     * @return an array of strings where the i'th string is the sequence of the i'th SequenceLocator
     */
    public static String[] getStrings(final SequenceCluster sc) {
        // Shows unaligned ends and adds no conflict row.
        return getStrings(sc, true, false);
    }

    /**
     * Returns an array of strings of the elements of this cluster, using the specified show gaps setting.
     * 
     * @param sc
     *            the contig
     * @param showEnds
     *            unaligned residues should be shown
     * @return an array of strings where the i'th string is the sequence of the i'th SequenceLocator
     */
    public static String[] getStrings(final SequenceCluster sc, final boolean showEnds) {
        // Adds no conflict row.
        return getStrings(sc, showEnds, false);
    }

    /**
     * Returns an array of strings of the elements of this cluster, using the specified show gaps setting.
     * 
     * @param sc
     *            the cluster
     * @param showEnds
     *            unaligned residues should be shown
     * @param includeConflicts
     *            the first sequence pointed to by the first SequenceLocator will be the conflict sequence
     * @return an array of strings where the i'th string is the sequence of the i'th SequenceLocator
     */
    public static String[] getStrings(final SequenceCluster sc, final boolean showEnds,
            final boolean includeConflicts) {
        // Drops the clip flags and returns only the text rows.
        return getStringsInternal(sc, showEnds, includeConflicts).strings;
    }

    /**
     * Returns an array of strings of the elements of this matchlist, using the specified show gaps setting.
     * 
     * @param ml matchlist
     * @param includeEnds
     *            unaligned residues should be shown
     * @return an array of strings where the i'th string is the sequence of the i'th SequenceLocator
     */
    public static String[] getStrings(final MatchList ml, final boolean includeEnds) {
        return getStringsInternal(ml, includeEnds).strings;
    }

    /**
     * Row holder filled strictly in order by addString; index is the next free row. The two edge
     * flags record whether any row is clipped on that side.
     */
    private static class AnnotatedSequenceClusterStrings {
        private final String[] strings;
        boolean isClippedAtLeftEdge;
        boolean isClippedAtRightEdge;
        private final boolean[] clippedAtLeftEnd;
        private final boolean[] clippedAtRightEnd;
        private int index;

        /**
         * The row count must be known up front: the arrays are sized once and never grow.
         */
        public AnnotatedSequenceClusterStrings(final int count) {
            strings = new String[count];
            clippedAtLeftEnd = new boolean[count];
            clippedAtRightEnd = new boolean[count];

        }

        /**
         * Flags accumulate with OR, so one clipped row is enough to give every printed row a
         * marker column on that side.
         */
        void addString(final String string, final boolean leftEndClipped, final boolean rightEndClipped) {
            strings[index] = string;
            clippedAtLeftEnd[index] = leftEndClipped;
            clippedAtRightEnd[index] = rightEndClipped;
            isClippedAtLeftEdge |= leftEndClipped;
            isClippedAtRightEdge |= rightEndClipped;
            index++;
        }

        /**
         * Swaps a row together with its clip flags, so the flags keep describing the same text.
         */
        public void swap(final int i, final int j) {
            swap(strings, i, j);
            swap(clippedAtLeftEnd, i, j);
            swap(clippedAtRightEnd, i, j);
        }

        private void swap(final boolean[] booleans, final int i, final int j) {
            final boolean tmp = booleans[i];
            booleans[i] = booleans[j];
            booleans[j] = tmp;
        }

        private static void swap(final String[] strings, final int i, final int j) {
            final String tmp = strings[i];
            strings[i] = strings[j];
            strings[j] = tmp;
        }
    }

    /**
     * showEnds sets the layout. noEndsIndexer, built without ends, tells aligned residues from
     * unaligned ones so fillLine can lowercase the latter.
     */
    private static AnnotatedSequenceClusterStrings getStringsInternal(final SequenceCluster sc, final boolean showEnds,
            final boolean includeConflicts) {
        final MultiIndexer multiIndexer = new SequenceClusterIndexer(sc, showEnds);
        final MultiIndexer noEndsIndexer = new SequenceClusterIndexer(sc, false);

        // Set to 2 when a consensus exists; used below to decide whether the conflict row is
        // moved.
        final int headerSequences = sc.getConsensus() == null ? 1 : 2;

        // One row per sequence locator, plus one for the conflict row when requested.
        final int stringCount = multiIndexer.getSequenceCount(true, true) + (includeConflicts ? 1 : 0);
        final AnnotatedSequenceClusterStrings result = new AnnotatedSequenceClusterStrings(stringCount);
        final int len = multiIndexer.getLength();
        // The conflict row marks the first alignment column of each CONFLICT feature with 'C' and
        // of each RESOLVED_CONFLICT feature with 'R'. Features are read from the consensus if
        // present, else from the main sequence, and an 'R' overwrites a 'C' in the same column.
        if (includeConflicts) {
            final SequenceLocator locator = sc.getConsensus() == null ? ClusterSpecialLocator.MAIN : ClusterSpecialLocator.CONSENSUS;
            final BasicIndexer indexProvider = new DefaultBasicIndexer(multiIndexer, locator, 0);
            final Sequence sequence = multiIndexer.getSequence(locator);
            final char[] conflictChars = new char[len];
            Arrays.fill(conflictChars, ' ');
            for (final Iterator<Feature> it = sequence.getFeatureIterator(FeatureTypes.CONFLICT); it.hasNext(); ) {
                final Feature f = it.next();
                final Region r = RegionTools.convertToAlignmentCoordinates(f.getRegion(), indexProvider);
                final int pos = r.getFirstPos().getMin();
                conflictChars[pos] = 'C';
            }
            for (final Iterator<Feature> it = sequence.getFeatureIterator(FeatureTypes.RESOLVED_CONFLICT); it.hasNext(); ) {
                final Feature f = it.next();
                final Region r = RegionTools.convertToAlignmentCoordinates(f.getRegion(), indexProvider);
                final int pos = r.getFirstPos().getMin();
                conflictChars[pos] = 'R';
            }
            // Added first, so it is row 0 before the optional swap.
            result.addString(new String(conflictChars), false, false);
        }
        addSequenceStrings(multiIndexer, noEndsIndexer, result);

        // swap the conflict line with the first sequence line
        if (headerSequences == 2 && includeConflicts) {
            // With a consensus, the conflict row trades places with the first sequence row and
            // ends up as row 1.
            result.swap(0, 1);
        }
        return result;
    }

    /**
     * Builds the same rows for a match list, without a conflict row.
     */
    private static AnnotatedSequenceClusterStrings getStringsInternal(final MatchList ml, final boolean includeEnds) {
        final MultiIndexer multiIndexer = new MatchListIndexer(ml, includeEnds);
        final MultiIndexer noEndsIndexer = new MatchListIndexer(ml, false);

        final int stringCount = multiIndexer.getSequenceCount(true, true);
        final AnnotatedSequenceClusterStrings result = new AnnotatedSequenceClusterStrings(stringCount);
        addSequenceStrings(multiIndexer, noEndsIndexer, result);
        return result;
    }

    /**
     * Get sequence strings and some clipped at edge annotations.
     * 
     * @param multiIndexer
     * @param noEndsIndexer
     * @param result result annotation holder
     */
    private static void addSequenceStrings(final MultiIndexer multiIndexer, final MultiIndexer noEndsIndexer,
            final AnnotatedSequenceClusterStrings result) {
        // For each locator, a child whose end lies past the alignment length is split into head
        // and tail parts.
        final int len = multiIndexer.getLength();
        for (final Iterator<SequenceLocator> it = multiIndexer.getSequenceLocators(true, true); it.hasNext();) {
            final SequenceLocator locator = it.next();
            final List<SequencePart> parts = new ArrayList<SequencePart>();
            boolean isWrapped = false;
            final int childCount = multiIndexer.getSequenceChildCount(locator);
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                if (len < multiIndexer.getSequenceEnd(locator, childIndex)) {
                    parts.add(SequencePart.headOf(locator, childIndex));
                    parts.add(SequencePart.tailOf(locator, childIndex));
                    isWrapped = true;
                } else {
                    parts.add(SequencePart.valueOf(locator, childIndex));
                }
            }
            final char[] line;
            // All parts share one row of alignment length only when none is split and the children
            // keep a positive minimum distance. Otherwise each part gets its own len-wide segment:
            // 2 parts at len 50 give a 100-character row, which printAnnotatedString shows as two
            // lines.
            if (!isWrapped && 0 < multiIndexer.getMinimumChildDistance(locator)) {
                line = new char[len];
                Arrays.fill(line, ' ');
                for (final SequencePart part : parts) {
                    fillLine(multiIndexer, noEndsIndexer, part, line, 0);
                }
            } else {
                line = new char[len * parts.size()];
                Arrays.fill(line, ' ');
                int offset = 0;
                for (final SequencePart part : parts) {
                    fillLine(multiIndexer, noEndsIndexer, part, line, offset);
                    offset += len;
                }
            }
            // Clip flags are read from the showEnds indexer.
            final boolean leftEndClipped = sequenceClippedAtLeftEdgeOfMultiIndexer(multiIndexer, locator);
            final boolean rightEndClipped = sequenceClippedAtRightEdgeOfMultiIndexer(multiIndexer, locator);
            result.addString(new String(line), leftEndClipped, rightEndClipped);
        }
    }

    /**
     * Writes one part into target at the given offset, only over the part's own column range;
     * other columns keep whatever they already hold.
     */
    private static void fillLine(final MultiIndexer multiIndexer, final MultiIndexer noEndsIndexer, final SequencePart part, final char[] target, final int offset) {
        final Sequence sequence = multiIndexer.getSequence(part.locator());
        final Alphabet alphabet = sequence.getAlphabet();
        final int len = multiIndexer.getLength();
        for (int i = 0; i < len; i++) {
            if (multiIndexer.getSequenceEnd(part) > i && i >= multiIndexer.getSequenceStart(part)) {
                final int index = multiIndexer.getSequencePosition(part, i);
                final int noEndsIndex = noEndsIndexer.getSequencePosition(part, i);
                // A residue placed by both indexers is aligned and keeps its symbol. One placed
                // only when ends are shown is an unaligned end and is lowercased. Any other column
                // in range is a gap and shows '-'.
                if (index >= 0 && noEndsIndex >= 0) {
                    target[offset + i] = alphabet.getSymbol(sequence.getSymbolIndexAt(index)).getCharName();
                } else if (index >= 0) {
                    target[offset + i] = Character.toLowerCase(alphabet
                            .getSymbol(sequence.getSymbolIndexAt(index)).getCharName());
                } else {
                    target[offset + i] = '-';
                }
            }
        }
    }

    /**
     * Each step yields a byte[][] of quality scores for one column; the work is done by
     * ResidueQualityScoreIterator.
     */
    public static MovableObjectIterator<byte[][]> getResidueQualityColumnIterator(final SequenceCluster contig,
            final QualityScoreRetriever qr) {
        return new ResidueQualityScoreIterator(contig, qr);
    }

    /**
     * Describes one child's share of a match edit: the column range [alignStart, alignEnd), the
     * matching match-sequence range [seqStart, seqEnd), and one replacement symbol per column,
     * where negative bytes are gaps. Symbols beyond the column range become extra inserted columns
     * in MatchBuilder.build.
     */
    private static class ReplacementPositionsAndSymbols {
        private int alignStart;
        private int alignEnd;
        private int seqStart;
        private int seqEnd;
        private byte[] replacementSymbols;

        public int getAlignStart() {
            return alignStart;
        }

        public int getAlignEnd() {
            return alignEnd;
        }

        public int getSeqStart() {
            return seqStart;
        }

        public int getSeqEnd() {
            return seqEnd;
        }
                
        /**
         * Returns the new symbols for every position in the match from getAlignStart to getAlignEnd
         * @return The new symbols for every position in the match from getAlignStart to getAlignEnd
         */
        public byte[] getAlignmentSymbols() {
            return replacementSymbols;
        }

        /**
         * All positions are -1 and there are no symbols: the child is untouched, and
         * isOutsideAlignment returns true because the symbols are null.
         */
        private static ReplacementPositionsAndSymbols createNoReplacementReplacementPositionsAndSymbols() {
            final ReplacementPositionsAndSymbols replacementPositionsAndSymbols = new ReplacementPositionsAndSymbols();
            replacementPositionsAndSymbols.alignStart = -1;
            replacementPositionsAndSymbols.alignEnd = -1;
            replacementPositionsAndSymbols.seqStart = -1;
            replacementPositionsAndSymbols.seqEnd = -1;
            replacementPositionsAndSymbols.replacementSymbols = null;
            return replacementPositionsAndSymbols;
        }

        /**
         * The edit lies wholly inside this child, so the symbols are used as given and only the
         * sequence range is derived from the columns.
         */
        private static ReplacementPositionsAndSymbols createInsideReplacementPositionsAndSymbols(final int start, final int end, final byte[] symbols, final int matchIndex, final int childIndex, final BasicIndexer childIndexer) {
            final ReplacementPositionsAndSymbols replacementPositionsAndSymbols = new ReplacementPositionsAndSymbols();
            replacementPositionsAndSymbols.alignStart = start;
            replacementPositionsAndSymbols.alignEnd = end;
            replacementPositionsAndSymbols.replacementSymbols = symbols;
            
            replacementPositionsAndSymbols.seqStart = RegionTools.convertFromAlignmentCoordinates(
                replacementPositionsAndSymbols.getAlignStart(), childIndexer);
            replacementPositionsAndSymbols.seqEnd = RegionTools.convertFromAlignmentCoordinates(
                replacementPositionsAndSymbols.getAlignEnd(), childIndexer);
            return replacementPositionsAndSymbols;
        }

        /**
         * The edit overlaps the child only partly. The column range is clipped to the child, and
         * the symbols for that part are copied into an array pre-filled with -1. With start 5, end
         * 15, 10 symbols and a child over 8 to 20, the range becomes 8 to 15 and symbols[3..9]
         * fill all 7 slots.
         */
        private static ReplacementPositionsAndSymbols createOutsideReplacementPositionsAndSymbols(final int start,
                final int end, final byte[] symbols, final BasicIndexer childIndexer, final int childStart, final int childEnd) {
            final ReplacementPositionsAndSymbols replacementPositionsAndSymbols = new ReplacementPositionsAndSymbols();
            
            replacementPositionsAndSymbols.alignStart = Math.max(start, childStart);
            replacementPositionsAndSymbols.alignEnd = Math.min(end, childEnd);
            replacementPositionsAndSymbols.replacementSymbols = ArrayTools.createFilled(
                replacementPositionsAndSymbols.alignEnd - replacementPositionsAndSymbols.alignStart, (byte) -1);
            // If the clipped range starts past the last symbol, nothing is copied and every column
            // stays a gap.
            if (replacementPositionsAndSymbols.getAlignStart() - start < symbols.length) {
                System.arraycopy(symbols, replacementPositionsAndSymbols
                    .getAlignStart()
                    - start, replacementPositionsAndSymbols.replacementSymbols, 0, Math.min(symbols.length - replacementPositionsAndSymbols.alignStart
                            + start, replacementPositionsAndSymbols.alignEnd - replacementPositionsAndSymbols.alignStart));
            }
            
            replacementPositionsAndSymbols.seqStart = RegionTools.convertFromAlignmentCoordinates(
                replacementPositionsAndSymbols.alignStart, childIndexer);
            replacementPositionsAndSymbols.seqEnd = RegionTools.convertFromAlignmentCoordinates(
                replacementPositionsAndSymbols.alignEnd, childIndexer);
            return replacementPositionsAndSymbols;
        }

        /**
         * Checks only the upper bound, so callers must pass positions at or after alignStart. With
         * alignStart 10 and 4 symbols, columns 10 to 13 are in range.
         */
        public boolean isInRange(int alignPos) {
            return alignPos - getAlignStart() < getAlignmentSymbols().length;
        }
        
        public IntegerIterator getAlignPosIterator() {
            return IteratorTools.getIntegers(alignStart, alignEnd);
        }

        /**
         * True when there is no replacement, or when the replaced sequence range lies wholly after
         * the child's match end or before its match start. A range that just touches the child
         * counts as outside only when the offset there is zero and the bordering column holds a
         * match residue.
         */
        public boolean isOutsideAlignment(final BasicLocalAlignment child) {
            return getAlignmentSymbols() == null || child.getMatchEndPosition() < getSeqStart() || (child.getMatchEndPosition() == getSeqStart() && child.getMatchEndOffset() == 0 && getLastMatchResidue(child)) || (getSeqEnd() < child.getMatchStartPosition() || (getSeqEnd() == child.getMatchStartPosition() && child.getMatchStartOffset() == 0 && getFirstMatchResidue(child)));
        }
        
        private boolean getFirstMatchResidue(BasicLocalAlignment child) {
            return child.getMatchResidues(0, 1)[0];
        }

        private boolean getLastMatchResidue(BasicLocalAlignment child) {
            final int matchLength = child.getMatchLength();
            return child.getMatchResidues(matchLength - 1, matchLength)[0];
        }

        /**
         * Negative symbols are gaps, and columns past the symbol array have no match residue.
         */
        public boolean hasMatchRes(final int alignPos) {
            if (isInRange(alignPos)) {
                return getAlignmentSymbols()[alignPos - getAlignStart()] >= 0;
            }
            return false;
        }
            
        private int getSymbolCount() {
            int symbolCount = 0;
            for (int i = 0; i < replacementSymbols.length; i++) {
                if (0 <= replacementSymbols[i]) {
                    symbolCount++;
                }
            }
            return symbolCount;
        }

        /**
         * Returns the symbols with gaps removed, as they go into the sequence: [3, -1, 2] gives
         * [3, 2].
         */
        public byte[] getNewSymbols() {
            final int symbolCount = getSymbolCount();
            final byte[] newSymbols = new byte[symbolCount];
                            int p = 0;
                            for (int i = 0; i < replacementSymbols.length; i++) {
                                if (0 <= replacementSymbols[i]) {
                                    newSymbols[p] = replacementSymbols[i];
                                    p++;
                                }
                            }
            return newSymbols;
        }

        @Override
        public String toString() {
            return "ReplacementPositionsAndSymbols [alignStart=" + alignStart
                    + ", alignEnd=" + alignEnd + ", seqStart=" + seqStart
                    + ", seqEnd=" + seqEnd + ", replacementSymbols="
                    + Arrays.toString(replacementSymbols) + "]";
        }
    }

    /**
     * Two-step call, addMainResidue(main).alignedToMatchResidue(match), that appends one column to
     * a MatchBuilder.
     */
    private interface MatchAdder {
        void alignedToMatchResidue(boolean hasMatchRes);
    }

    /**
     * Builds the new columns for the edited part of one child, then splices them between the
     * child's untouched leading and trailing columns in createBasicLocalAlignment. build must run
     * before that splice.
     */
    private static class MatchBuilder {
        private final BasicIndexer mainIndexer;
        private final int mainStart;
        private final int mainEnd;
        private final int matchStart;
        private final int matchEnd;
        private final BooleanList newMainResidueList = BooleanCollections.mutableListOf();
        private final BooleanList newMatchResidueList = BooleanCollections.mutableListOf();
        private final ReplacementPositionsAndSymbols replacementPositionsAndSymbols;
        private int insideGap;
        
        /**
         * matchStart and matchEnd are the child columns where the new columns are spliced in;
         * insideGap is how many gap-gap columns go in front of them.
         */
        MatchBuilder(final MultiIndexer multiIndexer, final ReplacementPositionsAndSymbols replacementPositionsAndSymbols,
                final BasicIndexer matchMainIndexer, final BasicIndexer matchMatchIndexer) {
            this.replacementPositionsAndSymbols = replacementPositionsAndSymbols;
            mainIndexer = multiIndexer.getMainIndexer();

            // mainStart and mainEnd are the main-sequence positions at the edit's first and end
            // columns.
            mainStart = positionFor(mainIndexer.getSequencePosition(replacementPositionsAndSymbols.getAlignStart()));
            mainEnd = positionFor(mainIndexer.getSequencePosition(replacementPositionsAndSymbols.getAlignEnd()));

            final int mainStartLastLocalAlignmentPosition = RegionTools.convertLastPosition(mainStart, matchMainIndexer);
            final int mainStartFirstLocalAlignmentPosition = RegionTools.convertFirstPosition(mainStart, matchMainIndexer);
            // insideGap counts the columns between the main residue's column and alignStart. Up to
            // adjustStart of them are kept by moving matchStart right instead; adjustStart is
            // bounded by the difference between the first and last child columns found for
            // mainStart.
            insideGap = replacementPositionsAndSymbols.getAlignStart()
                    - mainIndexer.getAlignmentPosition(mainStart, false);
            final int adjustStart = Math.min(insideGap, Math.max(0, mainStartFirstLocalAlignmentPosition
                    - mainStartLastLocalAlignmentPosition));
            insideGap -= adjustStart;
            matchStart = RegionTools.convertLastPosition(mainStart, matchMainIndexer) + adjustStart;

            final int mainEndLastLocalAlignmentPosition = RegionTools.convertLastPosition(mainEnd, matchMainIndexer);
            final int mainEndFirstLocalAlignmentPosition = RegionTools.convertFirstPosition(mainEnd, matchMainIndexer);
            // The end splice point follows the same rule, but leaves no extra gap columns behind.
            final int adjustEnd = Math.min(replacementPositionsAndSymbols.getAlignEnd()
                    - mainIndexer.getAlignmentPosition(mainEnd, false), Math.max(0,
                    mainEndFirstLocalAlignmentPosition - mainEndLastLocalAlignmentPosition));
            matchEnd = RegionTools.convertLastPosition(mainEnd, matchMainIndexer) + adjustEnd;
            // The splice needs matchStart no greater than matchEnd; otherwise an
            // IllegalStateException is thrown.
            if (matchStart > matchEnd) {
                throw new IllegalStateException("Match start is less than match end!");
            }
        }

        /**
         * Positions in gap columns come back as complements: -6 decodes to 5.
         */
        private int positionFor(final int sequencePosition) {
            return sequencePosition < 0 ? ~sequencePosition : sequencePosition;
        }

        @Override
        public String toString() {
            return "MatchBuilder [mainIndexer=" + mainIndexer + ", mainStart="
                    + mainStart + ", mainEnd=" + mainEnd + ", matchStart="
                    + matchStart + ", matchEnd=" + matchEnd
                    + ", newMainResidueList=" + newMainResidueList
                    + ", newMatchResidueList=" + newMatchResidueList
                    + ", replacementPositionsAndSymbols="
                    + replacementPositionsAndSymbols + "]";
        }
        
        /**
         * Each call returns a fresh adder closing over main, so each pair of calls appends exactly
         * one column.
         */
        MatchAdder addMainResidue(final boolean main) {
            return new MatchAdder() {
                public void alignedToMatchResidue(final boolean match) {
                    newMainResidueList.add(main);
                    newMatchResidueList.add(match);
                }
            };
        }

        private boolean hasMainRes(final int alignPos) {
            final int mainIndex = mainIndexer.getSequencePosition(alignPos);
            return mainIndex >= 0;
        }

        /**
         * Prepends insideGap gap-gap columns, then splices child columns [0, matchStart), the new
         * columns, and [matchEnd, end) before compacting.
         */
        public BasicLocalAlignment createBasicLocalAlignment(final BasicLocalAlignment child, 
                int matchSequenceLengthAdjustment, int matchSequenceLengthDelta) {
            for (int i = 0; i < insideGap; i++) {
                newMainResidueList.add(0, false);
                newMatchResidueList.add(0, false);
            }
            final boolean[] newMainResidues = newMainResidueList.toArray();
            final boolean[] newMatchResidues = newMatchResidueList.toArray();
            final boolean[] startMainResidues = child.getMainResidues(0, matchStart);
            final boolean[] startMatchResidues = child.getMatchResidues(0, matchStart);
            final boolean[] endMainResidues = child.getMainResidues(matchEnd, child.getMatchLength());            
            final boolean[] endMatchResidues = child.getMatchResidues(matchEnd, child.getMatchLength());
            boolean[] tempMainResidues = ArrayTools.concatenate(startMainResidues, newMainResidues, endMainResidues);
            boolean[] tempMatchResidues = ArrayTools.concatenate(startMatchResidues, newMatchResidues, endMatchResidues);
            int currentIndex = tempMainResidues.length;
            boolean insidegap = false;
            // removing gap columns to the right
            if (tempMainResidues.length != tempMatchResidues.length) {
                throw new IllegalArgumentException("tempMainResidues.length != tempMatchResidues.length: " + tempMainResidues.length + " != " + tempMatchResidues.length);
            }
            // Compacts right to left. Columns with any residue stay, and a gap-gap column stays
            // only in a run directly left of a gap-main, residue-match column. Columns (T,T),
            // (F,F), (F,T), (F,F), (T,F) become (T,T), (F,F), (F,T), (T,F).
            for (int i = tempMainResidues.length - 1; i >= 0; i--) {
                if (insidegap || (tempMainResidues[i] || tempMatchResidues[i])) {
                    currentIndex--;
                    tempMainResidues[currentIndex] = tempMainResidues[i];
                    tempMatchResidues[currentIndex] = tempMatchResidues[i];
                }
                insidegap = (insidegap && !tempMainResidues[i] && !tempMatchResidues[i]) || (!tempMainResidues[i] && tempMatchResidues[i]);
            }
            boolean[] mainResidues = ArrayTools.getSubArray(tempMainResidues, currentIndex, tempMainResidues.length);
            boolean[] matchResidues = ArrayTools.getSubArray(tempMatchResidues, currentIndex, tempMatchResidues.length);
            // The match start shifts by adjustment minus delta, which is the length change from
            // earlier children only, since createSequenceModification has already added this
            // child's delta into the adjustment.
            final int newMainStart = Math.min(mainStart, child.getMainStartPosition());
            final int newMatchStart = Math.min(replacementPositionsAndSymbols.getSeqStart(), child
                    .getMatchStartPosition())
                    + matchSequenceLengthAdjustment - matchSequenceLengthDelta;
            
            // Returns null when no match residue survives the compaction.
            return SequenceClusterTools.createBasicLocalAlignment(newMainStart, mainResidues, newMatchStart, matchResidues);
        }

        /**
         * Appends columns in this order: main residues between the child's main end and mainStart
         * as residue-gap, then the edited columns, then any symbols past the column range as
         * gap-main columns, then main residues between mainEnd and the child's main start. Loops
         * with a non-positive count add nothing.
         */
        public void build(final BasicLocalAlignment child) {
            for (int i = 0; i < mainStart - child.getMainEndPosition(); i++) {
                addMainResidue(true).alignedToMatchResidue(false);
            }
            for (final IntegerIterator alignPosIterator = replacementPositionsAndSymbols.getAlignPosIterator(); alignPosIterator.hasNext();) {
                final int alignPos = alignPosIterator.next();
                final boolean hasMainRes = hasMainRes(alignPos);
                final boolean hasMatchRes = replacementPositionsAndSymbols.hasMatchRes(alignPos);
                
                // Columns empty in both sequences are kept as gap-gap columns only while the
                // symbol array still covers them.
                if (hasMainRes || hasMatchRes) {
                    addMainResidue(hasMainRes).alignedToMatchResidue(hasMatchRes);
                } else if (replacementPositionsAndSymbols.isInRange(alignPos)) { 
                    addMainResidue(false).alignedToMatchResidue(false);
                }
            }
            // With alignStart 10, alignEnd 12 and 4 symbols, the loop above produced columns 10
            // and 11, and symbols 2 and 3 now add two more columns with a main gap.
            for (int i = replacementPositionsAndSymbols.getAlignEnd() - replacementPositionsAndSymbols.getAlignStart(); i < replacementPositionsAndSymbols.getAlignmentSymbols().length; i++) {
                addMainResidue(false).alignedToMatchResidue(0 <= replacementPositionsAndSymbols.getAlignmentSymbols()[i]);
            }
            for (int i = 0; i < child.getMainStartPosition() - mainEnd; i++) {
                addMainResidue(true).alignedToMatchResidue(false);
            }
        }
    }
    /**
     * This class simply collects all the {@link SequenceModification}s that has been made.
     */
    private static final class ModificationCollector {
        private final ScatteredLocalAlignment match; 
        private final BasicLocalAlignment[] replacements; 
        private final int[] separators;
        private final SequenceModification[] modifications;
        private final SequenceCluster contig;
        private final MatchAccess matchAccess;
        private int matchSequenceLengthAdjustment;
        private int matchSequenceLengthDelta;

        /**
         * Constructor
         * @param contig
         * @param matchAccess
         * @param multiIndexer
         */
        public ModificationCollector(final SequenceCluster contig, final MatchAccess matchAccess, final MultiIndexer multiIndexer) {
            // separators starts as the match's interior separators and is shifted as the sequence
            // length changes.
            this.contig = contig;
            this.matchAccess = matchAccess;
            match = matchAccess.getMatch();
            final int childCount = match.getChildLocalAlignmentCount();
            replacements = new BasicLocalAlignment[childCount];
            separators = new int[childCount - 1];
            modifications = new SequenceModification[childCount];
            for (int i = 0; i < separators.length; i++) {
                separators[i] = match.getChildLocalAlignmentSeparator(i + 1);
            }
        }

        /**
         * Creates the {@link SequenceModification} used to undo the change.
         * @param replacementPositionsAndSymbols
         * @param childIndex
         */
        private void createSequenceModification(final ReplacementPositionsAndSymbols replacementPositionsAndSymbols, final int childIndex) {
            // Old symbols come from the unedited sequence, but the modification's coordinates are
            // shifted by earlier children's length changes, because modifications are applied in
            // order. If child 0 turned 4 symbols into 2, a child 1 range of 20 to 25 is recorded
            // as 18 to 23.
            final byte[] newSymbols = replacementPositionsAndSymbols.getNewSymbols();
            final BasicSequence bs = match.getBasicSequence();
            final byte[] oldSymbols = bs.getSymbols(replacementPositionsAndSymbols.getSeqStart(), replacementPositionsAndSymbols.getSeqEnd());
            matchSequenceLengthDelta = newSymbols.length - oldSymbols.length;
            modifications[childIndex] = new SequenceModification(replacementPositionsAndSymbols.getSeqStart()
                         + matchSequenceLengthAdjustment, replacementPositionsAndSymbols.getSeqEnd()
                         + matchSequenceLengthAdjustment, oldSymbols, newSymbols);
            matchSequenceLengthAdjustment += matchSequenceLengthDelta;
            if (childIndex < separators.length) {
               // The separator after this child moves by the total change, including this child's
               // own.
               separators[childIndex] += matchSequenceLengthAdjustment;
            }
        }

        /**
         * Set the replacement for the match.
         * @param seqEnd
         * @param childIndex
         */
        public void setSimpleReplacement(final int seqEnd, final int childIndex) {
            // Keeps the child's columns and only shifts its match start. The latest delta is left
            // out when the edited range ends after the child's match start. A child with no
            // replacement has seqEnd -1, so it takes the whole adjustment.
            final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
            final BasicLocalAlignment replacement = createBasicLocalAlignment(child.getMainStartPosition(),
                    child.getMainResidues(0, child.getMatchLength()), child
                            .getMatchStartPosition()
                            + matchSequenceLengthAdjustment
                            + (seqEnd <= child.getMatchStartPosition() ? 0 : -matchSequenceLengthDelta), child
                            .getMatchResidues(0, child.getMatchLength()));
            replacements[childIndex] = replacement;
        }

        /**
         * Set the replacement for the match.
         * @param matchBuilder
         * @param childIndex
         */
        public void setReplacement(final MatchBuilder matchBuilder, final int childIndex) {
            // A null replacement means the child kept no match residue, so its whole sequence
            // segment is deleted instead. The separator shift recorded earlier is undone, and the
            // segment between the child's separators is recorded for removal at coordinates
            // shifted by earlier children. The adjustment becomes that base minus the segment
            // length: for a segment 30 to 50 with base -2, the modification covers 28 to 48 and
            // the adjustment becomes -22.
            final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
            replacements[childIndex] = matchBuilder.createBasicLocalAlignment(child, matchSequenceLengthAdjustment, matchSequenceLengthDelta);
            if (replacements[childIndex] == null) {
                // zero-length child
                if (childIndex < separators.length) {
                    separators[childIndex] -= matchSequenceLengthAdjustment;
                }
                final int baseAdjustment = matchSequenceLengthAdjustment - matchSequenceLengthDelta;
                final int adjustedChildStart = match.getChildLocalAlignmentSeparator(childIndex) + baseAdjustment;
                final int adjustedChildEnd = match.getChildLocalAlignmentSeparator(childIndex + 1) + baseAdjustment;
                
                final BasicSequence bs = match.getBasicSequence();
                final byte[] oldSymbols = bs.getSymbols(match.getChildLocalAlignmentSeparator(childIndex), match.getChildLocalAlignmentSeparator(childIndex + 1));
                modifications[childIndex] = new SequenceModification(adjustedChildStart, adjustedChildEnd,
                    oldSymbols, new byte[0]);
                matchSequenceLengthAdjustment = baseAdjustment - oldSymbols.length;
        
                if (childIndex < separators.length) {
                    separators[childIndex] += matchSequenceLengthAdjustment;
                }
            }
        }

        /**
         * Performs the changes to the match sequence and updates the match. 
         * @param modificationCallback
         */
        private void performModifications(final ModificationCallback modificationCallback) {
            // When every child is null the match is removed. The exception is the cluster's only
            // match, which is kept unedited and a warning is logged.
            final int removedChildren = ArrayTools.countOccurrences(replacements, null);
            if (removedChildren == replacements.length) {
                if (contig.getMatchCount() > 1) {
                    matchAccess.remove();
                } else {
                    LOGGER.warn("Cannot remove the last match from a cluster!");
                }
            } else {
                // Modifications run in child order, matching the coordinate shifts computed
                // earlier. A bare BasicSequence is edited directly only when undo is off and the
                // match has no full Sequence; otherwise the Sequence is edited and, when undoable,
                // the change is reported to the callback.
                final boolean undoable = contig.shouldUndo();
                for (final SequenceModification modification : modifications) {
                    if (modification != null) {
                        final byte[] newSymbols = modification.newSymbols.toArray();
                        if (!undoable && !match.hasSequence()) {
                            final BasicSequence bs = match.getBasicSequence();
                            bs.replaceSymbols(newSymbols, modification.start, modification.end);
                        } else {
                            final Sequence sequence = match.getSequence();
                            sequence.replaceSymbols(newSymbols, modification.start, modification.end);
                            if (undoable) {
                                modificationCallback.sequenceModified(sequence, modification);
                            }
                        }
                    }
                }
                // Realigns only after the symbols change, so the new child positions refer to the
                // edited sequence.
                matchAccess.realign(replacements, separators);
            }
        }

        /**
         * @param childIndex the index of the current child in the match
         * @return a BasicIndexer
         */
        public BasicIndexer createLocalAlignmentMainIndexer(int childIndex) {
            // The main indexer for a child reads the cluster's current main sequence.
            return new LocalAlignmentMainIndexer(match, childIndex, contig.getMainSequence());
        }
        
        /**
         * @param childIndex the index of the current child in the match
         * @return a BasicIndexer
         */
        public BasicIndexer createLocalAlignmentMatchIndexer(int childIndex) {
            return new LocalAlignmentMatchIndexer(match, childIndex);
        }
    }
    
    /**
     * start and end are global alignment columns. A negative childIndex edits every child the
     * range reaches; otherwise only that child is edited.
     */
    public static void replaceMatchSymbols(final SequenceCluster contig,
            final MatchAccess matchAccess, final int childIndex, final int start, final int end,
            final byte[] symbols, final MultiIndexer multiIndexer,
            final ModificationCallback modificationCallback) {
        // Nothing happens when the range misses the match entirely.
        if (outside(multiIndexer, matchAccess, start, end)) {
            return;
        }
        final ModificationCollector modificationCollector = new ModificationCollector(contig, matchAccess, multiIndexer);

        final ScatteredLocalAlignment match = matchAccess.getMatch();
        for (int currentChildIndex = 0; currentChildIndex < match.getChildLocalAlignmentCount(); currentChildIndex++) {
            final int matchIndex = matchAccess.getIndex();
            final SequenceLocator locator = IndexSequenceLocator.valueOf(matchIndex);
            final BasicLocalAlignment childLocalAlignment = match.getChildLocalAlignment(currentChildIndex);
            final int matchStartOffset = childLocalAlignment.getMatchStartOffset();
            final BasicIndexer childIndexer = new DefaultBasicIndexer(multiIndexer, locator, currentChildIndex);
            // A child with a nonzero start offset has its start column widened left by offset - 1
            // columns.
            final int childStart = childIndexer.getSequenceStart() - (matchStartOffset == 0 ? 0 : matchStartOffset - 1);
            final int childEnd = childIndexer.getSequenceEnd();
            final ReplacementPositionsAndSymbols replacementPositionsAndSymbols;
            // Ranges that only touch the child count as disjoint, unless start equals end, which
            // lets an insertion at a child boundary through. With childEnd 20, start 20 and end 25
            // the child is skipped, while start = end = 20 counts as inside.
            if ((0 <= childIndex && currentChildIndex != childIndex) || childEnd < start || (childEnd == start && start != end)
                    || end < childStart || (end == childStart && start != end)) {
                replacementPositionsAndSymbols = ReplacementPositionsAndSymbols
                        .createNoReplacementReplacementPositionsAndSymbols(); //not interested in this child
            } else if (childStart <= start && end <= childEnd) {
                replacementPositionsAndSymbols = ReplacementPositionsAndSymbols
                        .createInsideReplacementPositionsAndSymbols(start, end, symbols, matchIndex, 
                            currentChildIndex, childIndexer);
            } else {
                replacementPositionsAndSymbols = ReplacementPositionsAndSymbols
                        .createOutsideReplacementPositionsAndSymbols(start, end, symbols, childIndexer, childStart,
                                childEnd);
            }
            
            // Only record a sequence modification for a child that is affected
            if (replacementPositionsAndSymbols.getAlignmentSymbols() != null) {
                modificationCollector.createSequenceModification(replacementPositionsAndSymbols, currentChildIndex);
            }
            final BasicLocalAlignment child = match.getChildLocalAlignment(currentChildIndex);
            // Children the edit does not reach keep their columns and are only shifted; the others
            // are rebuilt by MatchBuilder.
            if (replacementPositionsAndSymbols.isOutsideAlignment(child)) {
                modificationCollector.setSimpleReplacement(replacementPositionsAndSymbols.getSeqEnd(),
                    currentChildIndex);
            } else {
                // MatchBuilder takes the child's main and match indexers from the collector to
                // find its splice columns.
                final MatchBuilder matchBuilder = new MatchBuilder(multiIndexer,
                        replacementPositionsAndSymbols, 
                        modificationCollector.createLocalAlignmentMainIndexer(currentChildIndex), 
                        modificationCollector.createLocalAlignmentMatchIndexer(currentChildIndex));
                matchBuilder.build(child);
                modificationCollector.setReplacement(matchBuilder, currentChildIndex);
            }
        }
        // Applied once, after every child has been processed.
        modificationCollector.performModifications(modificationCallback);
    }

    /**
     * Applies the same touching-counts-as-disjoint rule as the per-child test, to the match's
     * whole column range.
     */
    private static boolean outside(final MultiIndexer multiIndexer, final MatchAccess matchAccess, final int start,
            final int end) {
        final int matchIndex = matchAccess.getIndex();
        final SequenceLocator locator = IndexSequenceLocator.valueOf(matchIndex);
        final int matchStartOffset = matchAccess.getMatch().getMatchStartOffset();
        final int matchRangeStart = multiIndexer.getSequenceStart(locator) - (matchStartOffset == 0 ? 0 : matchStartOffset - 1);
        final int matchRangeEnd = multiIndexer.getSequenceEnd(locator);
        return matchRangeEnd < start || (matchRangeEnd == start && start != end) || end < matchRangeStart
                || (end == matchRangeStart && start != end);
    }

    /**
     * Replace the selected part of the match sequence with the given bytes.
     * 
     * @param contig
     * @param sl
     * @param start
     * @param end
     * @param symbols
     * @param multiIndexer
     * @param modificationCallback
     */
    public static void replaceMatchSymbols(final SequenceCluster contig, final SequenceLocator sl, final int start,
            final int end, final byte[] symbols, final MultiIndexer multiIndexer,
            final ModificationCallback modificationCallback) {
        // childIndex -1 selects every child.
        replaceMatchSymbols(contig, createMatchAccess(contig, ((IndexSequenceLocator) sl).getIndex()), -1, start, end,
                symbols, multiIndexer, modificationCallback);
    }

    public static void replaceMatchSymbols(final SequenceCluster contig, final SequenceLocator sl,
            final int childIndex, final int start, final int end, final byte[] symbols,
            final MultiIndexer multiIndexer, final ModificationCallback modificationCallback) {
        replaceMatchSymbols(contig, createMatchAccess(contig, ((IndexSequenceLocator) sl).getIndex()), childIndex,
                start, end, symbols, multiIndexer, modificationCallback);
    }
    /**
     * Replaces the symbols in the main sequence along with the alignment positions to match

     */
    public static void replaceMainSymbols(final SequenceCluster sc, final int startMainAlignPos, final int endMainAlignPos,
            final byte[] symbols, final MultiIndexer ai) {
        // Reports no modifications for undo.
        replaceMainSymbols(sc, startMainAlignPos, endMainAlignPos, symbols, ai, NullModificationCallback.INSTANCE);
    }

    /**
     * Replaces the symbols in the main sequence along with the alignment positions to match
     *
     */
    public static void replaceMainSymbols(final SequenceCluster sc, final int startMainAlignPos, final int endMainAlignPos,
            final byte[] symbols, final MultiIndexer multiIndexer, final ModificationCallback modificationCallback) {
        // Alignment columns are converted to main positions first, because the RefMap and the
        // recorded modification use sequence coordinates.
        final BasicIndexer mainIndexer = new DefaultBasicIndexer(multiIndexer, ClusterSpecialLocator.MAIN, 0);
        final int startMainSeqPos = RegionTools.convertFromAlignmentCoordinates(startMainAlignPos, mainIndexer);
        final int endMainSeqPos = RegionTools.convertFromAlignmentCoordinates(endMainAlignPos, mainIndexer);

        // Examine how many gaps were located before or after the region to be
        // changed and count them
        final int startMainAlignPosLast = RegionTools.convertLastPosition(startMainSeqPos, mainIndexer);
        final int startMainAlignPosFirst = RegionTools.convertFirstPosition(startMainSeqPos, mainIndexer);
        // maxPreservedGapsAtStart is the difference between the first and last columns found for
        // the start residue, and prefixedPreservedGaps is the part of it before startMainAlignPos.
        // Leading gap symbols raise the count up to the maximum: with first 12, last 10 and
        // startMainAlignPos 11, the counts are 2 and 1, and two leading gap symbols bring it to 2.
        final int maxPreservedGapsAtStart = startMainAlignPosFirst - startMainAlignPosLast;
        final int prefixedPreservedGaps = startMainAlignPos - startMainAlignPosLast;
        int preservedGapsAtStart = prefixedPreservedGaps;
        for (int i = 0; i < symbols.length
                && symbols[i] < 0
                && preservedGapsAtStart < maxPreservedGapsAtStart; i++, preservedGapsAtStart++) {
            // Skip any gaps in the start of new symbols
        }

        // Builds a gap-free copy of the symbols, recorded as the modification's new symbols.
        int symbolCount = 0;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i] >= 0) {
                symbolCount++;
            }
        }
        final byte[] newSymbols = new byte[symbolCount];
        for (int i = 0, p = 0; i < symbols.length; i++) {
            if (symbols[i] >= 0) {
                newSymbols[p] = symbols[i];
                p++;
            }
        }

        final Sequence mainSequence = sc.getMainSequence();
        // refMap gets one entry per old main position and is filled by createRefMap from the old
        // and new column flags of the edited range. preservedGaps counts gap columns to keep per
        // position.
        final int[] refMap = new int[mainSequence.getLength()];
        final MapOfCounts<Integer> preservedGaps = MapOfCounts.createEmpty();
        final boolean[] oldAlignedSymbols = new boolean[endMainAlignPos - startMainAlignPos];

        for (int index = startMainAlignPos; index < endMainAlignPos; index++) {
            oldAlignedSymbols[index - startMainAlignPos] = mainIndexer.getSequencePosition(index) >= 0;
        }
        final BooleanIterator oldAlignedResidues = IteratorTools.getBooleanIterator(oldAlignedSymbols);
        final BooleanIterator newAlignedResidues = SequenceClusterConflictTools.createResidueIterator(symbols);
        SequenceClusterConflictTools.createRefMap(startMainSeqPos, oldAlignedResidues, newAlignedResidues, refMap,
                preservedGaps);
        // The start's preserved gaps are stored under the complement of the start position.
        preservedGaps.put(~startMainSeqPos, preservedGapsAtStart);
        final byte[] oldSymbols;
        // Old symbols are read before the main sequence changes, and only when undo is on.
        if (sc.shouldUndo()) {
            oldSymbols = mainSequence.getSymbols(startMainSeqPos, endMainSeqPos);
        } else {
            oldSymbols = null;
        }
        // The main sequence changes first; updateMatches then moves every child through refMap.
        SequenceClusterConflictTools.changeMainSequence(mainSequence, startMainSeqPos, symbols, refMap, null);
        if (sc.shouldUndo()) {
            modificationCallback.sequenceModified(mainSequence, new SequenceModification(startMainSeqPos,
                    endMainSeqPos, oldSymbols, newSymbols));
        }
        updateMatches(sc, new RefMap(refMap, preservedGaps));
    }
    /**
     * Replaces the symbols in any sequence of a contig while modifying the
     * GlobalAlignment/LocalAlignments-vectors corresponding to the changes.
     *
     * @param cluster The Contig
     * @param sl SequenceLocator for the sequence to be modified
     * @param childIndex index of the child to change, or negative for all children
     * @param start start index of range to be replaced
     * @param end end index of range to be replaced
     * @param symbols symbols to replace the original symbols
     * @return which kind of deletion the change caused
     */
    public static Deletion replaceSymbols(final SequenceCluster cluster, final SequenceLocator sl,
            final int childIndex, final int start, final int end, final byte[] symbols,
            final MultiIndexer multiIndexer, final ModificationCallback modificationCallback) {
        
        // Consensus edits are handed to SequenceClusterConsensusTools and always report no
        // deletion.
        if (sl == ClusterSpecialLocator.CONSENSUS) {
            SequenceClusterConsensusTools.replaceConsensusSymbols(cluster, start, end, symbols, modificationCallback);
            return Deletion.NONE;
        } else {
            if (sl == ClusterSpecialLocator.MAIN) {
                // Main symbols cannot change while a consensus exists; an IllegalStateException is
                // thrown instead.
                if (cluster.getConsensus() != null) {
                    throw new IllegalStateException("Cannot change main sequence symbols when consensus is present");
                }
                
                int startMainSequencePosition = multiIndexer.getMainIndexer().getSequencePosition(start);                
                // A gap column decodes to the residue before it: -8 gives ~(-8) - 1 = 6.
                if (startMainSequencePosition < 0) {
                    startMainSequencePosition = ~startMainSequencePosition - 1;
                }
                
                replaceMainSymbols(cluster, start, end, symbols, multiIndexer, modificationCallback);

                // The affected main range runs from that residue over the non-gap symbols: with
                // start 6 and 5 symbols, 2 of them gaps, it ends at 9. Both ends are converted
                // back to columns after the edit.
                final int gapsInSymbols = ArrayTools.countOccurrences(symbols, (byte) -1);
                
                //compute variables to updateConflictAnnotations 
                final int effectEndInMainSequencePosition = startMainSequencePosition + (symbols.length - gapsInSymbols);
                final GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
                
                final int effectStart = globalAlignment.getAlignmentPositionMain(false, startMainSequencePosition, false);
                final int effectEnd = globalAlignment.getAlignmentPositionMain(false, effectEndInMainSequencePosition, true);
                
                SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, effectStart, effectEnd, ConflictResolutionMode.FOLLOW_MAIN);
                return Deletion.NONE;
            } else {

                // Keep track of what the length of the match was before the change, and what it's current location
                // is
                final int matchIndex = ((IndexSequenceLocator) sl).getIndex();
                final GlobalAlignment globalAlignment = cluster.getGlobalAlignment();
                
                // Snapshot taken before the edit, so the affected range and the kind of deletion
                // can be judged afterwards.
                final int matchCountBefore = cluster.getMatchCount();
                final int childCountBefore = globalAlignment.getMatchChildCount(matchIndex);
                final int alignmentLengthBefore = globalAlignment.getLength(true);
                final int matchStartBefore = globalAlignment.getMatchStart(true, matchIndex);
                final int matchEndBefore = globalAlignment.getMatchEnd(true, matchIndex);
                final byte[] alignedSymbolsBefore;
                // Old aligned symbols are captured only for single-child matches. They let a plain
                // same-length substitution limit the affected range to [start, end).
                if (globalAlignment.getMatchChildCount(matchIndex) == 1) {
                    alignedSymbolsBefore = IndexerTools.getAlignedSymbols(start, end, multiIndexer.getSequence(sl)
                            .getSymbolIterator(), new DefaultBasicIndexer(multiIndexer, sl, 0));
                } else {
                    alignedSymbolsBefore = null;
                }
                Deletion deletion = Deletion.NONE;
                replaceMatchSymbols(cluster, sl, childIndex, start, end, symbols, multiIndexer, modificationCallback);

                // effectStart and end are the interval in global alignment coordinates affected by the change
                final GlobalAlignment globalAlignment2 = cluster.getGlobalAlignment();
                final int effectStart;
                final int effectEnd;
                final int alignmentLengthAfter = globalAlignment2.getLength(false);
                // Fewer matches means this match was removed, so the affected range is its old
                // span clipped to the new alignment length.
                if (cluster.getMatchCount() < matchCountBefore) {
                    effectStart = Math.min(alignmentLengthAfter, matchStartBefore);
                    effectEnd = Math.min(alignmentLengthAfter, matchEndBefore);
                    deletion = Deletion.MATCH_DELETED;
                } else {
                    final int childCountAfter = globalAlignment2.getMatchChildCount(matchIndex);
                    if (childCountAfter < childCountBefore) {
                        deletion = Deletion.CHILD_DELETED;
                    }
                    final ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
                    final int matchStartOffset = match.getMatchStartOffset();
                    // The new start is widened left by offset - 1 for a nonzero start offset and
                    // floored at 0.
                    final int matchStartAfter = Math.max(0, globalAlignment2.getMatchStart(true, matchIndex)
                            - (matchStartOffset == 0 ? 0 : matchStartOffset - 1));
                    final int matchEndAfter = globalAlignment2.getMatchEnd(true, matchIndex);
                    // Only [start, end) is affected when the alignment length is unchanged, the
                    // symbols replace exactly end - start columns, and neither old nor new symbols
                    // contain gaps. Otherwise the range is the union of the old and new match
                    // spans, clipped to the new length.
                    if (alignmentLengthBefore == alignmentLengthAfter && symbols.length == end - start
                            && alignedSymbolsBefore != null
                            && 0 > ArrayTools.indexOf(symbols, (byte) -1)
                            && 0 > ArrayTools.indexOf(alignedSymbolsBefore, (byte) -1)) {
                        effectStart = start;
                        effectEnd = end;
                    } else {
                        effectStart = Math.min(alignmentLengthAfter,
                                Math.min(matchStartBefore, matchStartAfter));
                        effectEnd = Math.min(alignmentLengthAfter,
                                Math.max(matchEndBefore, matchEndAfter));
                    }
                }
                // Without a consensus, the main sequence and conflict annotations are refreshed:
                // over the whole alignment for circular clusters, otherwise only over the affected
                // range. With a consensus, only the consensus is updated.
                if (cluster.getConsensus() == null) {
                    if (cluster.isCircular()) {
                        SequenceClusterConflictTools.updateExistingMainSequence(cluster, 0, globalAlignment2.getLength(true));
                        SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster);
                    } else {
                        SequenceClusterConflictTools.updateExistingMainSequence(cluster, effectStart, effectEnd);
                        final GlobalAlignment globalAlignment3 = cluster.getGlobalAlignment();
                        // The main sequence update can change the alignment length, so the range
                        // is clipped again and skipped when empty.
                        final int effectStart2 = Math.min(effectStart, effectEnd);
                        final int effectEnd2 = Math.min(globalAlignment3.getLength(false), effectEnd);
                        if (effectStart2 < effectEnd2) {
                            SequenceClusterConflictTools.updateExistingConflictAnnotations(cluster, effectStart2, effectEnd2);
                        }
                    }
                } else {
                    if (cluster.isCircular()) {
                        SequenceClusterConsensusTools.updateConsensus(cluster, 0, cluster.getGlobalAlignment().getLength(true));
                    } else {
                        SequenceClusterConsensusTools.updateConsensus(cluster, effectStart, effectEnd);
                    }
                }
                return deletion;
            }
        }
    }

    public static Deletion replaceSymbols(final SequenceCluster cluster, final SequenceLocator sl,
            final int start, final int end, final byte[] symbols, final MultiIndexer multiIndexer,
            final ModificationCallback modificationCallback) {
        return replaceSymbols(cluster, sl, -1, start, end, symbols, multiIndexer, modificationCallback);
    }    

    /**
     * No activity is passed, and an InterruptedException surfaces as an AssertionError.
     */
    public static DoubleInt updateMatches(final SequenceCluster contig, final RefMap refMap) {
        try {
            return updateMatches(contig, refMap, null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Index -2 selects the consensus's local alignment. realign and remove act on the cluster by
     * index.
     */
    private static MatchAccess createMatchAccess(final SequenceCluster contig, final int index) {
        return new MatchAccess() {
            public int getIndex() {
                return index;
            }

            public ScatteredLocalAlignment getMatch() {
                // index -2 denotes the consensus
                return index == -2 ?
                    contig.getConsensus().getLocalAlignment() : contig.getMatch(index);
           }

            public void realign(BasicLocalAlignment[] childAlignments, int[] childSeparators) {
                contig.realign(index, childAlignments, childSeparators);
            }

            public void remove() {
                contig.removeMatch(index);
            }
            
            public String toString() {
                return "Anonymous MatchAccess in " + SequenceClusterTools.class.getSimpleName() + " index = '" + index + "'";
            } 
        };
    }
    
    /**
     * Update all the matches in a contig.
     *
     * @param contig Contig to be updated
     * @param refMap maps indices in unaligned old refseq to new unaligned refseq
     * @param pm the activity used while modifying the matches
     * @return the range of main sequence positions that needs recalculation, or null
     */
    public static DoubleInt updateMatches(final SequenceCluster contig, final RefMap refMap,
            final Activity pm) throws InterruptedException {
        // With undo on, each match's children and separators are saved before it changes and
        // per-match undo is suppressed; a single edit for the whole update is posted afterwards.
        final boolean shouldUndo = contig.shouldUndo();
        final List<BasicLocalAlignment[]> undoAlignments;
        final List<int[]> undoSeparators;
        if (shouldUndo) {
            undoAlignments = CreateList.of();
            undoSeparators = CreateList.of();
            contig.startNoUndoBlock();
        } else {
            undoAlignments = null;
            undoSeparators = null;
        }
        // Union of all ranges that need recalculation; null when no match reports one.
        final SingleReference<DoubleInt> result = new SingleReference<DoubleInt>(null);
        try {
            contig.modifyMatches(new MatchModifier() {
                public void modifyMatch(MatchAccess matchAccess) {
                    if (shouldUndo) {
                        final ScatteredLocalAlignment oldMatch = matchAccess.getMatch();
                        undoAlignments.add(getChildLocalAlignments(oldMatch));
                        undoSeparators.add(oldMatch.getChildLocalAlignmentSeparators());
                    }
                    final DoubleInt recalcRange = updateMatch(contig, refMap, matchAccess);
                    if (recalcRange != null) {
                        result.r = extendRange(result.r, recalcRange.n1, recalcRange.n2);
                    }
                }
            }, 0, contig.getMatchCount(), pm);
        } finally {
            // The no-undo block closes even when modifyMatches throws.
            if (shouldUndo) {
                contig.endNoUndoBlock();
            }
        }
        if (shouldUndo) {
            contig.postEdit(new ClcUndoableEdit(contig) {
                private static final long serialVersionUID = 1800862708123007690L;

                // Undo and redo run the same swap: each match is realigned to the saved layout
                // while its current layout replaces the saved one, so running it again reverses
                // it. Matches must come back in the same count and order.
                private void perform() throws InterruptedException {
                    final ListIterator<BasicLocalAlignment[]> alignmentsIt = undoAlignments.listIterator();
                    final ListIterator<int[]> seperatorsIt = undoSeparators.listIterator();
                    contig.modifyMatches(new MatchModifier() {
                        public void modifyMatch(final MatchAccess matchAccess) {
                            final BasicLocalAlignment[] oldAlignment = alignmentsIt.next();
                            final int[] oldSeperator = seperatorsIt.next();
                            final ScatteredLocalAlignment currentMatch = matchAccess.getMatch();
                            alignmentsIt.set(getChildLocalAlignments(currentMatch));
                            seperatorsIt.set(currentMatch.getChildLocalAlignmentSeparators());
                            matchAccess.realign(oldAlignment, oldSeperator);
                        }
                    }, 0, contig.getMatchCount(), NullActivity.INSTANCE);
                }

                protected void performUndo() throws CannotUndoException {
                    try {
                        perform();
                    } catch (InterruptedException e) {
                        throw new CannotUndoException();
                    }
                }

                protected void performRedo() throws CannotRedoException {
                    try {
                        perform();
                    } catch (InterruptedException e) {
                        throw new CannotUndoException();
                    }
                }
            });
        }
        return result.r;
    }

    /**
     * Copies the child references into a new array, in child order.
     */
    private static BasicLocalAlignment[] getChildLocalAlignments(final ScatteredLocalAlignment match) {
        final BasicLocalAlignment[] bla = new BasicLocalAlignment[match.getChildLocalAlignmentCount()];
        for (int childIndex = 0; childIndex < bla.length; childIndex++) {
            bla[childIndex] = match.getChildLocalAlignment(childIndex);
        }
        return bla;
    }

    /**
     * Separators are copied unchanged, and each child is rebuilt against the new main positions by
     * getChildMatchUpdate.
     */
    public static DoubleInt updateMatch(final SequenceCluster contig, final RefMap refMapHolder,
         final MatchAccess matchAccess) {
        final int[] refMap = refMapHolder.map;
        final ScatteredLocalAlignment match = matchAccess.getMatch();

        final int childCount = match.getChildLocalAlignmentCount();
        final BasicLocalAlignment[] replacements = new BasicLocalAlignment[childCount];
        final int[] separators = new int[childCount - 1];
        int lengthAdjust = 0;
        DoubleInt collateralChanges = null;
        for (int i = 0; i < childCount; i++) {
            final BasicLocalAlignment oldChild = match.getChildLocalAlignment(i);
            int childEnd = match.getChildLocalAlignmentSeparator(i + 1);
            replacements[i] = getChildMatchUpdate(refMapHolder, matchAccess, i, lengthAdjust);
            if (i < separators.length) {
                separators[i] = childEnd;
            }
            // Every child must survive a main-sequence edit; a null replacement throws.
            if (replacements[i] == null) {
                throw new RuntimeException("Updates should not lead to matches being removed");
            } else {
                final IntegerIterator mainIt = oldChild.getMainSequencePositionIterator();
                final int mainEnd = oldChild.getMainEndPosition();
                // When a main residue aligned in the old child was deleted (a negative refMap
                // entry), a range is marked for recalculation. It runs from the mapped old start
                // to the mapped old end, widened to the new child's span.
                for (int mainPos = oldChild.getMainStartPosition(); mainPos < mainEnd; mainPos++) {
                    boolean wasGapBefore = mainIt.next() < 0;
                    if (refMap[mainPos] >= 0 || wasGapBefore) {
                        continue;
                    }
                    // a main residue aligned to this child no longer exists
                    int newMainForOldStart = refMap[oldChild.getMainStartPosition()];
                    // The main end can equal the map length, so the index is clamped to the last
                    // entry.
                    int newMainForOldEnd = refMap[Math.min(refMap.length - 1, oldChild.getMainEndPosition())];
                    if (newMainForOldStart < 0) {
                        newMainForOldStart = ~newMainForOldStart;
                    }
                    if (newMainForOldEnd < 0) {
                        newMainForOldEnd = ~newMainForOldEnd;
                    }
                    collateralChanges = extendRange(collateralChanges,
                            Math.min(newMainForOldStart, replacements[i].getMainStartPosition()),
                            Math.max(newMainForOldEnd, replacements[i].getMainEndPosition()));
                    break;
                }
                // extend match end if local alignment is sharing part of the reference
                // (ends where another ends) 
                if (oldChild.getMatchEndOffset() == 0 && replacements[i].getMatchEndOffset() > 0 && replacements[i].getMainEndPosition() > 0) {
                    // A child whose end offset went from 0 to positive marks the single position
                    // before its new main end.
                    final int rangeStart = Math.max(0, replacements[i].getMainEndPosition() - 1);
                    collateralChanges = extendRange(collateralChanges, rangeStart, rangeStart + 1);
                }
            }
        }
        matchAccess.realign(replacements, separators);
        return collateralChanges;
    }
    
    /**
     * Creates the range when it is null; otherwise widens it in place and returns the same object.
     */
    private static DoubleInt extendRange(final DoubleInt range, final int start, final int end) {
        if (range == null) {
            return new DoubleInt(start, end);
        }
        range.n1 = Math.min(range.n1, start);
        range.n2 = Math.max(range.n2, end);
        return range;
    }

    /**
     * Rebuilds one child against the new main sequence. refMap gives each old main position its
     * new position, or the complement of one when the residue was deleted, and gaps between mapped
     * positions are inserted residues. The loop walks the old columns while stepping newMainPos
     * and emits the new columns into mainMatchResidues.
     */
    private static BasicLocalAlignment getChildMatchUpdate(final RefMap refMapHolder, final MatchAccess matchAccess,
            int childIndex, int matchSequenceLengthAdjust) {
        final int[] refMap = refMapHolder.map;
        int extraNewResiduesAtEnd = refMapHolder.extraNewResiduesAtEnd;
        int extraNewResiduesAtStart = refMapHolder.extraNewResiduesAtStart;
        final GapKeeper gapKeeper = new GapKeeper(refMapHolder.preservedGaps);
        final ScatteredLocalAlignment match = matchAccess.getMatch();
        final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
        final int[] oldMainIndices = createSequencePositionIndicesForMain(child);
        final int[] oldMatchIndices = createSequencePositionIndicesForMatch(child);
        final MainMatchResidues mainMatchResidues = new MainMatchResidues();
        int oldMainPos = child.getMainStartPosition();
        int newMainPos;
        // Starting new position: 0 for an empty map; one past the last mapped position for a child
        // starting at the old end; 0 when new residues precede a deleted first residue; else the
        // mapped position.
        if (refMap.length == 0) {
            newMainPos = 0;
        } else if (oldMainPos == refMap.length) {
            newMainPos = refMap[oldMainPos - 1];
            if (newMainPos >= 0) {
                newMainPos++;
            }
        } else if (oldMainPos == 0 && refMap[oldMainPos] < 0 && extraNewResiduesAtStart > 0) {
            newMainPos = 0;
        } else {
            newMainPos = refMap[oldMainPos];
        }
        // Pending gap-gap columns. They are emitted before the next gap-main, residue-match column
        // and reset when a residue pairs up.
        int currentGapToGap = 0; //number of gap-gaps to add
        // A deleted start residue decodes by complement. Each deleted residue just before it adds
        // one pending gap-gap column, plus its preserved gaps.
        if (newMainPos < 0) {
            newMainPos = ~newMainPos;
            for (int currentOldMainPos = oldMainPos - 1; currentOldMainPos >= 0 && refMap[currentOldMainPos] < 0; currentOldMainPos--) {
                currentGapToGap++;
                currentGapToGap += gapKeeper.getPreservedGapsAtOld(currentOldMainPos);
            }
        }
        // With a start offset, the start moves back by the residues inserted just before it, so
        // they fill leading gaps.
        if (child.getMatchStartOffset() > 0) {
           final int insertions = getInsertions(refMap, oldMainPos);
           newMainPos -= insertions; //add residues to possible leading gaps
        }
        int newMainStart = newMainPos;
        for (int localAlignPos = 0; localAlignPos < oldMatchIndices.length;) {
            final int oldMatchIndex = oldMatchIndices[localAlignPos];
            final int oldMainIndex = oldMainIndices[localAlignPos];
            if (0 <= oldMatchIndex) {
                if (0 <= oldMainIndex) {
                    // The main residue survives at newMainPos: emit residue-residue and advance
                    // both positions.
                    if (newMainPos == refMap[oldMainPos]) {
                        mainMatchResidues.addResRes();
                        oldMainPos++;
                        newMainPos++;
                        localAlignPos++;
                        currentGapToGap = 0;
                    } else if (~newMainPos == refMap[oldMainPos]) {
                        // The main residue was deleted: the match residue now faces a main gap,
                        // emitted after any pending and preserved gap-gap columns.
                        if (gapKeeper.moreGapsAtNew(newMainPos) || gapKeeper.moreGapsAtOld(oldMainPos)) {
                            final int remainingGaps = gapKeeper.getRemainingGapsAtNew(newMainPos);
                            currentGapToGap += remainingGaps;
                            gapKeeper.addOldNew(oldMainPos, newMainPos, remainingGaps);
                        }
                        for (int i = 0; i < currentGapToGap; i++) {
                            mainMatchResidues.addGapGap();
                        }
                        mainMatchResidues.addGapRes();
                        oldMainPos++;
                        localAlignPos++;
                        currentGapToGap = 0;
                    } else {
                        // An inserted main residue comes first: emit residue-gap and advance only
                        // newMainPos, so the same old column is tried again.
                        mainMatchResidues.addResGap();
                        newMainPos++;
                    }
                } else if ((oldMainPos == refMap.length && extraNewResiduesAtEnd == 0)
                        || (oldMainPos != refMap.length && newMainPos == refMap[oldMainPos])) {
                    // A match residue facing a main gap stays gap-residue when it is at the old
                    // end with no new residues there, or when the next old residue maps to
                    // newMainPos.
                    for (int i = 0; i < currentGapToGap; i++) {
                        mainMatchResidues.addGapGap();
                    }
                    mainMatchResidues.addGapRes();
                    localAlignPos++;
                    currentGapToGap = 0;

                } else if (oldMainPos != refMap.length && ~newMainPos == refMap[oldMainPos]) {
                    // The next old residue was deleted: emit gap-residue and record the column
                    // with gapKeeper.
                    for (int i = 0; i < currentGapToGap; i++) {
                        mainMatchResidues.addGapGap();
                    }
                    mainMatchResidues.addGapRes();
                    gapKeeper.addOldNew(oldMainPos, newMainPos, 1);

                    localAlignPos++;
                    currentGapToGap = 0;
                } else {
                    // New main residues are pending here. One at the sequence start or end is
                    // either kept as a gap or paired with the match residue, depending on the gaps
                    // gapKeeper still owes.
                    if (oldMainPos == 0 && extraNewResiduesAtStart > 0) {
                        if (gapKeeper.moreGapsAtNew(newMainPos)) {
                            mainMatchResidues.addGapRes();
                            gapKeeper.addOldNew(oldMainPos, newMainPos, 1);
                        } else {
                            mainMatchResidues.addResRes();
                            newMainPos++;
                        }
                        currentGapToGap = 0;
                        localAlignPos++;
                        extraNewResiduesAtStart--;
                    } else {
                        if (gapKeeper.moreGapsAtNew(newMainPos) || gapKeeper.moreGapsAtOld(oldMainPos)) {
                            for (int i = 0; i < currentGapToGap; i++) {
                                mainMatchResidues.addGapGap();
                            }
                            mainMatchResidues.addGapRes();
                            gapKeeper.addOldNew(oldMainPos, newMainPos, 1);
                        } else {
                            mainMatchResidues.addResRes();
                            newMainPos++;
                        }
                        if (oldMainPos == refMap.length) {
                            extraNewResiduesAtEnd--;
                        }
                        currentGapToGap = 0;
                        localAlignPos++;
                    }
                }
            } else if (0 <= oldMainIndex) { //ResGap
                // Main residue with match gap. It is kept when the residue survives, becomes a
                // pending gap-gap column plus preserved gaps when deleted, and is emitted as
                // residue-gap for an inserted residue without consuming the old column.
                if (newMainPos == refMap[oldMainPos]) {
                    mainMatchResidues.addResGap();
                    newMainPos++;
                    oldMainPos++;
                    localAlignPos++;
                    currentGapToGap = 0;
                } else if (~newMainPos == refMap[oldMainPos]) {
                    currentGapToGap++;
                    final int preservedGaps = gapKeeper.getRemainingGapsAtOld(oldMainPos);
                    currentGapToGap += preservedGaps;
                    gapKeeper.addOldNew(oldMainPos, newMainPos, preservedGaps);
                    oldMainPos++;
                    localAlignPos++;
                } else {
                    mainMatchResidues.addResGap();
                    newMainPos++;
                    currentGapToGap = 0;
                }
            } else { // both are gaps
                // Gap-gap: it becomes a pending gap-gap column when the surrounding old residue
                // maps exactly or was deleted. Where new residues are pending, it either stays a
                // gap or takes one inserted residue as residue-gap.
                if ((oldMainPos == refMap.length && extraNewResiduesAtEnd == 0) ||
                        (oldMainPos != refMap.length && newMainPos == refMap[oldMainPos])) {
                    gapKeeper.addOldNew(oldMainPos, newMainPos, 1);
                    currentGapToGap++;
                    localAlignPos++;
                } else if (oldMainPos != refMap.length && ~newMainPos == refMap[oldMainPos]) {
                        gapKeeper.addOldNew(oldMainPos, newMainPos, 1);
                        currentGapToGap++;
                    localAlignPos++;
                } else { // No matches in region
                    if (gapKeeper.moreGapsAtNew(newMainPos) || gapKeeper.moreGapsAtOld(oldMainPos)) {
                        currentGapToGap++;
                        gapKeeper.addOldNew(oldMainPos, newMainPos, 1);
                        localAlignPos++;
                    } else {
                        mainMatchResidues.addResGap();
                        newMainPos++;
                        localAlignPos++;
                        currentGapToGap = 0;
                        if (oldMainPos == refMap.length) {
                            extraNewResiduesAtEnd--;
                        }
                    }
                    
                }

            }
        }
        
        // The walk must produce at least one column.
        if (mainMatchResidues.isEmpty()) {
            throw new RuntimeException("Residues should not be empty when updating matches");
        }
        int numberOfResGapsToRemoveAtBeginning;
        // Only a child with a start offset drops its leading residue-gap columns, which shifts its
        // main start right by their count.
        if (child.getMatchStartOffset() > 0) {
            numberOfResGapsToRemoveAtBeginning = mainMatchResidues.getNumberOfResGapsAtBeginning();
        } else {
            numberOfResGapsToRemoveAtBeginning = 0;
        }
        final BooleanList newMainResidues = 
            mainMatchResidues.newMainResidues.subList(numberOfResGapsToRemoveAtBeginning, mainMatchResidues.newMainResidues.size());
        final BooleanList newMatchResidues = 
            mainMatchResidues.newMatchResidues.subList(numberOfResGapsToRemoveAtBeginning, mainMatchResidues.newMatchResidues.size());
        // Built at main position 0, then moved to newMainStart plus the dropped columns; the match
        // start shifts by the given length adjustment.
        BasicLocalAlignment bla = createBasicLocalAlignment(0, newMainResidues.toArray(), 
                child.getMatchStartPosition(), newMatchResidues.toArray());
        if (bla == null) {
            throw new RuntimeException("Match residues should not be empty when updating matches");
        }
        
        final BasicLocalAlignment result = CLUSTER_FACTORY.createMovedBasicLocalAlignment(bla, 
            bla.getMainStartPosition() + newMainStart + numberOfResGapsToRemoveAtBeginning, 
            bla.getMatchStartPosition() + matchSequenceLengthAdjust);
        return result;
    }

    /**
     * Counts new main residues inserted just before mainPos: with refMap [0, 1, 4] at position 2
     * it returns 4 - 1 - 1 = 2. A deleted previous residue ~p counts as p - 1, and a deleted
     * current one as its complement.
     */
    private static int getInsertions(final int[] refMap, final int mainPos) {
        if (mainPos == refMap.length) {
            return 0;
        }
        if (mainPos == 0) {
            if (refMap[0] < 0) {
                return 0;
            }
            return refMap[0];
        }
        int prevPos = refMap[mainPos - 1];
        int thisPos = refMap[mainPos];
        if (prevPos < 0) {
            prevPos = ~prevPos - 1;
        }
        if (thisPos < 0) {
            thisPos = ~thisPos;
        }
        return Math.max(0, thisPos - prevPos - 1);
    }

    /**
     * One sequence position per child column, negative where the column is a gap.
     */
    private static int[] createSequencePositionIndicesForMatch(final BasicLocalAlignment child) {
        final int[] matchSequencePositionIndices = new int[child.getMatchLength()];
        final IntegerIterator matchIt = child.getMatchSequencePositionIterator();
        for (int i = 0; i < matchSequencePositionIndices.length; i++) {
            matchSequencePositionIndices[i] = matchIt.next();
        }
        return matchSequencePositionIndices;
    }

    /**
     * Same as for the match sequence, but reading the main sequence positions of each column.
     */
    private static int[] createSequencePositionIndicesForMain(final BasicLocalAlignment child) {
        final int[] mainSequencePositionIndices = new int[child.getMatchLength()];
        final IntegerIterator mainIt = child.getMainSequencePositionIterator();
        for (int i = 0; i < mainSequencePositionIndices.length; i++) {
            mainSequencePositionIndices[i] = mainIt.next();
        }
        return mainSequencePositionIndices;
    }

    /**
     * Binary search over columns [0, length) for the column whose position equals index; gap
     * columns compare by their decoded complement. With length 8 and index 5: column 4 gives 3, so
     * low becomes 5; column 6 gives 5 and is returned. Returns -1 when the index is not found or
     * the iterator runs out.
     */
    public static int findPos(final MovableIntegerIterator iter, final int index, final int length) {
        int low = 0;
        int high = length;
        while (low < high) {
            final int alignPos = (high - low) / 2 + low;
            iter.moveTo(alignPos);
            if (!iter.hasNext()) {
                return -1;
            }
            int pos = iter.next();
            if (pos == index) {
                return alignPos;
            }
            if (pos < 0) {
                pos = ~pos;
            }
            if (index < pos) {
                high = alignPos;
            } else {
                low = alignPos + 1;
            }
        }
        return -1;
    }

    /**
     * Returns a new reverse complement marked with the assembly_reverse annotation, which is added
     * outside undo for full Sequences. The original's usage count is raised and lowered once each.
     */
    public static BasicSequence reverseSequence(BasicSequence seq) {
        BasicSequence tmp = seq;
        seq = SEQUENCE_FACTORY.createReverseComplement(seq);
        if (seq instanceof Sequence) {
            ((Sequence) seq).startNoUndoBlock();
        }
        seq.addAnnotation("assembly_reverse", Boolean.TRUE);
        if (seq instanceof Sequence) {
            ((Sequence) seq).endNoUndoBlock();
        }
        if (tmp instanceof Sequence) {
            ((Sequence) tmp).increaseUsage();
            ((Sequence) tmp).decreaseUsage();
        }
        return seq;
    }

    /**
     * Removes each of three annotations when present, each outside undo for full Sequences.
     */
    public static void removeClusterAnnotations(final BasicSequence seq) {
        if (seq.hasAnnotation("assembly_paired_end")) {
            removeAnnotation(seq, "assembly_paired_end");
        }
        if (seq.hasAnnotation("assembly_paired_end_info")) {
            removeAnnotation(seq, "assembly_paired_end_info");
        }
        if (seq.hasAnnotation("GAPPED_PAIRED_DISTANCE")) {
            removeAnnotation(seq, "GAPPED_PAIRED_DISTANCE");
        }
    }

    private static void removeAnnotation(final BasicSequence seq, String annotation) {
        if (seq instanceof Sequence) {
            ((Sequence) seq).startNoUndoBlock();
        }
        seq.removeAnnotation(annotation);
        if (seq instanceof Sequence) {
            ((Sequence) seq).endNoUndoBlock();
        }
    }

    /**
     * Finds columns where the main sequence has a gap and no child covers the column with a
     * residue, groups them into inclusive runs, and deletes each run from every sequence.
     */
    public static void removeAllGapColumns(final SequenceCluster sc) {
        final GlobalAlignment globalAlignment = sc.getGlobalAlignment();
        List<DoubleInt> allgapColumns = CreateList.of();
        DoubleInt currentDoubleInt = null;
        for (int alignmentPos = 0; alignmentPos < globalAlignment.getLength(false); alignmentPos++) {
            if (globalAlignment.getMainPosition(false, alignmentPos) < 0) { //is a position with a gap in the main sequence
                final MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forCluster(
                    sc, globalAlignment), alignmentPos, alignmentPos + 1);
                // Steps through the children covering the column; the first one with a residue
                // there ends the loop and the column is kept. Running out of covering children
                // marks the column as all-gap.
                do {
                    if (!intersection.findCoveringChild(UnalignedEnds.EXCLUDE)) {
                        if (currentDoubleInt == null) {
                            currentDoubleInt = new DoubleInt(alignmentPos, alignmentPos);
                        } else if (alignmentPos == currentDoubleInt.n2 + 1) {
                            // A column right after the current run extends it; n2 is inclusive.
                            currentDoubleInt.n2++;
                        } else {
                            allgapColumns.add(currentDoubleInt);
                            currentDoubleInt = new DoubleInt(alignmentPos, alignmentPos);
                        }
                        break;
                    }
                } while (0 > intersection.currentChildSequencePos(UnalignedEnds.EXCLUDE, alignmentPos));
            }
        }
        if (currentDoubleInt == null) {
            return;
        }

        allgapColumns.add(currentDoubleInt);
        // Runs are deleted from last to first, so earlier runs keep their column numbers.
        Collections.reverse(allgapColumns);

        final SequenceClusterIndexer multiIndexer = new SequenceClusterIndexer(sc, false);
        for (final DoubleInt alignmentPos : allgapColumns) {

            for (Iterator<SequenceLocator> sequenceLocators = multiIndexer.getSequenceLocators(false, true); sequenceLocators
                    .hasNext();) {
                SequenceLocator currentSequenceLocator = sequenceLocators.next();
                // Without a consensus, only match symbols are removed. With one, edits go through
                // replaceSymbols, which also refreshes the consensus.
                if (sc.getConsensus() == null) {
                    replaceMatchSymbols(sc, currentSequenceLocator, alignmentPos.n1, alignmentPos.n2 + 1, new byte[0],
                            multiIndexer, NullModificationCallback.INSTANCE);
                } else {
                    replaceSymbols(sc, currentSequenceLocator, alignmentPos.n1, alignmentPos.n2 + 1, new byte[0],
                            multiIndexer, NullModificationCallback.INSTANCE);
                }
            }
            
        }

    }

    /**
     * Circular clusters are never clipped. A child is clipped on the left when its match position
     * at column 0 lies past the separator where its segment begins.
     */
    public static boolean sequenceClippedAtLeftEdgeOfGlobalAlignment(final SequenceCluster sequenceCluster,
            final int matchIndex) {
        if (sequenceCluster.isCircular()) {
            return false;
        }
        final GlobalAlignment globalAlignment = sequenceCluster.getGlobalAlignment();
        final ScatteredLocalAlignment match = sequenceCluster.getMatch(matchIndex);
        for (int childIndex = 0; childIndex < match.getChildLocalAlignmentCount(); childIndex++) {
            final int childLocalAlignmentSeparator = match.getChildLocalAlignmentSeparator(childIndex);
            if (globalAlignment.getMatchPosition(true, matchIndex, childIndex, 0) > childLocalAlignmentSeparator) {
                return true;
            }
        }
        return false;
    }

    public static boolean sequenceClippedAtRightEdgeOfGlobalAlignment(final SequenceCluster sequenceCluster,
            final int matchIndex) {
        if (sequenceCluster.isCircular()) {
            return false;
        }
        final GlobalAlignment globalAlignment = sequenceCluster.getGlobalAlignment();
        final ScatteredLocalAlignment match = sequenceCluster.getMatch(matchIndex);
        final int gaLength = globalAlignment.getLength(true);
        // For an empty alignment, any non-empty match counts as clipped on the right.
        if (gaLength == 0) {
            return match.getBasicSequence().getLength() > 0;
        }
        // A child is clipped on the right when its decoded position at the column just past the
        // end is before the separator that ends its segment.
        for (int childIndex = 0; childIndex < match.getChildLocalAlignmentCount(); childIndex++) {
            final int childLocalAlignmentSeparator = match.getChildLocalAlignmentSeparator(childIndex + 1);
            int matchPositionForLastGlobalAlignmentPos = globalAlignment.getMatchPosition(true, matchIndex, childIndex,
                    gaLength);
            if (matchPositionForLastGlobalAlignmentPos < 0) {
                matchPositionForLastGlobalAlignmentPos = ~matchPositionForLastGlobalAlignmentPos;
            }
            if (matchPositionForLastGlobalAlignmentPos < childLocalAlignmentSeparator) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as sequenceClippedAtLeftEdgeOfGlobalAlignment, read through a single-sequence
     * indexer.
     */
    public static boolean sequenceClippedAtLeftEdgeOfIndexer(final SingleIndexer indexer) {
        if (indexer.isCircular()) {
            return false;
        }

        final int childCount = indexer.getSequenceChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final int separator = indexer.getSequenceChildSeparator(childIndex);
            if (separator < indexer.getSequencePosition(childIndex, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param multiIndexer
     * @param sequenceLocator
     * @return true if the sequence is extending to the left of the alignment
     *         due to being cut off at the beginning
     */
    public static boolean sequenceClippedAtLeftEdgeOfMultiIndexer(final MultiIndexer multiIndexer,
            final SequenceLocator sequenceLocator) {
        return sequenceClippedAtLeftEdgeOfIndexer(new DefaultSingleIndexer(multiIndexer, sequenceLocator));
    }

    /**
     * Same test as sequenceClippedAtRightEdgeOfGlobalAlignment, read through a single-sequence
     * indexer.
     */
    public static boolean sequenceClippedAtRightEdgeOfIndexer(final SingleIndexer indexer) {
        if (indexer.isCircular()) {
            return false;
        }

        final int length = indexer.getLength();
        if (length == 0) {
            return indexer.getBasicSequence().getLength() > 0;
        }

        final int childCount = indexer.getSequenceChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final int separator = indexer.getSequenceChildSeparator(childIndex + 1);
            int sequencePositionForLastPos = indexer.getSequencePosition(childIndex, length);
            if (sequencePositionForLastPos < 0) {
                sequencePositionForLastPos = ~sequencePositionForLastPos;
            }
            if (sequencePositionForLastPos < separator) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param multiIndexer
     * @param sequenceLocator
     * @return true if the sequence is extending to the right of the alignment
     *         due to being cut off at the end
     */
    public static boolean sequenceClippedAtRightEdgeOfMultiIndexer(final MultiIndexer multiIndexer,
            final SequenceLocator sequenceLocator) {
        return sequenceClippedAtRightEdgeOfIndexer(new DefaultSingleIndexer(multiIndexer, sequenceLocator));
    }

    /**
     * Parallel column lists filled by getChildMatchUpdate; each add method appends one column to
     * both.
     */
    private static final class MainMatchResidues {
        final BooleanList newMainResidues = BooleanCollections.mutableListOf();
        final BooleanList newMatchResidues = BooleanCollections.mutableListOf();

        public MainMatchResidues() {
        }

        /**
         * Counts leading residue-gap columns: (T,F), (T,F), (T,T) gives 2.
         */
        public int getNumberOfResGapsAtBeginning() {
            int result = 0;
            while (result < newMainResidues.size() && newMainResidues.get(result) && !newMatchResidues.get(result)) {
                result++;
            }
            return result;
        }

        public void addMainMatchResidues(final boolean mainResidue, final boolean matchResidue) {
            newMainResidues.add(mainResidue);
            newMatchResidues.add(matchResidue);
        }

        public boolean isEmpty() {
            return newMainResidues.isEmpty();
        }

        public void addResRes() {
            addMainMatchResidues(true, true);
        }
        
        public void addResGap() {
            addMainMatchResidues(true, false);
        }
        
        public void addGapRes() {
            addMainMatchResidues(false, true);
        }
        
        public void addGapGap() {
            addMainMatchResidues(false, false);
        }
        
        @Override
        public String toString() {
            return "MainMatchResidues [\nnewMainResidues= " + newMainResidues + ", \nnewMatchResidues=" + newMatchResidues + "]";
        }
    }
}
