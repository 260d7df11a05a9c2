package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;

/**
 * A <em>NucleotideSequenceList</em> is a sequence list holding nucleotide sequences.
 */
public interface NucleotideSequenceList extends SequenceList, NucleotideSequenceSource {

	/**
	 * A status code representing that the ordering of the sequences
	 * implies that they appear in pairs.
	 */
	String PAIRED_STATUS = "in pairs";
}
