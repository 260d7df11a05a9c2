package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

public interface NucleotideSequence extends Sequence, NucleotideSequenceSource {
	
	/**
	 * Returns a Nucleotide typename, which can be any of the following: "ss DNA",
	 * "ds DNA", "ds RNA" etc.
	 */
	public String getNucleotideType();
}
