/*
 * Exposes the sequences of a match list through the basic-sequence accessor interface. A match
 * list has no special sequences, so ALL behaves like REGULAR and SPECIAL always yields zero or an
 * empty iterator. The matches are checked out once at construction. Each iterator maps them
 * through MatchBasicSequenceMapper, MatchSequenceMapper or MatchSequenceGroupMapper, and each
 * mapper is given this accessor. Grouped counts put singletons in group 1 and paired-end matches
 * in group 2.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.Iterator;

class MatchListAccessor
extends AbstractBasicSequenceAccessor
{
	/* Members */

	final MatchListImpl matchList;

	/**
	 * Checked out in the constructor and used by every count and iterator afterwards.
	 */
	private final IoList<MutableScatteredLocalAlignment> matches;

	/* Constructors */

	MatchListAccessor( MatchListImpl matchList )
	{
		super();
		this.matchList = matchList;
		matches = this.matchList.checkOutMatches();
	}

	public BasicSequenceAccessible getBasicSequenceAccessible()
	{
		return matchList;
	}

	@Override
	public long getBasicSequenceCount( SequenceType type )
	{
		try {
			switch( type ) {
				// ALL falls through to REGULAR because there are no special sequences to add.
				case ALL :
				case REGULAR :
					return matches.size();
				case SPECIAL :
					return 0;
			}
			throw new IllegalArgumentException( "Unknown SequenceType: " + type );
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	@Override
	public Iterator<BasicSequence> getBasicSequenceIterator( SequenceType type )
	{
		try {
			switch( type ) {
				case ALL :
				case REGULAR :
					return basicSequenceIterator();
				case SPECIAL :
					// SPECIAL yields an empty iterator, matching its count of zero.
					return IteratorTools.<BasicSequence>getEmptyIterator();
			}
			throw new IllegalArgumentException( "Unknown SequenceType: " + type );
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	@Override
	public Iterator<Sequence> getSequenceIterator( SequenceType type )
	{
		try {
			switch( type ) {
				case ALL :
				case REGULAR :
					return sequenceIterator();
				case SPECIAL :
					return IteratorTools.<Sequence>getEmptyIterator();
			}
			throw new IllegalArgumentException( "Unknown SequenceType: " + type );
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	@Override
	public boolean knowsGroupedBasicSequenceCounts()
	{
		// Always true here because the paired-end count is always read from the statistics, with
		// no fallback scan.
		return true;
	}

	@Override
	public long getGroupedBasicSequenceCount( SequenceType type, int groupIndex )
	{
		try {
			// This is read from the statistics on every call, not cached. Example: 8 matches of
			// which 2 are paired-end gives 6 for group 1 and 2 for group 2, and any other group
			// index gives 0.
			final int pairedEndCount = matchList.getStatistics().getPairedEndCount();
			final int singletonCount = matches.size() - pairedEndCount;
			switch( type ) {
				case ALL :
				case REGULAR :
					return groupIndex == 2 ? pairedEndCount : groupIndex == 1 ? singletonCount : 0;
				case SPECIAL :
					return 0;
			}
			throw new IllegalArgumentException( "Unknown SequenceType: " + type );
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	@Override
	public Iterator<BasicSequenceAccessor.BasicSequenceGroup> getGroupedBasicSequenceIterator( SequenceType type )
	{
		try {
			switch( type ) {
				case ALL :
				case REGULAR :
					return groupIterator();
				case SPECIAL :
					return IteratorTools.<BasicSequenceAccessor.BasicSequenceGroup>getEmptyIterator();
			}
			throw new IllegalArgumentException( "Unknown SequenceType: " + type );
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	/* Private methods */

	private Iterator<BasicSequence> basicSequenceIterator()
	{
		return IteratorTools.getMappedIterator( matches.iterator(), new MatchBasicSequenceMapper( this ));
	}

	private Iterator<BasicSequenceAccessor.BasicSequenceGroup> groupIterator()
	{
		// MatchSequenceGroupMapper writes into this accessor's shared PAIR and SINGLETON objects,
		// so each returned group is reused by the next step of the iterator.
		return IteratorTools.getMappedIterator( matches.iterator(), new MatchSequenceGroupMapper( this ));
	}

	private Iterator<Sequence> sequenceIterator()
	{
		return IteratorTools.getMappedIterator( matches.iterator(), new MatchSequenceMapper( this ));
	}
}
