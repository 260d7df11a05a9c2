/*
 * Refers to the stored BLAST output for a sub-sequence, together with an integer offset. The
 * constructors use the same defaults as the ORF variant: an empty comment and noHitsFound set to
 * true. Serialization writes a SubSeqBlastOutputValue with the base fields first, then the offset.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.SubSeqBlastOutputValue;

import java.io.ObjectStreamException;

public class SubSeqBlastOutput extends AbstractReferenceToBlastOutput {	
	
	private static final long serialVersionUID = 2878130804827107397L;

	/**
	 * Stored exactly as given, with no range check; it is copied through the value object
	 * unchanged.
	 */
	private int offset;
	
	public SubSeqBlastOutput(BlastOutput bo, int offset, String parentFolderId, String comment, boolean noHitsFound) {
		super(parentFolderId, bo, comment, noHitsFound);
		this.offset = offset;
	}

	public SubSeqBlastOutput(BlastOutput bo, int offset, String parentFolderId, String comment) {
		// Without an explicit flag, the output is recorded as having found no hits (true).
		this(bo, offset, parentFolderId, comment, true);
	}
	
	public SubSeqBlastOutput(BlastOutput bo, int offset, String parentFolderId) {
		this(bo, offset, parentFolderId, "");
	}

	
	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.autoannotation.SubSeqBlastOutput";
	}

	@Override
	public BlastOutput getBo() throws PersistenceException {
		// Uses the same cast as the inherited getBo and throws ClassCastException if the id
		// resolves to something other than a BlastOutput.
		return (BlastOutput)super.getRefObject();
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public SubSeqBlastOutput() {
		super();
	}

	
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// A value of any other type causes a ClassCastException; otherwise the base fields are
		// restored before the offset.
		SubSeqBlastOutputValue ssboValue = (SubSeqBlastOutputValue) value;
		super.restoreState(ssboValue);
		this.offset = ssboValue.offset;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SubSeqBlastOutputValue ssboValue = new SubSeqBlastOutputValue();
		super.writeReplace(ssboValue);
		ssboValue.offset = this.offset;
		return ssboValue;
	}	
	
	
	
}
