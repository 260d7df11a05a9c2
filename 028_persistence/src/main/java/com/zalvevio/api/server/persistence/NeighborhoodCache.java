package com.zalvevio.api.server.persistence;

import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains cached lazy references, grouped in neighborhoods keyed by a main id.<BR>
 * The key for the byte[] is the id.
 */
class NeighborhoodCache
{
    /**
     * Holds the lazy byte arrays of one neighborhood, keyed by object id, plus the time they were
     * last set.
     */
    static class Neighborhood
    {
        private final Map<Integer, TransportObjectByteArray> cachedLazyByteArrays = new HashMap<>();
        private long age; // Milliseconds after 1970
        public TransportObjectByteArray remove(int objId)
        {
        	return cachedLazyByteArrays.remove( Integer.valueOf(objId) );
        }
    }
    private static final int MAX_NO_OF_NEIGHBORHOODS = 3;
    /**
     * Access-ordered map (third argument true): get() moves an entry to the end. Once there are
     * more than 3 entries, the least recently used neighborhood is evicted.
     */
    private Map<String,Neighborhood> id2neighborhood = new LinkedHashMap<String,Neighborhood>(16,0.75f,true) {
        private static final long serialVersionUID = 1L;
        private int max=MAX_NO_OF_NEIGHBORHOODS;
        // Remove the eldest entry only if there are more than "max" entries.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,Neighborhood> eldest) {
            return size() > max;
        }
    };

    synchronized Neighborhood getNeighborhood(String mainId)
    {
		Neighborhood neighborhood = id2neighborhood.get(mainId);
		// Returns null in two cases. If the id is new and there is room, an empty neighborhood is
		// registered for later calls. If the id is new and all 3 slots are taken, nothing is
		// registered.
		if (neighborhood == null && id2neighborhood.size() < MAX_NO_OF_NEIGHBORHOODS)
		{
			neighborhood = new Neighborhood();
			neighborhood.age = System.currentTimeMillis();
			id2neighborhood.put(mainId, neighborhood);
			return null;
		}
		else
			return neighborhood;
    }

    synchronized void removeInvalidNeighborhoods(long maxAgeInMilliseconds)
    {
    	long now = System.currentTimeMillis();
    	// Example: age 1000, max 500, now 1600. Then 1500 < 1600, so the entry is removed.
    	id2neighborhood.entrySet().removeIf( e -> e.getValue().age + maxAgeInMilliseconds < now );
	}

	synchronized int size()
    {
    	return id2neighborhood.size();
    }

    synchronized void clear(String mainId)
	{
		id2neighborhood.remove(mainId);
	}

	/**
	 * Replaces the cached content of the given neighborhood and resets its age
	 */
	synchronized void set(String mainId, Neighborhood neighborhood, Map<Integer, TransportObjectByteArray> map)
	{
		// Clearing first drops ids that are absent from the new map.
		neighborhood.cachedLazyByteArrays.clear();
		neighborhood.cachedLazyByteArrays.putAll(map);
		neighborhood.age=System.currentTimeMillis();
	}
}
