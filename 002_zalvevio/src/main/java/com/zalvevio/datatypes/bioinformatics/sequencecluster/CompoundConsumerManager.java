package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** A compound consumer for matches implemented as a collection of
 * lazy consumer managers. For every exposed consumer index, it looks up
 * the appropriate consumer in an appropriate lazy consumer manager.
 * 
 * <p>
 * The consumer with index <code>i</code> is the consumer with index
 * <code>i%modelConsumerCount</code> of the consumer manager with index
 * <code>i/modelConsumerCount</code>.
 */
class CompoundConsumerManager
implements ClusterModel
{
	private final List<ClusterModel> models ;
	
	/** Indexers for finding read group indices for matches.
	 *  Preferably implemented as shared immutable objects.
	 */
	private final List<ReadGroupIndexer> readGroupIndexers ;
	
	/** Offset in <code>readGroupIndexers</code> for this
	 * consumer manager
	 */
	private final int consumerOffset ;
	
	/** Number of consumers per model */
	private final int modelConsumerCount ;
	
	/** Count of the consumers */
	private final int consumerCount ;
	
	/** Proxy for dispatching to the right exposed consumer */
	private final ModelConsumerProxy proxy ;
	
	/** Memory reserved for the internal caches */
	private long reservedMemory ;
	
	/**
	 * Create a compound consumer manager
	 * 
	 * @param models consumer managers
	 * @param consumerOffset first consumer index in the indexer array
	 *   given by <code>readGroupIndexers</code> that this consumer manager
	 *   will refer to
	 * @param readGroupIndexers List of consumer indexers. indexer_i in the
	 *    list is initialized for consumer offset+i
	 * @param modelConsumerCount number of consumers per model
	 * @param reservedMemory memory reserved for the internal caches
	 */
	CompoundConsumerManager(
	        List<ClusterModel> models,
	        int consumerOffset,
	        List<ReadGroupIndexer> readGroupIndexers,
	        int modelConsumerCount,
	        long reservedMemory )
	{
		this.models = models ;
		this.consumerOffset = consumerOffset ;
		this.readGroupIndexers = readGroupIndexers ;
		this.modelConsumerCount = modelConsumerCount ;
		int count = 0 ;
		// The total is summed from the models, but dispatch assumes each model has
		// modelConsumerCount consumers. For example, 3 models of 4 give 12 consumers, and index 9
		// maps to model 2, consumer 1.
		for ( ClusterModel cm: models )
		{
			count += cm.getConsumerCount() ;
		}
		this.consumerCount = count ;
		this.reservedMemory = reservedMemory ;
		this.proxy = new ModelConsumerProxy() ;
	}
	
	@Override
	public int getConsumerCount()
	{
		return this.consumerCount ;
	}

	@Override
	public ScatteredAlignmentConsumer consumerAt( int i )
	{
		// One proxy is shared by all indices: each call re-points it to i. A reference kept from
		// an earlier call now dispatches to the new index, so only one index is usable at a time.
		this.proxy.setIndex( i ) ;
		return this.proxy ;
	}

	@Override
	public MatchConsumerIterator flushToRealConsumers( final Activity a )
	throws InterruptedException
	{
		return new MatchConsumerIterator()
			{
				Iterator<ClusterModel> modelIterator
					= CompoundConsumerManager.this.models.iterator() ;
					
				MatchConsumerIterator current = null ;
					
				@Override
				public boolean hasNext()
				throws InterruptedException
				{
					try
					{
						this.advance() ;
					
						// Advancing first skips empty or exhausted models, so hasNext is false
						// only after the last model runs out.
						return this.current != null
								&& this.current.hasNext() ;
					}
					catch ( InterruptedException ie )
					{
						throw ie ;
					}
				}
				@Override
				public MatchConsumer next()
				throws InterruptedException
				{
					if ( !this.hasNext() )
					{
						throw new NoSuchElementException() ;
					}
					return this.current.next() ;
				}
				private void advance()
				throws InterruptedException
				{
					try
					{
						while (
								( this.current == null
								|| !this.current.hasNext() )
								&& this.modelIterator.hasNext() )
						{
							// Each model is flushed only when reached and gets an equal
							// 1/models.size() share of the progress.
							this.current = this.modelIterator.next()
									.flushToRealConsumers(
											a.getChildActivity( 1.0/CompoundConsumerManager.this
													.models.size()) ) ;
						}
					}
					catch ( InterruptedException ie )
					{
						throw ie ;
					}
				}
			} ;
	}
	
	@Override
	public void cleanup()
	{
		// The finally block releases the reservation even if a model's cleanup throws. Models
		// after the failing one are not cleaned up.
		try
		{
			for ( ClusterModel cm: this.models )
			{
				cm.cleanup() ;
			}
		}
		finally
		{
			if ( 0 < this.reservedMemory )
			{
				LazyReferenceCache.INSTANCE.unreserveMemory(
				        this.reservedMemory ) ;
				this.reservedMemory = 0 ;
			}
		}
	}

	@Override
	public MatchConsumer getMatchConsumerProxy( int index )
	{
		return consumerAt( index ) ;
	}
	
	/** Trampoline consumer for dispatching to the consumers
	 * in the models
	 */
	private final class ModelConsumerProxy
	extends AbstractMatchConsumer
	{
		/** The original index */
		private int index ;
		
		void setIndex( int ix ) { this.index = ix ; } ;
		
		@Override
		public ReadGroupIndexer getReadGroupIndexer()
		{
			// The proxy index is offset into the shared indexer list. With offset 10, index 3 uses
			// indexer 13.
			return readGroupIndexers.get(
			        this.index+consumerOffset ) ;
		}
		
		/**
		 * The proxy holds no resources; the model consumers are released by the models' own
		 * cleanup.
		 */
		@Override
		void releaseResources()
		{
		}
		
		@Override
		boolean isAccepted( MutableScatteredLocalAlignment scattered )
		{
			// The alignment is forwarded to the model consumer, and true is returned whatever that
			// consumer does with it.
			this.dispatch( scattered, this.index ) ;
			return true ;
		}
		
		/**
		 * Dispatch for proxying
		 * @param scattered
		 * @param ix
		 */
		private void dispatch( MutableScatteredLocalAlignment scattered,
		        int ix )
		{
			// The model is chosen by the quotient and the consumer within it by the remainder.
			models.get( ix/modelConsumerCount )
				.consumerAt(ix%modelConsumerCount).accept( scattered ) ;
		}
	}
}
