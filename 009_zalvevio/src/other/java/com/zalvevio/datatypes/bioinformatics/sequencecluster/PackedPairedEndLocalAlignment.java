/*
 * Represents a paired-end read alignment in which both mates share one combined sequence: the
 * first mate fills positions from 0 up to the left sequence length, and the second mate fills the
 * rest. Each mate keeps its own packed child alignment, and the right child's match positions are
 * shifted by the left mate's length so both address the combined sequence. Constructors choose
 * which mate goes first, build and validate the two children, and record any swap as an annotation
 * on the combined sequence. Span, offset, gap and size queries merge the two children, and
 * realign, reverseChildren and serialization rebuild or replace them. A static main measures real
 * memory use against the size estimate.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchStartAndEndTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue3;

import java.io.ObjectStreamException;
import java.util.EnumSet;

final class PackedPairedEndLocalAlignment extends AbstractPairedLocalAlignment implements PairedEndLocalAlignment, SizeEstimateable, Replaceable, ClcObjectPlaceHolder
{
    /**
     * Child alignment for the mate at the start of the combined sequence; its match positions run
     * from 0 up to getLeftSequenceLength().
     */
    private BasicLocalAlignmentImpl leftAlignment;
    /**
     * Child alignment for the second mate; its match positions are already offset by the left
     * mate's length, so they index the combined sequence directly.
     */
    private BasicLocalAlignmentImpl rightAlignment;
    /**
     * Lazily built merged view of both children, cached by getSingleLocalAlignmentView; being
     * transient, it is rebuilt on first use after deserialization.
     */
    private transient LocalAlignmentView unifiedView = null;

    /**
     * Wraps two existing alignments without reordering the mates. The right alignment's match
     * start is moved up by the left sequence length. For example, with a 100-base left mate and a
     * right match start of 5, the stored start becomes 105. The swap flag is set afterwards
     * through swapStatus, not in the constructor call.
     */
    PackedPairedEndLocalAlignment(int multiMatchCount, BasicSequence leftSequence, BasicLocalAlignment leftAlignment,
                                  BasicSequence rightSequence, BasicLocalAlignment rightAlignment, boolean rightIsLeft) {
        this(leftSequence, rightSequence, multiMatchCount,
             new BasicLocalAlignmentImpl(leftAlignment),
             new BasicLocalAlignmentImpl(rightAlignment, rightAlignment.getMainStartPosition(), rightAlignment.getMatchStartPosition() + leftSequence.getLength()),
             false);
        super.swapStatus(rightIsLeft);
    }

    /**
     * Both masks of each mate are checked against that mate's length before anything is built. The
     * mate whose name length is strictly smaller goes first; on a tie or a longer left name, the
     * right mate goes first and the swap flag passed to the superclass is true. For example, name
     * lengths 5 and 5 give swapped = true.
     */
    PackedPairedEndLocalAlignment(int multiMatchCount, BasicSequence leftSequence, int leftSequenceNameLength,
                                  boolean[] leftEndMask, int leftStartSequenceShift, boolean[] leftStartMask,
                                  BasicSequence rightSequence, int rightSequenceNameLength,
                                  boolean[] rightEndMask, int rightStartSequenceShift, boolean[] rightStartMask) {
        super(leftSequence, rightSequence, multiMatchCount, leftSequenceNameLength >= rightSequenceNameLength);
        BasicLocalAlignmentImpl.validate(leftSequence.getLength(), leftSequenceNameLength, leftEndMask, leftStartSequenceShift, leftStartMask);
        BasicLocalAlignmentImpl.validate(rightSequence.getLength(), rightSequenceNameLength, rightEndMask, rightStartSequenceShift, rightStartMask);
        if (leftSequenceNameLength < rightSequenceNameLength) {
            init(multiMatchCount, leftSequence, leftSequenceNameLength,
                    leftEndMask, leftStartSequenceShift, leftStartMask,
                    rightSequence, rightSequenceNameLength,
                    rightEndMask, rightStartSequenceShift, rightStartMask, false);
        } else {
            init(multiMatchCount, rightSequence, rightSequenceNameLength,
                    rightEndMask, rightStartSequenceShift, rightStartMask,
                    leftSequence, leftSequenceNameLength,
                    leftEndMask,
                    leftStartSequenceShift, leftStartMask, true);
        }
    }

    /**
     * Here mainSequence is whichever mate was placed first, so the second child's start shift is
     * raised by its length. The first child is validated against that mate's length, but the
     * second child is validated against the whole combined sequence, because its positions are
     * already offset. The final validate() then checks that each child stays inside its own half.
     */
    private void init(int multiMatchCount, BasicSequence mainSequence,
                      int leftSequenceNameLength, boolean[] leftEndMask,
                      int leftStartSequenceShift, boolean[] leftStartMask,
                      BasicSequence rightSequence, int rightSequenceNameLength,
                      boolean[] rightEndMask,
                      int rightStartSequenceShift, boolean[] rightStartMask,
                      boolean swapped) {
        leftAlignment = new BasicLocalAlignmentImpl(leftSequenceNameLength, leftEndMask, leftStartSequenceShift, leftStartMask);
        rightAlignment = new BasicLocalAlignmentImpl(rightSequenceNameLength, rightEndMask,
                                                     rightStartSequenceShift + mainSequence.getLength(),
                                                     rightStartMask);
        super.multiMatchCount = multiMatchCount;
        if (swapped) {
            // When the mates were swapped, the annotation keyed by strings[4] is put on the
            // combined sequence; realign reads this same key back to tell whether a swap happened.
            sequence.addAnnotation(strings[4], null);
        }
        leftAlignment.validate(mainSequence.getLength());
        rightAlignment.validate(sequence.getLength());
        validate();
    }

    /**
     * Same ordering rule as the mask-based constructor, but each mate arrives as packed match
     * data. That data is validated from offset 0 against the mate's own length before the children
     * are created.
     */
    PackedPairedEndLocalAlignment(int multiMatchCount, BasicSequence leftSequence, int leftSequenceNameLength,
                                  CasTools.PackedLocalAlignmentInfo leftInfo,
                                  BasicSequence rightSequence, int rightSequenceNameLength,
                                  CasTools.PackedLocalAlignmentInfo rightInfo) {
        super(leftSequence, rightSequence, multiMatchCount, leftSequenceNameLength >= rightSequenceNameLength);
        PackedAlignedSequenceDataInterpreter.validate(leftInfo.getMatchData(), 0, leftSequence.getLength());
        PackedAlignedSequenceDataInterpreter.validate(rightInfo.getMatchData(), 0, rightSequence.getLength());
        if (leftSequenceNameLength < rightSequenceNameLength) {
            init(multiMatchCount, leftSequence, leftSequenceNameLength, leftInfo,
                    rightSequence, rightSequenceNameLength, rightInfo, false);
        } else {
            init(multiMatchCount, rightSequence, rightSequenceNameLength, rightInfo,
                    leftSequence, leftSequenceNameLength, leftInfo, true);
        }
    }

    /**
     * The right child is built from its info and then has its match start moved by the first
     * mate's length. For example, a first mate of 80 bases and an info match start of 2 give a
     * combined start of 82.
     */
    private void init(int multiMatchCount, BasicSequence mainSequence,
                      int leftSequenceNameLength,
                      CasTools.PackedLocalAlignmentInfo leftInfo,
                      BasicSequence rightSequence,
                      int rightSequenceNameLength,
                      CasTools.PackedLocalAlignmentInfo rightInfo,
                      boolean swapped) {
        leftAlignment = new BasicLocalAlignmentImpl(leftSequenceNameLength, leftInfo);
        rightAlignment = new BasicLocalAlignmentImpl(rightSequenceNameLength, rightInfo);
        // This shift is needed: without it, validate() would find the right child in the first
        // half of the combined sequence and throw.
        rightAlignment.setMatchStartPosition(rightInfo.getMatchStart() + mainSequence.getLength());
        super.multiMatchCount = multiMatchCount;
        if (swapped) {
            sequence.addAnnotation(strings[4], null);
        }
        leftAlignment.validate(mainSequence.getLength());
        rightAlignment.validate(sequence.getLength());
        validate();
    }


    /**
     * Builds the result of realign. It reuses the existing combined sequence, its left name length
     * and its superclass state, takes the new children and read group, and carries over index and
     * container so the result stays in the same place in its cluster.
     */
    PackedPairedEndLocalAlignment(AbstractPairedLocalAlignment pairedAlignment,
                                  BasicLocalAlignment newLeftAlignment,
                                  BasicLocalAlignment newRightAlignment,
                                  int newReadGroupIndex) {
        super(pairedAlignment.sequence, pairedAlignment.multiMatchCount, newReadGroupIndex,
              pairedAlignment.getLeftSequenceNameLength(), pairedAlignment);
        leftAlignment = new BasicLocalAlignmentImpl(newLeftAlignment);
        rightAlignment = new BasicLocalAlignmentImpl(newRightAlignment);
        this.index = pairedAlignment.index;
        this.container = pairedAlignment.container;
    }

    /**
     * Children are validated before they are assigned. The left child is checked against the main
     * sequence length and the right child against the combined sequence held in sequence.
     */
    private PackedPairedEndLocalAlignment(BasicSequence mainSequence,
                                          BasicSequence leftAndRightSequence, int multiMatchCount,
                                          BasicLocalAlignmentImpl leftAlignment,
                                          BasicLocalAlignmentImpl rightAlignment, boolean isLeftAndRightSwapped) {
        super(mainSequence, leftAndRightSequence, multiMatchCount, isLeftAndRightSwapped);
        leftAlignment.validate(mainSequence.getLength());
        rightAlignment.validate(sequence.getLength());
        this.leftAlignment = leftAlignment;
        this.rightAlignment = rightAlignment;
    }

    /**
     * Copy constructor used by createObject. It obtains child objects through each child's
     * createObject and carries the index across.
     */
    PackedPairedEndLocalAlignment(PackedPairedEndLocalAlignment alignment) {
        super(alignment);
        leftAlignment = alignment.leftAlignment.createObject();
        rightAlignment = alignment.rightAlignment.createObject();
        this.index = alignment.index;
    }

    /**
     * Separators 0, 1 and 2 give the bounds [0, left length] and [left length, combined length].
     * For example, with a left length of 100 and a combined length of 190, a right child whose
     * match starts at 99 fails the first check. The strings[2] error is for a start before the
     * bound and the strings[3] error is for an end past it.
     */
    private void validate() {
        // each child alignment must lie within its own part of the combined sequence
        for (int i = 0; i < 2; i++) {
            BasicLocalAlignment child = getChildLocalAlignment(i);
            int start = getChildLocalAlignmentSeparator(i);
            int end = getChildLocalAlignmentSeparator(i + 1);
            int alignStart = child.getMatchStartPosition();
            int alignEnd = child.getMatchEndPosition();
            if (alignStart - start < 0) {
                throw new IllegalArgumentException(strings[2]);
            }
            if ((end - alignEnd) < 0) {
                throw new IllegalArgumentException(strings[3]);
            }
        }
    }

    @Override
    protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment o) {
        // The cast assumes o is of this class, so the caller must only compare like types. Both
        // children must be equal in addition to the superclass contents.
        PackedPairedEndLocalAlignment paired = (PackedPairedEndLocalAlignment) o;
        boolean ok = super.sameContentsAsInner(o);
        ok = ok && leftAlignment.equals(paired.leftAlignment);
        ok = ok && rightAlignment.equals(paired.rightAlignment);
        return ok;
    }

    @Override
    public MutableScatteredLocalAlignment realign(BasicLocalAlignment[] newAlignments, int[] newReadGroupIndices) {
        // Exactly two alignments and one read group index are required, because both mates share a
        // single read group.
        if (newAlignments.length != 2 || newReadGroupIndices.length != 1) {
            throw new IllegalArgumentException(strings[7] + newAlignments.length +
                                               strings[5] + newReadGroupIndices.length);
        } else if ((newAlignments[0] != null) && (newAlignments[1] != null)) {
            return new PackedPairedEndLocalAlignment(this, newAlignments[0], newAlignments[1], newReadGroupIndices[0]);
        } else {
            // only one mate is left: fall back to a single read alignment
            BasicLocalAlignment newAlign = newAlignments[0];
            // The swap state is read before any annotation changes, so that it can be flipped
            // below.
            boolean hadSwap = sequence.hasAnnotation(strings[4]);

            // This marks the combined sequence with the strings[6] annotation before it is handed
            // to a single-read alignment. The annotation is added to this object's own sequence
            // instance.
            sequence.addAnnotation(strings[6], null);

            if (newAlign != null) {
                newAlign = newAlignments[0];
            } else {
                newAlign = newAlignments[1];
                // When only the second mate is kept, the strings[4] annotation is toggled, because
                // the surviving read is now the other mate compared with before.
                if (hadSwap) {
                    sequence.removeAnnotation(strings[4]);
                } else {
                    sequence.addAnnotation(strings[4], null);
                }
            }
            // The single-read alignment reuses the combined sequence and takes over index and
            // container from this object.
            PackedLocalAlignment newA = new PackedLocalAlignment(sequence, multiMatchCount, newAlign);
            newA.index = index;
            newA.container = container;
            return newA;
        }
    }

    @Override
    public CompoundLocalAlignment getLeftLocalAlignment() {
        return new LeftCompoundAlignment();
    }

    public CompoundLocalAlignment getRightLocalAlignment() {
        return new RightCompoundAlignment();
    }

    @Override
    public int getChildLocalAlignmentCount() {
        return 2;
    }

    @Override
    public LocalAlignmentView getChildLocalAlignment(int i) {
        // Only 0 (left) and 1 (right) are valid, and any other index throws.
        if (i >= 0 && i <= 1) {
            if (i == 0) {
                return leftAlignment;
            } else {
                return rightAlignment;
            }
        } else {
            throw new IndexOutOfBoundsException(strings[20] + i + strings[19]);
        }
    }


    @Override
    public int getChildLocalAlignmentSeparator(int i) {
        // Separator 0 is the start of the combined sequence and 1 is the boundary between mates.
        // Any other value, including negative numbers, falls through to the combined length.
        if (i == 0) {
            return 0;
        } else if (i == 1) {
            return getLeftSequenceLength();
        } else {
            return sequence.getLength();
        }
    }

    @Override
    public int[] getChildLocalAlignmentSeparators() {
        // Only the inner boundary is listed; the outer bounds 0 and the combined length are
        // implied.
        return new int[]{getLeftSequenceLength()};
    }

    public int getChildLocalAlignmentIndex(int position) {
        // The combined length itself is accepted and, like every position at or after the left
        // length, maps to child 1. For example, with a left length of 100, position 99 maps to 0
        // and position 100 maps to 1.
        if ((position < 0) || (sequence.getLength() < position)) {
            throw new IndexOutOfBoundsException(strings[9] + position +
                                                strings[8] + sequence.getLength() + "");
        } else {
            return (position < getLeftSequenceLength()) ? 0 : 1;
        }
    }

    @Override
    protected LocalAlignmentView getSingleLocalAlignmentView() {
        // The merged view is built once from both children, split at the left length over the
        // combined length, and then reused.
        if (unifiedView == null) {
            unifiedView = AlignmentConverter.createUnifiedView(new BasicLocalAlignment[]{leftAlignment, rightAlignment},
                                                                new int[]{getLeftSequenceLength()}, sequence.getLength());
        }
        return unifiedView;
    }

    @Override
    public PackedPairedEndLocalAlignment createObject() {
        return new PackedPairedEndLocalAlignment(this);
    }

    /**
     * Positions of a paired alignment come from its children, so neither this setter nor
     * replacePositions below can change them directly.
     */
    @Override
    public int setMatchStartPosition(int matchSequenceStartPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replacePositions(int mainSequenceStart, int mainSequenceEnd, boolean[] mainSequenceData, boolean[] matchData) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void reverseChildren(int rightSequenceOffset, int[] newReadGroupIndices) {
        // Both children are reversed against the full combined length. Afterwards the child that
        // was at the end is now at the start, so the fields are swapped to keep leftAlignment as
        // the first part.
        int subjectLength = sequence.getLength();
        leftAlignment.reverse(subjectLength, rightSequenceOffset, newReadGroupIndices);
        rightAlignment.reverse(subjectLength, rightSequenceOffset, newReadGroupIndices);
        // swap
        BasicLocalAlignmentImpl tmp = leftAlignment;
        leftAlignment = rightAlignment;
        rightAlignment = tmp;
        // reverse this as well
        super.reverse();
    }

    @Override
    public int getMatchStartPosition() {
        // The left child occupies the start of the combined sequence, so its match start is the
        // start of the whole alignment. For the same reason, the right child's match end is the
        // end.
        return leftAlignment.getMatchStartPosition();
    }

    @Override
    public int getMatchEndPosition() {
        return rightAlignment.getMatchEndPosition();
    }

    @Override
    public int getMainStartPosition() {
        // The mates may map to the main sequence in either order, so the span is taken as the
        // minimum of the two starts and, below, the maximum of the two ends.
        return Math.min(leftAlignment.getMainStartPosition(), rightAlignment.getMainStartPosition());
    }

    @Override
    public int getMainEndPosition() {
        return Math.max(leftAlignment.getMainEndPosition(), rightAlignment.getMainEndPosition());
    }

    @Override
    public int getMatchStartOffset() {
        // The offset is taken from whichever child MatchStartAndEndTools ranks as starting first,
        // and a tie goes to the left child. getMatchEndOffset uses the same rule for the child
        // ranked as ending last.
        if (MatchStartAndEndTools.compareMatchStart(leftAlignment, rightAlignment) <= 0) {
            return leftAlignment.getMatchStartOffset();
        } else {
            return rightAlignment.getMatchStartOffset();
        }
    }

    @Override
    public int getMatchEndOffset() {
        if (MatchStartAndEndTools.compareMatchEnd(leftAlignment, rightAlignment) >= 0) {
            return leftAlignment.getMatchEndOffset();
        } else {
            return rightAlignment.getMatchEndOffset();
        }
    }

    @Override
    public int getMainSpanSize() {
        // Extends the main span by the unaligned tail of the right mate and the unaligned head of
        // the left mate. For example, with main start 1000, main end 1500, combined length 200,
        // left match start 3 and right match end 195, the result is 1500 + 5 − (1000 − 3) = 508.
        return getMainEndPosition() + (sequence.getLength() - rightAlignment.getMatchEndPosition()) -
               (getMainStartPosition() - leftAlignment.getMatchStartPosition());
    }

    public int getDistance() {
        return getMainSpanSize();
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Adds the fixed per-object overhead, the estimate for the combined sequence, and both
        // child estimates. The sequence must implement SizeEstimateable, or the cast fails.
        return BASE_SIZE + ((SizeEstimateable) sequence).getEstimatedSizeInBytes() +
               (leftAlignment.getEstimatedSizeInBytes() + rightAlignment.getEstimatedSizeInBytes());
    }

    /**
     * Returns the uncovered stretch of the main sequence between the two mates as (gap start, gap
     * end), or null when they touch or overlap. With withMatch set, each mate's region is widened
     * by its unaligned read ends. For the right mate, the head is measured from the left length.
     */
    public DoubleInt getMainVoid(boolean withMatch) {
        int leftStart = leftAlignment.getMainStartPosition() - (withMatch ? leftAlignment.getMatchStartPosition() : 0);
        int leftEnd = leftAlignment.getMainEndPosition() + (withMatch ? (getLeftSequenceLength() - leftAlignment.getMatchEndPosition()) : 0);
        int rightStart = rightAlignment.getMainStartPosition() - (withMatch ? (rightAlignment.getMatchStartPosition() - getLeftSequenceLength()) : 0);
        int rightEnd = rightAlignment.getMainEndPosition() + (withMatch ? (sequence.getLength() - rightAlignment.getMatchEndPosition()) : 0);
        // For example, with the left mate at main 100–150, the right mate at 300–350 and withMatch
        // false, the result is (150, 300). If the right mate lies first, the pair is reversed, as
        // (rightEnd, leftStart).
        if (leftEnd < rightStart) {
            return new DoubleInt(leftEnd, rightStart);
        } else if (rightEnd < leftStart) {
            return new DoubleInt(rightEnd, leftStart);
        } else {
            return null;
        }
    }

    /**
     * Uses the gap without unaligned ends and treats it as half-open. With a gap of (150, 300),
     * position 150 is in the gap and position 300 is not.
     */
    public boolean isGapPosition(int mainSequencePosition) {
        DoubleInt gap = getMainVoid(false);
        if (gap == null) {
            return false;
        } else if ((gap.n1 <= mainSequencePosition) && (mainSequencePosition < gap.n2)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getStep() {
        return 1;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(strings[18]);
        s.append(getLeftSequenceLength());
        s.append("");
        s.append(getRightSequenceLength());
        s.append(strings[17]);
        s.append(multiMatchCount);
        s.append(strings[15]);
        s.append(leftAlignment);
        s.append(strings[16]);
        s.append(rightAlignment);
        return s.toString();
    }

    /**
     * Empty instance for deserialization; the children stay null until restoreState assigns them.
     */
    PackedPairedEndLocalAlignment() {
        super();
    }

    /**
     * Always serializes in the newest value form, which stores the children, left length, name
     * length, read group and flags.
     */
    public Object writeReplace() throws ObjectStreamException {
        PackedPairedEndLocalAlignmentValue3 value = new PackedPairedEndLocalAlignmentValue3();
        value.sequence = sequence;
        value.leftAlignment = leftAlignment;
        value.rightAlignment = rightAlignment;
        value.multiMatchCount = multiMatchCount;
        value.leftSequenceLength = getLeftSequenceLength();
        value.leftSequenceNameLength = getLeftSequenceNameLength();
        value.readGroupIndex = readGroupIndex;
        value.flags = flags;
        return value;
    }

    @Override
    public void restoreState(Object theObject) {
        // Three stored forms are accepted, and superclass state is restored first. Any other
        // object leaves the children untouched.
        super.restoreState(theObject);
        if (theObject instanceof PackedPairedEndLocalAlignmentValue) {
            PackedPairedEndLocalAlignmentValue value = (PackedPairedEndLocalAlignmentValue) theObject;

            // The oldest form holds one flattened alignment over the combined sequence. It is
            // rebuilt here and then cut at the stored left length into the two children.
            BasicLocalAlignmentImpl ell = new BasicLocalAlignmentImpl();
            ell.mainShift = value.mainShift;
            ell.matchShift = value.matchShift;
            ell.mainData = value.mainData;
            ell.matchData = value.matchData;
            ell.length = value.length;

            BasicLocalAlignmentImpl[] alignments = AlignmentConverter.splitAtSeparators(ell,
                                                                              new int[]{value.leftSequenceLength});
            leftAlignment = alignments[0];
            rightAlignment = alignments[1];

            super.multiMatchCount = value.multiMatchCount;
            // The two older forms carry no read group or flags, so both are reset to 0.
            super.readGroupIndex = 0;
            super.flags = 0;
        } else if (theObject instanceof PackedPairedEndLocalAlignmentValue2) {
            PackedPairedEndLocalAlignmentValue2 value = (PackedPairedEndLocalAlignmentValue2) theObject;

            this.leftAlignment = (BasicLocalAlignmentImpl) value.leftAlignment;
            this.rightAlignment = (BasicLocalAlignmentImpl) value.rightAlignment;

            super.multiMatchCount = value.multiMatchCount;
            super.readGroupIndex = 0;
            super.flags = 0;
        } else if (theObject instanceof PackedPairedEndLocalAlignmentValue3) {
            PackedPairedEndLocalAlignmentValue3 value = (PackedPairedEndLocalAlignmentValue3) theObject;

            this.leftAlignment = (BasicLocalAlignmentImpl) value.leftAlignment;
            this.rightAlignment = (BasicLocalAlignmentImpl) value.rightAlignment;

            super.multiMatchCount = value.multiMatchCount;
            // Only the newest form carries a read group, and it is passed through
            // normalizeReadGroupIndex before use.
            super.readGroupIndex = AlignmentConverter.normalizeReadGroupIndex(value.readGroupIndex);
            super.flags = value.flags;
        }
    }

    /**
     * Checks the size estimate against measured memory. It first runs mate lengths 25–79 with
     * empty names, then the same lengths with name lengths 10–19, and prints the smallest margin
     * found in each run.
     */
    public static void main(String[] args) throws Exception {
        AssemblySequenceCluster containingCluster = FactoryManager.getInstance().getSequenceClusterFactory()
                .createSequenceCluster();
        int numAligs = 1000;
        int minSize = Integer.MAX_VALUE;
        for (int i = 25; i < 80; i++) {
            minSize = Math.min(minSize, testSize(containingCluster, numAligs, i, 0));
        }
        System.out.println(strings[1] + minSize);
        minSize = Integer.MAX_VALUE;
        for (int i = 25; i < 80; i++) {
            for (int j = 10; j < 20; j++) {
                minSize = Math.min(minSize, testSize(containingCluster, numAligs, i, j));
            }
        }
        System.out.println(strings[0] + minSize);
    }

    /**
     * Measures the average heap cost of numAligs alignments and subtracts it from one instance's
     * estimate. It throws if the estimate is below the measured cost, or above it by more than 50
     * bytes.
     */
    private static int testSize(SequenceCluster containingCluster, int numAligs, int msl, int msnl)
            throws Exception {
        PackedPairedEndLocalAlignment[] alignments = new PackedPairedEndLocalAlignment[numAligs];
        BasicSequence leftSequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(StringTools.createStringOf(msnl, 'x'), new byte[msl], AlphabetTools.DNATYPE);
        BasicSequence rightSequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(StringTools.createStringOf(msnl, 'x'), new byte[msl], AlphabetTools.DNATYPE);
        // The masks leave a gap at every position ending in 5 (main) or 7 (match). The last
        // position is forced true in both masks.
        boolean[] mainMask = new boolean[msl];
        boolean[] matchMask = new boolean[msl];
        for (int i = 0; i < msl; i++) {
            mainMask[i] = i % 10 != 5;
            matchMask[i] = i % 10 != 7;
        }
        mainMask[msl - 1] = true;
        matchMask[msl - 1] = true;
        // The first mate gets name length 0 and the second gets msl + 200, so 0 < msl + 200 always
        // holds and the mates are never swapped.
        PackedPairedEndLocalAlignment a = new PackedPairedEndLocalAlignment(1,
                                                                leftSequence,
                                                                0,
                                                                mainMask, 0,
                                                                matchMask,
                                                                rightSequence,
                                                                msl + 200, mainMask, 0, matchMask);
        a.setContainerObject(containingCluster);
        int estimatedSize = a.getEstimatedSizeInBytes();
        Runtime r = Runtime.getRuntime();
        // Memory is settled before and after the allocations so that the difference reflects only
        // the new alignments, averaged per instance.
        runGC(r);
        long start = usedMemory(r);
        for (int i = 0; i < alignments.length; i++) {
            BasicSequence left = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(StringTools.createStringOf(msnl, 'x'), new byte[msl], AlphabetTools.DNATYPE);
            BasicSequence right = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(StringTools.createStringOf(msnl, 'x'), new byte[msl], AlphabetTools.DNATYPE);
            alignments[i] = new PackedPairedEndLocalAlignment(1,
                                                              left,
                                                              0,
                                                              mainMask, 0,
                                                              matchMask,
                                                              right,
                                                              msl + 200, mainMask, 0, matchMask);
            alignments[i].setContainerObject(containingCluster);
        }
        runGC(r);
        long stop = usedMemory(r);
        int diff = (int) ((stop - start) / alignments.length);
        int res = estimatedSize - diff;
        System.out.println(a.getClass().getName() + strings[11] + msl +
                           strings[14] + msnl +
                           strings[13] + res);
        if (res < 0) {
            throw new RuntimeException(strings[12] + (-res));
        }
        int err = 50;
        if (err < res) {
            throw new RuntimeException(strings[10] + res);
        }
        return res;
    }

    private static void runGC(Runtime r) throws Exception {
        // Repeats the settling routine four times to give collection more chances to finish.
        for (int i = 0; i < 4; i++) {
            _runGC(r);
        }
    }

    private static void _runGC(Runtime r) throws Exception {
        long usedMem1 = usedMemory(r);
        long usedMem2 = Long.MAX_VALUE;
        // Keeps collecting while used memory is still falling, up to 500 rounds. Because usedMem2
        // starts at Long.MAX_VALUE, at least one round always runs.
        for (int i = 0; (usedMem1 < usedMem2) && (i < 500); i++) {
            r.runFinalization();
            r.gc();
            Thread.yield();
            usedMem2 = usedMem1;
            usedMem1 = usedMemory(r);
        }
    }

    private static long usedMemory(Runtime r) {
        return r.totalMemory() - r.freeMemory();
    }

    /**
     * Fixed per-object part of getEstimatedSizeInBytes, chosen by whether the platform is 64-bit.
     */
    final private static int BASE_SIZE = Platform.is64BitArch() ? 79 : 50;

    /**
     * Presents the left child as a one-part compound alignment starting at offset 0 and ending at
     * the left mate's length, with the left mate's flags.
     */
    private class LeftCompoundAlignment extends DelegatingCompoundAlignment {

        LeftCompoundAlignment() {
            super(new DelegatingCompoundAlignment.CompoundAlignmentSource() {
                @Override
                public int getCount() {
                    return 1;
                }

                @Override
                public BasicLocalAlignment getAlignment(int index) {
                    return PackedPairedEndLocalAlignment.this.leftAlignment;
                }

                @Override
                public int[] getSeparators() {
                    return ArrayTools.NO_INTS;
                }

                @Override
                public int getOffset() {
                    return 0;
                }

                @Override
                public int getLength() {
                    return PackedPairedEndLocalAlignment.this.getLeftSequenceLength();
                }

                @Override
                public EnumSet<AlignmentFlag> getFlags() {
                    return PackedPairedEndLocalAlignment.this.getLeftFlags();
                }
            }, PackedPairedEndLocalAlignment.this);
        }
    }

    /**
     * Presents the right child as a one-part compound alignment that starts at the left mate's
     * length. Its reported length is the whole combined length, which is where the right mate
     * ends.
     */
    private class RightCompoundAlignment extends DelegatingCompoundAlignment {
        RightCompoundAlignment() {
            super(new DelegatingCompoundAlignment.CompoundAlignmentSource() {
                @Override
                public int getCount() {
                    return 1;
                }

                @Override
                public BasicLocalAlignment getAlignment(int index) {
                    return PackedPairedEndLocalAlignment.this.rightAlignment;
                }

                @Override
                public int[] getSeparators() {
                    return ArrayTools.NO_INTS;
                }

                @Override
                public int getOffset() {
                    return PackedPairedEndLocalAlignment.this.getLeftSequenceLength();
                }

                @Override
                public int getLength() {
                    return PackedPairedEndLocalAlignment.this.sequence.getLength();
                }

                @Override
                public EnumSet<AlignmentFlag> getFlags() {
                    return PackedPairedEndLocalAlignment.this.getRightFlags();
                }
            }, PackedPairedEndLocalAlignment.this);
        }
    }

    /**
     * These indices match getChildLocalAlignment: 0 is the left child and 1 is the right child.
     */
    public int getLeftAlignmentIndex() {
        return 0;
    }

    public int getRightAlignmentIndex() {
        return 1;
    }

    // messages are stored encoded and decoded once when the class is loaded
    final private static String[] strings = decipher(new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Each character is XORed with a key that cycles over five values by position within its
     * string, so applying the same step twice restores the input. The results are interned, and an
     * empty input gives an empty output.
     */
    private static String[] decipher(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 109;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }
}
