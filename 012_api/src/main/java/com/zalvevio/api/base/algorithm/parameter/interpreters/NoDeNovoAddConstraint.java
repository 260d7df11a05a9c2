/*
 * Rejects a candidate whose sequence mapping is marked de novo by adding an error message; the
 * input objects and the current selection are not consulted.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

/**
 * Constraint that prevents de-novo assemblies to be analyzed.
 */
public class NoDeNovoAddConstraint implements SelectionAddConstraint {
	@Override
	public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
		// The candidate is cast directly, so it must be a ReadMappingObject.
		if(((ReadMappingObject)candidateObject).asSequenceMapping().isDeNovo()) {
			errorMessages.put("Cannot analyze de-novo results");
		}
	}
}
