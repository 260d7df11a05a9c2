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
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of PairedEndLocalAlignment. Represents a relationship between two nucleotide sequence
 * fragments, stored as one concatenated sequence, and a reference.
 */
abstract class AbstractPairedLocalAlignment extends AbstractMutableScatteredLocalAlignment
        implements PairedEndLocalAlignment {

    /**
     * The sequence length of the left read.
     */
    int leftSequenceLength;

    /**
     * The name length of the left sequence. In the concatenated sequence, this name is a prefix of
     * getSequence().getName().
     */
    int leftSequenceNameLength;

    /**
     * Stored index of the read group.
     */
    short readGroupIndex;

    /**
     * Flags describing the orientations of the reads, their conversions and whether the reads were swapped.
     */
    byte flags;

    /**
     * Cached SequenceFactory used for creating the concatenated, left and right sequences.
     */
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
     * Constructs a paired alignment from the two sequences by concatenating them.
     *
     * @param s1          the first sequence
     * @param s2          the second sequence
     * @param matchCount  the number of multi mappings
     * @param flippedData whether data is flipped in the concatenated sequence so that s2 comes first, s1 second.
     */
    AbstractPairedLocalAlignment(BasicSequence s1, BasicSequence s2, int matchCount, boolean flippedData) {
        // The concatenation is built before super() because super() takes it. When flipped, s2 is
        // stored first, so "left" means the first part, not s1.
        super(flippedData ? concatenateSequences(s2, s1) : concatenateSequences(s1, s2), matchCount);

        // Left length and name length always describe the first part of the concatenated sequence,
        // so they come from s2 when flipped. An anonymous read counts as 0, matching
        // concatenateSequences, which leaves it out of the joined name.
        if (flippedData) {
            this.leftSequenceLength = s2.getLength();
            this.leftSequenceNameLength = s2.isAnonymous() ? 0 : s2.getName().length();
        } else {
            this.leftSequenceLength = s1.getLength();
            this.leftSequenceNameLength = s1.isAnonymous() ? 0 : s1.getName().length();
        }

        // Reversal and conversion bits are kept per left/right position, not per s1/s2, so both
        // helpers receive flippedData.
        setReversalFlags(s1, s2, flippedData);
        extractFlagsFromAnnotations(s1, s2, flippedData);

        this.readGroupIndex = AlignmentAnnotationTools.readGroupIndexOf(s1, s2);

        // The SWAPPED bit records flippedData; getLeftFlags and getRightFlags use it to report
        // which part is the first segment.
        swapStatus(flippedData);
    }

    /**
     * Maps each read's AlignmentFlag annotations onto the left or right conversion bits. Only
     * READ_CONVERSION and REFERENCE_CONVERSION are accepted; any other flag on either read throws
     * IllegalArgumentException and construction fails. Bits are only ever set here, never cleared.
     */
    private void extractFlagsFromAnnotations(BasicSequence s1, BasicSequence s2, final boolean flippedData) {
        BasicSequence left = flippedData ? s2 : s1;
        BasicSequence right = flippedData ? s1 : s2;
        final Set<AlignmentFlag> leftFlags = AlignmentAnnotationTools.alignmentFlagsOf(left);
        final Set<AlignmentFlag> rightFlags = AlignmentAnnotationTools.alignmentFlagsOf(right);

        for (AlignmentFlag flag : leftFlags) {
            switch (flag) {
                case READ_CONVERSION:
                    flags = OrientationFlag.LEFT_READ_CONVERSION.withFlag(flags, true);
                    break;
                case REFERENCE_CONVERSION:
                    flags = OrientationFlag.LEFT_REFERENCE_CONVERSION.withFlag(flags, true);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported flag: " + flag);
            }
        }
        for (AlignmentFlag flag : rightFlags) {
            switch (flag) {
                case READ_CONVERSION:
                    flags = OrientationFlag.RIGHT_READ_CONVERSION.withFlag(flags, true);
                    break;
                case REFERENCE_CONVERSION:
                    flags = OrientationFlag.RIGHT_REFERENCE_CONVERSION.withFlag(flags, true);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported flag: " + flag);
            }
        }
    }

    /**
     * Both reversal bits are written as true or false, so any previous value of those bits is
     * replaced.
     */
    private void setReversalFlags(BasicSequence s1, BasicSequence s2, boolean flippedData) {
        final boolean leftReversed = flippedData ? ReverseTools.isReversed(s2) : ReverseTools.isReversed(s1);
        final boolean rightReversed = flippedData ? ReverseTools.isReversed(s1) : ReverseTools.isReversed(s2);
        flags = OrientationFlag.LEFT_REVERSED.withFlag(flags, leftReversed);
        flags = OrientationFlag.RIGHT_REVERSED.withFlag(flags, rightReversed);
    }

    /**
     * Constructs a copy of the given alignment.
     *
     * @param alignment the alignment to copy
     */
    public AbstractPairedLocalAlignment(AbstractPairedLocalAlignment alignment) {
        super(FACTORY.createBasicSequence(alignment.sequence), alignment.multiMatchCount);
        this.leftSequenceLength = alignment.leftSequenceLength;
        this.leftSequenceNameLength = alignment.leftSequenceNameLength;
        this.flags = alignment.flags;
        this.readGroupIndex = alignment.readGroupIndex;
        // A copy keeps flags, read group and index, so the two compare and report alike.
        this.index = alignment.index;
    }

    /**
     * Constructs a paired alignment whose fields are derived from the fields in the given alignment.
     *
     * @param alignment the alignment to copy from
     */
    public AbstractPairedLocalAlignment(PairedEndLocalAlignment alignment) {
        super(FACTORY.createBasicSequence(alignment.getBasicSequence()), alignment.getMultiMatchCount());
        this.leftSequenceLength = alignment.getLeftSequenceLength();
        this.leftSequenceNameLength = alignment.getLeftSequenceNameLength();
        // The public index is converted to the stored short form, as in setReadGroupIndex.
        this.readGroupIndex = AlignmentAnnotationTools.toStoredReadGroupIndex(alignment.getReadGroupIndex());
    }

    /**
     * Constructs a paired alignment from the given concatenated sequence; read group and flags are taken from the
     * given alignment.
     *
     * @param sequence               the concatenated sequence
     * @param multiMatchCount        the number of multi mappings
     * @param leftSequenceLength     the sequence length of the left read
     * @param leftSequenceNameLength the sequence name length of the left sequence
     * @param alignment              the alignment to take read group and flags from
     * @throws IllegalArgumentException if leftSequenceLength is out of bounds
     */
    public AbstractPairedLocalAlignment(BasicSequence sequence, int multiMatchCount, int leftSequenceLength,
            int leftSequenceNameLength, AbstractPairedLocalAlignment alignment) {
        super(sequence, multiMatchCount);
        // Both parts must be non-empty, so leftSequenceLength must lie in 1..length-1. A 10-symbol
        // sequence accepts 1..9. leftSequenceNameLength is not checked.
        if (leftSequenceLength <= 0 || sequence.getLength() <= leftSequenceLength) {
            throw new IllegalArgumentException("Left sequence length out of bounds " +
                    "[1.." + (sequence.getLength() - 1) + "], " +
                    "was: " + leftSequenceLength);
        }

        this.leftSequenceLength = leftSequenceLength;
        this.leftSequenceNameLength = leftSequenceNameLength;
        this.readGroupIndex = alignment.readGroupIndex;
        this.flags = alignment.flags;
    }

    /**
     * Sets the swapped status of this alignment.
     */
    protected void swapStatus(boolean swapStatus) {
        flags = OrientationFlag.SWAPPED.withFlag(flags, swapStatus);
    }

    /**
     * Only the split lengths are compared here; flags and read group take no part in this
     * comparison.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment other) {
        AbstractPairedLocalAlignment that = (AbstractPairedLocalAlignment) other;

        if (this.leftSequenceLength != that.leftSequenceLength) {
            return false;
        }
        if (this.leftSequenceNameLength != that.leftSequenceNameLength) {
            return false;
        }
        return true;
    }

    /**
     * Returns the sequence length of the left read.
     *
     * @return The sequence length of the left read
     */
    @Override
    public int getLeftSequenceLength() {
        return leftSequenceLength;
    }

    /*
     * Return the name length of the left sequence. In the concatenated sequence, this name is a prefix of
     * getSequence().getName().
     */
    @Override
    public int getLeftSequenceNameLength() {
        return leftSequenceNameLength;
    }

    /**
     * Returns the left sequence. The sequence is constructed every time this method is called, and this can be
     * costly. Quality scores, color space encoding and features within the left part are carried over.
     *
     * @return the left sequence
     */
    @Override
    public BasicSequence getLeftSequence() {
        BasicSequence sequence = getBasicSequence();
        // A zero name length gives the left read the whole concatenated name; otherwise it gets
        // the stored prefix.
        String name = (leftSequenceNameLength == 0 ? sequence.getName() :
                sequence.getName().substring(0, leftSequenceNameLength));

        byte[] bytes = new byte[leftSequenceLength];
        sequence.fillSymbols(0, bytes);
        BasicSequence newSequence = FACTORY.createBasicSequence(name,
                bytes, sequence.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(sequence)) {
            byte[] qs = new byte[leftSequenceLength];
            QualityScores tempQS = TraceDataTools.getQualityScores(sequence);
            for (int i = 0; i < leftSequenceLength; i++) {
                qs[i] = tempQS.getConfidence(i);
            }
            newSequence.addAnnotation("qualityscores", new QualityScores(qs));
        }
        // Only phase-shift positions inside the left part are kept. Because the left part starts
        // at 0, positions and colors keep their original indexes. With no shift in range, only the
        // reference symbol is set.
        if (ColorSpaceEncodingTools.hasEncoding(sequence)) {
            byte[] colors;
            ColorSpaceEncoding colorEnc = ColorSpaceEncodingTools.getEncoding(sequence);
            int[] positions = colorEnc.getPhaseShiftPositions();
            // Shifts in range are counted first so the arrays can be sized exactly.
            int count = 0;
            for (int pos : positions) {
                if (pos < bytes.length) {
                    ++count;
                }
            }
            if (count == 0) {
                ColorSpaceEncodingTools.setEncoding(newSequence, colorEnc.getReferenceSymbol());
            } else {
                int[] shiftPositions = new int[count];
                byte[] shiftColors = new byte[count];
                colors = colorEnc.getOriginalColors();
                count = 0;
                for (int pos : positions) {
                    if (pos < bytes.length) {
                        shiftPositions[count] = pos;
                        shiftColors[count] = colors[pos];
                        ++count;
                    }
                }
                ColorSpaceEncodingTools.setEncoding(newSequence, colorEnc.getReferenceSymbol(), shiftPositions, shiftColors);
            }
        }
        // Features are carried over unshifted only when their last position falls within
        // leftSequenceLength; a feature crossing into the right part is not carried over.
        for (Feature feature : sequence.getFeatures()) {
            if (feature.getRegion().getLastPos().getMax() <= getLeftSequenceLength()) {
                newSequence.addFeature(feature);
            }
        }
        // The reversal state is marked on the result so getOriginalLeftSequence can undo it.
        ReverseTools.setReversed(newSequence, isLeftReversed());
        return newSequence;
    }

    /**
     * Returns the left read in its original orientation by reverse-complementing it when it was
     * stored reversed.
     */
    public BasicSequence getOriginalLeftSequence() {
        BasicSequence sequence = getLeftSequence();
        return isLeftReversed() ? ReverseTools.createReverseComplement(sequence) : sequence;
    }

    /**
     * Returns the right sequence. The sequence is constructed every time this method is called, and this can be
     * costly. Quality scores, color space encoding and features within the right part are carried over.
     *
     * @return the right sequence
     */
    @Override
    public BasicSequence getRightSequence() {
        BasicSequence sequence = this.sequence;
        // An anonymous sequence, a zero name length or a name length equal to the whole name gives
        // the full name. Otherwise the left name and the '/' separator are skipped: with "a/bc"
        // and name length 1, substring(2) gives "bc".
        String name = (sequence.isAnonymous() ? sequence.getName() :
                leftSequenceNameLength == 0 || leftSequenceNameLength == sequence.getName().length() ? sequence.getName() :
                        sequence.getName().substring(leftSequenceNameLength + 1, sequence.getName().length()));
        // The right read covers leftSequenceLength up to the end: with 10 symbols and left length
        // 4, it is the 6 symbols from index 4.
        byte[] bytes = new byte[this.sequence.getLength() - this.leftSequenceLength];
        sequence.fillSymbols(this.leftSequenceLength, bytes);
        BasicSequence newSequence = FACTORY.createBasicSequence(name, bytes, sequence.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(sequence)) {
            byte[] qs = new byte[sequence.getLength() - this.leftSequenceLength];
            QualityScores tempQS = TraceDataTools.getQualityScores(sequence);
            // Quality index i of the concatenation maps to i - leftSequenceLength in the right
            // read.
            for (int i = this.leftSequenceLength; i < sequence.getLength(); i++) {
                qs[i - this.leftSequenceLength] = tempQS.getConfidence(i);
            }
            newSequence.addAnnotation("qualityscores", new QualityScores(qs));
        }
        if (ColorSpaceEncodingTools.hasEncoding(sequence)) {
            ColorSpaceEncoding colorEnc = ColorSpaceEncodingTools.getEncoding(sequence);

            // The last symbol of the left part becomes the reference symbol of the right read's
            // encoding. This needs leftSequenceLength of at least 1, or the index would be -1.
            byte previousSymbolIndex = sequence.getSymbolIndexAt(this.leftSequenceLength - 1);
            byte[] colors = colorEnc.getOriginalColors();
            int[] jPositions = colorEnc.getPhaseShiftPositions();
            int count = 0;
            for (int pos : jPositions) {
                // Shift positions at or after leftSequenceLength belong to the right read and are
                // rebased by subtracting it, while their colors are read at the original index.
                if (this.leftSequenceLength <= pos) {
                    ++count;
                }
            }
            if (count == 0) {
                ColorSpaceEncodingTools.setEncoding(newSequence, previousSymbolIndex);
            } else {
                int[] shiftPositions = new int[count];
                byte[] shiftColors = new byte[count];
                count = 0;
                for (int pos : jPositions) {
                    if (this.leftSequenceLength <= pos) {
                        shiftPositions[count] = pos - this.leftSequenceLength;
                        shiftColors[count] = colors[pos];
                        ++count;
                    }
                }
                ColorSpaceEncodingTools.setEncoding(newSequence, previousSymbolIndex, shiftPositions, shiftColors);
            }
        }
        // Features starting at or after leftSequenceLength belong to the right read and are
        // shifted back by that length.
        for (Feature feature : sequence.getFeatures()) {
            if (feature.getRegion().getFirstPos().getMin() >= this.leftSequenceLength) {
                newSequence.addFeature(feature.getShiftedFeature(-this.leftSequenceLength));
            }
        }
        ReverseTools.setReversed(newSequence, isRightReversed());
        return newSequence;
    }

    /**
     * Returns the right read in its original orientation by reverse-complementing it when it was
     * stored reversed.
     */
    public BasicSequence getOriginalRightSequence() {
        BasicSequence sequence = getRightSequence();
        return isRightReversed() ? ReverseTools.createReverseComplement(sequence) : sequence;
    }

    /**
     * Returns the sequence length of the right read.
     *
     * @return the sequence length of the right read.
     */
    public int getRightSequenceLength() {
        // The right length is not stored; it is derived from the total and the split.
        return sequence.getLength() - leftSequenceLength;
    }

    /**
     * Returns the stored read group index of the alignment.
     */
    @Override
    public int getReadGroupIndex() {
        return readGroupIndex;
    }

    /**
     * Sets the read group index of the alignment.
     */
    @Override
    public void setReadGroupIndex(int readGroupIndex) {
        this.readGroupIndex = AlignmentAnnotationTools.toStoredReadGroupIndex(readGroupIndex);
    }

    private boolean isSwapped() {
        return OrientationFlag.SWAPPED.isSet(flags);
    }

    private boolean isLeftReversed() {
        return OrientationFlag.LEFT_REVERSED.isSet(flags);
    }

    private boolean isRightReversed() {
        return OrientationFlag.RIGHT_REVERSED.isSet(flags);
    }

    private boolean isLeftReadConversion() {
        return OrientationFlag.LEFT_READ_CONVERSION.isSet(flags);
    }

    private boolean isLeftReferenceConversion() {
        return OrientationFlag.LEFT_REFERENCE_CONVERSION.isSet(flags);
    }

    private boolean isRightReadConversion() {
        return OrientationFlag.RIGHT_READ_CONVERSION.isSet(flags);
    }

    private boolean isRightReferenceConversion() {
        return OrientationFlag.RIGHT_REFERENCE_CONVERSION.isSet(flags);
    }

    @Override
    public final EnumSet<AlignmentFlag> getFlags() {
        // Always returns just EACH_SEGMENT_PROPERLY_ALIGNED; per-read flags come from getLeftFlags
        // and getRightFlags.
        final EnumSet<AlignmentFlag> flags = EnumSet.of(AlignmentFlag.EACH_SEGMENT_PROPERLY_ALIGNED);
        return flags;
    }

    /**
     * SWAPPED means the left part came from s2, so it is reported as LAST_SEGMENT. The mate's
     * reversal is reported as SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED.
     */
    EnumSet<AlignmentFlag> getLeftFlags() {
        final EnumSet<AlignmentFlag> flags = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped())
            flags.add(AlignmentFlag.LAST_SEGMENT);
        else
            flags.add(AlignmentFlag.FIRST_SEGMENT);

        if (isLeftReadConversion())
            flags.add(AlignmentFlag.READ_CONVERSION);
        if (isLeftReferenceConversion())
            flags.add(AlignmentFlag.REFERENCE_CONVERSION);
        if (isLeftReversed())
            flags.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        if (isRightReversed())
            flags.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        return flags;
    }

    /**
     * Mirror of getLeftFlags: the segment order and the mate's reversal are taken from the other
     * side.
     */
    EnumSet<AlignmentFlag> getRightFlags() {
        final EnumSet<AlignmentFlag> flags = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped())
            flags.add(AlignmentFlag.FIRST_SEGMENT);
        else
            flags.add(AlignmentFlag.LAST_SEGMENT);

        if (isRightReadConversion())
            flags.add(AlignmentFlag.READ_CONVERSION);
        if (isRightReferenceConversion())
            flags.add(AlignmentFlag.REFERENCE_CONVERSION);
        if (isRightReversed())
            flags.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        if (isLeftReversed())
            flags.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        return flags;
    }

    // --------
    // Utility methods

    private static BasicSequence concatenateSequences(BasicSequence s1, BasicSequence s2) {
        int n1 = s1.getLength();
        int n2 = s2.getLength();

        // Concatenate the two sequences, link the annotations:
        byte[] bytes = new byte[n1 + n2];
        // s1 fills 0..n1-1 and s2 fills n1..n1+n2-1. The alphabet type comes from s1 alone.
        System.arraycopy(s1.getSymbols(), 0, bytes, 0, n1);
        System.arraycopy(s2.getSymbols(), 0, bytes, n1, n2);

        // Both reads named gives "s1/s2"; exactly one named gives that name; both anonymous gives
        // null. The '/' is what getRightSequence skips.
        String name;
        if (s1.isAnonymous() && s2.isAnonymous()) {
            name = null;
        } else if (!s1.isAnonymous() && !s2.isAnonymous()) {
            name = s1.getName() + '/' + s2.getName();
        } else {
            name = (s1.isAnonymous() ? s2.getName() : s1.getName());
        }
        BasicSequence concatenatedSequence = FACTORY.createBasicSequence(name, bytes, s1.getAlphabet().getType());
        // s1 features keep their positions, while s2 features are shifted by n1 to match where s2
        // now starts.
        for (Feature feature : s1.getFeatures()) {
            concatenatedSequence.addFeature(feature.createObject());
        }
        for (Feature feature : s2.getFeatures()) {
            concatenatedSequence.addFeature(feature.getShiftedFeature(n1));
        }
        // Quality scores are added only when the helper returns a non-null result.
        QualityScores qs = TraceDataTools.createQualityScoresForConcatenation(s1, s2);
        if (qs != null) {
            TraceDataTools.addQualityScores(concatenatedSequence, qs);
        }
        ColorSpaceEncodingTools.setJoinedEncoding(concatenatedSequence, s1, s2);

        // s2 is transferred after s1, so for a key both carry, s2's addAnnotation call comes last.
        transferAnnotations(s1, concatenatedSequence);
        transferAnnotations(s2, concatenatedSequence);

        return concatenatedSequence;
    }

    /**
     * Transfers all user defined annotations to the <code>to</code> sequence.
     *
     * @param from sequence from which annotations should be taken
     * @param to   sequence to which annotations should be transferred
     */
    private static void transferAnnotations(BasicSequence from, BasicSequence to) {
        // Skips the reversal, pairing and _RGI_ keys, along with color-space encoding and quality
        // score entries. Encoding and quality are built for the joined sequence in
        // concatenateSequences.
        for (Map.Entry<String, Object> entry : from.getAnnotations().entrySet()) {
            if ("assembly_reverse".equals(entry.getKey())) {
                continue;
            }
            if (ColorSpaceEncodingTools.isEncoding(entry.getKey(), entry.getValue())) {
                continue;
            }
            if (entry.getValue() instanceof QualityScores) {
                continue;
            }

            if ("assembly_paired_end".equals(entry.getKey()) || "assembly_paired_end_info".equals(entry.getKey())) {
                continue;
            }
            if ("_RGI_".equals(entry.getKey())) {
                continue;
            }
            to.addAnnotation(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Moves the split to the old right length: with 10 symbols and left length 4, the new left
     * length is 6. Only this field changes here.
     */
    public void reverse() {
        leftSequenceLength = getRightSequenceLength();
    }

    // ------
    // Persistence support
    //

    /**
     * Constructor for restoring from persisted state.
     */
    AbstractPairedLocalAlignment() {
    }

    /**
     * Restores the concatenated sequence and the left sequence lengths from a packed value.
     */
    void restoreState(Object ovalue) {
        // All five packed value types carry the same three fields. An unrecognized type leaves
        // every field unchanged, and flags and readGroupIndex are not touched by this method.
        if (ovalue instanceof PackedPairedEndLocalAlignmentValue) {
            PackedPairedEndLocalAlignmentValue value = (PackedPairedEndLocalAlignmentValue) ovalue;
            this.sequence = (BasicSequence) value.sequence;
            this.leftSequenceLength = value.leftSequenceLength;
            this.leftSequenceNameLength = value.leftSequenceNameLength;
        } else if (ovalue instanceof PackedPairedEndLocalAlignmentValue2) {
            PackedPairedEndLocalAlignmentValue2 value = (PackedPairedEndLocalAlignmentValue2) ovalue;
            this.sequence = (BasicSequence) value.sequence;
            this.leftSequenceLength = value.leftSequenceLength;
            this.leftSequenceNameLength = value.leftSequenceNameLength;
        } else if (ovalue instanceof PackedPairedEndLocalAlignmentValue3) {
            PackedPairedEndLocalAlignmentValue3 value = (PackedPairedEndLocalAlignmentValue3) ovalue;
            this.sequence = (BasicSequence) value.sequence;
            this.leftSequenceLength = value.leftSequenceLength;
            this.leftSequenceNameLength = value.leftSequenceNameLength;
        } else if (ovalue instanceof PackedPairedEndSplicedLocalAlignmentImplValue) {
            PackedPairedEndSplicedLocalAlignmentImplValue value = (PackedPairedEndSplicedLocalAlignmentImplValue) ovalue;
            this.sequence = (BasicSequence) value.sequence;
            this.leftSequenceLength = value.leftSequenceLength;
            this.leftSequenceNameLength = value.leftSequenceNameLength;
        } else if (ovalue instanceof PackedPairedEndSplicedLocalAlignmentImplValue2) {
            PackedPairedEndSplicedLocalAlignmentImplValue2 value = (PackedPairedEndSplicedLocalAlignmentImplValue2) ovalue;
            this.sequence = (BasicSequence) value.sequence;
            this.leftSequenceLength = value.leftSequenceLength;
            this.leftSequenceNameLength = value.leftSequenceNameLength;
        }
    }
}
