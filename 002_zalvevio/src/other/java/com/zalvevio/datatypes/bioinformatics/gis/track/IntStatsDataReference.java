/*
 * Wraps IntStatsData in a LazyReference that works in one of two fixed modes. A lazy reference
 * checks data in and out through the LazyReference base, storing a shared empty sentinel in place
 * of null and turning it back into null on read. An eager reference, made when deserializing
 * embedded stats, returns the data it was given and rejects checkIn, checkOut and setData with
 * IllegalStateException.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

class IntStatsDataReference extends LazyReference<IntStatsData> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This is the sentinel for absent stats: zero length, Granularity.ONE and empty arrays. Any
	 * stats equal to it read back as null.
	 */
	private static final IntStatsData NULL_STATS_DATA = new IntStatsData(0, Granularity.ONE, ArrayTools.NO_INTS, ArrayTools.NO_DOUBLES, ArrayTools.NO_INTS);

	private final boolean isEager;
	private final IntStatsData eagerData;
	
	static IntStatsDataReference createLazy(LazyReferenceUser referenceUser) {
		return new IntStatsDataReference(referenceUser);
	}
	/**
	 * Eager references get a new unique id, while deserializeLazy keeps the stored unique id and
	 * id so it refers to the same persisted data.
	 */
	static IntStatsDataReference deserializeEager(LazyReferenceUser referenceUser, IntStatsData eagerData)  {
		return new IntStatsDataReference(referenceUser, eagerData);
	}
	static IntStatsDataReference deserializeLazy(LazyReferenceUser referenceUser, String uniqueId, int id)  {
		return new IntStatsDataReference(referenceUser, uniqueId, id);
	}
	private IntStatsDataReference(LazyReferenceUser referenceUser, IntStatsData eagerData) {
		super(referenceUser, LazyReference.getNewUniqueId());
		this.isEager = true;
		this.eagerData = eagerData;
	}
	private IntStatsDataReference(LazyReferenceUser referenceUser, String uniqueId, int id) {
		super(referenceUser, uniqueId);
		setId(id);
		this.isEager = false;
		this.eagerData = null;
	}
	private IntStatsDataReference(LazyReferenceUser referenceUser) {
		super(referenceUser, LazyReference.getNewUniqueId());
		this.isEager = false;
		this.eagerData = null;
	}
	
	public boolean isEager() {
		return isEager;
	}
	
	public void setData(IntStatsData data) {
		try {
			if(isEager) {
				throw new IllegalStateException();
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		// null is stored as the sentinel.
		if (data==null) {
			checkIn(NULL_STATS_DATA);
			return;
		}
		checkIn(data);
	}
	public IntStatsData getData() {
		try {
			if(isEager) {
				return eagerData;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		IntStatsData data = checkOut();
		try {
			// Uses equals rather than identity, so a checked-out copy of the sentinel also reads
			// as null.
			if (NULL_STATS_DATA.equals(data)) {
				return null;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		return data;
	}
	
	@Override
    public synchronized void checkIn(IntStatsData object) throws PersistenceExceptionUnchecked {
    	try {
			if(isEager) {
				throw new IllegalStateException();
			}
		} catch (PersistenceExceptionUnchecked e) {
			throw e;
		}
    	super.checkIn(object);
    }
	@Override
    public synchronized IntStatsData checkOut() throws PersistenceExceptionUnchecked {
		try {
			if(isEager) {
				throw new IllegalStateException();
			}
		} catch (PersistenceExceptionUnchecked e) {
			throw e;
		}
    	return super.checkOut();
    }

	@Override
	protected IntStatsData createObject() {
		// A lazy reference with nothing checked in yet yields the sentinel, so getData returns
		// null.
		return NULL_STATS_DATA;
	}

}
