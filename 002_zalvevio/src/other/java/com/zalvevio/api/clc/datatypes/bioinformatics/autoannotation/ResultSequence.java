package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.ResultSequenceValue;

import java.io.ObjectStreamException;

/**
 * Reference to an annotated sequence. AutoAnnotationObject.addResultSequence creates it in the
 * "Annotated Sequences" folder; it adds no state to the base reference.
 */
public class ResultSequence extends AbstractReferenceToSequence {

    private static final long serialVersionUID = -9165187659637949097L;

    /**
     *
     * @param direcId id of the folder holding the reference
     * @param seq the referenced sequence
     * @param aName the name of the reference
     */
    public ResultSequence(String direcId, Sequence seq, String aName) {
        super(direcId, seq, aName);
    }

    @Deprecated
    public ResultSequence() {
        // for restoring
    }

    @Deprecated
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        ResultSequenceValue value = (ResultSequenceValue) stateObj;
        super.restoreState( value );
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        ResultSequenceValue tmp = new ResultSequenceValue();
        super.writeReplace( tmp );
        return tmp;
    }
}
