/*
 * Holds the two mates of a paired-end read as one concatenated sequence, with a split offset and a
 * name-prefix length marking where the left mate ends. The constructors concatenate the mates,
 * optionally putting the second mate first, and record the split. They then pack the reversal,
 * swap and conversion state into one flags byte and take a read group index from the pair's
 * annotations. getLeftSequence and getRightSequence cut the combined sequence back into separate
 * mates, carrying over quality scores, color-space encoding, features and annotations. The flag
 * accessors translate the packed bits into per-mate AlignmentFlag values, and restoreState refills
 * the sequence and split from packed stored values.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract super class for local alignments with additional information from the second mate
 * of a paired-end alignment.
 */
abstract class AbstractPairedLocalAlignment extends AbstractMutableScatteredLocalAlignment implements PairedEndLocalAlignment {
    /**
     * Number of symbols of the combined sequence that belong to the left mate; the right mate
     * starts at this offset. For mates of 50 and 40 symbols, the combined length is 90, this is 50
     * and the right length is 40.
     */
    int leftSequenceLength;
    /**
     * Length of the left mate's name at the start of the combined name, or 0 when the left mate
     * was anonymous. For the combined name "r1/r2" it is 2, and the right name begins after the
     * separator at offset 3.
     */
    int leftSequenceNameLength;
    /**
     * Kept as a short; values from outside pass through
     * LocalAlignmentImplTools.shortenReadGroupIndex first.
     */
    short readGroupIndex;
    /**
     * Bit set read and written only through PairedEndLocalAlignmentFlag.isSet and changeFlag.
     */
    byte flags;
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    AbstractPairedLocalAlignment(BasicSequence seq1,
                                 BasicSequence seq2,
                                 int multiMatchCount,
                                 boolean swapSequences) {
        // The concatenation has to happen inside the super argument because super must be the
        // first statement; when swapSequences is set, seq2 is placed first and becomes the left
        // mate.
        super(swapSequences? concatenateSequences(seq2, seq1) : concatenateSequences(seq1, seq2), multiMatchCount);
        if (swapSequences) {
            // The left fields describe whichever mate was placed first, so they follow the same
            // swap choice as the concatenation.
            leftSequenceLength = seq2.getLength();
            leftSequenceNameLength = seq2.isAnonymous()? 0 : seq2.getName().length();
        } else {
            leftSequenceLength = seq1.getLength();
            leftSequenceNameLength = seq1.isAnonymous()? 0 : seq1.getName().length();
        }
        // The reversal bits and conversion bits are taken from the original mates, because
        // concatenateSequences strips the conversion flags from the combined sequence.
        setReversalFlags(seq1, seq2, swapSequences);
        extractFlagsFromAnnotations(seq1, seq2, swapSequences);
        // The read group index comes from the pair as given, so it does not depend on the swap
        // order.
        readGroupIndex = LocalAlignmentImplTools.extractReadGroupIndexFromAnnotationForPair(seq1, seq2);
        swapStatus(swapSequences);
    }

    /**
     * Only READ_CONVERSION and REFERENCE_CONVERSION are accepted on either mate, and any other
     * annotated flag throws IllegalArgumentException. Bits are only switched on here, so this
     * relies on the flags byte not holding stale conversion bits.
     */
    private void extractFlagsFromAnnotations(BasicSequence seq1, BasicSequence seq2, boolean swapSequences) {
        BasicSequence leftSequence = swapSequences? seq2 : seq1;
        BasicSequence rightSequence = swapSequences? seq1 : seq2;
        Set<AlignmentFlag> leftFlags = LocalAlignmentImplTools.extractAlignmentFlagsFromAnnotations(leftSequence);
        Set<AlignmentFlag> rightFlags = LocalAlignmentImplTools.extractAlignmentFlagsFromAnnotations(rightSequence);
        for (AlignmentFlag leftFlag: leftFlags) {
            switch (leftFlag) {
            case READ_CONVERSION:
                flags = PairedEndLocalAlignmentFlag.LEFT_READ_CONVERSION.changeFlag(flags, true);
                break;
            case REFERENCE_CONVERSION:
                flags = PairedEndLocalAlignmentFlag.LEFT_REFERENCE_CONVERSION.changeFlag(flags, true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported flag: " + leftFlag);
            }
        }
        for (AlignmentFlag rightFlag: rightFlags) {
            switch (rightFlag) {
            case READ_CONVERSION:
                flags = PairedEndLocalAlignmentFlag.RIGHT_READ_CONVERSION.changeFlag(flags, true);
                break;
            case REFERENCE_CONVERSION:
                flags = PairedEndLocalAlignmentFlag.RIGHT_REFERENCE_CONVERSION.changeFlag(flags, true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported flag: " + rightFlag);
            }
        }
    }

    /**
     * Sets or clears LEFT_REVERSED and RIGHT_REVERSED from the ReverseTools state of the mate
     * placed on each side.
     */
    private void setReversalFlags(BasicSequence seq1, BasicSequence seq2, boolean swapSequences) {
        boolean leftReversed = swapSequences? ReverseTools.isReversed(seq2) : ReverseTools.isReversed(seq1);
        boolean rightReversed = swapSequences? ReverseTools.isReversed(seq1) : ReverseTools.isReversed(seq2);
        flags = PairedEndLocalAlignmentFlag.LEFT_REVERSED.changeFlag(flags, leftReversed);
        flags = PairedEndLocalAlignmentFlag.RIGHT_REVERSED.changeFlag(flags, rightReversed);
    }

    /**
     * Copy constructor. The combined sequence is rebuilt through the factory, while the split,
     * flags, read group and index are copied field by field.
     */
    public AbstractPairedLocalAlignment(AbstractPairedLocalAlignment pla) {
        super(FACTORY.createBasicSequence(pla.sequence), pla.multiMatchCount);
        this.leftSequenceLength = pla.leftSequenceLength;
        this.leftSequenceNameLength = pla.leftSequenceNameLength;
        this.flags = pla.flags;
        this.readGroupIndex = pla.readGroupIndex;
        this.index = pla.index;
    }

    /**
     * Builds from any PairedEndLocalAlignment, but only the sequence, split, name length and read
     * group are taken over. The flags byte keeps its default of zero, so no reversal, swap or
     * conversion bits are set.
     */
    public AbstractPairedLocalAlignment(PairedEndLocalAlignment pla) {
        super(FACTORY.createBasicSequence(pla.getBasicSequence()), pla.getMultiMatchCount());
        this.leftSequenceLength = pla.getLeftSequenceLength();
        this.leftSequenceNameLength = pla.getLeftSequenceNameLength();
        this.readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(pla.getReadGroupIndex());
    }

    /**
     * Takes a new combined sequence and split but inherits the read group and flags from source.
     * leftSequenceLength must leave both mates non-empty: for a 90-symbol sequence only 1 to 89
     * pass, and 0 or 90 throws.
     */
    public AbstractPairedLocalAlignment(BasicSequence sequence, int multiMatchCount, int leftSequenceLength, int leftSequenceNameLength,
                                        AbstractPairedLocalAlignment source) {
        super(sequence, multiMatchCount);
        if (leftSequenceLength > 0 && sequence.getLength() > leftSequenceLength) {
            this.leftSequenceLength = leftSequenceLength;
            this.leftSequenceNameLength = leftSequenceNameLength;
            this.readGroupIndex = source.readGroupIndex;
            this.flags = source.flags;
        } else {
            throw new IllegalArgumentException("Left sequence length out of bounds [1.." + (sequence.getLength() - 1) + "], was: " + leftSequenceLength);
        }
    }

    /**
     * Records whether the mates were stored in swapped order; hasLeftFlag and hasRightFlag use
     * this to decide which side is the first segment.
     */
    protected void swapStatus(boolean swapped) {
        flags = PairedEndLocalAlignmentFlag.SWAPPED.changeFlag(flags, swapped);
    }

    /**
     * Compares only the split, the name length and the flags byte; readGroupIndex is not part of
     * the comparison.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractMutableScatteredLocalAlignment o) {
        AbstractPairedLocalAlignment other = (AbstractPairedLocalAlignment) o;
        return (leftSequenceLength == other.leftSequenceLength) &&
                (leftSequenceNameLength == other.leftSequenceNameLength) &&
                (flags == other.flags);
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
     * Copies the first leftSequenceLength symbols of the combined sequence into a new sequence,
     * then adds the matching slices of quality scores, color-space encoding and features.
     */
    @Override
    public BasicSequence getLeftSequence() {
        BasicSequence bs = getBasicSequence();
        // A name length of 0 means the left mate had no name of its own, so the whole combined
        // name is used; it is then the right mate's name or null.
        String leftName = leftSequenceNameLength == 0 ? bs.getName() : bs.getName().substring(0, leftSequenceNameLength);
        byte[] symbols = new byte[leftSequenceLength];
        bs.fillSymbols(0, symbols);
        BasicSequence result = FACTORY.createBasicSequence(leftName, symbols, bs.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(bs)) {
            // The quality scores of the left mate are the first leftSequenceLength confidences of
            // the combined scores.
            byte[] qsb = new byte[leftSequenceLength];
            QualityScores qs = TraceDataTools.getQualityScores(bs);
            for (int i = 0; i < leftSequenceLength; i++)
                qsb[i] = qs.getConfidence(i);
            result.addAnnotation("qualityscores", new QualityScores(qsb));
        }
        // colorspace
        if (ColorSpaceEncodingTools.hasEncoding(bs)) {
            ColorSpaceEncoding encoding = ColorSpaceEncodingTools.getEncoding(bs);
            int[] phaseShiftPositions = encoding.getPhaseShiftPositions();
            int phaseShiftPositionCount = 0;
            // Counts phase shifts inside the left part first, so the arrays below can be sized
            // exactly.
            for (int pos: phaseShiftPositions) {
                if (pos < symbols.length) {
                    phaseShiftPositionCount++;
                }
            }
            // When no phase shift falls inside the left mate, only the reference symbol is carried
            // over.
            if (phaseShiftPositionCount == 0) {
                ColorSpaceEncodingTools.setEncoding(result, encoding.getReferenceSymbol());
            } else {
                byte[] origColors = encoding.getOriginalColors();
                int[] leftPhaseShiftPositions = new int[phaseShiftPositionCount];
                byte[] leftOrigColors = new byte[phaseShiftPositionCount];
                int i = 0;
                for (int pos: phaseShiftPositions) {
                    if (pos < symbols.length) {
                        leftPhaseShiftPositions[i] = pos;
                        // origColors is indexed by sequence position, and left positions need no
                        // shift because the left mate starts at 0.
                        leftOrigColors[i] = origColors[pos];
                        i++;
                    }
                }
                ColorSpaceEncodingTools.setEncoding(result, encoding.getReferenceSymbol(), leftPhaseShiftPositions, leftOrigColors);
            }
        }

        // Only features ending at or before the split are kept, without shifting; a feature that
        // starts before the split and ends after it goes to neither mate.
        for (Feature feature: bs.getFeatures()) {
            if (feature.getRegion().getLastPos().getMax() <= getLeftSequenceLength())
                result.addFeature(feature);
        }

        // transferAnnotations skips quality scores, encodings and the reverse and pairing markers,
        // so the mate-specific values set above are not overwritten.
        transferAnnotations(bs, result);
        // The reverse marker is rebuilt from the LEFT_REVERSED bit rather than copied from the
        // combined sequence.
        ReverseTools.setReversed(result, isLeftReversed());
        return result;
    }

    /**
     * Returns unreversed left sequence.
     * @return unreversed left sequence
     */
    @Override
    public BasicSequence getOriginalLeftSequence() {
        // Reverse-complements only when LEFT_REVERSED is set; otherwise the result of
        // getLeftSequence is returned as is.
        BasicSequence leftSequence = getLeftSequence();
        if (!isLeftReversed()) {
            return leftSequence;
        }
        return ReverseTools.createReverseComplement(leftSequence);
    }

    @Override
    public BasicSequence getRightSequence() {
        // Builds the right mate from offset leftSequenceLength to the end, mirroring
        // getLeftSequence.
        BasicSequence bs = sequence;
        String rightName = null;
        
        // For an anonymous combined sequence, its name is passed on unchanged.
        if(bs.isAnonymous()){
        	rightName = bs.getName();
        }else{
	        // A left name length of 0 or of the full name length means only one mate had a name.
	        // In that case the whole combined name is used, because there is no separator to split
	        // at.
	        if (leftSequenceNameLength == 0 || leftSequenceNameLength == bs.getName().length()) {
	        	rightName = bs.getName();
	        } else {
	        	// The extra 1 skips the "/" added by concatenateSequences: for "r1/r2" with a left
	        	// name length of 2, this yields substring(3), which is "r2".
	        	rightName = bs.getName().substring(leftSequenceNameLength + 1, bs.getName().length());
	        }
        }
        byte[] symbols = new byte[bs.getLength() - leftSequenceLength];
        bs.fillSymbols(leftSequenceLength, symbols);
        BasicSequence result = FACTORY.createBasicSequence(rightName, symbols, bs.getAlphabet().getType());
        if (TraceDataTools.hasQualityScores(bs)) {
            // Confidence i of the combined scores goes to position i - leftSequenceLength; with a
            // split of 50, combined position 50 becomes position 0.
            byte[] qsb = new byte[bs.getLength() - leftSequenceLength];
            QualityScores qs = TraceDataTools.getQualityScores(bs);
            for (int i = leftSequenceLength; i < bs.getLength(); i++)
                qsb[i - leftSequenceLength] = qs.getConfidence(i);
            result.addAnnotation("qualityscores", new QualityScores(qsb));
        }

        // colorspace
        if (ColorSpaceEncodingTools.hasEncoding(bs)) {
            ColorSpaceEncoding encoding = ColorSpaceEncodingTools.getEncoding(bs);
            // The right mate's color-space reference is the last symbol of the left part, which
            // relies on the split being at least 1.
            byte newReference = bs.getSymbolIndexAt(leftSequenceLength - 1);
            byte[] origColors = encoding.getOriginalColors();
            int[] phaseShiftPositions = encoding.getPhaseShiftPositions();
            int phaseShiftPositionCount = 0;
            for (int pos: phaseShiftPositions) {
                // Only phase shifts at or after the split belong to the right mate.
                if (leftSequenceLength <= pos) {
                    phaseShiftPositionCount++;
                }
            }
            if (phaseShiftPositionCount == 0) {
                ColorSpaceEncodingTools.setEncoding(result, newReference);
            } else {
                int[] rightPhaseShiftPositions = new int[phaseShiftPositionCount];
                byte[] rightOrigColors = new byte[phaseShiftPositionCount];
                int i = 0;
                for (int pos: phaseShiftPositions) {
                    if (leftSequenceLength <= pos) {
                        // Positions are moved into right-mate coordinates while origColors is
                        // still read by combined position; with a split of 50, a shift at 60
                        // becomes 10.
                        rightPhaseShiftPositions[i] = pos - leftSequenceLength;
                        rightOrigColors[i] = origColors[pos];
                        i++;
                    }
                }
                ColorSpaceEncodingTools.setEncoding(result, newReference, rightPhaseShiftPositions, rightOrigColors);
            }
        }

        for (Feature feature: bs.getFeatures()) {
            // Features starting at or after the split are moved left by the split length so they
            // line up with the right mate's symbols.
            if (feature.getRegion().getFirstPos().getMin() >= leftSequenceLength)
                result.addFeature(feature.getShiftedFeature(-leftSequenceLength));
        }
        transferAnnotations(bs, result);
        // The reverse marker comes from the RIGHT_REVERSED bit, not from the combined sequence.
        ReverseTools.setReversed(result, isRightReversed());
        return result;
    }

    /**
     * Returns unreversed right sequence.
     * @return unreversed right sequence
     */
    @Override
    public BasicSequence getOriginalRightSequence() {
        // Reverse-complements only when RIGHT_REVERSED is set.
        BasicSequence rightSequence = getRightSequence();
        if (!isRightReversed()) {
            return rightSequence;
        }
        return ReverseTools.createReverseComplement(rightSequence);
    }

    @Override
    public int getRightSequenceLength() {
        // Derived from the split, so it always adds up with leftSequenceLength to the combined
        // length.
        return sequence.getLength() - leftSequenceLength;
    }

    @Override
    public int getReadGroupIndex() {
        return readGroupIndex;
    }

    @Override
    public void setReadGroupIndex(int readGroupIndex) {
        // Stored in short form through shortenReadGroupIndex, so getReadGroupIndex returns the
        // shortened value.
        this.readGroupIndex = LocalAlignmentImplTools.shortenReadGroupIndex(readGroupIndex);
    }

    private boolean isSwapped() {
        return PairedEndLocalAlignmentFlag.SWAPPED.isSet(flags);
    }

    private boolean isLeftReversed() {
        return PairedEndLocalAlignmentFlag.LEFT_REVERSED.isSet(flags);
    }

    private boolean isRightReversed() {
        return PairedEndLocalAlignmentFlag.RIGHT_REVERSED.isSet(flags);
    }

    private boolean isLeftReadConversion() {
        return PairedEndLocalAlignmentFlag.LEFT_READ_CONVERSION.isSet(flags);
    }

    private boolean isLeftReferenceConversion() {
        return PairedEndLocalAlignmentFlag.LEFT_REFERENCE_CONVERSION.isSet(flags);
    }

    private boolean isRightReadConversion() {
        return PairedEndLocalAlignmentFlag.RIGHT_READ_CONVERSION.isSet(flags);
    }

    private boolean isRightReferenceConversion() {
        return PairedEndLocalAlignmentFlag.RIGHT_REFERENCE_CONVERSION.isSet(flags);
    }

    /**
     * Always throws, because a pair carries separate flags per mate; callers must use getLeftFlags
     * or getRightFlags.
     */
    @Override
    public final EnumSet<AlignmentFlag> getFlags() {
        throw new UnsupportedOperationException("Attempted to call getFlags() on a paired-end match. Use getLeftFlags() or getRightFlags() instead");
    }

    /**
     * Reports a flag from the left mate's point of view. The left mate is the first segment unless
     * swapped, and the next-segment flag reports the right mate's reversal. Flags not tracked in
     * the bits return false.
     */
    boolean hasLeftFlag(AlignmentFlag flag) {
        switch (flag) {
            case READ_CONVERSION:
                return isLeftReadConversion();
            case REFERENCE_CONVERSION:
                return isLeftReferenceConversion();
            case FIRST_SEGMENT:
                return !isSwapped();
            case LAST_SEGMENT:
                return isSwapped();
            case SEQ_REVERSE_COMPLEMENTED:
                return isLeftReversed();
            case SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED:
                return isRightReversed();
            default:
                return false;
        }
    }

    /**
     * Builds the set of flags for which hasLeftFlag returns true; it always holds exactly one of
     * FIRST_SEGMENT and LAST_SEGMENT.
     */
    EnumSet<AlignmentFlag> getLeftFlags() {
        EnumSet<AlignmentFlag> flags = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped()) {
            flags.add(AlignmentFlag.LAST_SEGMENT);
        } else {
            flags.add(AlignmentFlag.FIRST_SEGMENT);
        }
        if (isLeftReadConversion()) {
            flags.add(AlignmentFlag.READ_CONVERSION);
        }
        if (isLeftReferenceConversion()) {
            flags.add(AlignmentFlag.REFERENCE_CONVERSION);
        }
        if (isLeftReversed()) {
            flags.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
        if (isRightReversed()) {
            flags.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        }
        return flags;
    }

    /**
     * Mirror of hasLeftFlag: the right mate is the first segment only when swapped, and its next
     * segment is the left mate.
     */
    boolean hasRightFlag(AlignmentFlag flag) {
        switch (flag) {
            case READ_CONVERSION:
                return isRightReadConversion();
            case REFERENCE_CONVERSION:
                return isRightReferenceConversion();
            case FIRST_SEGMENT:
                return isSwapped();
            case LAST_SEGMENT:
                return !isSwapped();
            case SEQ_REVERSE_COMPLEMENTED:
                return isRightReversed();
            case SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED:
                return isLeftReversed();
            default:
                return false;
        }
    }

    /**
     * Mirror of getLeftFlags for the right mate, with the segment order and reversal bits
     * exchanged.
     */
    EnumSet<AlignmentFlag> getRightFlags() {
        EnumSet<AlignmentFlag> flags = EnumSet.noneOf(AlignmentFlag.class);
        if (isSwapped()) {
            flags.add(AlignmentFlag.FIRST_SEGMENT);
        } else {
            flags.add(AlignmentFlag.LAST_SEGMENT);
        }
        if (isRightReadConversion()) {
            flags.add(AlignmentFlag.READ_CONVERSION);
        }
        if (isRightReferenceConversion()) {
            flags.add(AlignmentFlag.REFERENCE_CONVERSION);
        }
        if (isRightReversed()) {
            flags.add(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
        }
        if (isLeftReversed()) {
            flags.add(AlignmentFlag.SEQ_NEXT_SEGMENT_REVERSE_COMPLEMENTED);
        }
        return flags;
    }

    /**
     * Places the symbols of seq1 before those of seq2 and shifts seq2's features by seq1's length;
     * with seq1 of 50 symbols, a seq2 feature at 3 moves to 53.
     */
    private static BasicSequence concatenateSequences(BasicSequence seq1, BasicSequence seq2) {
        int seq1Length = seq1.getLength();
        int seq2Length = seq2.getLength();
        byte[] symbols = new byte[seq1Length + seq2Length];
        System.arraycopy(seq1.getSymbols(), 0, symbols, 0, seq1Length);
        System.arraycopy(seq2.getSymbols(), 0, symbols, seq1Length, seq2Length);
        String name;


        // Naming rules: two anonymous mates give null, one named mate gives its name alone, and
        // two named mates give "r1/r2". getRightSequence relies on this separator.
        if(seq1.isAnonymous() && seq2.isAnonymous()){
        	name = null;
        }else if(seq1.isAnonymous() || 	seq2.isAnonymous()){
        	 name = seq1.isAnonymous()? seq2.getName() : seq1.getName();
        }else{
        	  name = seq1.getName() + "/" + seq2.getName();
        }
        // The alphabet type is taken from seq1 alone.
        BasicSequence seq = FACTORY.createBasicSequence(name, symbols, seq1.getAlphabet().getType());
        for (Feature f: seq1.getFeatures()) {
            seq.addFeature(f.createObject());            
        }
        for (Feature f: seq2.getFeatures()) {
            seq.addFeature(f.getShiftedFeature(seq1Length));
        }
        // The quality scores for the concatenation are added only when
        // createQualityScoresForConcatenation returns a non-null value.
        QualityScores qs = TraceDataTools.createQualityScoresForConcatenation(seq1, seq2);
        if (qs != null) {
            TraceDataTools.addQualityScores(seq, qs);
        }
        // Both mates' annotations are copied, minus the kinds that transferAnnotations skips.
        transferAnnotations(seq1, seq);
        transferAnnotations(seq2, seq);
        // The conversion flags are taken off the combined sequence because the constructor already
        // records them per side in the flags byte.
        LocalAlignmentImplTools.removeAlignmentFlagFromSequence(seq, AlignmentFlag.READ_CONVERSION);
        LocalAlignmentImplTools.removeAlignmentFlagFromSequence(seq, AlignmentFlag.REFERENCE_CONVERSION);
        return seq;
    }

    /**
     * Copies annotations except the reverse marker, color-space encodings, quality scores, the
     * paired-end markers and the "_RGI_" key. These are either rebuilt per mate by the callers or
     * held in fields of this class.
     */
    private static void transferAnnotations(BasicSequence from, BasicSequence to) {
        for (Iterator<Map.Entry<Object, Object>> it = from.getAnnotations().entrySet().iterator(); it.hasNext();) {
            Map.Entry<Object, Object> entry = it.next();
            if ("assembly_reverse".equals(entry.getKey()) || ColorSpaceEncodingTools.isEncoding(entry.getKey(), entry.getValue()))
                continue;
            if (entry.getValue() instanceof QualityScores)
                continue;
            if ("assembly_paired_end".equals(entry.getKey()))
                continue;
            if ("assembly_paired_end_info".equals(entry.getKey()))
                continue;
            if ("_RGI_".equals(entry.getKey()))
                continue;

            to.addAnnotation(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Moves the split to the mirrored position: for a combined length of 90 and a left length of
     * 50, the right length of 40 becomes the new left length. Only the split changes here.
     */
    public void reverse() {
        leftSequenceLength = getRightSequenceLength();
    }

    /**
     * Leaves every field at its default; restoreState is the method in this class that fills the
     * sequence and split afterwards.
     */
    @SuppressWarnings("unused")
	AbstractPairedLocalAlignment() {
        // Do nothing
    }

    @SuppressWarnings("CastToConcreteClass")
    void restoreState(Object value) {
        if(value instanceof PackedPairedEndLocalAlignmentValue){
        	final PackedPairedEndLocalAlignmentValue packedValue = (PackedPairedEndLocalAlignmentValue)value;
            sequence = (BasicSequence)packedValue.sequence;
            leftSequenceLength = packedValue.leftSequenceLength;
            leftSequenceNameLength = packedValue.leftSequenceNameLength;
        }
        else if(value instanceof PackedPairedEndLocalAlignmentValue2){
        	final PackedPairedEndLocalAlignmentValue2 packedValue2 = (PackedPairedEndLocalAlignmentValue2)value;
            sequence = (BasicSequence)packedValue2.sequence;
            leftSequenceLength = packedValue2.leftSequenceLength;
            leftSequenceNameLength = packedValue2.leftSequenceNameLength;
        }
        else if(value instanceof PackedPairedEndLocalAlignmentValue3){
            final PackedPairedEndLocalAlignmentValue3 packedValue3 = (PackedPairedEndLocalAlignmentValue3)value;
            sequence = (BasicSequence)packedValue3.sequence;
            leftSequenceLength = packedValue3.leftSequenceLength;
            leftSequenceNameLength = packedValue3.leftSequenceNameLength;
        }
        else if(value instanceof PackedPairedEndSplicedLocalAlignmentImplValue){
        	final PackedPairedEndSplicedLocalAlignmentImplValue packedValue4 = (PackedPairedEndSplicedLocalAlignmentImplValue)value;
            sequence = (BasicSequence)packedValue4.sequence;
            leftSequenceLength = packedValue4.leftSequenceLength;
            leftSequenceNameLength = packedValue4.leftSequenceNameLength;
        }
        else if(value instanceof PackedPairedEndSplicedLocalAlignmentImplValue2){
            final PackedPairedEndSplicedLocalAlignmentImplValue2 packedValue5 = (PackedPairedEndSplicedLocalAlignmentImplValue2)value;
            sequence = (BasicSequence)packedValue5.sequence;
            leftSequenceLength = packedValue5.leftSequenceLength;
            leftSequenceNameLength = packedValue5.leftSequenceNameLength;
        }
    }
}
