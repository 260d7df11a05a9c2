/*
 * Reports an error when a finished selection has fewer than min elements.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

public final class MinElementCountDoneConstraint implements SelectionDoneConstraint {
    
    private final int min;
    
    public MinElementCountDoneConstraint(int minNoOfElements) {
        min = minNoOfElements;
    }

    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, Target<String> errorMessages) {
        // A null selection always fails, even with min 0. With min 2 and one element, the message
        // reads "Select at least 2 elements".
        if(selectedObjects == null || selectedObjects.length < min) {
            errorMessages.put("Select at least " + min + " element" + (min > 1 ? "s" : ""));
        }
    }
}
