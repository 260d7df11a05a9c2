/*
 * Holds one IntStatsData either directly in memory (eager) or through the LazyReference
 * check-in/check-out mechanism (lazy). The static factories fix the mode at construction. An eager
 * reference only serves getData and throws IllegalStateException from setData, checkIn and
 * checkOut. A lazy reference stores null as a shared empty sentinel, and getData turns the
 * sentinel back into null, so callers of setData and getData never see it.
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
     * Empty sentinel stored in place of null by setData and returned by createObject; getData
     * reports any checked-out value equal to it as null.
     */
    private static final IntStatsData NULL_STATS_DATA = new IntStatsData(0, Granularity.ONE, ArrayTools.NO_INTS, ArrayTools.NO_DOUBLES, ArrayTools.NO_INTS);

    /**
     * Fixed at construction and tested by every public accessor to pick between the eager field
     * and the lazy storage.
     */
    private final boolean isEager;
    private final IntStatsData eagerData;

    /**
     * @return the lazy reference. No initial values are set.
     */
    static IntStatsDataReference createLazy(LazyReferenceUser user) {
        return new IntStatsDataReference(user);
    }

    static IntStatsDataReference deserializeEager(LazyReferenceUser user, IntStatsData statsData) {
        return new IntStatsDataReference(user, statsData);
    }

    static IntStatsDataReference deserializeLazy(LazyReferenceUser user, String uniqueId, int id) {
        return new IntStatsDataReference(user, uniqueId, id);
    }

    private IntStatsDataReference(LazyReferenceUser user, IntStatsData eagerData) {
        // An eager reference gets a fresh unique id, while deserializeLazy reuses the stored
        // uniqueId and id so that it refers to data saved earlier.
        super(user, getNewUniqueId());
        this.isEager = true;
        this.eagerData = eagerData;
    }

    private IntStatsDataReference(LazyReferenceUser user, String uniqueId, int id) {
        super(user, uniqueId);
        setId(id);
        this.isEager = false;
        this.eagerData = null;
    }

    private IntStatsDataReference(LazyReferenceUser user) {
        super(user, getNewUniqueId());
        this.isEager = false;
        this.eagerData = null;
    }

    public boolean isEager() {
        return isEager;
    }

    public void setData(IntStatsData data) {
        // Eager data is final, so it can never be replaced.
        if (isEager) {
            throw new IllegalStateException();
        }
        // Null cannot be checked in directly, so the sentinel stands for it.
        if (data == null) {
            checkIn(NULL_STATS_DATA);
        }
        else {
            checkIn(data);
        }
    }

    /**
     * @return the data. For a lazy reference the result is null if
     *         setData(null) was called earlier or no data was set.
     */
    public IntStatsData getData() {
        if (isEager) {
            return eagerData;
        }
        IntStatsData data = checkOut();
        if (NULL_STATS_DATA.equals(data)) {
            return null;
        }
        return data;
    }

    @Override
    public synchronized void checkIn(IntStatsData object) throws PersistenceExceptionUnchecked {
        // The same guard sits here so that direct callers of checkIn or checkOut cannot bypass
        // setData and getData on an eager reference.
        if (isEager) {
            throw new IllegalStateException();
        }
        super.checkIn(object);
    }

    @Override
    public synchronized IntStatsData checkOut() throws PersistenceExceptionUnchecked {
        if (isEager) {
            throw new IllegalStateException();
        }
        return super.checkOut();
    }

    @Override
    protected IntStatsData createObject() {
        // not used when isEager is true
        return NULL_STATS_DATA;
    }
}
