/*
 * Turns one match into a sequence group for MatchListAccessor. A paired-end match gives the
 * two-element PAIR, with the mates ordered by the FIRST_SEGMENT flag, and any other match gives
 * the one-element SINGLETON. Both objects are held by the accessor and are overwritten on every
 * call before being returned.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;

class MatchSequenceGroupMapper
implements Mapper<MutableScatteredLocalAlignment, BasicSequenceAccessor.BasicSequenceGroup>
{
	/* Members */

	final MatchListAccessor accessor;

	/* Constructors */

	MatchSequenceGroupMapper( MatchListAccessor accessor )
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
			// Pairs look up their read group through matchList.getReadGroup, while singletons
			// index the readGroups list directly below.
			accessor.PAIR.readGroup = accessor.matchList.getReadGroup( paired.getReadGroupIndex() );
			return accessor.PAIR;
		}
		else {
			accessor.SINGLETON.sequenceCount = 1;
			accessor.SINGLETON.elements[0] = source.getBasicSequence();
			// A read-group index at or beyond the list size leaves the singleton with no read
			// group (null) instead of failing.
			if( source.getReadGroupIndex() < accessor.matchList.readGroups.size() ) {
				accessor.SINGLETON.readGroup = (ReadGroup)accessor.matchList.readGroups.get( source.getReadGroupIndex() );
			}
			else {
				// Set explicitly because SINGLETON is reused; otherwise the read group from the
				// previous match would remain.
				accessor.SINGLETON.readGroup = null;
			}
			return accessor.SINGLETON;
		}
	}
}
