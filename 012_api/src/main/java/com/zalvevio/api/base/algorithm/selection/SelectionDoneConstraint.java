/*
 * Declares a check that compares candidate objects against an existing selection and reports
 * through a string Target, and exposes four shared constraint instances as interface constants.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface SelectionDoneConstraint {

    static final SelectionDoneConstraint SINGLE_ELEMENT = new SingleElementAddConstraint();

    static final SelectionDoneConstraint SAME_GENOME = new SameGenomeDoneConstraint();

    static final SelectionDoneConstraint SINGLE_SEQUENCE = new SingleSequenceAddConstraint();

    static final SelectionDoneConstraint UNIQUE_TYPE = new UniqueTypeAddConstraint();

    /**
     * Returns nothing, so any outcome has to reach the caller through result.
     */
    public void check(ClcObject[] selectedElements, ClcObject objectsToCheck[], Target<String> result);

}
