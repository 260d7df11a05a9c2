/*
 * Pairs a sequence with its read group for ReadListener.onReadGroup. It is built only through of,
 * and both references are stored and returned as given, with no copying or null checks.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

public final class ReadGroupSequence {
    private final BasicSequenceAccessible sequence;
    private final ReadGroup readGroup;

    public static ReadGroupSequence of(BasicSequenceAccessible sequence, ReadGroup readGroup) {
        return new ReadGroupSequence(sequence, readGroup);
    }

    private ReadGroupSequence(BasicSequenceAccessible sequence, ReadGroup readGroup) {
        this.sequence = sequence;
        this.readGroup = readGroup;
    }

    public BasicSequenceAccessible getSequence() {
        return this.sequence;
    }

    public ReadGroup getReadGroup() {
        return this.readGroup;
    }
}
