/*
 * Provides a lazy reference that, when first needed, creates an empty DefaultIoList with the
 * configured block size, 1000 unless set. Constructors are private, so references are made through
 * Builder, which requires a user. It defaults the id to 0 and generates a fresh unique id.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

public final class DefaultIoListLazyReference<T> extends LazyReference<IoList<T>> {
	private static final long serialVersionUID = 1;
	private final static int DEFAULT_BLOCK_SIZE = 1000;
	
	private final int blockSize;

	
	private DefaultIoListLazyReference( LazyReferenceUser user ) {
		this( user, LazyReference.getNewUniqueId() );
	}

	private DefaultIoListLazyReference( LazyReferenceUser user, String uniqueId ) {
		super( user, uniqueId );
		blockSize = DEFAULT_BLOCK_SIZE;
	}

	private DefaultIoListLazyReference( LazyReferenceUser user, String uniqueId, int id ) {
		this( user, uniqueId, id, DEFAULT_BLOCK_SIZE );
	}

	private DefaultIoListLazyReference( LazyReferenceUser user, String uniqueId, int id, int blockSize ) {
		super( user, uniqueId );
		setId( id );
		this.blockSize = blockSize;
	}

	/**
	 * Creates a new empty list with this reference's block size.
	 */
	@Override
	protected IoList<T> createObject() {
		return new DefaultIoList<T>( blockSize );
	}

	/**
	 * The class argument only fixes the element type and is not used otherwise.
	 */
	public static<T> Builder<T> begin( Class<T> clazz ) {
		return new Builder<T>(); 
	}

	
	public static class Builder<T> {
		private LazyReferenceUser user;
		/**
		 * Drawn once when the builder is created, so repeated finish calls on one builder share it
		 * unless uniqueId is set again.
		 */
		private String uniqueId = LazyReference.getNewUniqueId();
		private int id = 0;
		private int blockSize = DEFAULT_BLOCK_SIZE;

		public Builder() {
		} 
		
		public Builder<T> user( LazyReferenceUser user ) {
			this.user = user;
			return this;
		}
		
		public Builder<T> uniqueId( String uniqueId ) {
			this.uniqueId = uniqueId;
			return this;
		}
		
		public Builder<T> id( int id ) {
			this.id = id;
			return this;
		}

		public Builder<T> blockSize( int blockSize ) {
			this.blockSize = blockSize;
			return this;
		}

		
		/**
		 * Throws IllegalStateException when no user was given. Every other setting falls back to
		 * its default.
		 */
		public DefaultIoListLazyReference<T> finish() {
			if ( user == null )
				throw new IllegalStateException( "A lazy reference user must be set" );						
			return new DefaultIoListLazyReference<T>( user, uniqueId, id, blockSize );
		}
	}
}
