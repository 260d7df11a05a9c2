/*
 * Refers to a sequence found as a BLAST hit. It keeps two flags showing which search kind matched
 * it, ORF BLAST or sub-sequence BLAST, and a shortened accession. writeReplace builds a
 * HitSequenceValue, lets the base classes fill their fields, then adds the flags and the
 * accession. restoreState expects that same value type back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.HitSequenceValue;

import java.io.ObjectStreamException;

public class HitSequence extends AbstractReferenceToSequence {

	private static final long serialVersionUID = 1407455821667072119L;
	
	private boolean matchedByOrfBlast;
	private boolean matchedBySubSeqBlast;
	private String accession;
	

	public HitSequence(String parentFolderId, Sequence seq, String comment) {
		super(parentFolderId, seq, comment);
		// Keeps only the text before the first space; for example "ABC123 some text" becomes
		// "ABC123", and an accession with no space is kept whole.
		this.accession = seq.getAccession().split(" ")[0];
	}

	public boolean isMatchedByOrfBlast() {
		return matchedByOrfBlast;
	}

	public void setMatchedByOrfBlast(boolean matchedByOrfBlast) {
		this.matchedByOrfBlast = matchedByOrfBlast;
	}

	public boolean isMatchedBySubSeqBlast() {
		return matchedBySubSeqBlast;
	}

	public void setMatchedBySubSeqBlast(boolean matchedBySubSeqBlast) {
		this.matchedBySubSeqBlast = matchedBySubSeqBlast;
	}

	public String getAccession() {
		return accession;
	}
	
	/**
	 * Used before restoreState: the flags start false and the accession starts null until the
	 * value is applied.
	 */
	public HitSequence() {
		super();
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Any value that is not a HitSequenceValue causes a ClassCastException.
		HitSequenceValue hsValue = (HitSequenceValue) value;
		super.restoreState(hsValue);
		this.matchedByOrfBlast = hsValue.matchedByOrfBlast;
		this.matchedBySubSeqBlast = hsValue.matchedBySubSeqBlast;
		this.accession = hsValue.accesison;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		HitSequenceValue hsValue = new HitSequenceValue();
		super.writeReplace(hsValue);
		hsValue.matchedByOrfBlast = this.matchedByOrfBlast;
		hsValue.matchedBySubSeqBlast = this.matchedBySubSeqBlast;
		hsValue.accesison = this.accession;
		return hsValue;
	}
	
}
