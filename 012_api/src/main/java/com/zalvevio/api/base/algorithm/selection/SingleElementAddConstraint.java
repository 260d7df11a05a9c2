/*
 * Requires exactly one selected element, both while adding and when the selection is done.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Implements both an add and an initial constraint.
 */
public final class SingleElementAddConstraint implements SelectionAddConstraint, SelectionDoneConstraint {
	
	/**
	 * Rejects any candidate once something is selected; null counts as empty.
	 */
	public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
		if(currentSelectedObjects != null && currentSelectedObjects.length > 0)
			errorMessages.put("Select exactly one element");
	}
	
	/**
	 * A null selection passes, but an empty array fails, as does any count other than one.
	 */
	public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, Target<String> errorMessages) {
		if(selectedObjects != null && selectedObjects.length != 1)
			errorMessages.put("Select exactly one element");
	}
}
