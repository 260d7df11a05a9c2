/*
 * Extends the reference-plus-aligned-reads holder with the CDR3 symbols of the sequence cluster,
 * stored as given.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.List;

public class DefaultAlignmentsForSequenceCluster extends DefaultAlignmentsWithReference implements AlignmentsForSequenceCluster {

	private final byte[] cdr3Symbols;
	
	public DefaultAlignmentsForSequenceCluster(ClonotypeReference reference, List<? extends AlignedRead> alignedReads, byte[] cdr3Symbols) {
		super(reference, alignedReads);
		this.cdr3Symbols = cdr3Symbols;
	}
	
	/**
	 * Converts the CDR3 text to DNA symbol bytes with AlphabetTools, then delegates to the byte
	 * constructor.
	 */
	public DefaultAlignmentsForSequenceCluster(ClonotypeReference reference, List<? extends AlignedRead> alignedReads, String cdr3) {
		this(reference, alignedReads, AlphabetTools.convertToDnaBytes(cdr3));
	}

	@Override
	public byte[] getCdr3Symbols() {
		return cdr3Symbols;
	}
	
}
