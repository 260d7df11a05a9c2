package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * A BasicSequenceAccessible whose sequences are nucleotide sequences.
 */
public interface NucleotideBasicSequenceAccessible extends BasicSequenceAccessible {
}
