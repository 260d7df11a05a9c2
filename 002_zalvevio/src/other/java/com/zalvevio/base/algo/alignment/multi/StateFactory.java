/*
 * Turns null, an Alignment or a Sequence into an AlignmentState. A sequence is wrapped in a new
 * one-sequence alignment from the session's alignment factory, and any other type throws
 * IllegalArgumentException.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.AlignmentState;

public class StateFactory {

	public State toState(Object iObject) {
		// Null gives a state holding no alignment, the empty placeholder used for unfilled tree
		// states.
		if(iObject==null){
			return new AlignmentState((Alignment)null);
		}
		if(iObject instanceof Alignment){
			return new AlignmentState((Alignment)iObject);
		}
		if(iObject instanceof Sequence){
			return new AlignmentState(FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)iObject));
		}
		throw new IllegalArgumentException("Cannot initiate object.");
	}

}
