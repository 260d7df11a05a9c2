/*
 * Extends the folder-persisted object reference with a flag recording whether a BLAST run found no
 * hits, and returns the referenced object cast to BlastOutput. The flag travels with the parent's
 * fields through the value-object pair. writeReplace fills the parent's fields first and then adds
 * the flag, and restoreState reads them back in the same order.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToBlastOutputValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToBlastOutput extends AbstractReferenceToClcObject {


    private static final long serialVersionUID = 7900982277895182071L;

    private boolean noHitsFound;

    public AbstractReferenceToBlastOutput(String folderId, BlastOutput bo, String comment, boolean noHitsFound) {
        super(folderId, bo, comment);
        this.noHitsFound = noHitsFound;

    }

    public BlastOutput getBo()
            throws PersistenceException {
        // Casts whatever the parent fetches by its stored id. If that id resolves to an object
        // that is not a BlastOutput, the cast throws ClassCastException.
        return (BlastOutput) super.getRefObject();
    }

    @Deprecated
    public AbstractReferenceToBlastOutput() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(AbstractReferenceToBlastOutputValue value)
            throws ObjectStreamException {
        super.restoreState(value);

        this.noHitsFound = value.noHitsFound;

    }

    @Deprecated
    public Object writeReplace(
            AbstractReferenceToBlastOutputValue value)
            throws ObjectStreamException {
        super.writeReplace(value);

        value.noHitsFound = this.noHitsFound;

        return value;
    }

    public boolean isNoHitsFound() {
        return noHitsFound;
    }

    public void setNoHitsFound(boolean param) {
        noHitsFound = param;
    }

}
