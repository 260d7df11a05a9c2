/*
 * Exposes a cluster's sequences through the basic-sequence accessor interface, split into SPECIAL
 * ones (the main sequence and the consensus) and REGULAR ones (the sequences of the cluster's
 * matches). The match list is checked out once at construction. Every REGULAR iterator walks it
 * through a mapper (BasicSequenceMapper, SequenceMapper or SequenceGroupMapper), and each mapper
 * is handed this accessor. For ALL, the special sequences come before the match-derived ones.
 * Grouped counts put singletons in group 1 and paired-end matches in group 2, and any other index
 * counts zero.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An accessor for the sequences in a LazySequenceCluster.
 *
 * This instance is not thread-safe!
 */
class LazySequenceClusterAccessor
extends AbstractBasicSequenceAccessor
{
	/* Members */

	final LazySequenceCluster cluster;

	/**
	 * Built once in the constructor, so it reflects the main sequence and consensus as they were
	 * at that time.
	 */
	private final List<Sequence> sequences;
	private final IoList<MutableScatteredLocalAlignment> matches;
	/**
	 * A value of -1 means not yet computed; getGroupedBasicSequenceCount fills it on the first
	 * call with a non-SPECIAL type and reuses it afterwards.
	 */
	private int pairedEndCount;

	/* Constructors */

	LazySequenceClusterAccessor( LazySequenceCluster clcSequenceCluster )
	{
		super();
		cluster = clcSequenceCluster;
		sequences = initialSequences();
		// These checked-out matches back every REGULAR count and iterator for the whole life of
		// this accessor.
		matches = cluster.checkOutMatches();
		pairedEndCount = -1;
	}

	/* Methods */

	private List<Sequence> initialSequences()
	{
		try {
			final List<Sequence> s = new ArrayList<Sequence>( 2 );
			// The main sequence goes first and the consensus second, each only when non-null, so
			// the list holds zero, one or two entries.
			if( cluster.mainSequence != null )
				s.add( cluster.mainSequence );
			if( cluster.consensus != null )
				s.add( cluster.consensus.getSequence() );
			return s;
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	public BasicSequenceAccessible getBasicSequenceAccessible()
	{
		return cluster;
	}

	@Override
	public long getBasicSequenceCount( SequenceType type )
	{
		try {
			switch( type ) {
				case REGULAR :
					return matches.size();
				case SPECIAL :
					return sequences.size();
				case ALL :
					// For example, a cluster with both a main sequence and a consensus plus 10
					// matches gives 2 + 10 = 12.
					return sequences.size() + matches.size();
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
				case REGULAR :
					return basicSequenceIterator();
				case SPECIAL :
					return IteratorTools.upcast( sequences.iterator() );
				case ALL :
					return Comprehension.flattenIterators( IteratorTools.upcast( sequences.iterator() ), basicSequenceIterator() );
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
				case REGULAR :
					return sequenceIterator();
				case SPECIAL :
					return sequences.iterator();
				case ALL :
					return Comprehension.flattenIterators( sequences.iterator(), sequenceIterator() );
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
		try {
			// Only statistics of version 1 or later carry a paired-end count; older ones make
			// getGroupedBasicSequenceCount fall back to scanning the matches.
			return 1 <= cluster.getStatistics().getVersion();
		}
		catch( IllegalArgumentException $ ) {
			throw $;
		}
	}

	@Override
	public long getGroupedBasicSequenceCount( SequenceType type, int groupIndex )
	{
		try {
			if( pairedEndCount < 0 ) {
				// SPECIAL counts never use the paired-end count, so the work is skipped and the
				// cache stays at -1 for a later call.
				if( type != SequenceType.SPECIAL ) {
					if( 1 <= cluster.getStatistics().getVersion() )
						pairedEndCount = cluster.getStatistics().getPairedEndCount();
					else {
						pairedEndCount = 0;
						// Walks every match of the cluster once and counts the
						// PairedEndLocalAlignment instances.
						for( ScatteredLocalAlignment match : cluster.getMatches() )
							if( match instanceof PairedEndLocalAlignment )
								++pairedEndCount;
					}
				}
			}
			// Example: 10 matches of which 3 are paired gives 7 singletons. REGULAR then returns 7
			// for group 1 and 3 for group 2, and ALL with two special sequences returns 9 for
			// group 1.
			final int singletonCount = matches.size() - pairedEndCount;
			switch( type ) {
				case REGULAR :
					return groupIndex == 2 ? pairedEndCount : groupIndex == 1 ? singletonCount : 0;
				case SPECIAL :
					return groupIndex == 1 ? sequences.size() : 0;
				case ALL :
					return groupIndex == 2 ? pairedEndCount : groupIndex == 1 ? sequences.size() + singletonCount : 0;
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
				case REGULAR :
					return groupIterator();
				case SPECIAL :
					// Special sequences become groups through the inherited
					// getMappedToArrayIterator rather than through SequenceGroupMapper.
					return getMappedToArrayIterator( sequences.iterator() );
				case ALL :
					return Comprehension.flattenIterators( getMappedToArrayIterator( sequences.iterator() ), groupIterator() );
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
		return IteratorTools.getMappedIterator( matches.iterator(), new BasicSequenceMapper( this ));
	}

	private Iterator<BasicSequenceAccessor.BasicSequenceGroup> groupIterator()
	{
		// The mapper fills and returns the accessor's shared PAIR or SINGLETON object on each
		// step, so each group from this iterator is overwritten by the next one.
		return IteratorTools.getMappedIterator( matches.iterator(), new SequenceGroupMapper( this ));
	}

	private Iterator<Sequence> sequenceIterator()
	{
		return IteratorTools.getMappedIterator( matches.iterator(), new SequenceMapper( this ));
	}
}
