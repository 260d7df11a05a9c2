package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sequence lists that property accessors work on, and a place where accessors keep what they
 * have worked out about them, so that accessors sharing the context work it out once.
 */
public class SequencePropertyAccessorsContext {
    private final Collection<? extends SequenceList> sequenceLists;
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * The collection is kept as given, not copied.
     */
    public SequencePropertyAccessorsContext(Collection<? extends SequenceList> sequenceLists) {
        this.sequenceLists = sequenceLists;
    }

    public Collection<? extends SequenceList> getSequenceLists() {
        return sequenceLists;
    }

    /**
     * @return the value stored under the key, or null if there is none
     */
    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * Stores a value under the key, replacing any earlier one. The value must not be null.
     */
    public void put(String key, Object value) {
        cache.put(key, value);
    }
}
