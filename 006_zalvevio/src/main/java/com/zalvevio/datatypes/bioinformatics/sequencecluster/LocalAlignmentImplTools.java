/*
 * Static helpers for alignment pieces and for values carried in sequence annotations. An alignment
 * is handled as two parallel boolean columns, one for the main sequence and one for the match,
 * each true where that side has a residue. The helpers join ordered pieces into one, split one at
 * match positions, or cut out the part covering a match range. Others read and remove the
 * annotation-carried read group index and alignment flags inside no-undo blocks, and convert
 * between the flag byte and AlignmentFlag sets.
 */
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

final class LocalAlignmentImplTools {

    private LocalAlignmentImplTools(){

    }

    /**
     * Joins pieces that follow each other on the main sequence into one alignment starting where
     * the first piece starts; separators[i] is the match position piece i must reach, and
     * sequenceLength is only used as the last piece's range end, which is never checked.
     */
    public static BasicLocalAlignmentImpl unifyScatteredLocalAlignments(BasicLocalAlignment[] scatters, int[] separators, int sequenceLength) {
        BooleanList mainRes = BooleanCollections.mutableListOf();
        BooleanList matchRes = BooleanCollections.mutableListOf();

        int mainStart = scatters[0].getMainStartPosition();
        int matchStart = scatters[0].getMatchStartPosition();

        int mainPos = mainStart;
        int matchPos = matchStart;
        for (int i = 0; i < scatters.length; ++i) {
            BasicLocalAlignment child = scatters[i];
            int childMatchLength = child.getMatchLength();
            int childMainStart = child.getMainStartPosition();
            int childMatchStart = child.getMatchStartPosition();
            int matchRangeEnd = i < separators.length ? separators[i] : sequenceLength;

            if (childMainStart < mainPos) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with overlapping children or children out of main order");
            }

            // Main positions skipped between pieces become columns with a main residue and no
            // match residue; if one piece's main end is 5 and the next starts at 8, three columns
            // are added for 5, 6 and 7.
            while (mainPos < childMainStart) {
                mainRes.add(true);
                matchRes.add(false);
                ++mainPos;
            }

            // The match side must be contiguous: each piece must start no later than where the
            // previous one ended on the match.
            if (matchPos < childMatchStart) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with internal unaligned ends");
            }

            mainRes.addAll(BooleanCollections.immutableListWrapping(child.getMainResidues(0, childMatchLength)));
            matchRes.addAll(BooleanCollections.immutableListWrapping(child.getMatchResidues(0, childMatchLength)));
            mainPos = child.getMainEndPosition();
            matchPos = child.getMatchEndPosition();

            // Every piece but the last must reach its separator on the match.
            if (i < scatters.length - 1 && matchPos < matchRangeEnd) {
                throw new IllegalArgumentException("Cannot unify scattered local alignment with internal unaligned ends");
            }
        }

        return new BasicLocalAlignmentImpl(mainStart, (boolean[]) mainRes.toArray(), matchStart, (boolean[]) matchRes.toArray());
    }

    /**
     * Splits one alignment into separators.length + 1 pieces. Each piece opens on a column with
     * residues on both sides and runs until the column whose match position equals its end. That
     * column is not added but opens the following piece. The last end is never reached, so the
     * last piece takes all remaining columns.
     */
    public static BasicLocalAlignmentImpl[] scatterUnifiedLocalAlignment(BasicLocalAlignment localAlignment, int[] separators) {
        int[] childEnds = new int[separators.length + 1];
        System.arraycopy(separators, 0, childEnds, 0, separators.length);
        childEnds[separators.length] = localAlignment.getMatchStartPosition() + localAlignment.getMatchResidueCount();

        BasicLocalAlignmentImpl[] result = new BasicLocalAlignmentImpl[separators.length + 1];

        int matchLength = localAlignment.getMatchLength();
        boolean[] allMainResidues = localAlignment.getMainResidues(0, matchLength);
        boolean[] allMatchResidues = localAlignment.getMatchResidues(0, matchLength);

        int allResiduesIndex = 0;
        int mainPos = localAlignment.getMainStartPosition();
        int matchPos = localAlignment.getMatchStartPosition();
        // With match start 0, eight columns that all hold both residues and separators {5}, the
        // pieces cover match 0 to 4 and 5 to 7.
        for (int i = 0; i < childEnds.length; ++i) {
            // A separator that falls on a column without residues on both sides, or a piece that
            // would be empty, throws.
            if (allMainResidues[allResiduesIndex] && allMatchResidues[allResiduesIndex] && matchPos != childEnds[i]) {
                int mainStart = mainPos;
                int matchStart = matchPos;
                BooleanList mainResidues = BooleanCollections.mutableListOf(true);
                BooleanList matchResidues = BooleanCollections.mutableListOf(true);
                ++allResiduesIndex;

                while (allResiduesIndex < matchLength) {
                    boolean mainResidue = allMainResidues[allResiduesIndex];
                    boolean matchResidue = allMatchResidues[allResiduesIndex];
                    if (mainResidue) {
                        ++mainPos;
                    }

                    if (matchResidue) {
                        ++matchPos;
                    }

                    if (matchResidue && mainResidue && matchPos == childEnds[i]) {
                        break;
                    }

                    // Columns without a match residue are dropped once the match position is
                    // within one of the end, so gaps just before a split are not kept.
                    if (matchResidue || matchPos < childEnds[i] - 1) {
                        mainResidues.add(mainResidue);
                        matchResidues.add(matchResidue);
                    }

                    ++allResiduesIndex;
                }

                result[i] = new BasicLocalAlignmentImpl(mainStart, (boolean[]) mainResidues.toArray(), matchStart, (boolean[]) matchResidues.toArray());
            } else {
                throw new IllegalArgumentException("LocalAlignment is not unified at separator " + childEnds[i]);
            }
        }

        return result;
    }

    /**
     * Cuts out the part of an alignment covering a match range, reading column positions in step
     * from two iterators where a negative value marks a column without a residue on that side.
     */
    public static BasicLocalAlignment extractSubLocalAlignment(int matchRangeStart, int matchRangeEnd, MovableIntegerIterator mainIt, MovableIntegerIterator matchIt) {
        BooleanList mainRes = BooleanCollections.mutableListOf();
        BooleanList matchRes = BooleanCollections.mutableListOf();

        int mainPos;
        int matchPos = -1;
        // Skips columns until both sides hold a residue and the match position is at least
        // matchRangeStart; that column opens the result.
        for (mainPos = -1; matchPos < 0 || mainPos < 0 || matchPos < matchRangeStart; matchPos = matchIt.next()) {
            mainPos = mainIt.next();
        }

        int mainStart = mainPos;
        int matchStart = matchPos;
        mainRes.add(true);
        matchRes.add(true);

        int lastBothTrue = 1;
        // Collects columns up to and including the first whose match value reaches matchRangeEnd;
        // for a negative match value the test uses its bitwise complement, so -6 is compared as 5.
        while (matchPos < matchRangeEnd && ~matchPos < matchRangeEnd) {
            mainPos = mainIt.next();
            matchPos = matchIt.next();
            mainRes.add(0 <= mainPos);
            matchRes.add(0 <= matchPos);
            if (0 <= mainPos && 0 <= matchPos) {
                lastBothTrue = mainRes.size();
            }
        }

        // Columns after the last one with residues on both sides are cut off, so the result ends
        // on a column aligned on both sides; lastBothTrue starts at 1 to keep the opening column.
        return new BasicLocalAlignmentImpl(mainStart, (boolean[]) mainRes.subList(0, lastBothTrue).toArray(), matchStart, (boolean[]) matchRes.subList(0, lastBothTrue).toArray());

    }

    /**
     * Builds a new BasicLocalAlignmentImpl from each piece, keeping their order.
     */
    public static BasicLocalAlignmentImpl[] cloneBasicAlignments(BasicLocalAlignment[] source){
        BasicLocalAlignmentImpl[] result = new BasicLocalAlignmentImpl[source.length];
        for (int i = 0; i < result.length; i++){
            result[i] = new BasicLocalAlignmentImpl(source[i]);
        }
        return result;
    }

    public static BasicLocalAlignmentImpl[] cloneBasicAlignments(ScatteredLocalAlignment sla) {
        BasicLocalAlignmentImpl[] result = new BasicLocalAlignmentImpl[sla.getChildLocalAlignmentCount()];
        for (int i = 0; i < result.length; i++){
            result[i] = new BasicLocalAlignmentImpl(sla.getChildLocalAlignment(i));
        }
        return result;
    }

    /**
     * Reads the read group index carried in the _RGI_ annotation and removes that annotation
     * inside a no-undo block; an absent annotation gives 0, and a present value must be an Integer
     * from 0 to Short.MAX_VALUE.
     */
    public static short extractReadGroupIndexFromAnnotation(BasicSequence sequence){
        Object readGroupIndexFromAnnotation = sequence.getAnnotation("_RGI_");
        if(readGroupIndexFromAnnotation == null){
            return 0;
        }
        LocalAlignmentImplTools.startNoUndoBlock(sequence);
        sequence.removeAnnotation("_RGI_");
        LocalAlignmentImplTools.endNoUndoBlock(sequence);
        return LocalAlignmentImplTools.shortenReadGroupIndex((int)readGroupIndexFromAnnotation);
    }

    /**
     * Narrows an int to short only when it fits: 32767 passes, 32768 and any negative value throw.
     */
    public static short shortenReadGroupIndex(int indexToCheck) {
        if(indexToCheck < 0){
            throw new IllegalArgumentException("Read group index was negative: '" + indexToCheck + "'");
        }
        if(indexToCheck > Short.MAX_VALUE){
            throw new IllegalArgumentException("Does not support read group indexes greater than '" + Short.MAX_VALUE + "', was '" + indexToCheck + "'");
        }
        return (short)indexToCheck;
    }

    /**
     * Both annotations are read and removed before they are compared, so a mismatch throws after
     * both sequences have lost them.
     */
    public static short extractReadGroupIndexFromAnnotationForPair(BasicSequence sequence1, BasicSequence sequence2){
        short index1 = LocalAlignmentImplTools.extractReadGroupIndexFromAnnotation(sequence1);
        short index2 = LocalAlignmentImplTools.extractReadGroupIndexFromAnnotation(sequence2);
        if(index1 != index2){
            throw new IllegalStateException("Paired sequences do not agree on read group index - index1 = '" + index1 + "', index2 = '" + index2 + "'");
        }
        return index1;
    }

    /**
     * Only READ_CONVERSION and REFERENCE_CONVERSION are looked for; each one found is added and
     * its annotation removed.
     */
    public static EnumSet<AlignmentFlag> extractAlignmentFlagsFromAnnotations(BasicSequence sequence){
        EnumSet<AlignmentFlag> flags = EnumSet.noneOf(AlignmentFlag.class);
        LocalAlignmentImplTools.extractAndAddFlag(sequence, AlignmentFlag.READ_CONVERSION, flags);
        LocalAlignmentImplTools.extractAndAddFlag(sequence, AlignmentFlag.REFERENCE_CONVERSION, flags);
        return flags;
    }

    private static void extractAndAddFlag(BasicSequence sequence, AlignmentFlag flag, EnumSet<AlignmentFlag> flags) {
        String tunnelName = flag.getTunnelName();
        if(sequence.hasAnnotation(tunnelName)){
            flags.add(flag);
            startNoUndoBlock(sequence);
            sequence.removeAnnotation(tunnelName);
            endNoUndoBlock(sequence);
        }
    }

    static void removeAlignmentFlagFromSequence(BasicSequence sequence, AlignmentFlag flag){
        String tunnelName = flag.getTunnelName();
        if(sequence.hasAnnotation(tunnelName)){
            startNoUndoBlock(sequence);
            sequence.removeAnnotation(tunnelName);
            endNoUndoBlock(sequence);
        }
    }

    /**
     * Opens a no-undo block only for sequences that are ClcObjects; the matching close below acts
     * only on Sequence instances.
     */
    static void startNoUndoBlock(BasicSequence bs){
        if(bs instanceof ClcObject){
            ((ClcObject) bs).startNoUndoBlock();
        }
    }

    static void endNoUndoBlock(BasicSequence bs){
        if(bs instanceof Sequence){
            ((ClcObject) bs).endNoUndoBlock();
        }
    }

    /**
     * A null flag does nothing; otherwise the flag's annotation is added with a null value, since
     * the readers here check only for its presence.
     */
    static void addAlignmentFlagAnnotationToSequence(BasicSequence bs, AlignmentFlag flag) {
        if(flag != null){
            startNoUndoBlock(bs);
            bs.addAnnotation(flag.getTunnelName(), null);
            endNoUndoBlock(bs);
        }
    }

    /**
     * Adds the flags whose bits are set and never removes anything already in dstFlags.
     */
    static void copyNonPairedFlags(byte srcFlags, Set<AlignmentFlag> dstFlags) {
        if (LocalAlignmentFlag.READ_CONVERSION.isSet(srcFlags)){
            dstFlags.add(AlignmentFlag.READ_CONVERSION);
        }
        if (LocalAlignmentFlag.REFERENCE_CONVERSION.isSet(srcFlags)){
            dstFlags.add(AlignmentFlag.REFERENCE_CONVERSION);
        }
    }

    /**
     * Sets or clears each of the two bits to match srcFlags and leaves other bits alone; with
     * 0b100 and a set holding only READ_CONVERSION the result is 0b101.
     */
    static byte updateNonPairedByteFlagsFromAlignmentFlags(Set<AlignmentFlag> srcFlags, byte originalNonPairedAlignmentFlags) {
        originalNonPairedAlignmentFlags = LocalAlignmentFlag.READ_CONVERSION.changeFlag(originalNonPairedAlignmentFlags, srcFlags.contains(AlignmentFlag.READ_CONVERSION));
        originalNonPairedAlignmentFlags = LocalAlignmentFlag.REFERENCE_CONVERSION.changeFlag(originalNonPairedAlignmentFlags, srcFlags.contains(AlignmentFlag.REFERENCE_CONVERSION));
        return originalNonPairedAlignmentFlags;
    }

    /**
     * Starts with SEQ_REVERSE_COMPLEMENTED when the sequence is reversed, then adds the conversion
     * flags from the byte.
     */
    static EnumSet<AlignmentFlag> getFlagsForNonPairedAlignment(BasicSequence bs, byte flags) {
        EnumSet<AlignmentFlag> result;
        if (ReverseTools.isReversed(bs)){
            result = EnumSet.of(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        } else {
            result = EnumSet.noneOf(AlignmentFlag.class);
        }
        copyNonPairedFlags(flags, result);
        return result;
    }
}
