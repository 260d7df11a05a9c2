package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.AlignmentVector;
import com.zalvevio.base.algo.alignment.Vector;

/** A wrapper factory class, which instantiates Vector objects
 * around alignments, sequences etc. */
public class AlignmentOperandWrapper {
    private static final String errorMessage = "";

    /**
     * Wrap object into a vector or throw an exception if the type can not be instatiated.
     */
    public Vector wrap(Object operand) {
        if(operand == null)
            return new AlignmentVector(null);
        if(operand instanceof Alignment)
            return new AlignmentVector((Alignment)operand);
        if(operand instanceof Sequence)
            return new AlignmentVector(FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)operand));
        else
            throw new IllegalArgumentException(errorMessage);
    }
}
