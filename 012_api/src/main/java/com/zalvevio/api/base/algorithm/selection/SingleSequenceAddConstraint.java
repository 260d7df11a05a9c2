package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

/**
 * Implements both an add and an initial constraint.
 * Note that this differs from {@link SingleElementAddConstraint} by by allowing a {@link SequenceList} to
 * be selected if it contains only one sequence.
 */
public final class SingleSequenceAddConstraint implements SelectionAddConstraint, SelectionDoneConstraint {

    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
        // currentSelectedObjects must not be null; the length is read directly.
        if (currentSelectedObjects.length > 0) {
            errorMessages.put("Select only one sequence");
        } else if (candidateObject instanceof SequenceList && ((SequenceList)candidateObject).size()>1) {
            errorMessages.put("Select one sequence or a sequence list containing no more than one sequence");
        }
    }

    /**
     * An empty selection gives a null candidate and passes. One list of 3 sequences fails the size
     * check, and any two objects give "Select only one sequence".
     */
    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, Target<String> errorMessages) {
        // The first selected object is the candidate; only further objects count as already selected
        check(inputObjects, selectedObjects.length > 1 ? selectedObjects : new ClcObject[0],
                selectedObjects.length > 0 ? selectedObjects[0] : null, errorMessages);
    }
}
