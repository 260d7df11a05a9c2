package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockAccessStrategy;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

import java.util.Collections;
import java.util.List;

/**
 * Lazy reference to the list of matches of a LazySequenceCluster.
 */
final class MatchesLazyReference
extends LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>>
{
	/* Members */

	private static final long serialVersionUID = 1L;

	/**
	 * Lets the lazy list read and write the sequence held in each alignment entry directly,
	 * through getSequenceDirect and setSequenceDirect.
	 */
	static final BlockAccessStrategy BLOCK_ACCESS_STRATEGY = new BlockAccessStrategy()
	{
		public ClcObject getClcObjectFromBlockEntry( ClcObjectContainer blockEntry )
		{
			return ((MutableScatteredLocalAlignment)blockEntry).getSequenceDirect();
		}

		public void setClcObjectInBlockEntry( ClcObjectContainer blockEntry, ClcObject clcObject )
		{
			((MutableScatteredLocalAlignment)blockEntry).setSequenceDirect( (Sequence)clcObject );
		}
	};

	/** Matches added to the list when it is created; otherwise just an empty list.
	 */
	List<MutableScatteredLocalAlignment> eagerMatches;

	/* Constructors */

	/**
	 * Creates a MatchesLazyReference for the given user.
	 *  
	 * @param user
	 * @param refMember
	 */
	MatchesLazyReference( LazyReferenceUser user, String refMember )
	{
		super( user, refMember );
		// Starts empty, so createObject adds nothing unless matches are set here before the list
		// is created.
		eagerMatches = Collections.emptyList();
	}

	/**
	 * Creates a MatchesLazyReference with the given id.
	 * 
	 * @param clcSequenceCluster
	 * @param refMember
	 * @param id
	 */
	MatchesLazyReference( LazySequenceCluster clcSequenceCluster, String refMember, int id )
	{
		super( clcSequenceCluster, refMember );
		setId( id );
		eagerMatches = Collections.emptyList();
	}

	/* Methods */

    /**
     * Checks out the list of matches and sets its transient context and
     * block change listener.
     * 
     * @return the object which this reference points to
     */
    @Override
	public synchronized ClcObjectIoList<MutableScatteredLocalAlignment> checkOut()
    throws PersistenceExceptionUnchecked
    {
		try {
	    	final ClcObjectIoList<MutableScatteredLocalAlignment> result = super.checkOut();
	    	final LazySequenceCluster matchList = (LazySequenceCluster)getUser();
	    	// Context and block change listener are reattached on every check-out, so the list
	    	// knows its cluster and the statistics see block changes.
	    	result.setTransientContext( matchList, BLOCK_ACCESS_STRATEGY );
	    	// The cluster statistics must be a DefaultSequenceClusterStatistics, or this cast
	    	// throws ClassCastException.
	    	result.setBlockChangeListener( (DefaultSequenceClusterStatistics)(matchList.getStatistics()) );
	    	return result;
		}
		catch( PersistenceExceptionUnchecked $ ) {
			throw $;
		}
	}

	@Override
	public synchronized void setContextOn( ClcObjectIoList<MutableScatteredLocalAlignment> clcObject )
    throws PersistenceExceptionUnchecked
    {
		final LazySequenceCluster matchList = (LazySequenceCluster)getUser();
    	// The context is attached before the list is checked in, the same way as in checkOut.
    	clcObject.setTransientContext( matchList, BLOCK_ACCESS_STRATEGY );
    	clcObject.setBlockChangeListener( (DefaultSequenceClusterStatistics)(matchList.getStatistics()) );
    	super.checkIn( clcObject );
    }

	@Override
	protected ClcObjectIoList<MutableScatteredLocalAlignment> createObject()
	{
		try {
			final LazySequenceCluster matchList = (LazySequenceCluster)getUser();
	    	final ClcObjectIoList<MutableScatteredLocalAlignment> result = new ClcObjectIoList<MutableScatteredLocalAlignment>( matchList, BLOCK_ACCESS_STRATEGY, LazySequenceCluster.blockSize );
	     	// The new list is linked back to this reference.
	     	result.setLazyReferenceParent( this );
	    	if( ! eagerMatches.isEmpty() ) {
	    		// The listener must be set before addAll, so the statistics count the eagerly
	    		// added matches.
	    		result.setBlockChangeListener( (DefaultSequenceClusterStatistics)(matchList.getStatistics()) );
	    		result.addAll( eagerMatches );
	    		// Cleared after adding, so a later createObject does not add the same matches
	    		// again.
	    		eagerMatches = Collections.emptyList();
	    	}
	    	return result;
		}
		catch( PersistenceExceptionUnchecked $ ) {
			throw $;
		}
	}
}
