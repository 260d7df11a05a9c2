/*
 * Keeps a selection to one kind of element by comparing a candidate with the first selected
 * object. Sequence sources are compared as protein or nucleotide, and other objects by getType().
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

/**
 * Implements both an add and an initial constraint.
 */
public final class UniqueTypeAddConstraint implements SelectionAddConstraint, SelectionDoneConstraint {

	public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
		// The first element is always accepted. The selection array must be non-null, since its
		// length is read directly.
		if(currentSelectedObjects.length > 0) {
			// For sequence sources only the protein or nucleotide check applies. A candidate that
			// is neither passes.
			if(candidateObject instanceof SequenceSource) {
				if(SequenceTools.isProtein(candidateObject) && !SequenceTools.isProtein(currentSelectedObjects[0]))
					errorMessages.put("Nucleotide sequences and protein sequences cannot be mixed");
				else if(SequenceTools.isNucleotide(candidateObject) && !SequenceTools.isNucleotide(currentSelectedObjects[0]))
					errorMessages.put("Nucleotide sequences and protein sequences cannot be mixed");
			}
			else if(!candidateObject.getType().equals(currentSelectedObjects[0].getType()))
				errorMessages.put("Select elements of the same type");
		}
	}
	
	public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, Target<String> errorMessages) {
		// The whole selection is passed both as the current selection and as the source of the
		// candidate, so its first element is compared with itself and later elements are not
		// examined; the array must be non-null.
		check(inputObjects, selectedObjects, selectedObjects.length > 0 ? selectedObjects[0] : null, errorMessages);
	}

}
