/*
 * Wraps one tracklet's DoubleStatsData in either of two modes. A lazy reference loads and stores
 * the stats through LazyReference check-in and check-out. An eager reference holds stats given at
 * construction and refuses check-in, check-out and setData. In lazy mode null is stored as an
 * empty placeholder and turned back into null when read. A lazy reference that has never been set
 * therefore also reads as null.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

class DoubleStatsDataReference extends LazyReference<DoubleStatsData> {

	private static final long serialVersionUID = 1L;

	/**
	 * Stands in for null: zero values, Granularity.ONE, and empty arrays.
	 */
	private static final DoubleStatsData NULL_STATS_DATA = new DoubleStatsData(
            0, Granularity.ONE, ArrayTools.NO_DOUBLES, ArrayTools.NO_DOUBLES,
            ArrayTools.NO_DOUBLES);

	static DoubleStatsDataReference createLazy( LazyReferenceUser user ) {
    	return new DoubleStatsDataReference(user);
    }

    /**
     * Gets a fresh unique id and holds the restored stats directly.
     */
    static DoubleStatsDataReference deserializeEager( LazyReferenceUser user, DoubleStatsData eagerData ) {
    	return new DoubleStatsDataReference(user, eagerData);
    }

    /**
     * Reuses the unique id and id read from storage, so the reference points at the stats already
     * stored under them.
     */
    static DoubleStatsDataReference deserializeLazy( LazyReferenceUser user, String uniqueId, int id ) {
    	return new DoubleStatsDataReference(user, uniqueId, id);
    }


	private final boolean isEager;
    
    private final DoubleStatsData eagerData;
    
    private DoubleStatsDataReference( LazyReferenceUser user, DoubleStatsData eagerData ) {
        super(user, getNewUniqueId());
        isEager = true;
        this.eagerData = eagerData;
    }

    private DoubleStatsDataReference( LazyReferenceUser user, String uniqueId, int id) {
        super(user, uniqueId);
        setId(id);
        isEager = false;
        this.eagerData = null;
    }

    private DoubleStatsDataReference( LazyReferenceUser user) {
        super(user, getNewUniqueId());
        isEager = false;
        this.eagerData = null;
    }

    
    public boolean isEager() {
    	return isEager;
    }
    
    /**
     * Allowed only in lazy mode. Null is stored as the placeholder.
     */
    public void setData( DoubleStatsData data ) {
    	if (isEager) {
    		throw new IllegalStateException();
    	}
        if (data == null) {
            this.checkIn(NULL_STATS_DATA);
        } else {
            this.checkIn(data);
        }
    }

    public DoubleStatsData getData() {
    	if (isEager) {
    		return eagerData;
    	}
        DoubleStatsData data = this.checkOut();
        // Compares by equals rather than identity, so any stored stats equal to the placeholder
        // also read as null.
        if (NULL_STATS_DATA.equals(data)) {
            return null;
        } else {
            return data;
        }
    }
    
    @Override
    public synchronized void checkIn(DoubleStatsData containerObject) throws PersistenceExceptionUnchecked {
    	// Eager references have nothing to store, so this throws IllegalStateException. checkOut
    	// does the same below.
    	if (isEager) {
    		throw new IllegalStateException();
    	}
    	super.checkIn(containerObject);
    }
    
    @Override
    public synchronized DoubleStatsData checkOut() throws PersistenceExceptionUnchecked {
    	if (isEager) {
    		throw new IllegalStateException();
    	}
    	return super.checkOut();
    }
    
    @Override
    protected DoubleStatsData createObject() {
        return NULL_STATS_DATA;
    }

}
