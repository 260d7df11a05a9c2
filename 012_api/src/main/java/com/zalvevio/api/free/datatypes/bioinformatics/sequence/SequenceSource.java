package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

/**
 * A SequenceSource ensures that the interation
 * through the basic sequences only delivers sequence
 * objects.
 * A {@link Sequence} is a SequenceSource
 */
public interface SequenceSource extends BasicSequenceAccessible {
	// No methods here.
}
