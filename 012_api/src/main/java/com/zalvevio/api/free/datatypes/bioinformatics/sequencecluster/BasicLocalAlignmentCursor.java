package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;

/**
 * A basic alignment cursor steps through the events of a local alignment
 * between a main sequence and a matched sequence.
 */
public interface BasicLocalAlignmentCursor
{

    /**
     * Classifies one alignment event. Only RES_GAP and GAP_RES count as indels. Only
     * UNALIGNED_PREFIX and UNALIGNED_SUFFIX are unaligned ends. GAP_GAP is neither, so code that
     * counts indels or skips unaligned ends treats it like RES_RES. Adding a constant requires
     * choosing both flags explicitly, because the constructor takes no defaults.
     */
    public enum AlignType {
        UNALIGNED_PREFIX(false, true),
        RES_RES(false, false),
        RES_GAP(true, false),
        GAP_RES(true, false),
        GAP_GAP(false, false),
        UNALIGNED_SUFFIX(false, true);
        private final boolean isIndel;
        private final boolean isUnalignedEnd;


        private AlignType(boolean isIndel, boolean isUnalignedEnd) {
            this.isIndel = isIndel;
            this.isUnalignedEnd = isUnalignedEnd;
        }


        public boolean isIndel() {
            return this.isIndel;
        }


        public boolean isUnalignedEnd() {
            return this.isUnalignedEnd;
        }
    }


    /** 
     * Move the cursor exactly one alignment event backwards 
     *
     * @return true iff the cursor still is within the alignment
     */
    public abstract boolean prev();


    /**
     * Move the cursor to the next alignment event
     *
     * @return true if still within the matching part of the alignment
     */
    public abstract boolean next();


    /**
     * Get the type of alignment at current cursor position.
     *
     * @return the alignment type
     */
    public abstract AlignType alignType();


    /**
     * Get the current position in main sequence.
     *
     * @return the main sequence position
     */
    public abstract int mainPosition();


    public abstract int mainPositionBounded();


    /**
     * Get the current symbol in main sequence.
     *
     * @return the symbol, -1 for gaps
     */
    public abstract byte mainSymbol();


    /**
     * Get the default residue of the current symbol in main sequence.
     *
     * @return the residue, -1 for gaps
     */
    public abstract byte mainResidue();


    /**
     * Get the current position in the matched sequence.
     *
     * @return the match sequence position, -1 for gaps
     */
    public abstract int matchPosition();


    /**
     * Get the current symbol in matched sequence. The match symbol implies
     * unknown positions in color space sequences.
     *
     * @return the symbol, -1 for gaps
     */
    public abstract byte matchSymbol();


    /**
     * Get the current residue in matched sequence. The residue is never
     * ambiguous!
     *
     * @return the residue
     */
    public abstract byte matchResidue();


    /**
     * Get the match quality.
     *
     * @return the quality score - between 0 and 63
     */
    public abstract byte matchQuality();


    public abstract boolean matchTrimmed();


    public abstract boolean matchColorError();


    public abstract boolean matchHasQualityScores();


    public abstract boolean matchHasColorSpaceEncoding();


    /**
     * Get the main sequence length.
     *
     * @return the length
     */
    public abstract int mainLength();


    /**
     * Check if the matching sequence is reversed.
     *
     * @return true iff reversed
     */
    public abstract boolean matchIsReversed();


    public abstract boolean hasPart(Wrap w);


    public abstract void moveTo(Wrap wrap);


    public abstract boolean isAtWrapPoint();


    public abstract BasicSequence matchSequence();
}
