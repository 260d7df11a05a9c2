package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A mapper from MutableScatteredLocalAlignment to Sequence that
 * is used with IteratorTools.getMappedIterator().
 */
class MatchSequenceMapper
implements Mapper<MutableScatteredLocalAlignment, Sequence>
{
	/* Members */

	final MatchListAccessor accessor;

	/* Constructors */

	MatchSequenceMapper( MatchListAccessor accessor )
	{
		super();
		this.accessor = accessor;
	}

	/* Methods */

	@Override
	public Sequence getMappingOf( MutableScatteredLocalAlignment source )
	{
		// Each match maps to its own sequence. Nothing shared on the accessor is written here.
		return source.getSequence();
	}
}
