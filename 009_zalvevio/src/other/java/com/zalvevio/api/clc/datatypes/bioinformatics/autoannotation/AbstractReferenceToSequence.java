/*
 * Narrows the generic object reference to sequences: the constructor accepts only a Sequence, and
 * getSeq casts the fetched object back. It adds no fields, so restoreState and writeReplace only
 * delegate upward, letting subclasses pass their own value objects through the chain.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.AbstractReferenceToSequenceValue;

import java.io.ObjectStreamException;

public abstract class AbstractReferenceToSequence extends AbstractReferenceToClcObject {

    private static final long serialVersionUID = -2145857316411862090L;

    public Sequence getSeq()
            throws PersistenceException {
        // Goes to the persistence model on every call, which is why it can throw
        // PersistenceException.
        return (Sequence) super.getRefObject();
    }

    public AbstractReferenceToSequence(String folderId, Sequence seq,
                                       String comment) {
        super(folderId, seq, comment);

    }

    @Deprecated
    public AbstractReferenceToSequence() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(AbstractReferenceToSequenceValue value)
            throws ObjectStreamException {
        super.restoreState(value);

    }

    @Deprecated
    public Object writeReplace(
            AbstractReferenceToSequenceValue value)
            throws ObjectStreamException {
        super.writeReplace(value);

        return value;
    }

}
