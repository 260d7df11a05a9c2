/*
 * Represents one paired-end read mapping as a single alignment whose match sequence holds both
 * mates back to back, with the mate that maps earlier on the main sequence placed first. Two
 * BasicLocalAlignmentImpl children carry the halves. The right child's match positions are shifted
 * by the left mate's length, so the separators 0, left length and total length split the match
 * coordinates between them. Each building constructor orders the mates by main start, builds both
 * children and checks that each child stays inside its own mate's range. Positions, offsets, span
 * and void are derived from the two children. realign, reverseChildren and restoreState rebuild or
 * swap the children, and writeReplace serializes through a value object.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue3;

import java.io.ObjectStreamException;
import java.util.EnumSet;

/**
 * Final and package-private. Instances come from the constructors below, or from createObject and
 * realign. Serialization runs through writeReplace and restoreState, and size estimates through
 * getEstimatedSizeInBytes.
 */
final class PackedPairedEndLocalAlignment extends AbstractPairedLocalAlignment
        implements
            PairedEndLocalAlignment,
            SizeEstimateable,
            Replaceable,
            ClcObjectPlaceHolder {
    /**
     * Fixed byte count that getEstimatedSizeInBytes adds on top of the sequence's and the two
     * children's own estimates.
     */
    private static final int BASE_SIZE = 79;

    /**
     * Half whose main start was the smaller one when built, with ties settled differently per
     * constructor. Its match positions lie in [0, left sequence length].
     */
    private BasicLocalAlignmentImpl leftAlignment;
    /**
     * Other half, stored in combined match coordinates, so its positions lie in [left length,
     * total length]. For example, match start 5 after a 100-base left mate is stored as 105.
     */
    private BasicLocalAlignmentImpl rightAlignment;

    /**
     * Creates a new PackedPairedEndLocalAlignment.
     * @param multiMatchCount the number of multi matches.
     * @param sequenceA the first half of this paired mapping
     * @param alignmentA the match half of this paired mapping corresponding to sequenceA
     * @param sequenceB the second half of this paired mapping
     * @param alignmentB the match mapping for sequenceB
     * @param isSequenceBRead1 true if sequenceB is read 1
     */
    PackedPairedEndLocalAlignment(final int multiMatchCount, final BasicSequence sequenceA, final BasicLocalAlignment alignmentA,
                                  final BasicSequence sequenceB, final BasicLocalAlignment alignmentB, final boolean isSequenceBRead1) {
        // The swap flag equals isSwapped below: when A maps later on the main sequence, B becomes
        // the left mate, while equal starts keep A on the left.
        super(sequenceA, sequenceB, multiMatchCount, alignmentA.getMainStartPosition() > alignmentB.getMainStartPosition());
        this.multiMatchCount = multiMatchCount;

        final boolean isSwapped = alignmentA.getMainStartPosition() > alignmentB.getMainStartPosition();

        if (!isSwapped) {
            initAlignments(sequenceA, alignmentA, alignmentB);
        } else {
            initAlignments(sequenceB, alignmentB, alignmentA);
        }
        // Checked against the full combined length, because the right child's match positions are
        // already shifted past the left mate.
        rightAlignment.validate(sequence.getLength());

        // Reversed exactly when the left/right order disagrees with read order. Not swapped with B
        // as read 1 gives true, and so does swapped with B as read 2.
        final boolean isReversed = isSwapped != isSequenceBRead1;

        super.swapStatus(isReversed);

        // Runs only once both children exist, since it reads them through getChildLocalAlignment
        // and the separators.
        validate();
    }

    /**
     * Builds the children with seq1 as left mate. alignment1 is copied unchanged, and alignment2
     * is copied with its match start moved past seq1 (seq1 of 100 bases and match start 5 give
     * 105). Only the left child is checked here, against seq1's length alone.
     */
    private void initAlignments(final BasicSequence seq1, final BasicLocalAlignment alignment1, final BasicLocalAlignment alignment2) {
        leftAlignment = new BasicLocalAlignmentImpl(alignment1);
        rightAlignment = new BasicLocalAlignmentImpl(alignment2, alignment2.getMainStartPosition(), alignment2.getMatchStartPosition() + seq1.getLength());

        leftAlignment.validate(seq1.getLength());
    }

    /**
     * Builds from raw residue arrays. Each mate's inputs are first checked against its own length,
     * before any shifting. The mate with the smaller main start then becomes left, and a tie puts
     * sequence2 on the left, matching the swap flag given to super.
     */
    PackedPairedEndLocalAlignment(final int multiMatchCount,
                                  final BasicSequence sequence1, final int mainStart1, final boolean[] mainRes1, final int matchStart1, final boolean[] matchRes1,
                                  final BasicSequence sequence2, final int mainStart2, final boolean[] mainRes2, final int matchStart2, final boolean[] matchRes2) {
        super(sequence1, sequence2, multiMatchCount, mainStart1 >= mainStart2);

        BasicLocalAlignmentImpl.validate(sequence1.getLength(), mainStart1, mainRes1, matchStart1, matchRes1);
        BasicLocalAlignmentImpl.validate(sequence2.getLength(), mainStart2, mainRes2, matchStart2, matchRes2);

        if (mainStart1 < mainStart2) {
            init(multiMatchCount, sequence1, mainStart1, mainRes1, matchStart1, matchRes1, mainStart2, mainRes2, matchStart2, matchRes2);
        } else {
            init(multiMatchCount, sequence2, mainStart2, mainRes2, matchStart2, matchRes2, mainStart1, mainRes1, matchStart1, matchRes1);
        }
    }

    /**
     * Shared builder for the residue-array constructor, with seq1 as left mate. The right match
     * start is shifted by seq1's length, then both children and the separator ranges are checked
     * again in combined coordinates.
     */
    private void init(final int multiMatchCount,
                      final BasicSequence seq1, final int mainStart1, final boolean[] mainRes1, final int matchStart1, final boolean[] matchRes1,
                      final int mainStart2, final boolean[] mainRes2, final int matchStart2, final boolean[] matchRes2) {
        leftAlignment = new BasicLocalAlignmentImpl(mainStart1, mainRes1, matchStart1, matchRes1);
        rightAlignment = new BasicLocalAlignmentImpl(mainStart2, mainRes2, matchStart2 + seq1.getLength(), matchRes2);

        this.multiMatchCount = multiMatchCount;

        leftAlignment.validate(seq1.getLength());
        // The right child is checked against the total length, since its positions are already
        // shifted.
        rightAlignment.validate(sequence.getLength());

        validate();
    }

    /**
     * Same ordering rule as the residue-array constructor, including ties putting sequence2 on the
     * left, but the halves come from packed CAS alignment info.
     */
    PackedPairedEndLocalAlignment(final int multiMatchCount,
                                  final BasicSequence sequence1, final int mainStart1, final CasTools.PackedLocalAlignmentInfo pla1,
                                  final BasicSequence sequence2, final int mainStart2, final CasTools.PackedLocalAlignmentInfo pla2) {
        super(sequence1, sequence2, multiMatchCount, mainStart1 >= mainStart2);
        // Each mate's packed match data is checked from position 0 against that mate's own length,
        // before coordinates are combined.
        PackedAlignedSequenceDataInterpreter.validate(pla1.getMatchData(), 0, sequence1.getLength());
        PackedAlignedSequenceDataInterpreter.validate(pla2.getMatchData(), 0, sequence2.getLength());

        if (mainStart1 < mainStart2) {
            init(multiMatchCount, sequence1, mainStart1, pla1,
                    mainStart2, pla2);
        } else {
            init(multiMatchCount, sequence2, mainStart2, pla2,
                    mainStart1, pla1);
        }
    }

    private void init(final int multiMatchCount,
                      final BasicSequence seq1, final int mainStart1, final CasTools.PackedLocalAlignmentInfo pla1,
                      final int mainStart2, final CasTools.PackedLocalAlignmentInfo pla2) {
        leftAlignment = new BasicLocalAlignmentImpl(mainStart1, pla1);
        rightAlignment = new BasicLocalAlignmentImpl(mainStart2, pla2);
        // The right child is built from pla2 with its unshifted match start. That start is
        // overwritten here with pla2's match start plus the left mate's length, before any
        // validation runs.
        rightAlignment.setMatchStartPosition(pla2.getMatchStart() + seq1.getLength());

        this.multiMatchCount = multiMatchCount;

        leftAlignment.validate(seq1.getLength());
        rightAlignment.validate(sequence.getLength());

        validate();
    }

    /**
     * Used by realign to rebuild with new children and a new left length taken from the separator.
     * It keeps the source's sequence, multi-match count and left name length, hands the source to
     * the superclass, and carries over its index and container.
     */
    PackedPairedEndLocalAlignment(final AbstractPairedLocalAlignment source, final BasicLocalAlignment leftAlignment,
                                  final BasicLocalAlignment rightAlignment, final int leftSequenceLength) {
        super(source.sequence, source.multiMatchCount, leftSequenceLength, source.getLeftSequenceNameLength(), source);
        this.leftAlignment = new BasicLocalAlignmentImpl(leftAlignment);
        this.rightAlignment = new BasicLocalAlignmentImpl(rightAlignment);
        index = source.index;
        container = source.container;
    }

    /**
     * Copy constructor used by createObject. Each child is obtained through that child's own
     * createObject rather than by sharing the field.
     */
    PackedPairedEndLocalAlignment(final PackedPairedEndLocalAlignment pla) {
        super(pla);
        leftAlignment = pla.leftAlignment.createObject();
        rightAlignment = pla.rightAlignment.createObject();
    }

    /**
     * Checks both children against their mate ranges from the separators: child 0 must fit [0,
     * left length] and child 1 must fit [left length, total length]. For example, left 100, total
     * 250 and a right child ending at 260 give suffix -10 and throw.
     */
    private void validate() {
        final int childCount = 2;
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final BasicLocalAlignment childMatch = getChildLocalAlignment(childIndex);
            final int matchRangeStart = getChildLocalAlignmentSeparator(childIndex);
            final int matchRangeEnd = getChildLocalAlignmentSeparator(childIndex + 1);
            final int matchStartPosLocal = childMatch.getMatchStartPosition();
            final int matchEndPosLocal = childMatch.getMatchEndPosition();
            final int prefixLength = matchStartPosLocal - matchRangeStart, suffixLength = matchRangeEnd - matchEndPosLocal;
            if (prefixLength < 0) {
                throw new IllegalArgumentException("Invalid paired-end prefix < 0");
            } else if (suffixLength < 0) {
                throw new IllegalArgumentException("Invalid paired-end suffix < 0");
            }
        }
    }

    /**
     * Compares this to another AbstractMutableScatteredLocalAlignment.
     * The other Object is assumed to be of the same concrete class as this.
     */
    protected boolean sameContentsAsInner(final AbstractMutableScatteredLocalAlignment o) {
        // Children are compared position by position, so the same two halves stored in swapped
        // order do not count as equal.
        final PackedPairedEndLocalAlignment other = (PackedPairedEndLocalAlignment)o;

        return super.sameContentsAsInner(o) &&
                leftAlignment.equals(other.leftAlignment) && rightAlignment.equals(other.rightAlignment);
    }

    /**
     * Expects the two children in combined match coordinates and one separator, the new left
     * length. If either child is null, the pair collapses into a single PackedLocalAlignment over
     * the same sequence. Otherwise a new paired alignment is built from this one.
     */
    public MutableScatteredLocalAlignment realign(final BasicLocalAlignment[] childAlignments, final int[] childSeparators) {
        if (childAlignments.length != 2 || childSeparators.length != 1) {
            throw new IllegalArgumentException("Expected 2 child alignments and 1 separator, got " + childAlignments.length + " and " + childSeparators.length);
        }
        if (childAlignments[0] == null || childAlignments[1] == null) {
            // the paired end info is gone and we have just one alignment left
            sequence.addAnnotation("assembly_paired_end_info", null);
            // Any earlier assembly_reverse is dropped first. It is added back below only if the
            // half that remains was reversed within this pair, as reported by ReverseTools.
            if (sequence.hasAnnotation("assembly_reverse")) {
                sequence.removeAnnotation("assembly_reverse");
            }
            final BasicLocalAlignment remainingMatch;
            if (childAlignments[0] == null) {
                remainingMatch = childAlignments[1];
                if (ReverseTools.isRightReversed(this)) {
                    sequence.addAnnotation("assembly_reverse", null);
                }
            } else {
                remainingMatch = childAlignments[0];
                if (ReverseTools.isLeftReversed(this)) {
                    sequence.addAnnotation("assembly_reverse", null);
                }
            }
            // The remaining child is used with its coordinates unchanged, and the new single
            // alignment takes over this pair's index and container.
            final PackedLocalAlignment result =  new PackedLocalAlignment(sequence, multiMatchCount, remainingMatch);
            result.index = index;
            result.container = container;
            return result;
        } else {
            return new PackedPairedEndLocalAlignment(this, childAlignments[0], childAlignments[1], childSeparators[0]);
        }
    }

    /**
     * Returns the left half of this paired alignment as a compound local alignment.
     */
    public CompoundLocalAlignment getLeftLocalAlignment() {
        return new LeftCompoundLocalAlignment();
    }

    /**
     * Returns the right half of this paired alignment as a compound local alignment.
     */
    public CompoundLocalAlignment getRightLocalAlignment() {
        return new RightCompoundLocalAlignment();
    }

    public int getChildLocalAlignmentCount() {
        return 2;
    }

    /**
     * Index 0 returns the left child and 1 the right. These are the objects this pair owns, so
     * changes made through the result alter this pair.
     */
    public MutableLocalAlignment getChildLocalAlignment(final int index) {
        if (index < 0 || index > 1) {
            throw new IndexOutOfBoundsException("Child index: " + index + " is out of bounds for PackedPairedEndLocalAlignment");
        }
        if (index == 0) {
            return leftAlignment;
        } else {
            return rightAlignment;
        }
    }

    /**
     * Index 0 gives 0, index 1 the left length, and any other index the total length. With left
     * 100 and total 250, indexes 0, 1, 2 give 0, 100, 250.
     */
    public int getChildLocalAlignmentSeparator(final int index) {
        return index == 0 ? 0 : (index == 1 ? getLeftSequenceLength() : sequence.getLength());
    }

    /**
     * Only the inner boundary is returned; the outer bounds 0 and total length are not included.
     */
    public int[] getChildLocalAlignmentSeparators() {
        return new int[] {getLeftSequenceLength()};
    }

    /**
     * Accepts 0 through the total length inclusive. A position equal to the left length belongs to
     * the right child: with left 100, position 99 gives 0, while 100 and 250 give 1.
     */
    public int getChildLocalAlignmentIndex(final int matchSequencePosition) {
        if (matchSequencePosition < 0 || sequence.getLength() < matchSequencePosition) {
            throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition + " is out of bounds [0.." + sequence.getLength() + "]");
        }
        return matchSequencePosition < getLeftSequenceLength() ? 0 : 1;
    }

    /**
     * Lazily built view joining both child alignments into one.
     */
    transient private MutableLocalAlignment unifiedView = null;
    /**
     * Built on the first call from both children, the inner separator and the total length, then
     * cached. The field is transient, so after deserialization it starts null and is rebuilt on
     * demand.
     */
    protected MutableLocalAlignment getSingleLocalAlignmentView() {
        if (unifiedView == null) {
            unifiedView = LocalAlignmentImplTools.unifyScatteredLocalAlignments(new BasicLocalAlignment[] {leftAlignment, rightAlignment}, new int[] {getLeftSequenceLength()}, sequence.getLength());
        }
        return unifiedView;
    }

    public PackedPairedEndLocalAlignment createObject() {
        return new PackedPairedEndLocalAlignment(this);
    }

    /**
     * Not supported on the pair as a whole; children are replaced through realign, which returns a
     * new object.
     */
    public int setMatchStartPosition(final int startPos) {
        throw new UnsupportedOperationException();
    }

    public void replacePositions(final int startPos, final int endPos, final boolean[] newMainResidues,
                                 final boolean[] newMatchResidues) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reverses both children in combined match coordinates with the same main length and gap
     * array. It then swaps them, because reversal turns the former right mate's region into the
     * start of the match sequence. super.reverse() runs last.
     */
    protected void reverseChildren(final int mainSequenceLength, final int[] globalGaps) {
        final int matchSequenceLength = sequence.getLength();
        leftAlignment.reverse(matchSequenceLength, mainSequenceLength, globalGaps);
        rightAlignment.reverse(matchSequenceLength, mainSequenceLength, globalGaps);

        final BasicLocalAlignmentImpl tmp = leftAlignment;
        leftAlignment = rightAlignment;
        rightAlignment = tmp;

        super.reverse();
    }

    /**
     * The left child's start and the right child's end together bound the whole combined match
     * region, since the right child sits past the left mate.
     */
    public int getMatchStartPosition() {
        return leftAlignment.getMatchStartPosition();
    }

    public int getMatchEndPosition() {
        return rightAlignment.getMatchEndPosition();
    }

    /**
     * Taken over both children, since the children's order on the match sequence does not fix
     * their order on the main sequence.
     */
    public int getMainStartPosition() {
        return Math.min(leftAlignment.getMainStartPosition(), rightAlignment.getMainStartPosition());
    }

    public int getMainEndPosition() {
        return Math.max(leftAlignment.getMainEndPosition(), rightAlignment.getMainEndPosition());
    }

    /**
     * Uses the offset of whichever child MatchStartAndEndTools ranks as starting first; on a tie,
     * the left child's offset is used.
     */
    public int getMatchStartOffset() {
        if (MatchStartAndEndTools.compareMatchStart(leftAlignment, rightAlignment) <= 0) {
            return leftAlignment.getMatchStartOffset();
        } else {
            return rightAlignment.getMatchStartOffset();
        }
    }

    /**
     * Mirror of getMatchStartOffset: the child ranked as ending last supplies the offset, and the
     * left child wins a tie.
     */
    public int getMatchEndOffset() {
        if (MatchStartAndEndTools.compareMatchEnd(leftAlignment, rightAlignment) >= 0) {
            return leftAlignment.getMatchEndOffset();
        } else {
            return rightAlignment.getMatchEndOffset();
        }
    }

    /**
     * Main span widened by the unaligned read ends. For example, main start 1000, left match start
     * 3, main end 1400, total 200 and right match end 195 give 1400 + 5 - 997 = 408.
     */
    public int getMainSpanSize() {
        return getMainEndPosition() + (sequence.getLength() - rightAlignment.getMatchEndPosition()) - (getMainStartPosition() - leftAlignment.getMatchStartPosition());
    }

    /**
     * The mate distance is reported as this full span, unaligned ends included.
     */
    public int getDistance() {
        return getMainSpanSize();
    }

    /**
     * Sums the fixed base with the sequence's and both children's estimates. The sequence must
     * implement SizeEstimateable, or the cast throws ClassCastException.
     */
    public int getEstimatedSizeInBytes() {
        return BASE_SIZE + ((SizeEstimateable)sequence).getEstimatedSizeInBytes()
               + leftAlignment.getEstimatedSizeInBytes()
               + rightAlignment.getEstimatedSizeInBytes();
    }

    /**
     * Returns the gap on the main sequence between the halves as (end of the earlier half, start
     * of the later half), or null when they overlap or touch. With includeEnds, each half is first
     * widened by its mate's unaligned ends.
     */
    public DoubleInt getMainVoid(final boolean includeEnds) {
        int leftStart = leftAlignment.getMainStartPosition() - (includeEnds ? leftAlignment.getMatchStartPosition() : 0);
        // The left mate's unaligned tail runs from the left child's match end to the left length.
        int leftEnd = leftAlignment.getMainEndPosition() + (includeEnds ? getLeftSequenceLength() - leftAlignment.getMatchEndPosition() : 0);
        // The right child's match start is in combined coordinates, so the left length is
        // subtracted to get its offset within the right mate. With left 100, match start 104
        // widens by 4.
        int rightStart = rightAlignment.getMainStartPosition() - (includeEnds ? rightAlignment.getMatchStartPosition() - getLeftSequenceLength() : 0);
        int rightEnd = rightAlignment.getMainEndPosition() + (includeEnds ? sequence.getLength() - rightAlignment.getMatchEndPosition() : 0);
        // Left 100..200 with right 350..450 gives (200, 350). Right 150..300 overlaps the left
        // half, so neither branch applies and null is returned.
        if (leftEnd < rightStart) {
            return new DoubleInt(leftEnd, rightStart);
        } else if (rightEnd < leftStart) {
            return new DoubleInt(rightEnd, leftStart);
        } else {
            return null;
        }
    }

    public int getStep() {
        return 1;
    }

    /**
     * Lists both mate lengths, the multi-match count and both children, using the children's own
     * toString.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("PackedPairedEndLocalAlignment[seq lengths=");
        sb.append(getLeftSequenceLength());  sb.append("/");  sb.append(getRightSequenceLength());
        sb.append(", multimatch count="); sb.append(multiMatchCount);

        sb.append(", left=");  sb.append(leftAlignment);
        sb.append(", right="); sb.append(rightAlignment);

        return sb.toString();
    }

    // Serialization
    PackedPairedEndLocalAlignment() {
    }

    /**
     * Always writes the newest value format, which, unlike the two older ones read by
     * restoreState, also carries the read group index and flags. The children are stored by
     * reference.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        final PackedPairedEndLocalAlignmentValue3 plav = new PackedPairedEndLocalAlignmentValue3();

        plav.sequence = this.sequence;
        plav.leftAlignment = this.leftAlignment;
        plav.rightAlignment = this.rightAlignment;
        plav.multiMatchCount = this.multiMatchCount;
        plav.leftSequenceLength = this.getLeftSequenceLength();
        plav.leftSequenceNameLength = this.getLeftSequenceNameLength();
        plav.readGroupIndex = this.readGroupIndex;
        plav.flags = this.flags;

        return plav;
    }

    /**
     * Restores superclass state first. It then sets the children, multi-match count, flags and
     * read group index according to which of the three value formats arrives. Any other type
     * leaves those fields untouched.
     */
    @Override
    public void restoreState(final Object value) {
        super.restoreState(value);
        if (value instanceof PackedPairedEndLocalAlignmentValue) {
            final PackedPairedEndLocalAlignmentValue plav = (PackedPairedEndLocalAlignmentValue)value;
            BasicLocalAlignmentImpl unified = new BasicLocalAlignmentImpl();
            unified.mainShift = plav.mainShift;
            unified.matchShift = plav.matchShift;
            unified.mainData = plav.mainData;
            unified.matchData = plav.matchData;
            unified.length = plav.length;
            // The oldest format stores one unified alignment over the whole match sequence, which
            // is split back into two children at the stored left length.
            BasicLocalAlignmentImpl[] scattered = LocalAlignmentImplTools.scatterUnifiedLocalAlignment(unified, new int[]{plav.leftSequenceLength});
            leftAlignment = scattered[0];
            rightAlignment = scattered[1];
            multiMatchCount = plav.multiMatchCount;
            // Neither older format carries flags or a read group index, so both are reset to 0.
            flags = 0;
            readGroupIndex = 0;
        } else if (value instanceof PackedPairedEndLocalAlignmentValue2) {
            final PackedPairedEndLocalAlignmentValue2 plav =
                    (PackedPairedEndLocalAlignmentValue2)value;

            // The stored children must be BasicLocalAlignmentImpl instances, or the cast throws
            // ClassCastException.
            leftAlignment = (BasicLocalAlignmentImpl)plav.leftAlignment;
            rightAlignment = (BasicLocalAlignmentImpl)plav.rightAlignment;
            multiMatchCount = plav.multiMatchCount;
            flags = 0;
            readGroupIndex = 0;
        } else if (value instanceof PackedPairedEndLocalAlignmentValue3) {
            final PackedPairedEndLocalAlignmentValue3 plav =
                    (PackedPairedEndLocalAlignmentValue3)value;

            leftAlignment = (BasicLocalAlignmentImpl)plav.leftAlignment;
            rightAlignment = (BasicLocalAlignmentImpl)plav.rightAlignment;
            multiMatchCount = plav.multiMatchCount;
            // The stored read group index passes through shortenReadGroupIndex before being kept.
            readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(plav.readGroupIndex);
            flags = plav.flags;
        }
    }

    /**
     * Consistent with getChildLocalAlignment, where 0 is the left child and 1 the right.
     */
    public int getLeftAlignmentIndex() {
        return 0;
    }

    public int getRightAlignmentIndex() {
        return 1;
    }

    // -------------------------- Classes ---------------------------------

    private class LeftCompoundLocalAlignment
            extends CompoundLocalAlignmentFromBasicLocalAlignments {
        /**
         * Exposes the left child alone as a one-child compound alignment over match range [0, left
         * length], with the left flags. It reads the leftAlignment field on each call, so it
         * follows a later swap made by reverseChildren.
         */
        LeftCompoundLocalAlignment() {
            super(
                    new CompoundLocalAlignmentChildrenInformation() {
                        public int getChildCount() {
                            return 1;
                        }

                        public BasicLocalAlignment getChildAlignment(final int index) {
                            return leftAlignment;
                        }

                        public int[] getChildLocalAlignmentSeparators() {
                            return ArrayTools.NO_INTS;
                        }

                        public int getFirstChildLocalAlignmentSeparator() {
                            return 0;
                        }

                        public int getLastChildLocalAlignmentSeparator() {
                            return getLeftSequenceLength();
                        }

                        public EnumSet<AlignmentFlag> getAlignmentFlags() {
                            return getLeftFlags();
                        }

                        public boolean hasAlignmentFlag(final AlignmentFlag flag) {
                            return hasLeftFlag(flag);
                        }
                    },
                    PackedPairedEndLocalAlignment.this);
        }
    }

    private class RightCompoundLocalAlignment
            extends CompoundLocalAlignmentFromBasicLocalAlignments {
        /**
         * Same view for the right child over [left length, total length] with the right flags.
         * There are no inner separators, since each view holds only one child.
         */
        RightCompoundLocalAlignment() {
            super(
                    new CompoundLocalAlignmentChildrenInformation() {
                        public int getChildCount() {
                            return 1;
                        }

                        public BasicLocalAlignment getChildAlignment(final int index) {
                            return rightAlignment;
                        }

                        public int[] getChildLocalAlignmentSeparators() {
                            return ArrayTools.NO_INTS;
                        }

                        public int getFirstChildLocalAlignmentSeparator() {
                            return getLeftSequenceLength();
                        }

                        public int getLastChildLocalAlignmentSeparator() {
                            return sequence.getLength();
                        }

                        public EnumSet<AlignmentFlag> getAlignmentFlags() {
                            return getRightFlags();
                        }

                        public boolean hasAlignmentFlag(final AlignmentFlag flag) {
                            return hasRightFlag(flag);
                        }
                    },
                    PackedPairedEndLocalAlignment.this);
        }
    }
}
