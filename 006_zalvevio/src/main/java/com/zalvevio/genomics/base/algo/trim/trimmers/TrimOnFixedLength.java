package com.zalvevio.genomics.base.algo.trim.trimmers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.SequenceEndParameterOption;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.genomics.base.algo.trim.ReadInPair;

/**
 * A trimmer that trims reads down to a fixed length.
 */
public class TrimOnFixedLength implements TrimOnX {

    private final SequenceEndParameterOption trimmingEnd;
    private final int fixedLength;

    public static final String DESCRIPTION = "Trimmed to a fixed length";
    /**
     * Make a trimmer that trims sequences at a given length
     * @param fixedLength The sequence will be trimmed at this size
     * @param trimmingEnd The end of the sequence that will be trimmed
     */
    public TrimOnFixedLength(int fixedLength, SequenceEndParameterOption trimmingEnd) {
        this.fixedLength = fixedLength;
        this.trimmingEnd = trimmingEnd;
    }

    public Trimmed doTrim(BasicSequence sequence, ReadInPair pairAffiliation, DoubleInt bounds) {

        int sequenceLength = sequence.getLength();

        if (!(bounds.n1 >= 0 && bounds.n1 <= sequenceLength) || !(bounds.n2 >= 0 && bounds.n2 <= sequenceLength)) {
            throw new IllegalArgumentException("Trim positions are not valid " + bounds.toString());
        }

        int length = bounds.n2 - bounds.n1;

        // Reads already at or under the target length keep their bounds. This trimmer never
        // reports COMPLETELY_TRIMMED, and a fixed length of 0 leaves an empty window reported as
        // TRIMMED.
        if (fixedLength >= length) {
            return Trimmed.NOTHING_TRIMMED;
        }

        // THREE_PRIME keeps the first fixedLength bases, otherwise the last ones. Example: bounds
        // [10,60) with fixedLength 30 give [10,40) or [30,60).
        if (trimmingEnd == SequenceEndParameterOption.THREE_PRIME) {
            bounds.n2 = Math.min(bounds.n2, bounds.n1 + fixedLength);
        } else {
            bounds.n1 = Math.max(bounds.n1, bounds.n2 - fixedLength);
        }

        return Trimmed.TRIMMED;
    }

    public String getDescription() {
        return "Trimmed to a fixed length of " + Integer.toString(fixedLength) + " from " + trimmingEnd.getName();
    }

    
    public String getShortDescription() {
        return DESCRIPTION;
    }

    /**
     * Equality is by class, so different lengths or ends still count as one trimmer.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TrimOnFixedLength);
    }
}
