package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.AlignmentState;

/**
 * A {@code StateFactory} wraps an {@code Object} in an {@code AlignmentState}. 
 */
public class StateFactory {
	
	/**
	 * Creates a new {@code AlignmentState} that wraps the specified object.
	 * 
	 * @param object
	 *            object to convert to a state
	 * @return the object as a {@code State}
	 * @throws IllegalArgumentException
	 *             if the object cannot be wrapped
	 */
	public State toState(Object object)  {
		
		// Null becomes a state with no alignment, which StateJoiner treats as an empty side. Each
		// block rethrows IllegalArgumentException unchanged.
		try {
			// Null.
			if (object == null) {
				return new AlignmentState(null);
			}
		} catch (IllegalArgumentException eilg) {
			throw eilg;
		}

		try {
			// Alignment.
			if (object instanceof Alignment) {
				return new AlignmentState((Alignment) object);
			}
		} catch (IllegalArgumentException eilg) {
			throw eilg;
		}
		
		try {
			// Sequence to alignment.
			if (object instanceof Sequence) {
				return new AlignmentState(
					FactoryManager.getInstance().getAlignmentFactory().
						createAlignment((Sequence)object));
			}
		} catch (IllegalArgumentException eilg) {
			throw eilg;
		}
		// Not possible.
		throw new IllegalArgumentException("Cannot initiate object.");
		
	}

}
