/*
 * Holds a clonotype reference together with the reads aligned to it. The list constructor stores
 * the list as given; the array constructor pairs reads and alignments by index.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

import java.util.ArrayList;
import java.util.List;

public class DefaultAlignmentsWithReference implements AlignmentsWithReference {

	private final ClonotypeReference reference;
	private final List<? extends AlignedRead> alignedReads;
	
	public DefaultAlignmentsWithReference(ClonotypeReference reference, List<? extends AlignedRead> alignedReads) {
		this.reference = reference;
		this.alignedReads = alignedReads;
	}

	/**
	 * reads[i] is paired with alignments[i] in a DefaultAlignedRead; arrays of unequal length are
	 * rejected with IllegalArgumentException before any pair is built.
	 */
	public DefaultAlignmentsWithReference(ClonotypeReference reference, ClonotypeRead[] reads, Alignment[] alignments) {
		this.reference = reference;
		
		if(reads.length != alignments.length) {
			throw new IllegalArgumentException("The number of reads and alignments must be the same");
		}
		
		List<AlignedRead> theAlignedReads = new ArrayList<>(reads.length);
		for(int i = 0; i<reads.length; i++) {
			theAlignedReads.add(new DefaultAlignedRead(reads[i], alignments[i]));
		}
		alignedReads = theAlignedReads;
	}

	@Override
	public ClonotypeReference getReference() {
		return reference;
	}

	@Override
	public List<? extends AlignedRead> getAlignedReads() {
		return alignedReads;
	}
	
}
