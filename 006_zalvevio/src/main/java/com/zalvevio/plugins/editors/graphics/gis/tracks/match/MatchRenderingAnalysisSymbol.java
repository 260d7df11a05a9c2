package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

/**
 * Contains analysis information about a single symbols in a sequence to be matched.
 */
class MatchRenderingAnalysisSymbol {
    /**
     * The symbol.
     */
    final byte symbol;
    /**
     * Whether the match sequence is aligned to the reference (an unaligned match
     * is outside the reference but might have aligning reads within it).
     */
    final boolean isAligned;
    /**
     * Whether the match is a mismatch.
     */
    final boolean isMismatch;
    /**
     * Whether there is a gap at this position.
     */
    final boolean isGap;

    /**
     * The parameter order (symbol, isMismatch, isGap, isAligned) differs from the field order.
     * Callers pass the flags by position.
     */
    MatchRenderingAnalysisSymbol(byte symbol, boolean isMismatch, boolean isGap, boolean isAligned) {
        this.symbol = symbol;
        this.isMismatch = isMismatch;
        this.isGap = isGap;
        this.isAligned = isAligned;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof MatchRenderingAnalysisSymbol)) { return false; }
        MatchRenderingAnalysisSymbol other = (MatchRenderingAnalysisSymbol) obj;
        return this.symbol == other.symbol &&
                this.isMismatch == other.isMismatch &&
                this.isGap == other.isGap &&
                this.isAligned == other.isAligned;
    }

    @Override
    public int hashCode() {
        int value = 31;
        value += symbol;
        // Each flag adds a different constant for true and for false, so every flag changes the
        // hash. The hash uses the same fields as equals.
        value += this.isMismatch ? 101 : 103;
        value += this.isGap ? 107 : 109;
        value += this.isAligned ? 113 : 127;
        return value;
    }
}
