/*
 * Turns one match into a sequence group for LazySequenceClusterAccessor. A paired-end match fills
 * the accessor's PAIR with both mates, ordered by the left mate's FIRST_SEGMENT flag, and any
 * other match fills its SINGLETON. The same two objects are overwritten on each call and returned,
 * so a caller must use a group before asking for the next one.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;

class SequenceGroupMapper
implements Mapper<MutableScatteredLocalAlignment, BasicSequenceAccessor.BasicSequenceGroup>
{
	/* Members */

	final LazySequenceClusterAccessor accessor;

	/* Constructors */

	SequenceGroupMapper( LazySequenceClusterAccessor accessor )
	{
		super();
		this.accessor = accessor;
	}

	/* Methods */

	@Override
	public BasicSequenceAccessor.BasicSequenceGroup getMappingOf( MutableScatteredLocalAlignment source )
	{
		if( source instanceof PairedEndLocalAlignment ) {
			final PairedEndLocalAlignment paired = (PairedEndLocalAlignment)source;
			if( ! paired.getLeftLocalAlignment().getFlags().contains( AlignmentFlag.FIRST_SEGMENT )) {
				// The left mate goes first only when it is flagged as the first segment.
				accessor.PAIR.elements[1] = paired.getLeftSequence();
				accessor.PAIR.elements[0] = paired.getRightSequence();
			}
			else {
				accessor.PAIR.elements[0] = paired.getLeftSequence();
				accessor.PAIR.elements[1] = paired.getRightSequence();
			}
			accessor.PAIR.sequenceCount = 1;
			accessor.PAIR.readGroup = accessor.cluster.getReadGroup( paired.getReadGroupIndex() );
			return accessor.PAIR;
		}
		else {
			accessor.SINGLETON.sequenceCount = 1;
			accessor.SINGLETON.elements[0] = source.getBasicSequence();
			// Both branches resolve the read group through cluster.getReadGroup by the match's
			// read-group index, replacing whatever the shared object held from the previous match.
			accessor.SINGLETON.readGroup = accessor.cluster.getReadGroup( source.getReadGroupIndex() );
			return accessor.SINGLETON;
		}
	}
}
