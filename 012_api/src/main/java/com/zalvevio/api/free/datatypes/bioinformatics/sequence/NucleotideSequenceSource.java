package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * A NucleotideSequenceSource ensures that the interation
 * through basic sequences only delivers nucleotide base sequences.
 * 
 * A {@link NucleotideSequence} is a NucleotideSequenceSource
 */
public interface NucleotideSequenceSource extends NucleotideBasicSequenceAccessible, SequenceSource {

}
