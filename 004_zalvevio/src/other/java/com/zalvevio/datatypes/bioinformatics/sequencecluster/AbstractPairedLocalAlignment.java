/*
 * Stores a read pair as one concatenated sequence, left segment first, and remembers how many
 * symbols and name characters belong to the left segment so both segments can be split back out.
 * The constructors build the concatenation, with seq2 on the left when switched. They pack
 * per-segment reversal, conversion and swap bits into one flags byte and record the pair's read
 * group index. getLeftSequence and getRightSequence slice symbols, quality scores, color-space
 * phase shifts, features and ordinary annotations back apart, re-basing right-side positions by
 * the left length. The flag queries turn the packed bits into per-segment AlignmentFlag sets, and
 * swap status decides which segment counts as first.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncoding;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue3;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue2;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses share the fields below, which are package-visible so that packed-value code and
 * subclasses can read them directly.
 */
abstract class AbstractPairedLocalAlignment
    extends AbstractMutableScatteredLocalAlignment
    implements PairedEndLocalAlignment {
    /**
     * Symbols [0, leftSequenceLength) of the concatenated sequence are the left segment and the
     * rest are the right segment; the explicit-length constructor requires 1 <= value <= length -
     * 1.
     */
    int leftSequenceLength;
    /**
     * Number of leading name characters that belong to the left segment; 0 when the left input was
     * anonymous, in which case getLeftSequence returns the whole stored name.
     */
    int leftSequenceNameLength;
    /**
     * Stored as a short; the setter and the interface-copy constructor pass values through
     * AlignmentTools2.checkReadGroupIndex first.
     */
    short readGroupIndex;
    /**
     * Bit set read and written only through PairedEndFlagBit: swap, left/right reversal and
     * left/right read/reference conversion.
     */
    byte flags;
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
     * mm is handed to the superclass as the multi-match count, as the copy constructor's use of
     * original.multiMatchCount shows.
     */
    AbstractPairedLocalAlignment(BasicSequence seq1,
                                 BasicSequence seq2,
                                 int mm,
                                 boolean switched)

    {
        // When switched, seq2 is stored as the left part of the concatenated sequence
        super(switched ? concatenateSequences(seq2, seq1) : concatenateSequences(seq1, seq2), mm);
        // Both lengths come from whichever input ends up on the left, so they stay consistent with
        // the concatenation order chosen above.
        if (switched) {
            leftSequenceLength = seq2.getLength();
            leftSequenceNameLength = seq2.isAnonymous() ? 0 : seq2.getName().length();
        } else {
            leftSequenceLength = seq1.getLength();
            leftSequenceNameLength = seq1.isAnonymous() ? 0 : seq1.getName().length();
        }
        // These steps read seq1 and seq2 rather than the concatenated sequence, because
        // concatenateSequences filters annotations and clears the conversion flags on the combined
        // copy.
        setReversalFlags(seq1, seq2, switched);
        extractFlagsFromAnnotations(seq1, seq2, switched);
        readGroupIndex = AlignmentTools2.commonReadGroupIndex(seq1, seq2);

        swapStatus(switched);
    }

    /**
     * Only READ_CONVERSION and REFERENCE_CONVERSION are accepted on either input; any other flag
     * throws IllegalArgumentException. Bits are only ever turned on here, never cleared.
     */
    private void extractFlagsFromAnnotations(BasicSequence seq1, BasicSequence seq2, boolean switched) {
        BasicSequence leftSeq = switched ? seq2 : seq1;
        BasicSequence rightSeq = switched ? seq1 : seq2;
        Set<AlignmentFlag> leftFlags = AlignmentTools2.flagsOf(leftSeq);
        Set<AlignmentFlag> rightFlags = AlignmentTools2.flagsOf(rightSeq);
        for (AlignmentFlag leftFlag : leftFlags) {
            switch (leftFlag) {
                case READ_CONVERSION:
                    flags = PairedEndFlagBit.LEFT_READ_CONVERSION.withFlag(flags, true);
                    break;
                case REFERENCE_CONVERSION:
                    flags = PairedEndFlagBit.LEFT_REFERENCE_CONVERSION.withFlag(flags, true);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported flag: " + leftFlag);

            }
        }
        for (AlignmentFlag rightFlag : rightFlags) {
            switch (rightFlag) {
                case READ_CONVERSION:
                    flags = PairedEndFlagBit.RIGHT_READ_CONVERSION.withFlag(flags, true);
                    break;
                case REFERENCE_CONVERSION:
                    flags = PairedEndFlagBit.RIGHT_REFERENCE_CONVERSION.withFlag(flags, true);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported flag: " + rightFlag);

            }
        }
    }

    /**
     * Each reversal bit is written explicitly as true or false, so stale values in flags cannot
     * carry over.
     */
    private void setReversalFlags(BasicSequence seq1, BasicSequence seq2, boolean switched) {
        boolean leftReversed = switched ? ReverseTools.isReversed(seq2) : ReverseTools.isReversed(seq1);
        boolean rightReversed = switched ? ReverseTools.isReversed(seq1) : ReverseTools.isReversed(seq2);
        flags = PairedEndFlagBit.LEFT_REVERSED.withFlag(flags, leftReversed);
        flags = PairedEndFlagBit.RIGHT_REVERSED.withFlag(flags, rightReversed);
    }

    /**
     * Copies every field, including flags and index, but builds a new BasicSequence from the
     * original's sequence through the factory.
     */
    public AbstractPairedLocalAlignment(AbstractPairedLocalAlignment original) {
        super(FACTORY.createBasicSequence(original.sequence), original.multiMatchCount);
        leftSequenceLength = original.leftSequenceLength;
        leftSequenceNameLength = original.leftSequenceNameLength;
        flags = original.flags;
        readGroupIndex = original.readGroupIndex;
        index = original.index;
    }

    /**
     * Copies the lengths and multi-match count through the interface getters; the read group index
     * is revalidated on the way in.
     */
    public AbstractPairedLocalAlignment(PairedEndLocalAlignment original) {
        super(FACTORY.createBasicSequence(original.getBasicSequence()), original.getMultiMatchCount());
        leftSequenceLength = original.getLeftSequenceLength();
        leftSequenceNameLength = original.getLeftSequenceNameLength();
        readGroupIndex = AlignmentTools2.checkReadGroupIndex(original.getReadGroupIndex());
    }

    /**
     * Example of the bounds check: for a 10-symbol sequence, leftSeqLen must be 1..9, so 0 or 10
     * throws. leftSeqNameLen is taken as given, and flags and read group come from additionalData.
     */
    public AbstractPairedLocalAlignment(BasicSequence seq,
                                        int mm,
                                        int leftSeqLen,
                                        int leftSeqNameLen,
                                        AbstractPairedLocalAlignment additionalData) {
        super(seq, mm);
        if (leftSeqLen <= 0 || seq.getLength() <= leftSeqLen) {
            throw new IllegalArgumentException("Left sequence length out of bounds [1.." + (seq.getLength() - 1) + "], was: " + leftSeqLen);
        }
        leftSequenceLength = leftSeqLen;
        leftSequenceNameLength = leftSeqNameLen;
        readGroupIndex = additionalData.readGroupIndex;
        flags = additionalData.flags;
    }

    /**
     * Sets SWAPPED when switched and clears it otherwise.
     */
    protected void swapStatus(boolean switched) {
        flags = PairedEndFlagBit.SWAPPED.withFlag(flags, switched);
    }

    /**
     * Only the left symbol length and left name length are compared here; flags and read group
     * index play no part in this check.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment m) {
        AbstractPairedLocalAlignment o = (AbstractPairedLocalAlignment) m;
        return !(leftSequenceLength != o.leftSequenceLength
                || leftSequenceNameLength != o.leftSequenceNameLength);
    }

    @Override
    public int getLeftSequenceLength() {
        return leftSequenceLength;
    }

    @Override
    public int getLeftSequenceNameLength() {
        return leftSequenceNameLength;
    }

    /**
     * Rebuilds the left segment as a standalone sequence: name prefix, the first
     * leftSequenceLength symbols and confidences, the phase shifts that fall inside it, and the
     * features wholly inside it.
     */
    @Override
    public BasicSequence getLeftSequence() {
        final BasicSequence mySequence = getBasicSequence();
        // Example: stored name "r1/r2" with leftSequenceNameLength 2 gives "r1".
        final String leftSequenceName = leftSequenceNameLength == 0 ? mySequence.getName() : mySequence.getName().substring(0, leftSequenceNameLength);
        final byte[] leftSequenceSymbols = new byte[leftSequenceLength];
        mySequence.fillSymbols(0, leftSequenceSymbols);
        final BasicSequence ret = FACTORY.createBasicSequence(leftSequenceName, leftSequenceSymbols, mySequence.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(mySequence)) {
            final byte[] leftQscores = new byte[leftSequenceLength];
            final QualityScores oldQScores = TraceDataTools.getQualityScores(mySequence);
            for (int i = 0; i < leftSequenceLength; i++) {
                leftQscores[i] = oldQScores.getConfidence(i);
            }
            final QualityScores newQScores = new QualityScores(leftQscores);
            ret.addAnnotation("qualityscores", newQScores);
        }

        // Phase shifts are kept only below the left length, with their colors read at the same
        // positions. For example, with left length 5 and shifts at [2, 7], only 2 survives. With
        // none left, only the encoding's reference symbol is set.
        if (ColorSpaceEncodingTools.hasEncoding(mySequence)) {
            ColorSpaceEncoding encoding = ColorSpaceEncodingTools.getEncoding(mySequence);
            int[] phaseShiftPositions = encoding.getPhaseShiftPositions();
            int count = 0;
            for (int position : phaseShiftPositions) {
                if (position < leftSequenceSymbols.length) {
                    count++;
                }
            }
            if (count == 0) {
                ColorSpaceEncodingTools.setEncoding(ret, encoding.getReferenceSymbol());
            } else {
                byte[] symbols = encoding.getOriginalColors();
                int[] newPhaseShiftPositions = new int[count];
                byte[] newPhaseShiftColors = new byte[count];
                int offset = 0;
                for (int position : phaseShiftPositions) {
                    if (position < leftSequenceSymbols.length) {
                        newPhaseShiftPositions[offset] = position;
                        newPhaseShiftColors[offset] = symbols[position];
                        offset++;
                    }
                }

                ColorSpaceEncodingTools.setEncoding(ret, encoding.getReferenceSymbol(), newPhaseShiftPositions, newPhaseShiftColors);
            }
        }


        // A feature is kept when its region ends at or before the left length, and its positions
        // need no shift. A feature that crosses the boundary matches neither this test nor the
        // right-side test, so it appears in neither segment.
        for (Feature f : (List<Feature>) (List) mySequence.getFeatures()) {
            if (f.getRegion().getLastPos().getMax() <= this.getLeftSequenceLength()) {
                ret.addFeature(f);
            }
        }

        // transferAnnotations skips the reverse marker, so the reversal state is set afterwards
        // from the LEFT_REVERSED bit.
        transferAnnotations(mySequence, ret);
        ReverseTools.setReversed(ret, isLeftReversed());
        return ret;
    }

    /**
     * Returns the reverse complement when LEFT_REVERSED is set, otherwise the left segment
     * unchanged.
     */
    public BasicSequence getOriginalLeftSequence() {
        final BasicSequence modifiedSequence = getLeftSequence();
        return isLeftReversed() ? ReverseTools.createReverseComplement(modifiedSequence) : modifiedSequence;
    }

    /**
     * Mirror of getLeftSequence for the suffix, with every position shifted down by
     * leftSequenceLength.
     */
    @Override
    public BasicSequence getRightSequence() {
        final BasicSequence mySequence = this.sequence;

        final byte[] rightSequenceSymbols;
        String leftSequenceName = null;
        // Example: stored name "r1/r2" with leftSequenceNameLength 2 gives substring(3) = "r2". A
        // name length of 0, or one equal to the whole name, returns the full name.
        if (mySequence.isAnonymous()) {
            leftSequenceName = mySequence.getName();
        } else {
            // Skip the left name and the '/' separator that follows it
            leftSequenceName = (leftSequenceNameLength == 0 || leftSequenceNameLength == mySequence.getName().length()) ? mySequence.getName() : mySequence.getName().substring(leftSequenceNameLength + 1, mySequence.getName().length());
        }

        // Example: total length 10 and left length 4 copy 6 symbols starting at index 4.
        rightSequenceSymbols = new byte[mySequence.getLength() - leftSequenceLength];
        mySequence.fillSymbols(leftSequenceLength, rightSequenceSymbols);
        final BasicSequence ret = FACTORY.createBasicSequence(leftSequenceName, rightSequenceSymbols, mySequence.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(mySequence)) {
            final byte[] rightQscores = new byte[mySequence.getLength() - leftSequenceLength];
            final QualityScores oldQScores = TraceDataTools.getQualityScores(mySequence);
            for (int i = leftSequenceLength; i < mySequence.getLength(); i++) {
                rightQscores[i - leftSequenceLength] = oldQScores.getConfidence(i);
            }
            final QualityScores newQScores = new QualityScores(rightQscores);
            ret.addAnnotation("qualityscores", newQScores);
        }

        if (ColorSpaceEncodingTools.hasEncoding(mySequence)) {
            ColorSpaceEncoding encoding = ColorSpaceEncodingTools.getEncoding(mySequence);
            // The right segment's color-space reference is the symbol index at the last left
            // position, leftSequenceLength - 1, not the encoding's own reference symbol.
            byte referenceSymbol = mySequence.getSymbolIndexAt(leftSequenceLength - 1);
            byte[] symbols = encoding.getOriginalColors();
            int[] phaseShiftPositions = encoding.getPhaseShiftPositions();
            // Phase shifts at or after the left length are kept and re-based. For example, left
            // length 5 and a shift at 7 give position 2 in the result, with its color read from
            // symbols[7].
            int count = 0;
            for (int position : phaseShiftPositions) {
                if (leftSequenceLength <= position) {
                    count++;
                }
            }
            if (count == 0) {
                ColorSpaceEncodingTools.setEncoding(ret, referenceSymbol);
            } else {
                int[] newPhaseShiftPositions = new int[count];
                byte[] newPhaseShiftColors = new byte[count];
                int offset = 0;
                for (int position : phaseShiftPositions) {
                    if (leftSequenceLength <= position) {
                        newPhaseShiftPositions[offset] = position - leftSequenceLength;
                        newPhaseShiftColors[offset] = symbols[position];
                        offset++;
                    }
                }

                ColorSpaceEncodingTools.setEncoding(ret, referenceSymbol, newPhaseShiftPositions, newPhaseShiftColors);
            }
        }


        // Only features starting at or after the boundary are taken, shifted back by the left
        // length. For example, with left length 10, a feature at 12..15 becomes 2..5.
        for (Feature f : (List<Feature>) (List) mySequence.getFeatures()) {
            if (f.getRegion().getFirstPos().getMin() >= leftSequenceLength) {
                ret.addFeature(f.getShiftedFeature(-leftSequenceLength));
            }
        }

        transferAnnotations(mySequence, ret);
        ReverseTools.setReversed(ret, isRightReversed());
        return ret;
    }

    /**
     * Returns the reverse complement when RIGHT_REVERSED is set, otherwise the right segment
     * unchanged.
     */
    public BasicSequence getOriginalRightSequence() {
        final BasicSequence modifiedSequence = getRightSequence();
        return isRightReversed() ? ReverseTools.createReverseComplement(modifiedSequence) : modifiedSequence;
    }

    /**
     * Derived from the stored total, e.g. 10 - 4 = 6, so it follows any change to
     * leftSequenceLength.
     */
    @Override
    public int getRightSequenceLength() {
        return sequence.getLength() - leftSequenceLength;
    }

    @Override
    public int getReadGroupIndex() {
        return readGroupIndex;
    }

    /**
     * Rejects values through checkReadGroupIndex before narrowing into the short field.
     */
    @Override
    public void setReadGroupIndex(int readGroupIndex) {
        this.readGroupIndex = AlignmentTools2.checkReadGroupIndex(readGroupIndex);
    }

    /**
     * The private predicates below each test one PairedEndFlagBit in flags and are the only
     * readers that getLeftFlags, getRightFlags and the hasXFlag methods use.
     */
    private boolean isSwapped() {
        return PairedEndFlagBit.SWAPPED.isFlagSet(flags);
    }

    private boolean isLeftReversed() {
        return PairedEndFlagBit.LEFT_REVERSED.isFlagSet(flags);
    }

    private boolean isRightReversed() {
        return PairedEndFlagBit.RIGHT_REVERSED.isFlagSet(flags);
    }

    private boolean isLeftReadConversion() {
        return PairedEndFlagBit.LEFT_READ_CONVERSION.isFlagSet(flags);
    }

    private boolean isLeftReferenceConversion() {
        return PairedEndFlagBit.LEFT_REFERENCE_CONVERSION.isFlagSet(flags);
    }

    private boolean isRightReadConversion() {
        return PairedEndFlagBit.RIGHT_READ_CONVERSION.isFlagSet(flags);
    }

    private boolean isRightReferenceConversion() {
        return PairedEndFlagBit.RIGHT_REFERENCE_CONVERSION.isFlagSet(flags);
    }


    /**
     * Always throws, since flags only have meaning per segment on a pair.
     */
    @Override
    public final EnumSet<AlignmentFlag> getFlags() {
        throw new UnsupportedOperationException("Attempted to call getFlags() on a paired-end match. " +
                "Use getLeftFlags() or getRightFlags() instead");
    }

    /**
     * Must agree with getLeftFlags. FIRST_SEGMENT holds when not swapped, and the next segment's
     * reversal is the right segment's. Any flag not listed returns false.
     */
    boolean hasLeftFlag(AlignmentFlag flag) {
        switch (flag) {
            case FIRST_SEGMENT:
                return !isSwapped();
            case LAST_SEGMENT:
                return isSwapped();
            case READ_CONVERSION:
                return isLeftReadConversion();
            case REFERENCE_CONVERSION:
                return isLeftReferenceConversion();
            case SEQ_REVERSE_COMPLEMENTED:
                return isLeftReversed();
            case SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED:
                return isRightReversed();
            default: return false;
        }
    }

    /**
     * Exactly one of FIRST_SEGMENT or LAST_SEGMENT is always present, chosen by the swap bit; the
     * other flags follow their bits.
     */
    EnumSet<AlignmentFlag> getLeftFlags() {
        final EnumSet<AlignmentFlag> ret = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped()) {
            ret.add(AlignmentFlag.LAST_SEGMENT);
        } else {
            ret.add(AlignmentFlag.FIRST_SEGMENT);
        }
        if (isLeftReadConversion()) {
            ret.add(AlignmentFlag.READ_CONVERSION);
        }
        if (isLeftReferenceConversion()) {
            ret.add(AlignmentFlag.REFERENCE_CONVERSION);
        }
        if (isLeftReversed()) {
            ret.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
        if (isRightReversed()) {
            ret.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        }

        return ret;
    }

    /**
     * Mirror of hasLeftFlag: the right segment is first only when swapped, and its next segment's
     * reversal is the left segment's.
     */
    boolean hasRightFlag(AlignmentFlag flag) {
        switch (flag) {
            case FIRST_SEGMENT:
                return isSwapped();
            case LAST_SEGMENT:
                return !isSwapped();
            case READ_CONVERSION:
                return isRightReadConversion();
            case REFERENCE_CONVERSION:
                return isRightReferenceConversion();
            case SEQ_REVERSE_COMPLEMENTED:
                return isRightReversed();
            case SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED:
                return isLeftReversed();
            default: return false;
        }
    }
    /**
     * Always contains exactly one of FIRST_SEGMENT or LAST_SEGMENT, the opposite of the one in
     * getLeftFlags.
     */
    EnumSet<AlignmentFlag> getRightFlags() {
        final EnumSet<AlignmentFlag> ret = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped()) {
            ret.add(AlignmentFlag.FIRST_SEGMENT);
        } else {
            ret.add(AlignmentFlag.LAST_SEGMENT);
        }
        if (isRightReadConversion()) {
            ret.add(AlignmentFlag.READ_CONVERSION);
        }
        if (isRightReferenceConversion()) {
            ret.add(AlignmentFlag.REFERENCE_CONVERSION);
        }
        if (isRightReversed()) {
            ret.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
        if (isLeftReversed()) {
            ret.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        }


        return ret;
    }

    /**
     * Joins seq1 then seq2 into one sequence using seq1's alphabet type.
     */
    private static BasicSequence concatenateSequences(BasicSequence seq1, BasicSequence seq2) {
        final int seq1Length = seq1.getLength();
        final int seq2Length = seq2.getLength();
        final byte[] symbols = new byte[seq1Length + seq2Length];
        System.arraycopy(seq1.getSymbols(), 0, symbols, 0, seq1Length);
        System.arraycopy(seq2.getSymbols(), 0, symbols, seq1Length, seq2Length);
        // Both anonymous gives a null name; one anonymous gives the other's name; both named gives
        // "a/b". For example, "r1" and "r2" become "r1/r2", which is the separator
        // getRightSequence skips.
        final String name = (seq1.isAnonymous() && seq2.isAnonymous()) ? null
                : (seq1.isAnonymous() || seq2.isAnonymous()) ? (seq1.isAnonymous() ? seq2.getName() : seq1.getName())
                : (seq1.getName() + '/' + seq2.getName());
        final BasicSequence ret = FACTORY.createBasicSequence(name, symbols, seq1.getAlphabet().getType());
        // seq1's features keep their positions. seq2's are shifted by seq1's length, so with seq1
        // length 50 a feature at 3 lands at 53.
        for (Feature f : (List<Feature>) (List) seq1.getFeatures()) {
            ret.addFeature(f.createObject());
        }
        for (Feature f : (List<Feature>) (List) seq2.getFeatures()) {
            ret.addFeature(f.getShiftedFeature(seq1Length));
        }

        // Quality scores are attached only when the helper returns a non-null combined set.
        QualityScores filledQscores = TraceDataTools.createQualityScoresForConcatenation(seq1, seq2);
        if (filledQscores != null) {
            TraceDataTools.addQualityScores(ret, filledQscores);
        }
        // seq1's annotations are transferred before seq2's, each filtered through
        // transferAnnotations.
        transferAnnotations(seq1, ret);
        transferAnnotations(seq2, ret);

        // Conversion flags are cleared on the combined sequence because the constructor keeps them
        // per segment in the flags bits instead.
        AlignmentTools2.clearFlagTunnel(ret, AlignmentFlag.READ_CONVERSION);
        AlignmentTools2.clearFlagTunnel(ret, AlignmentFlag.REFERENCE_CONVERSION);

        return ret;
    }

    /**
     * Copies every annotation except the reverse marker, the paired-end keys, "_RGI_", color-space
     * encoding entries and QualityScores values. The callers rebuild those per segment or keep
     * them in fields.
     */
    private static void transferAnnotations(BasicSequence original, BasicSequence target) {
        for (Map.Entry<String, Object> annotation : original.getAnnotations().entrySet()) {
            if (!"assembly_reverse".equals(annotation.getKey())
                    && !(ColorSpaceEncodingTools.isEncoding(annotation.getKey(), annotation.getValue()))
                    && !(annotation.getValue() instanceof QualityScores)
                    && !"assembly_paired_end".equals(annotation.getKey())
                    && !"assembly_paired_end_info".equals(annotation.getKey())
                    && !"_RGI_".equals(annotation.getKey())) {
                target.addAnnotation(annotation.getKey(), annotation.getValue());
            }
        }
    }

    /**
     * Moves the boundary to the mirrored position. For example, total 10 with left 4 gives a right
     * length of 6, so the left length becomes 6. Name length, flags and sequence are left
     * untouched.
     */
    public void reverse() {
        leftSequenceLength = getRightSequenceLength();
    }

    /**
     * Leaves every field at its default; restoreState can later supply the sequence and both
     * lengths.
     */
    AbstractPairedLocalAlignment() {

    }
    /**
     * Each of the five packed value types supplies the sequence and both lengths. Any other state
     * object leaves this instance unchanged, and flags and read group index are never touched
     * here.
     */
    void restoreState(Object state) {
        if (state instanceof PackedPairedEndLocalAlignmentValue) {
            PackedPairedEndLocalAlignmentValue v = (PackedPairedEndLocalAlignmentValue) state;
            this.sequence = (BasicSequence)v.sequence;
            leftSequenceLength = v.leftSequenceLength;
            leftSequenceNameLength = v.leftSequenceNameLength;
        } else if (state instanceof PackedPairedEndLocalAlignmentValue2) {
            PackedPairedEndLocalAlignmentValue2 v = (PackedPairedEndLocalAlignmentValue2) state;
            this.sequence = (BasicSequence)v.sequence;
            leftSequenceLength = v.leftSequenceLength;
            leftSequenceNameLength = v.leftSequenceNameLength;
        } else if (state instanceof PackedPairedEndLocalAlignmentValue3) {
            PackedPairedEndLocalAlignmentValue3 v = (PackedPairedEndLocalAlignmentValue3) state;
            this.sequence = (BasicSequence)v.sequence;
            leftSequenceLength = v.leftSequenceLength;
            leftSequenceNameLength = v.leftSequenceNameLength;
        } else if (state instanceof PackedPairedEndSplicedLocalAlignmentImplValue) {
            PackedPairedEndSplicedLocalAlignmentImplValue v = (PackedPairedEndSplicedLocalAlignmentImplValue) state;
            this.sequence = (BasicSequence)v.sequence;
            leftSequenceLength = v.leftSequenceLength;
            leftSequenceNameLength = v.leftSequenceNameLength;
        } else if (state instanceof PackedPairedEndSplicedLocalAlignmentImplValue2) {
            PackedPairedEndSplicedLocalAlignmentImplValue2 v = (PackedPairedEndSplicedLocalAlignmentImplValue2) state;
            this.sequence = (BasicSequence)v.sequence;
            leftSequenceLength = v.leftSequenceLength;
            leftSequenceNameLength = v.leftSequenceNameLength;
        }
    }
}
