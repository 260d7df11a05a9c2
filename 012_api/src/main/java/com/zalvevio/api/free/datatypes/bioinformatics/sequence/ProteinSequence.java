/*
 * Marker type joining a sequence with a protein-only sequence source.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

public interface ProteinSequence extends Sequence, ProteinSequenceSource {
	
}
