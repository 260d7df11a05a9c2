package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A ClcObject that holds basic sequences (a sequence, a list, an alignment, a read mapping) and
 * gives access to them through a BasicSequenceAccessor.
 */
public interface BasicSequenceAccessible extends ClcObject {

	/**
	 * Returns an accessor to the basic sequences held.
	 */
	public BasicSequenceAccessor getBasicSequenceAccessor();
}
