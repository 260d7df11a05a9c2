/*
 * Wraps an IntStatsData in a lazy reference whose mode is fixed at construction. In lazy mode the
 * data goes through the parent's checkIn and checkOut and is identified by a unique id and an id.
 * In eager mode a deserialized object is held in a field, and checkIn, checkOut and setData throw.
 * A null stats value is stored as a sentinel and turned back into null when read.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

class IntStatsDataReference extends LazyReference<IntStatsData> {

	private final static long serialVersionUID = 1;

	// stored in place of null stats, getData maps it back to null
	private final static IntStatsData NULL_STATS_DATA = new IntStatsData( 0, Granularity.ONE, ArrayTools.NO_INTS, ArrayTools.NO_DOUBLES, ArrayTools.NO_INTS);

	private final boolean isEager;
	private final IntStatsData eagerData;


	static IntStatsDataReference createLazy(LazyReferenceUser lazyReferenceUser) {
		return new IntStatsDataReference( lazyReferenceUser);
	}

	static IntStatsDataReference deserializeEager(LazyReferenceUser lazyReferenceUser, IntStatsData data) {
		return new IntStatsDataReference( lazyReferenceUser, data);
	}

	static IntStatsDataReference deserializeLazy(LazyReferenceUser lazyReferenceUser, String uniqueId, int id) {
		return new IntStatsDataReference( lazyReferenceUser, uniqueId, id);
	}

	private IntStatsDataReference(LazyReferenceUser lazyReferenceUser, IntStatsData data) {
		// An eager reference still receives a fresh unique id, even though its data is never
		// checked in.
		super( lazyReferenceUser, LazyReference.getNewUniqueId());
		this.isEager = true;
		this.eagerData = data;
	}


	private IntStatsDataReference(LazyReferenceUser lazyReferenceUser, String uniqueId, int id) {
		super( lazyReferenceUser, uniqueId);
		setId( id);
		this.isEager = false;
		this.eagerData = null;
	}


	private IntStatsDataReference(LazyReferenceUser lazyReferenceUser) {
		super( lazyReferenceUser, LazyReference.getNewUniqueId());
		this.isEager = false;
		this.eagerData = null;
	}


	public boolean isEager() {
		return isEager;
	}

	/**
	 * Only lazy references accept data; null is replaced by the sentinel, because checkIn is
	 * always given a non-null object.
	 */
	public void setData(IntStatsData data) {
		if( isEager) {
			throw new IllegalStateException();
		}
		if( data == null) {
			checkIn( NULL_STATS_DATA);
		} else {
			checkIn( data);
		}
	}

	public IntStatsData getData() {
		if( isEager) {
			return eagerData;
		}
		IntStatsData data = checkOut();
		// The check uses equals, not identity, so a stored copy equal to the sentinel also reads
		// as null.
		if( NULL_STATS_DATA.equals( data) ) {
			return null;
		}
		return data;
	}



	@Override
	public synchronized void checkIn(IntStatsData object) throws PersistenceExceptionUnchecked {
		if( isEager) {
			throw new IllegalStateException();
		}
		super.checkIn( object);
	}

	@Override
	public synchronized IntStatsData checkOut() throws PersistenceExceptionUnchecked {
		if( isEager) {
			throw new IllegalStateException();
		}
		return super.checkOut();
	}

	@Override
	protected IntStatsData createObject() {
		// Returns the sentinel, so when the parent falls back to createObject, getData sees it and
		// returns null.
		return NULL_STATS_DATA;
	}

}
