/*
 * Static helpers that measure sequences of every type through SequenceTools, for a current
 * selection and a candidate object. The two total methods add the candidate's figure to the
 * selection's, and the class also exposes a count limit and a length limit as public constants.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

public class RestrictorHelper {
    public static final int SEQ_COUNT_MAX = 100000;
    public static final int SEQ_LENGTH_MAX = 6000000;


    /**
     * Sums into a long; the candidate is wrapped in a one-element array so that both calls use the
     * same method.
     */
    public static long getTotalNumberOfSequences(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        long sum = 0;
        sum += SequenceTools.getSequenceCount(SequenceType.ALL, (Object[]) currentSelectedObjects);
        sum += SequenceTools.getSequenceCount(SequenceType.ALL, new Object[]{candidateObject});
        return sum;
    }

    public static long getTotalSequenceLength(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        long sum = 0;
        sum += SequenceTools.getSequenceLength(SequenceType.ALL, (Object[]) currentSelectedObjects);
        sum += SequenceTools.getSequenceLength(SequenceType.ALL, new Object[]{candidateObject});
        return sum;
    }

    public static long getCurrentLength(ClcObject[] currentSelectedObjects) {
        return SequenceTools.getSequenceLength(SequenceType.ALL, (Object[]) currentSelectedObjects);
    }

    public static long getCandidateLength(ClcObject object) {
        return SequenceTools.getSequenceLength(SequenceType.ALL, new Object[]{object});
    }
}
