package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * A ProteinSequenceSource ensures that the interation
 * through basic sequences only delivers protein base sequences.
 * 
 * A {@link ProteinSequence} is a ProteinSequenceSource
 */
public interface ProteinSequenceSource extends ProteinBasicSequenceAccessible, SequenceSource {

}
