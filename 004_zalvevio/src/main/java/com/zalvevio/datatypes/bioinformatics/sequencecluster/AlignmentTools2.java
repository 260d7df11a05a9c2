package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.EnumSet;
import java.util.Set;

/**
 *  Implementation help for preparing, converting, and
 *    in general operating on alignments and reads
 */
final class AlignmentTools2 {

    /**
     *  Returns a basic local alignment formed by concatenating
     *    the provided alignments.
     *  <br>
     *  The provided alignments must be in order of main sequence,
     *    must not overlap, and must not have internal unaligned ends.
     *  <br>
     *  <code>scope</code> holds, per alignment, the match position
     *    it must reach before the next alignment; alignments beyond
     *    its length use <code>matchReference</code> instead.
     */
    public static BasicLocalAlignmentImpl unifyAlignments(BasicLocalAlignment[] alignments, int[] scope, int matchReference ) {
        //  Compound match for main sequence
        BooleanList mainUnified = BooleanCollections.mutableListOf();
        BooleanList matchUnified = BooleanCollections.mutableListOf();
        // The alignments array must hold at least one alignment, since the first one fixes the
        // start of the result in both sequences.
        int mainStart = alignments[0].getMainStartPosition();
        int matchStart = alignments[0].getMatchStartPosition();
        // Both trackers start at the first alignment's start, so no gap columns are added before
        // it.
        int lastAlignedMainIndex = mainStart;
        int lastAlignedMatchIndex = matchStart;
        for( int lIndex = 0; lIndex < alignments.length; ++lIndex ) {
            BasicLocalAlignment lAlign = alignments[lIndex];
            int length = lAlign.getMatchLength();
            int mainIndex = lAlign.getMainStartPosition();
            int matchIndex = lAlign.getMatchStartPosition();
            int lScopeEnd = ( lIndex < scope.length ) ? scope[lIndex] : matchReference;
            // Main order is checked against the previous alignment's main end, so an alignment
            // starting before that end is rejected.
            if ( mainIndex < lastAlignedMainIndex ) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with overlapping children or children out of main order");
            }
            //  Add unaligned positions between local alignments
            for( ; lastAlignedMainIndex < mainIndex; ++lastAlignedMainIndex ) {
                mainUnified.add(true);
                matchUnified.add(false);
            }
            // The match side has no gap filling: each alignment must begin in match where the
            // previous one ended, or earlier.
            if ( lastAlignedMatchIndex < matchIndex ) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with internal unaligned ends");
            }
            mainUnified.addAll(BooleanCollections.immutableListWrapping(lAlign.getMainResidues(0, length)));
            matchUnified.addAll(BooleanCollections.immutableListWrapping(lAlign.getMatchResidues(0, length)));
            lastAlignedMainIndex = lAlign.getMainEndPosition();
            lastAlignedMatchIndex = lAlign.getMatchEndPosition();
            // Every alignment but the last must reach its scope end in match. The last one may
            // stop anywhere.
            if ( ( lIndex < alignments.length-1 ) && ( lastAlignedMatchIndex < lScopeEnd ) ) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with internal unaligned ends");
            }
        }
        return new BasicLocalAlignmentImpl(mainStart, (boolean[]) mainUnified.toArray(), matchStart, (boolean[]) matchUnified.toArray());
    }

    /**
     *  Reverses <code>unifyAlignments</code> by splitting the
     *    provided <code>alignment</code> into sub alignments
     *    as delimited by <code>scope</code>
     */
    public static BasicLocalAlignmentImpl[] splitAlignment(BasicLocalAlignment alignment, int[] scope ) {
        // One extra end is added after the given scope, so there is always one more sub alignment
        // than scope entries.
        int[] scopeEnd = new int[scope.length+1];
        System.arraycopy(scope, 0, scopeEnd, 0, scope.length);
        // This last end is one past the final match residue, so matchPos never reaches it and the
        // last sub alignment runs to the final column.
        scopeEnd[scope.length] = alignment.getMatchStartPosition() + alignment.getMatchResidueCount();
        BasicLocalAlignmentImpl[] localAlignments = new BasicLocalAlignmentImpl[scope.length+1];
        int length = alignment.getMatchLength();
        boolean[] mainAligned = alignment.getMainResidues(0,length);
        boolean[] matchAligned = alignment.getMatchResidues(0,length);
        int alignIndex = 0;
        int mainPos = alignment.getMainStartPosition();
        int matchPos = alignment.getMatchStartPosition();
        for( int lIndex = 0; lIndex < scopeEnd.length; ++lIndex ) {
            //  Each sub alignment must start at a position aligned in both sequences
            if ( !mainAligned[alignIndex] || !matchAligned[alignIndex] || ( matchPos == scopeEnd[lIndex] ) ) {
                throw new IllegalArgumentException("LocalAlignment is not unified at separator " + scopeEnd[lIndex]);
            }
            int subStartMain = mainPos;
            int subStartMatch = matchPos;
            BooleanList subMainAligned = BooleanCollections.mutableListOf(true);
            BooleanList subMatchAligned = BooleanCollections.mutableListOf(true);
            // The first column was already added as aligned in both. matchPos holds the position
            // of the most recent match residue.
            for( ++alignIndex; alignIndex < length; ++alignIndex ) {
                boolean mainAlign = mainAligned[alignIndex];
                boolean matchAlign = matchAligned[alignIndex];
                if ( mainAlign ) ++mainPos;
                if ( matchAlign ) ++matchPos;
                // The break leaves alignIndex, mainPos and matchPos on this column, which the next
                // iteration reads as its start.
                if ( matchAlign && mainAlign && ( matchPos == scopeEnd[lIndex] ) ) {
                    //  Position is first of next sub alignment
                    break;
                }
                else if ( matchAlign || ( matchPos < scopeEnd[lIndex]-1 ) ) {
                    //  Position is part of this sub alignment
                    subMainAligned.add(mainAlign);
                    subMatchAligned.add(matchAlign);
                }
            }
            //  Add sub alignment
            localAlignments[lIndex] = new BasicLocalAlignmentImpl(subStartMain, (boolean[]) subMainAligned.toArray(), subStartMatch, (boolean[]) subMatchAligned.toArray());
        }
        return localAlignments;
    }

    /**
     *  Creates a basic local alignment from a pair of
     *    position iterators, starting at the first position
     *    aligned in both with a match position of at least
     *    <code>startMatch</code>, and ending once the match
     *    reaches <code>endMatch</code>. Trailing positions not
     *    aligned in both are left out.
     */
    public static BasicLocalAlignment fromIndexIterators(int startMatch, int endMatch, MovableIntegerIterator mainIndices, MovableIntegerIterator matchIndices) {
        BooleanList mainAligned = BooleanCollections.mutableListOf();
        BooleanList matchAligned = BooleanCollections.mutableListOf();
        // -1 marks "no position read yet". The loop advances both iterators until both give a
        // non-negative position at or after startMatch.
        int mainPos = -1;
        int matchPos = -1;
        for(;;) {
            if ( ( matchPos > -1 ) && ( mainPos > -1 ) && ( startMatch <= matchPos ) ) {
                //  Start sub alignment at current position
                int mainStart = mainPos;
                int matchStart = matchPos;
                mainAligned.add(true);
                matchAligned.add(true);
                int lastSubAlignmentLength = 1;
                //  Add positions
                while( ( matchPos < endMatch ) && ( ~matchPos < endMatch ) ) {
                    int mainIndex = mainIndices.next();
                    matchPos = matchIndices.next();
                    mainAligned.add(0 <= mainIndex);
                    matchAligned.add(0 <= matchPos);
                    if ( ( 0 <= mainIndex ) && ( 0 <= matchPos ) ) {
                        // This records the length up to the last column aligned in both, so
                        // trailing one-sided columns are cut off below.
                        lastSubAlignmentLength = mainAligned.size();
                    }
                }
                return new BasicLocalAlignmentImpl(mainStart, (boolean[]) mainAligned.subList(0,lastSubAlignmentLength).toArray(), matchStart, (boolean[]) matchAligned.subList(0,lastSubAlignmentLength).toArray());
            }
            mainPos = mainIndices.next();
            matchPos = matchIndices.next();
        }
    }

    /**
     *  Creates copies of each basic local alignment
     *    provided in the argument array.
     */
    public static BasicLocalAlignmentImpl[] copyAlignments(BasicLocalAlignment[] alignments) {
        BasicLocalAlignmentImpl[] copies = new BasicLocalAlignmentImpl[alignments.length];
        for( int lIndex = 0; lIndex < copies.length; ++lIndex ) {
            copies[lIndex] = new BasicLocalAlignmentImpl(alignments[lIndex]);
        }
        return copies;
    }

    /**
     *  Creates copies of each child alignment
     *    in the provided parent scattered local
     *    alignment.
     */
    public static BasicLocalAlignmentImpl[] childAlignments(ScatteredLocalAlignment extLocalAlignment) {
        BasicLocalAlignmentImpl[] childAlignments = new BasicLocalAlignmentImpl[extLocalAlignment.getChildLocalAlignmentCount()];
        for( int lIndex = 0; lIndex < childAlignments.length; ++lIndex ) {
            childAlignments[lIndex] = new BasicLocalAlignmentImpl(extLocalAlignment.getChildLocalAlignment(lIndex));
        }
        return childAlignments;
    }

    protected static final String readGroupTunnel = "_RGI_";

    /**
     *  Returns an index for the read group in the
     *    provided sequence, with 0 as a default value.
     *  <br>
     *  As a side effect removes the read group tunnel
     *    annotation from the provided sequence
     */
     public static short readGroupIndexOf(BasicSequence lSequence) {
        // The annotation must hold an Integer, or the cast below throws.
        Object lObject = lSequence.getAnnotation(readGroupTunnel);
        if ( lObject == null ) {
            return 0;
        }
        else {
            startNoUndo(lSequence);
            // The annotation is removed before the range check, so it is gone even if the check
            // throws, and a later call returns 0.
            lSequence.removeAnnotation(readGroupTunnel);
            endNoUndo(lSequence);
            return checkReadGroupIndex((Integer)lObject);
        }
    }

    public static short checkReadGroupIndex(int lReadGroupIndexInt) {
        // Accepted range is 0 to Short.MAX_VALUE (32767), so the short cast below never wraps.
        if ( lReadGroupIndexInt < 0 ) {
            throw new IllegalArgumentException( "Read group index was negative: '" + lReadGroupIndexInt + "'");
        }
        if ( lReadGroupIndexInt > (int)Short.MAX_VALUE ) {
            throw new IllegalArgumentException( "Does not support read group indexes greater than '" + Short.MAX_VALUE + "', was '" + lReadGroupIndexInt + "'");
        }
        return (short)lReadGroupIndexInt;
    }

    /**
     *  Returns a read group index that applies for both sequences
     *    in the paired read
     */
    public static short commonReadGroupIndex(BasicSequence lSequence1, BasicSequence lSequence2) {
        // Both annotations are consumed before the comparison. A sequence without one counts as 0,
        // so pairing it with a nonzero index throws.
        short lIndex1 = readGroupIndexOf(lSequence1);
        short lIndex2 = readGroupIndexOf(lSequence2);
        if ( lIndex1 != lIndex2 ) {
            throw new IllegalStateException("Paired sequences do not agree on read group index - index1 = '" + lIndex1 + "', index2 = '" + lIndex2 +"'");
        }
        return lIndex1;
    }

    /**
     *  Returns a set of alignment flags for the
     *    provided sequence.
     */
    public static EnumSet<AlignmentFlag> flagsOf(BasicSequence lSequence) {
        // Reading a flag removes its tunnel annotation, so a second call on the same sequence
        // returns an empty set.
        EnumSet<AlignmentFlag> lFlags = EnumSet.noneOf(AlignmentFlag.class);
        collectFlag(lSequence,AlignmentFlag.READ_CONVERSION, lFlags);
        collectFlag(lSequence,AlignmentFlag.REFERENCE_CONVERSION, lFlags);
        return lFlags;
    }
    
    private static void collectFlag(BasicSequence lSequence, AlignmentFlag lFlag, EnumSet<AlignmentFlag> lFlags) {
        String lFlagName = lFlag.getTunnelName();
        if ( lSequence.hasAnnotation(lFlagName) ) {
            lFlags.add(lFlag);
            // The removal is wrapped in a no-undo block when the sequence supports one.
            startNoUndo(lSequence);
            lSequence.removeAnnotation(lFlagName);
            endNoUndo(lSequence);
        }
    }

    /**
     *  Removes the tunnel annotation for the provided flag, if present
     */
    static void clearFlagTunnel(BasicSequence lSequence, AlignmentFlag lFlag) {
        String lFlagName = lFlag.getTunnelName();
        if ( lSequence.hasAnnotation(lFlagName) ) {
            startNoUndo(lSequence);
            lSequence.removeAnnotation(lFlagName);
            endNoUndo(lSequence);
        }
    }


    /**
     *  Starts a no-undo block if the sequence is a ClcObject
     */
    static void startNoUndo(BasicSequence lSequence) {
        if ( lSequence instanceof ClcObject ) ((ClcObject)lSequence).startNoUndoBlock();
    }

    static void endNoUndo(BasicSequence lSequence) {
        if ( lSequence instanceof Sequence ) ((ClcObject)lSequence).endNoUndoBlock();
    }




    /**
     *  Converts an encoded flag byte to a set of
     *    alignment flags
     */
    static void addFlagsFromByte(byte lFlagsByte, Set<AlignmentFlag> lFlags) {
        if ( ConversionFlag.READ_CONVERSION.isSet(lFlagsByte) ) lFlags.add(AlignmentFlag.READ_CONVERSION);
        if ( ConversionFlag.REFERENCE_CONVERSION.isSet(lFlagsByte) ) lFlags.add(AlignmentFlag.REFERENCE_CONVERSION);
    }

    /**
     *  Returns an encoded byte representing the provided
     *    flags
     */
    static byte encodeFlags(Set<AlignmentFlag> lFlags, byte lFlagsByte ) {
        // Both flags are written whether or not they are in lFlags, and each call works on the
        // byte returned by the one before.
        lFlagsByte = ConversionFlag.READ_CONVERSION.withFlag(lFlagsByte, lFlags.contains(AlignmentFlag.READ_CONVERSION));
        lFlagsByte = ConversionFlag.REFERENCE_CONVERSION.withFlag(lFlagsByte, lFlags.contains(AlignmentFlag.REFERENCE_CONVERSION));
        return lFlagsByte;
    }

    /**
     *  Returns the alignment flags of the provided sequence:
     *    reverse complemented if it is reversed, plus the
     *    flags encoded in <code>lFlagsByte</code>.
     */
    static EnumSet<AlignmentFlag> flagsFromSequence(BasicSequence lSequence, byte lFlagsByte) {
        EnumSet<AlignmentFlag> lFlags = null;
        if ( ReverseTools.isReversed(lSequence) ) {
            // The reverse complemented flag comes only from the sequence. The byte supplies only
            // the two conversion flags.
            lFlags = EnumSet.of(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
        else {
            lFlags = EnumSet.noneOf(AlignmentFlag.class);
        }
        addFlagsFromByte(lFlagsByte, lFlags);
        return lFlags;
    }
}
