package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * A mapper from MutableScatteredLocalAlignment to BasicSequence that
 * is used with IteratorTools.getMappedIterator().
 */
class BasicSequenceMapper
implements Mapper<MutableScatteredLocalAlignment, BasicSequence>
{
	/* Members */

	final LazySequenceClusterAccessor accessor;

	/* Constructors */

	BasicSequenceMapper( LazySequenceClusterAccessor accessor )
	{
		super();
		this.accessor = accessor;
	}

	/* Methods */

	@Override
	public BasicSequence getMappingOf( MutableScatteredLocalAlignment source )
	{
		// Each match maps to its own basic sequence. Nothing shared on the accessor is written
		// here, unlike in SequenceGroupMapper.
		return source.getBasicSequence();
	}
}
