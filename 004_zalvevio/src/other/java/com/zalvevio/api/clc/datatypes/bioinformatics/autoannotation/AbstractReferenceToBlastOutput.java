/*
 * Gives a stored BLAST output reference a flag saying whether that search found no hits. The flag
 * travels through the value-object round trip next to the inherited fields. writeReplace lets the
 * base class copy its fields into the value first and then adds the flag. restoreState reads them
 * back in the same order.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToBlastOutputValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToBlastOutput extends AbstractReferenceToClcObject {

	private static final long serialVersionUID = 7900982277895182071L;
			
	/**
	 * Set by the constructor or the setter, and copied to and from the value object together with
	 * the base fields.
	 */
	private boolean noHitsFound;
	
	public AbstractReferenceToBlastOutput(
			String parentFolderId, BlastOutput bo, String comment, boolean noHitsFound) {
		super(parentFolderId, bo, comment);
		this.noHitsFound = noHitsFound;
	}

	public BlastOutput getBo() throws PersistenceException {
		// The cast depends on the constructor having stored a BlastOutput; if the id resolves to
		// any other object type, a ClassCastException is thrown.
		return (BlastOutput)super.getRefObject();
	}

	protected AbstractReferenceToBlastOutput() {
		super();
	}

	
	protected void restoreState(AbstractReferenceToBlastOutputValue value)
			throws ObjectStreamException {
		super.restoreState(value);
		this.noHitsFound = value.noHitsFound;
	}

	protected Object writeReplace(AbstractReferenceToBlastOutputValue value)
			throws ObjectStreamException {
		super.writeReplace(value);
		value.noHitsFound = this.noHitsFound;
		return value;
	}

	public boolean isNoHitsFound() {
		return noHitsFound;
	}

	public void setNoHitsFound(boolean noHitsFound) {
		this.noHitsFound = noHitsFound;
	}

	
}
