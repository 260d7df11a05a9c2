/*
 * Reference to the BLAST output for one subsequence of the query, tagged with an int offset.
 * AutoAnnotationObject finds entries by exact offset and reads their last-iteration hits only when
 * noHitsFound is not set.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.SubSeqBlastOutputValue;

import java.io.ObjectStreamException;

public class SubSeqBlastOutput extends AbstractReferenceToBlastOutput {

	private static final long serialVersionUID = 2878130804827107397L;

	private int offset;

	public SubSeqBlastOutput(BlastOutput bo, int offset, String boFolderId, String comment, boolean noHitsFound) {
		super(boFolderId, bo, comment, noHitsFound);
		this.offset = offset;
	}

	/**
	 * Defaults noHitsFound to true, so getAllHitIds and getNonEmptySubSeqBos skip this entry while
	 * the flag stays set.
	 */
	public SubSeqBlastOutput(BlastOutput bo, int offset, String boFolderId, String comment) {
		this(bo, offset, boFolderId, comment, true);
	}

	/**
	 * Also defaults the comment to an empty string.
	 */
	public SubSeqBlastOutput(BlastOutput bo, int offset, String boFolderId) {
		this(bo, offset, boFolderId, "");
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.autoannotation.SubSeqBlastOutput";
	}

	@Override
	public BlastOutput getBo() throws PersistenceException {
		return (BlastOutput) super.getRefObject();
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
	public void restoreState(final Object value) throws ObjectStreamException {
		// The base state is restored first, then the offset, matching what writeReplace writes.
		final SubSeqBlastOutputValue val = (SubSeqBlastOutputValue) value;
		super.restoreState(val);
		offset = val.offset;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final SubSeqBlastOutputValue val = new SubSeqBlastOutputValue();
		super.writeReplace(val);
		val.offset = offset;
		return val;
	}
}
