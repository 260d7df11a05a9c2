/*
 * Presents an iterator over any sequence sources as one typed as S by checking each element
 * against the given class as it is handed out, while hasNext simply forwards to the wrapped
 * iterator.
 */
package com.zalvevio.genomics.base.sequencesort;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.util.Iterator;

class CastingIterator<S extends SequenceSource> implements Iterator<S>
{
	private final Iterator<? extends SequenceSource> delegate;
	private final Class<S> sequenceSourceClass;
	
	public CastingIterator(Iterator<? extends SequenceSource> delegate, Class<S> sequenceSourceClass)
	{
		this.delegate = delegate;
		this.sequenceSourceClass = sequenceSourceClass;
	}

	@Override
	public boolean hasNext() 
	{
		return delegate.hasNext();
	}

	@Override
	public S next() 
	{
		final SequenceSource sequenceSource = delegate.next();
		// An element that is not an S throws ClassCastException here, and a null element passes
		// through unchanged.
		final S cast = sequenceSourceClass.cast(sequenceSource);
		return cast;
	}

}
