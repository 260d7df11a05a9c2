package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * A BasicSequenceAccessible whose sequences are protein sequences.
 */
public interface ProteinBasicSequenceAccessible extends BasicSequenceAccessible {
}
