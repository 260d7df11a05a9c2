/*
 * Merges two asynchronous listings into one read-only iterator that looks one item ahead through
 * nextItem. The ordinary listing is read from the handler, and the recycle bins come from the
 * constructor argument.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.RecycleBin;

import java.util.Iterator;

// Walks the ordinary listing, then the recycle bins, skipping the recycle bin
// already met in the ordinary listing.
class MergedStructureIterator implements Iterator<PersistenceStructure> {
		final Iterator recycleBinsIt;
		PersistenceStructure nextItem;
		/**
		 * The first recycle bin returned, used to drop its duplicate from the bin listing.
		 * Example: ordinary [A, Bin1, C] and bins [Bin1, Bin2] yield A, Bin1, C, Bin2, because
		 * advance meets Bin1 again after C and moves on to Bin2.
		 */
		RecycleBin currentBin;
		final RecycleBinIteratorHandler iteratorHandler;
		
		MergedStructureIterator( final RecycleBinIteratorHandler iteratorHandler, final Iterator recycleBinsIt )
		{
			this.iteratorHandler = iteratorHandler;
			this.recycleBinsIt = recycleBinsIt;
			
			// The first ordinary item is fetched eagerly so that hasNext can answer from nextItem
			// alone.
			nextItem = (PersistenceStructure)iteratorHandler.ordinaryListRes.next();
			currentBin = null;
		}
		
		public boolean hasNext()
		{
			return nextItem != null;
		}
		
		private void advance()
		{
			// currentBin is taken from the item just returned by next, and it is set only once.
			if ( currentBin == null )
			{
				if ( nextItem != null && nextItem instanceof RecycleBin )
				{
					currentBin = (RecycleBin)nextItem;
				}
			}
			
			nextItem = null;
			if ( iteratorHandler.ordinaryListRes.hasNext() )
			{
				nextItem = (PersistenceStructure)iteratorHandler.ordinaryListRes.next();
			}
			
			if ( nextItem != null )
			{
				return;
			}
			
			if ( !recycleBinsIt.hasNext() )
			{
				return;
			}
			else
			{
				nextItem = (PersistenceStructure)recycleBinsIt.next();
			}	
			
			// At most one matching item is skipped per call; the bin taken after the skip is not
			// compared.
			if ( currentBin.equals( nextItem ) )
			{
				nextItem = null;
				if ( recycleBinsIt.hasNext() )
				{
					nextItem = (PersistenceStructure)recycleBinsIt.next();
				}
			}	
		}
		
		public PersistenceStructure next()
		{
			if ( nextItem == null )
			{
				throw new IllegalStateException();
			}
			
			final PersistenceStructure next = nextItem;
			advance();
			return next;
		}

		public void remove()
		{ 
			throw new UnsupportedOperationException(); 
		}
	}
