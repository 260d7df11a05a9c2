/*
 * Sort result that iterates over the output sources, with an accessor for basic sequences and
 * cleanup via Cleanupable.
 */
package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

public interface SortedSequences<S extends SequenceSource> extends
		Iterable<S>, Cleanupable {

	BasicSequenceAccessor getBasicSequenceAccessor();

}
