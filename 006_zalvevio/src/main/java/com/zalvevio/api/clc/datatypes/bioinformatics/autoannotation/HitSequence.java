/*
 * Reference to a BLAST hit sequence stored in the hit folder. It carries a shortened accession and
 * two flags recording whether ORF BLAST or subsequence BLAST matched it. The accession is fixed
 * when the object is built and is what AutoAnnotationObject uses to look hits up by name.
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

	public HitSequence(String parentFolderId, Sequence refObject, String comment) {
		super(parentFolderId, refObject, comment);
		// Keeps only the text before the first space, so "ABC123 some description" becomes
		// "ABC123"; an accession with no space is kept whole.
		accession = refObject.getAccession().split(" ")[0];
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

	public HitSequence() {
		super();
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		final HitSequenceValue val = (HitSequenceValue) value;
		super.restoreState(val);
		matchedByOrfBlast = val.matchedByOrfBlast;
		matchedBySubSeqBlast = val.matchedBySubSeqBlast;
		// The value's field is named accesison, and writeReplace fills the same field.
		accession = val.accesison;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final HitSequenceValue val = new HitSequenceValue();
		super.writeReplace(val);
		val.matchedByOrfBlast = matchedByOrfBlast;
		val.matchedBySubSeqBlast = matchedBySubSeqBlast;
		val.accesison = accession;
		return val;
	}
}
