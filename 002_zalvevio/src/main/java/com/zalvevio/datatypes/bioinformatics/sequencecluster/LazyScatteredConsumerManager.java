package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/** Lazy collection of scattered alignment consumers.
 * The number of scattered alignment consumers required may not be known
 * beforehand, so the consumers are only looked up when requested.
 *  
 * <p>Read group indexers are assumed to be fixed and fully initialized
 * at construction so that their indices are known.
 * 
 * <p>
 * There is one consumer for each indexer
 */
public class LazyScatteredConsumerManager
implements ClusterModel
{
	/** The factory is passed a reference to every exposed indexers */
	private final List<ScatteredConsumerFactory> factories ;
	
	/** Indexers for finding read group indices for matches.
	 *  Preferably implemented as shared immutable objects.
	 */
	private final List<ReadGroupIndexer> readGroupIndexers ;
	
	/** Cached consumers. */
	private final List<ScatteredAlignmentConsumer> consumers ;
	
	/** Reservation of internal memory for cached objects. */
	private long reservedMemory ;
	
	/**
	 * Create a consumer manager. The reserved memory is released when this
	 * consumer manager is cleaned up.
	 * 
	 * @param factories For each element a scattered consumer is exposed and
	 *        consumers are created lazily with an indexer that applies to that
	 *        element
	 * @param readGroupIndexers Preferably well-initialized shared immutable
	 *        objects, one read group indexer for each consumer.
	 */
	public LazyScatteredConsumerManager(
	        List<ScatteredConsumerFactory> factories,
	        List<ReadGroupIndexer> readGroupIndexers, long reservedMemory )
	{
		this.factories = factories ;
		this.readGroupIndexers = readGroupIndexers ;
		// The list is pre-filled with nulls so set(i) works. A null slot means that consumer has
		// not been created yet.
		this.consumers = new ArrayList<>(
		        Collections.nCopies(factories.size(), null)) ;
		this.reservedMemory = reservedMemory ;
	}
	
	@Override
	public int getConsumerCount()
	{
		return factories.size() ;
	}

	@Override
	public ScatteredAlignmentConsumer consumerAt( int i )
	{
		// i must be below factories.size(), and readGroupIndexers needs at least as many entries.
		ScatteredAlignmentConsumer c = consumers.get( i ) ;
		if ( c == null )
		{
			// The consumer is created once and cached until a flush or cleanup clears its slot.
			c = factories.get(i).create(
					readGroupIndexers.get(i) ) ;
			consumers.set( i, c ) ;
		}
		return c ;
	}

	@Override
	public MatchConsumerIterator flushToRealConsumers( Activity a )
	throws InterruptedException
	{
		return new MatchConsumerIterator()
		{
			private int index = 0 ;
			// The size is fixed when the iterator is created.
			private int size = factories.size() ;
			@Override
			public boolean hasNext() {
				return this.index < this.size ;
			}

			@Override
			public MatchConsumer next()
			throws InterruptedException
			{
				if ( this.index == this.size )
				{
					throw new NoSuchElementException() ;
				}
				// Clearing the slot hands the consumer to the caller, so cleanup() will not clean
				// it again. Slots never requested get a fresh consumer, so every index yields one.
				ScatteredAlignmentConsumer c = consumers.set( this.index, null ) ;
				if ( c == null )
				{
					c = factories.get(this.index).create(
							readGroupIndexers.get(this.index) ) ;
				}
				this.index++ ;
				
				// Progress is reported after the increment, so the last call reports size/size.
				a.setProgress( this.index, this.size ) ;
				
				return c ;
			}
		} ;
	}
	
	@Override
	public void cleanup()
	{
		// Zeroing the reservation makes a repeated cleanup release nothing further.
		if ( 0 < this.reservedMemory )
		{
			LazyReferenceCache.INSTANCE.unreserveMemory(
			        this.reservedMemory ) ;
			this.reservedMemory = 0 ;
		}
		
		int n = this.consumers.size() ;
		for ( int i = 0; i < n; i++ )
		{
			// The slot is cleared before cleanup so that no consumer is cleaned up twice.
			MatchConsumer c = this.consumers.set( i,  null ) ;
			if ( c != null ) 
			{
				c.cleanup() ;
			}
		}
	}

	@Override
	public MatchConsumer getMatchConsumerProxy( int index )
	{
		return consumerAt( index ) ;
	}
}
