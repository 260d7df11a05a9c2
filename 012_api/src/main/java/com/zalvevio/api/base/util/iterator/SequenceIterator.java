package com.zalvevio.api.base.util.iterator;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Iterator;

/**
 * Abstract representation of the {@link Iterator} for {@link Sequence} objects.
 * 
 *
 */
public interface SequenceIterator extends Iterator<Sequence>{
	/**
	 * Redeclares Iterator's methods with Sequence as the element type.
	 */
	public Sequence next();
	public boolean hasNext();
}
