/*
 * Adds an error when a candidate joins a non-empty selection and either the candidate or the first
 * selected object is a track, so a track can only be selected alone.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

/**
 * Constraint that prevents more than one track to be selected at once.
 */
public class OneTrackAddConstraint implements SelectionAddConstraint {
	@Override
	public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
		// An empty selection always passes.
		if(currentSelectedObjects.length > 0 && (candidateObject instanceof Track || currentSelectedObjects[0] instanceof Track)) {
			errorMessages.put("Select at most one track");
		}
	}
}
