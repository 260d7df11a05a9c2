package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * A mapper from MutableScatteredLocalAlignment to Sequence that
 * is used with IteratorTools.getMappedIterator().
 */
class SequenceMapper
implements Mapper<MutableScatteredLocalAlignment, Sequence>
{
	/* Members */

	final LazySequenceClusterAccessor accessor;

	/* Constructors */

	SequenceMapper( LazySequenceClusterAccessor accessor )
	{
		super();
		this.accessor = accessor;
	}

	/* Methods */

	@Override
	public Sequence getMappingOf( MutableScatteredLocalAlignment source )
	{
		// Each match maps to its own sequence. Nothing shared on the accessor is written here,
		// unlike in SequenceGroupMapper.
		return source.getSequence();
	}
}
