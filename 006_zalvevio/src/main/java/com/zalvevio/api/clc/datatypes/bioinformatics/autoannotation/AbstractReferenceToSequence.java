/*
 * Narrows the persisted reference to Sequence objects. It adds no fields, so both value hooks only
 * delegate to the base class, and getSeq casts the object re-fetched by id.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToSequenceValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToSequence extends AbstractReferenceToClcObject {

    private static final long serialVersionUID = -2145857316411862090L;

    /**
     * Fetches on every call; a stored id that resolves to a non-Sequence object makes the cast
     * throw ClassCastException.
     */
    public Sequence getSeq() throws PersistenceException {
        return (Sequence) super.getRefObject();
    }

    public AbstractReferenceToSequence(String parentFolderId, Sequence refObject, String comment) {
        super(parentFolderId, refObject, comment);
    }

    protected AbstractReferenceToSequence() {
    }

    /** Restore a value
     *
    @throws ObjectStreamException */
    protected void restoreState(AbstractReferenceToSequenceValue val) throws ObjectStreamException {
        super.restoreState(val);
    }

    /** Replace-method for write object
     *
    @throws ObjectStreamException */
    protected java.lang.Object writeReplace(AbstractReferenceToSequenceValue val) throws ObjectStreamException {
        // The base call fills val in place, so the same object is returned.
        super.writeReplace(val);
        return val;
    }
}
