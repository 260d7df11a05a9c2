package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.DoubleReference;
import com.zalvevio.api.base.util.Null;

import java.util.HashMap;
import java.util.Map;

/**
 * Superclass for KeyCheckers that cache values occurring frequently during checking.
 */
public abstract class CachingKeyChecker implements KeyChecker {

    /**
     * Maps an entry id to a pair of (source, cached data). The plain HashMap has no
     * synchronization.
     */
    private final Map<String, DoubleReference<Object, Object>> cache;
    private final AlgoParameters algoParameters;

    /**
     * Construct a CachingKeyChecker.
     * @param algoParameters the parameters to check
     */
    public CachingKeyChecker(AlgoParameters algoParameters) {
        this.cache = new HashMap<String, DoubleReference<Object, Object>>();
        this.algoParameters = algoParameters;
    }

    @Override
    public final AlgoParameters getParameters() {
        return algoParameters;
    }

    /**
     * Store an object in cache.
     * @param entryId the name of the cache entry
     * @param source data identifying the origin of the data to be cached
     * @param extractedData the data to be cached
     */
    protected final void cache(String entryId, Object source, Object extractedData) {
        this.cache.put(entryId, DoubleReference.with(source, extractedData));
    }

    /**
     * Retrieves the object from cache.
     * @param entryId the name of the cache entry
     * @param source data identifying the origin of the data to be returned;
     * if non-null, this must equal the source data provided when caching
     * @return the cached object, or NOT_CACHED if no cache matches the argument
     * (i.e., no cache entry has r1 == source, or there is no cache entry)
     */
    protected final Object getCached(String entryId, Object source) {
        DoubleReference<Object, Object> entry = this.cache.get(entryId);
        // A source mismatch removes the entry, so stale data is dropped and the caller must
        // compute and cache the value again. A null source matches only an entry cached with a
        // null source.
        if (entry == null || !Null.equals(entry.r1, source)) {
            this.cache.remove(entryId);
            return NOT_CACHED;
        }
        return entry.r2;
    }
    /**
     * Sentinel for a miss that differs from every cached value, including null. Callers should
     * compare against it with ==.
     */
    protected static final Object NOT_CACHED = new Object();
}
