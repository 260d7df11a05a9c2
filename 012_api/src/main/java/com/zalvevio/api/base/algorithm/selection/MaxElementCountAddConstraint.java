/*
 * Blocks adding a candidate once the current selection already holds max elements.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

public final class MaxElementCountAddConstraint implements SelectionAddConstraint {
    
    private final int max;
    
    public MaxElementCountAddConstraint(int maxNoOfElements) {
        max = maxNoOfElements;
    }

    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
        // A null selection counts as empty. With max 3 and three selected, a fourth gives "Select
        // at most 3 elements"; max 1 gives the singular "element".
        if(currentSelectedObjects != null && currentSelectedObjects.length >= max) {
            errorMessages.put("Select at most " + max + " element" + (max > 1 ? "s" : ""));
        }
    }
}
