/*
 * Narrows the stored reference to sequences. getSeq casts the fetched object to Sequence. The
 * value-object hooks only forward to the base class, because this level adds no fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToSequenceValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToSequence extends AbstractReferenceToClcObject {

	private static final long serialVersionUID = -2145857316411862090L;
	
	public Sequence getSeq() throws PersistenceException {
		// Throws ClassCastException if the stored id resolves to something other than a Sequence.
		return (Sequence)super.getRefObject();
	}

	public AbstractReferenceToSequence(String parentFolderId, Sequence seq, String comment) {
    	super(parentFolderId, seq, comment);
    }	
	
	protected AbstractReferenceToSequence() {
		super();
	}
	
	protected void restoreState(AbstractReferenceToSequenceValue value)
			throws ObjectStreamException {
		super.restoreState(value);
	}
	protected Object writeReplace(AbstractReferenceToSequenceValue value)
			throws ObjectStreamException {
		super.writeReplace(value);
		return value;
	}		
	
}
