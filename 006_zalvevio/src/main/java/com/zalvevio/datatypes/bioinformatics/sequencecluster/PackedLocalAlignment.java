/*
 * Holds one read's local alignment against a main (reference) sequence. The residue/gap pattern of
 * each side is kept as an opaque packed object that is read only through
 * PackedAlignedSequenceDataInterpreter, together with the start shift of each side and the shared
 * column count `length`. Every constructor either packs boolean arrays or accepts data that is
 * already packed, checks its arguments, and then derives the read group and the flags from the
 * sequence annotations. To the scattered-alignment API the object presents itself as exactly one
 * child, which is itself. writeReplace and restoreState map the state to and from serialized value
 * objects in three formats.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.SequenceReferenceValue;

import java.io.ObjectStreamException;
import java.util.EnumSet;

/**
 * LocalAlignment implementation storing the main and match residue/gap runs in packed form.
 */

class PackedLocalAlignment extends AbstractMutableScatteredLocalAlignment implements MutableLocalAlignment, SizeEstimateable, Replaceable {
    /**
     * Fixed stream identifier for Java serialization of this class.
     */
    private static final long serialVersionUID = 92003454148507137L;

    /**
     * Fixed per-object overhead added to the sizes of the sequence and of both packed data objects
     * in getEstimatedSizeInBytes.
     */
    private static final int BASE_SIZE = 136;

    /**
     * A shared zero-length array, returned as the separator list because a single child has no
     * boundaries between children; with zero length, no caller can write into it.
     */
    private static final int[] SEPARATORS = new int[0];

    /**
     * 1 indicates a sequence where every position is represented in the main result,
     * 2 for every second position, etc.
     */
    private int step;
    /**
     * Start position on the main sequence; every main-side query passes it to the interpreter as
     * the offset of the first column.
     */
    private int mainShift;
    /**
     * Packed residue/gap runs for the main side, decoded together with `length` and `mainShift`.
     */
    private Object mainData;
    /**
     * Start position in the read; it plays the same role for matchData as mainShift does for
     * mainData.
     */
    private int matchShift;
    private Object matchData;
    /**
     * Number of alignment columns; both packed objects are always interpreted with this same
     * value, so any change to one side must change the other by the same amount.
     */
    private int length;
    /**
     * Stored as a short; values pass through shortenReadGroupIndex before they are kept.
     */
    private short readGroupIndex;
    /**
     * Non-paired alignment flags packed into a byte; getFlags expands them, together with the
     * sequence, into an EnumSet.
     */
    private byte flags;

    /**
     * @param sequence sequence to align
     * @param mainStart position in main sequence which corresponds to the first position in the match sequence.
     *                  As the main sequence is the reference, it is often but not always the leftmost position in the reference sequence
     *                  that is involved in the alignment.
     *                  With clipping, the reference sequence may extend to the left of the first aligned base.
     * @param mainRes   residue (true)/gap (false) specification of full aligned sequence.
     * @param matchStart offset in match sequence where the abs(mainShift) first positions of match matched the main sequence.
     *                    Normally, 0 here, but can also perhaps be used with trimming.
     * @param matchRes  residue (true)/gap (false) specification for match sequence.
     */
    PackedLocalAlignment(final BasicSequence sequence,
                         final int multiMatchCount,
                         final int mainStart, final boolean[] mainRes,
                         final int matchStart, final boolean[] matchRes) {
        // Defaults step to 1, so each column corresponds to one sequence position.
        this(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes, 1);
    }

    PackedLocalAlignment(final BasicSequence sequence, final int multiMatchCount, final BasicLocalAlignment bla) {
        // Copies the whole residue arrays, columns 0 up to getMatchLength, from the basic
        // alignment, and uses a step of 1.
        this(sequence, multiMatchCount,
                bla.getMainStartPosition(), bla.getMainResidues(0, bla.getMatchLength()),
                bla.getMatchStartPosition(), bla.getMatchResidues(0, bla.getMatchLength()),
                1);
    }

    PackedLocalAlignment(final PackedLocalAlignment pla, final BasicLocalAlignment child) {
        // The alignment pattern comes from the child, while the read and the multi-match count
        // come from the parent alignment.
        this(pla.sequence, pla.multiMatchCount,
                child.getMainStartPosition(), child.getMainResidues(0, child.getMatchLength()),
                child.getMatchStartPosition(), child.getMatchResidues(0, child.getMatchLength()),
                1);
        // These assignments run after the delegated constructor has derived the read group and
        // flags from annotations, so the parent's values overwrite the derived ones and the new
        // object keeps the parent's identity.
        this.index = pla.index;
        this.container = pla.container;
        this.readGroupIndex = pla.readGroupIndex;
        this.flags = pla.flags;
    }

    /**
     * @param step       position multiplier. 1 for one whole PackedLocalAlignment per sequence position, 2 for every second position, etc.
     */
    PackedLocalAlignment(final BasicSequence sequence,
                         final int multiMatchCount,
                         final int mainStart, final boolean[] mainRes,
                         final int matchStart, final boolean[] matchRes,
                         final int step) {
        super(sequence, multiMatchCount);
        // Checked first so that a zero or negative step never reaches the validation below, which
        // scales the read length by it.
        if (step <= 0) {
            throw new IllegalArgumentException("step must be positive, was " + step);
        }
        // The read length is multiplied by step before validation; for example, a read of length
        // 100 with step 2 is validated as 200 positions.
        BasicLocalAlignmentImpl.validate(sequence.getLength() * step, mainStart, mainRes, matchStart, matchRes);
        this.mainShift = mainStart;
        this.mainData = PackedAlignedSequenceDataInterpreter.createPackedData(mainRes);
        this.matchShift = matchStart;
        this.matchData = PackedAlignedSequenceDataInterpreter.createPackedData(matchRes);
        // The column count is taken from the main array; validate is run on both arrays before
        // this point.
        this.length = mainRes.length;
        this.step = step;
        // Runs last because it only sets readGroupIndex and flags, and it needs the sequence that
        // has already been stored.
        extractInformationFromSequence(sequence);
    }

    PackedLocalAlignment(final int length, final BasicSequence sequence,
                         final int mainStart, final Iterable<boolean[]> mainRes,
                         final int matchStart, final Iterable<boolean[]> matchRes) {
        // The iterables of boolean arrays are packed into a single object per side with the given
        // column count; multiMatchCount and step are both fixed at 1.
        this(length, sequence, 1, mainStart,
                PackedAlignedSequenceDataInterpreter.createPackedData(mainRes, length),
                matchStart,
                PackedAlignedSequenceDataInterpreter.createPackedData(matchRes, length),
                1);
    }

    PackedLocalAlignment(final BasicSequence sequence, final int[] reference) {
        // The int array is decoded by BasicLocalAlignmentImpl, and its packed fields are then
        // passed on unchanged by the private constructor below.
        this(sequence, new BasicLocalAlignmentImpl(reference));
    }

    private PackedLocalAlignment(final BasicSequence sequence, final BasicLocalAlignmentImpl bla) {
        this(bla.length, sequence, 1,
                bla.mainShift, bla.mainData,
                bla.matchShift, bla.matchData,
                1);
    }

    PackedLocalAlignment(final BasicSequence sequence, final int multiMatchCount,
                         final int mainStart, final CasTools.PackedLocalAlignmentInfo info) {
        // The info object already holds packed data, its match start and its column count, so no
        // boolean arrays are built here.
        this(info.getMatchLength(), sequence, multiMatchCount, mainStart,
                info.getMainData(), info.getMatchStart(), info.getMatchData(),
                1);
    }

    /**
     * @param step       position multiplier. 1 for one whole PackedLocalAlignment per sequence position, 2 for every second position, etc.
     */
    private PackedLocalAlignment(final int length, final BasicSequence sequence,
                                 final int multiMatchCount,
                                 final int mainStart, final Object mainData,
                                 final int matchStart, final Object matchData,
                                 final int step) {
        super(sequence, multiMatchCount);
        if (step <= 0) {
            throw new IllegalArgumentException("step must be positive, was " + step);
        }
        // Both shifts must be non-negative, the same rule the two start-position setters enforce.
        if (mainStart < 0) {
            throw new IllegalArgumentException("MainStart is negative. Value: " + mainStart);
        }
        if (matchStart < 0) {
            throw new IllegalArgumentException("MatchStart is negative. Value: " + matchStart);
        }
        // The match data is checked against the read positions left after matchStart; for example,
        // a read of length 100 with matchStart 5 allows 95.
        PackedAlignedSequenceDataInterpreter.validate(matchData, length, sequence.getLength() - matchStart);
        this.mainShift = mainStart;
        this.mainData = mainData;
        this.matchShift = matchStart;
        this.matchData = matchData;
        this.length = length;
        this.step = step;
        extractInformationFromSequence(sequence);
    }

    /**
     * Copy constructor: it builds a new BasicSequence from the source read and clones both packed
     * objects, so the copy holds its own data objects. The read group and flags are copied
     * directly instead of being derived again from annotations.
     */
    PackedLocalAlignment(final PackedLocalAlignment pla) {
        super(FactoryManager.getInstance().getSequenceFactory().createBasicSequence(pla.sequence), pla.multiMatchCount);
        mainShift = pla.mainShift;
        matchShift = pla.matchShift;
        mainData = PackedAlignedSequenceDataInterpreter.clone(pla.mainData);
        matchData = PackedAlignedSequenceDataInterpreter.clone(pla.matchData);
        step = pla.step;
        this.index = pla.index;
        this.length = pla.length;
        this.readGroupIndex = pla.readGroupIndex;
        this.flags = pla.flags;
    }

    /**
     * The byte flags from the sequence annotations are merged into the current flags value, which
     * is still 0 on a newly built object.
     */
    private void extractInformationFromSequence(final BasicSequence sequence) {
        readGroupIndex = LocalAlignmentImplTools.extractReadGroupIndexFromAnnotation(sequence);
        flags = LocalAlignmentImplTools.updateNonPairedByteFlagsFromAlignmentFlags(LocalAlignmentImplTools.extractAlignmentFlagsFromAnnotations(sequence), flags);
    }

    @Override
    protected boolean sameContentsAsInner(final AbstractMutableScatteredLocalAlignment o) {
        // The cast expects the argument to be a PackedLocalAlignment; the check compares step,
        // both shifts and the packed data of both sides.
        final PackedLocalAlignment other = (PackedLocalAlignment) o;
        return step == other.step
                && mainShift == other.mainShift && matchShift == other.matchShift
                && PackedAlignedSequenceDataInterpreter.equals(mainData, other.mainData)
                && PackedAlignedSequenceDataInterpreter.equals(matchData, other.matchData);
    }

    @Override
    public MutableScatteredLocalAlignment realign(final BasicLocalAlignment[] children, final int[] separators) {
        // Only one child with no separators is accepted, because this class can hold only one
        // contiguous alignment; any other shape throws.
        if (children.length == 1 && separators.length == 0) {
            return new PackedLocalAlignment(this, children[0]);
        } else {
            throw new IllegalArgumentException("Cannot realign PackedLocalAlignment into scattered match");
        }
    }

    @Override
    public MutableLocalAlignment getChildLocalAlignment(final int index) {
        // Returns itself for any index, because it is its own single child.
        return this;
    }

    @Override
    public int getChildLocalAlignmentCount() {
        return 1;
    }

    @Override
    public int getChildLocalAlignmentSeparator(final int index) {
        // Child 0 starts at read position 0; any other index reports the end of the read as its
        // boundary.
        return index == 0 ? 0 : sequence.getLength();
    }

    @Override
    public int[] getChildLocalAlignmentSeparators() {
        return SEPARATORS;
    }

    public int getChildLocalAlignmentIndex(final int matchSequencePosition) {
        // The range is inclusive at both ends, so a position equal to the read length is still
        // accepted; every valid position maps to child 0.
        if (matchSequencePosition < 0 || sequence.getLength() < matchSequencePosition) {
            throw new IndexOutOfBoundsException("matchSequencePosition " + matchSequencePosition + " is out of bounds [0.." + sequence.getLength() + "]");
        }
        return 0;
    }

    @Override
    protected void reverseChildren(final int mainSequenceLength, final int[] globalGaps) {
        // Saved because mainShift is overwritten on the next line, but createReverseInfo still
        // needs the start from before the reversal.
        final int oldMainShift = mainShift;
        // The new start mirrors the old end on the reversed main sequence; for example, main
        // length 1000 and an old end of 250 give a new mainShift of 750. getMainEndPosition still
        // reads the old data here.
        mainShift = mainSequenceLength - getMainEndPosition();
        matchShift = sequence.getLength() - getMatchEndPosition();

        // Built from the old packed runs and the old length before either is replaced; the new
        // length is then computed from it and used for both reversals, so both sides stay the same
        // length.
        final int[] reverseInfo = BasicLocalAlignmentImpl.createReverseInfo(oldMainShift, length, globalGaps,
                getMainAlternatingResidueGapCountIterator(), getMatchSequencePositionIterator());
        length = BasicLocalAlignmentImpl.calculateLength(reverseInfo);
        mainData = PackedAlignedSequenceDataInterpreter.reverse(mainData, reverseInfo, length);
        matchData = PackedAlignedSequenceDataInterpreter.reverse(matchData, reverseInfo, length);
    }

    @Override
    protected MutableLocalAlignment getSingleLocalAlignmentView() {
        return this;
    }

    @Override
    public final int getMatchLength() {
        return length;
    }

    @Override
    public final int getMainStartPosition() {
        return mainShift;
    }

    @Override
    public final int getMainEndPosition() {
        return getEndPosition(mainData, mainShift);
    }

    @Override
    public int getMatchStartOffset() {
        // If the main side's first residue/gap count from the interpreter is non-negative, the
        // offset is 0. Otherwise the result is 1 plus the size of a negative first match count;
        // for example, main -3 and match -2 give 3, and main -3 with match 4 gives 1.
        final int firstResidueGapMain = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(mainData);
        if (firstResidueGapMain >= 0) {
            return 0;
        }
        final int firstResidueGapMatch = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(matchData);
        return 1 + (firstResidueGapMatch < 0 ? -firstResidueGapMatch : 0);
    }

    @Override
    public int getMatchEndOffset() {
        // The magnitude of a negative last count on the main side is returned, and any other value
        // gives 0; for example, -4 gives 4.
        final int lastResGap = PackedAlignedSequenceDataInterpreter.getLastResidueGapCount(mainData);
        return lastResGap >= 0 ? 0 : -lastResGap;
    }

    @Override
    public final int getMatchStartPosition() {
        return matchShift;
    }

    @Override
    public final int getMatchEndPosition() {
        return getEndPosition(matchData, matchShift);
    }

    @Override
    public int getMainSpanSize() {
        // The main end, plus the read positions after the match end, minus the difference between
        // the two shifts. For example, mainShift 10, matchShift 2, main end 60, read length 55 and
        // match end 50 give 60 + 5 - 8 = 57.
        return getEndPosition(mainData, mainShift) + (sequence.getLength() - getEndPosition(matchData, matchShift)) - (mainShift - matchShift);
    }

    @Override
    public final int getMainIndex(final int position) {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(mainData, length, mainShift, position);
    }

    @Override
    public final int getMatchIndex(final int position) {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(matchData, length, matchShift, position);
    }

    /**
     * Returns an exclusive end from the position of the last column. A negative position is mapped
     * back as -(pos + 2), so -5 becomes 3 and the end is 4; a position of 7 gives 8.
     */
    private int getEndPosition(final Object data, final int shift) {
        int pos = PackedAlignedSequenceDataInterpreter.getSequencePosition(data, length, shift, length - 1);
        if (pos < 0) {
            pos = -(pos + 2);
        }
        return pos + 1;
    }

    @Override
    public final boolean[] getMainResidues(final int start, final int end) {
        return PackedAlignedSequenceDataInterpreter.getResidues(mainData, length, mainShift, start, end);
    }

    @Override
    public final boolean[] getMatchResidues(final int start, final int end) {
        return PackedAlignedSequenceDataInterpreter.getResidues(matchData, length, matchShift, start, end);
    }

    @Override
    public final IntegerIterator getMainAlternatingResidueGapCountIterator() {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(mainData);
    }

    @Override
    public final IntegerIterator getMatchAlternatingResidueGapCountIterator() {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(matchData);
    }

    @Override
    public final MovableIntegerIterator getMainSequencePositionIterator() {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(mainData, length, mainShift);
    }

    @Override
    public final MovableIntegerIterator getMatchSequencePositionIterator() {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(matchData, length, matchShift);
    }

    @Override
    public void fillMainSequencePositions(final int srcOffset, final int[] dst, final int dstOffset, final int count) {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(mainData, length, mainShift, srcOffset, dst, dstOffset, count);
    }

    @Override
    public void fillMatchSequencePositions(final int srcOffset, final int[] dst, final int dstOffset, final int count) {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(matchData, length, matchShift, srcOffset, dst, dstOffset, count);
    }

    /**
     * Only the shift changes and the packed runs stay the same, so the whole alignment moves; the
     * previous start is returned to the caller.
     */
    @Override
    public final int setMainStartPosition(final int startPos) {
        if (startPos < 0) {
            throw new IllegalArgumentException("StartPos (new mainStart) is negative. Value: " + startPos);
        }
        final int oldStartPos = this.mainShift;
        this.mainShift = startPos;
        return oldStartPos;
    }

    @Override
    public final int setMatchStartPosition(final int startPos) {
        if (startPos < 0) {
            throw new IllegalArgumentException("StartPos (new matchStart) is negative. Value: " + startPos);
        }
        final int oldStartPos = this.matchShift;
        this.matchShift = startPos;
        return oldStartPos;
    }

    @Override
    public int getMainResidueCount() {
        // Residues are counted as columns minus gaps on the same side.
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(mainData, length);
    }

    @Override
    public int getMatchResidueCount() {
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(matchData, length);
    }

    @Override
    public int getReadGroupIndex() {
        return readGroupIndex;
    }

    @Override
    public void setReadGroupIndex(final int readGroupIndex) {
        this.readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(readGroupIndex);
    }

    /**
     * Positions start (inclusive) to end (exclusive) are replaced by newMainResidues/newMatchResidues.
     * This means that if equal amount of residues and gaps are replaced on both sides, the local alignment
     * length does not change.
     */
    @Override
    public final void replacePositions(final int start, final int end, final boolean[] newMainResidues, final boolean[] newMatchResidues) {
        // Main is replaced first and match second, and both use the old length because `length` is
        // updated only at the end. Only the main result's length change is applied, so both
        // replacements must change the column count by the same amount.
        final PackedAlignedSequenceDataInterpreter.ReplaceResult mainRR = PackedAlignedSequenceDataInterpreter.replacePositions(mainData, length, mainShift, start, end, newMainResidues);
        mainData = mainRR.performDataChange(mainData);
        final PackedAlignedSequenceDataInterpreter.ReplaceResult matchRR = PackedAlignedSequenceDataInterpreter.replacePositions(matchData, length, matchShift, start, end, newMatchResidues);
        matchData = matchRR.performDataChange(matchData);
        length += mainRR.lengthChange;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // The sequence is cast to SizeEstimateable, so a sequence type that does not implement it
        // makes this call throw ClassCastException.
        return BASE_SIZE
                + ((SizeEstimateable) sequence).getEstimatedSizeInBytes()
                + PackedAlignedSequenceDataInterpreter.sizeOf(mainData)
                + PackedAlignedSequenceDataInterpreter.sizeOf(matchData);
    }

    @Override
    public int getStep() {
        return step;
    }

    @Override
    public EnumSet<AlignmentFlag> getFlags() {
        return LocalAlignmentImplTools.getFlagsForNonPairedAlignment(sequence, flags);
    }

    @Override
    public PackedLocalAlignment createObject() {
        // Uses the copy constructor, so the new object gets its own sequence instance and cloned
        // packed data.
        return new PackedLocalAlignment(this);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("PackedLocalAlignment[match length=");
        sb.append(length);
        sb.append(", seq length=");
        sb.append(sequence.getLength());
        sb.append(", multimatch count=");
        sb.append(multiMatchCount);
        sb.append(", read group=");
        sb.append(readGroupIndex);
        sb.append(", mainShift=");
        sb.append(getMainStartPosition());
        sb.append(", matchShift=");
        sb.append(getMatchStartPosition());
        sb.append(", mainResGaps=");
        BasicLocalAlignmentImplTools.appendResidueGapCounts(sb, getMainAlternatingResidueGapCountIterator());
        sb.append(", matchResGaps=");
        BasicLocalAlignmentImplTools.appendResidueGapCounts(sb, getMatchAlternatingResidueGapCountIterator());
        // Residues are printed only for alignments shorter than 20 columns; the run counts above
        // are always printed. The match side is printed with the sequence, while the main side is
        // printed with null.
        if (length < 20) {
            sb.append(", main residues=");
            BasicLocalAlignmentImplTools.appendResidues(sb, getMainStartPosition(), getMainAlternatingResidueGapCountIterator(), null);
            sb.append(", match residues=");
            BasicLocalAlignmentImplTools.appendResidues(sb, getMatchStartPosition(), getMatchAlternatingResidueGapCountIterator(), sequence);
        }
        sb.append("]");
        return sb.toString();
    }


    /**
     * Leaves every field at its default value; restoreState is what fills the fields in on this
     * path.
     */
    PackedLocalAlignment() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Writes the newest value format, the only one that carries readGroupIndex and flags.
        final PackedLocalAlignmentValue2 plav = new PackedLocalAlignmentValue2();
        plav.mainShift = mainShift;
        plav.matchShift = matchShift;
        plav.length = length;
        plav.mainData = mainData;
        plav.matchData = matchData;
        plav.sequence = sequence;
        plav.multiMatchCount = multiMatchCount;
        plav.step = step;
        plav.readGroupIndex = readGroupIndex;
        plav.flags = flags;
        return plav;
    }

    @Override
    public void restoreState(final Object data) {
        // Rebuilt from the int reference form, with multiMatchCount 1, read group 0 and no flags,
        // because that format stores only the reference, the sequence and the step.
        if (data instanceof SequenceReferenceValue) {
            final SequenceReferenceValue rv = (SequenceReferenceValue) data;
            final BasicLocalAlignmentImpl bla = new BasicLocalAlignmentImpl(rv.reference);
            mainShift = bla.mainShift;
            matchShift = bla.matchShift;
            length = bla.length;
            mainData = bla.mainData;
            matchData = bla.matchData;
            sequence = (Sequence) rv.sequence;
            step = rv.step;
            multiMatchCount = 1;
            readGroupIndex = 0;
            flags = 0;
        } else if (data instanceof PackedLocalAlignmentValue) {
            final PackedLocalAlignmentValue plav = (PackedLocalAlignmentValue) data;
            mainShift = plav.mainShift;
            matchShift = plav.matchShift;
            length = plav.length;
            mainData = plav.mainData;
            matchData = plav.matchData;
            sequence = (BasicSequence) plav.sequence;
            multiMatchCount = plav.multiMatchCount;
            step = plav.step;
            readGroupIndex = 0;
            flags = 0;
        } else {
            // Any other data is cast to the newest format; a different type here throws
            // ClassCastException.
            final PackedLocalAlignmentValue2 alignmentValue = (PackedLocalAlignmentValue2) data;
            mainShift = alignmentValue.mainShift;
            matchShift = alignmentValue.matchShift;
            length = alignmentValue.length;
            mainData = alignmentValue.mainData;
            matchData = alignmentValue.matchData;
            sequence = (BasicSequence) alignmentValue.sequence;
            multiMatchCount = alignmentValue.multiMatchCount;
            step = alignmentValue.step;
            // The read group is shortened again on the way in, applying the same rule as
            // setReadGroupIndex.
            readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(alignmentValue.readGroupIndex);
            flags = alignmentValue.flags;
        }
    }

}
