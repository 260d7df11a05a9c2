package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

/**
 * An indication of the position of a particular sequence within a
 * {@link MultiIndexer}.
 * The most important property of a {@code SequenceLocator} is that it can be resolved to some 
 * actual position by the {@link MultiIndexer}.
 */
public interface SequenceLocator extends Comparable<SequenceLocator> {
	
	/**
	 * Check whether this locator represents multiple sequences. This is normally 
	 * true when implemented by an alignment and {@code false} otherwise.
	 * @return true if a call to this locator will be resolved to multiple sequences
	 */
	public boolean isSpecial();

}
