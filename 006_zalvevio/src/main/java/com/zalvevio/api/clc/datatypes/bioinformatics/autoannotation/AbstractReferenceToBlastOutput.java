/*
 * Extends the persisted object reference with a flag recording that a BLAST run found no hits, and
 * carries that flag through the same value-object save and restore path as the inherited fields.
 * getBo re-fetches the referenced object and casts it to BlastOutput.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToBlastOutputValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToBlastOutput extends AbstractReferenceToClcObject {

    private static final long serialVersionUID = 7900982277895182071L;

    private boolean noHitsFound;

    /**
     * Each call fetches from persistence through the base class; if the stored id resolves to
     * something other than a BlastOutput, the cast throws ClassCastException.
     */
    public BlastOutput getBo() throws PersistenceException {
        return (BlastOutput) super.getRefObject();
    }

    public AbstractReferenceToBlastOutput(String parentFolderId, BlastOutput refObject,
			String comment, boolean noHitsFound) {
		super(parentFolderId, refObject, comment);
		this.noHitsFound = noHitsFound;
	}

	protected AbstractReferenceToBlastOutput() {
    }

    /** Restore a value
     *
    @throws ObjectStreamException */
    protected void restoreState(AbstractReferenceToBlastOutputValue val) throws ObjectStreamException {
        // Inherited fields are restored first; the flag is then read from the same value object.
        super.restoreState(val);
        noHitsFound = val.noHitsFound;
    }

    /** Replace-method for write object
     *
    @throws ObjectStreamException */
    protected java.lang.Object writeReplace(AbstractReferenceToBlastOutputValue val) throws ObjectStreamException {
        // The base call fills the inherited fields into val; its return value is not needed
        // because the same val is completed here and returned.
        super.writeReplace(val);
        val.noHitsFound = noHitsFound;
        return val;
    }

	public boolean isNoHitsFound() {
		return noHitsFound;
	}

	public void setNoHitsFound(boolean noHitsFound) {
		this.noHitsFound = noHitsFound;
	}

}
