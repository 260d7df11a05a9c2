/*
 * Refers to a sequence produced as the result of an annotation run, with no state beyond the
 * inherited reference, comment and date. Its serialization hooks only pick ResultSequenceValue as
 * the concrete value type and let the parent chain fill it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.ResultSequenceValue;

import java.io.ObjectStreamException;

public class ResultSequence extends AbstractReferenceToSequence {

    private static final long serialVersionUID = -9165187659637949097L;

    public ResultSequence(String folder, Sequence sequence, String comment) {
        super(folder, sequence, comment);
    }

    @Deprecated
    public ResultSequence() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(Object aValue)
            throws ObjectStreamException {
        // Throws ClassCastException for any other value type.
        ResultSequenceValue value = (ResultSequenceValue) aValue;
        super.restoreState(value);

    }

    @Deprecated
    public Object writeReplace()
            throws ObjectStreamException {
        ResultSequenceValue value = new ResultSequenceValue();
        super.writeReplace(value);

        return value;
    }

}
