/*
 * Holds a DoubleStatsData either eagerly, as a fixed object given at creation, or lazily through
 * the LazyReference check-in and check-out mechanism. The factory methods pick the mode:
 * createLazy builds a lazy reference with a fresh unique id, deserializeLazy builds one with a
 * restored unique id and id, and deserializeEager keeps the object directly. Lazy references store
 * null as a shared empty placeholder and turn it back into null on read, while eager references
 * refuse every check-in, check-out and setData call.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;

/**
 * Reference to a DoubleStatsData object. The referenced object is either lazily loaded or held eagerly,
 * depending upon the factory method used. Null data is stored as an empty placeholder.
 *
 * @see LazyReference
 */
class DoubleStatsDataReference extends LazyReference<DoubleStatsData> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Placeholder standing for null data in lazy references, with length zero and empty arrays;
	 * createObject supplies it as well.
	 */
	private static final DoubleStatsData NULL_STATS_DATA = new DoubleStatsData(0, Granularity.ONE, ArrayTools.NO_DOUBLES, ArrayTools.NO_DOUBLES, ArrayTools.NO_DOUBLES);

    static DoubleStatsDataReference createLazy(LazyReferenceUser user) {
		return new DoubleStatsDataReference(user);
	}
	
	static DoubleStatsDataReference deserializeEager(LazyReferenceUser user, DoubleStatsData statsData) {
		return new DoubleStatsDataReference(user, statsData);
	}

    static DoubleStatsDataReference deserializeLazy(LazyReferenceUser user, String uniqueId, int id) {
        return new DoubleStatsDataReference(user, uniqueId, id);
    }

	private final boolean isEager;
	private final DoubleStatsData eagerData;

	private DoubleStatsDataReference(LazyReferenceUser user, DoubleStatsData eagerData) {
		super(user, LazyReference.getNewUniqueId());
		this.isEager = true;
		this.eagerData = eagerData;
	}

    private DoubleStatsDataReference(LazyReferenceUser user, String uniqueId, int id) {
        super(user, uniqueId);
        setId(id);
        this.isEager = false;
        this.eagerData = null;
    }

	private DoubleStatsDataReference(LazyReferenceUser user) {
		super(user, LazyReference.getNewUniqueId());
		this.isEager = false;
		this.eagerData = null;
	}
	
	public boolean isEager() {
		return isEager;
	}

	public void setData(DoubleStatsData data) {
		if (isEager) {
			throw new IllegalStateException();
		}
		// Null is replaced by the placeholder so that a real object is always checked in; getData
		// turns it back into null.
		if (data == null) {
			checkIn(NULL_STATS_DATA);
		} else {
			checkIn(data);
		}
	}

	public DoubleStatsData getData() {
		if (isEager) {
			return eagerData;
		}
		DoubleStatsData data = checkOut();
		// Anything equal to the placeholder, whether it was stored for null or produced by
		// createObject, reads as null.
		if (NULL_STATS_DATA.equals(data)) {
			return null;
		}
		return data;
	}

	@Override
	public synchronized void checkIn(DoubleStatsData object) throws PersistenceExceptionUnchecked {
		// Eager references have no lazy storage, so check-in and check-out are both refused.
		if (isEager) {
			throw new IllegalStateException();
		}
		super.checkIn(object);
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
