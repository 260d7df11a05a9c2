/*
 * Implements an insertion-ordered map whose values live behind per-key lazy references: each value
 * is checked out from the lazy reference cache on access and checked in on write. The map is the
 * user of every reference it creates and reports them as its lazy children. It also records its
 * own parent reference when it is itself held lazily. Removal paths discard the reference along
 * with its children. For serialization the map is replaced by a value object holding parallel
 * arrays, from which restoreState rebuilds the references without loading any values.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.LazyReferenceMapValue;

import java.io.ObjectStreamException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held by lazy references, keeping the insertion order of the keys.
 * <p> Each value is mapped to a lazy reference and only checked out upon access, e.g. through {@link #get(Object)}.
 * The map is also mutable; i.e. once a key is mapped to a specified value, this may be substituted
 * by a new value.
 *
 * @param <V>
 *            The value type
 */
public class LazyReferenceMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, LazyReferenceUser, Replaceable {

    /**
     * LinkedHashMap keeps keys in insertion order, and keySet, iteration and the serialized arrays
     * all follow that order.
     */
    private final Map<K, LazyReference<V>> map = new LinkedHashMap<K, LazyReference<V>>();

    private LazyReference<?> lazyReferenceParent;

    private Set<Map.Entry<K, V>> entrySet;

    private Collection<V> values;

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        // Built once and reused. AbstractMap operations such as equals iterate this set, which
        // checks out every value.
        if (entrySet == null) {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    @Override
    public final void clear() {
        // Dispose of all resources associated with the values before clearing
        for (LazyReference<V> lr : map.values()) {
            // Each reference is discarded before clearing because, once the map is cleared, its
            // references are no longer reachable from here to be discarded.
            lr.discardWithChildren();
        }
        map.clear();
    }

    @Override
    public final V remove(Object key) {
        LazyReference<V> lr = map.remove(key);
        if (lr == null) {
            return null;
        }

        // The value is checked out first because the reference is discarded next, and the old
        // value is the return result.
        V v = lr.checkOut();
        lr.discardWithChildren();
        return v;
    }

    @Override
    public final V put(K key, V value) {
        LazyReference<V> lr = map.get(key);

        // The old root is the value itself, or, if the value already has a lazy parent, the root
        // found by walking up from that parent. It is compared with the root after check-in.
        Object oldGcRoot = value;
        if (value instanceof LazyReferenceUser) {
            LazyReferenceUser lru = (LazyReferenceUser) value;
            if (lru.getLazyReferenceParent() != null) {
                oldGcRoot = lru.getLazyReferenceParent().getGcRoot(value);
            }
        }

        V res = null;
        if (lr == null) {
            // new key: nothing to return
            lr = new MapLazyReference();
            // checkIn makes the new reference the value's parent and stores the value in the
            // cache. It rejects null with a NullPointerException, so null values cannot be put.
            lr.checkIn(value);
            map.put(key, lr);
        } else {
            // existing key: the previous value is returned
            V v = lr.checkOut();
            lr.checkIn(value); // sets this lazy reference as parent of the new value
            res = v;
        }

        if (value instanceof LazyReferenceUser) {
            LazyReferenceUser lru1 = (LazyReferenceUser) value;

            // The value's parent is now this map's reference, so getGcRoot walks up through the
            // map. The new root is this map when the map has no lazy parent, and otherwise the
            // root above it.
            Object newGcRoot = lru1.getLazyReferenceParent().getGcRoot(value);
            LazyReferenceCache.INSTANCE.changeGcRoot(oldGcRoot, newGcRoot);
        }

        return res;
    }

    @Override
    public final boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        // Checks out values one by one until a match is found, so this can load every value.
        return values().contains(value);
    }

    @Override
    public final V get(Object key) {
        // Absent keys return null without touching the cache.
        LazyReference<V> lr = map.get(key);
        if (lr == null) {
            return null;
        }
        V v = lr.checkOut();

        return v;
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> t) {
        for (Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
            // Each entry goes through put, so parenting, cache insertion and GC-root updates apply
            // to every entry.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public final int size() {
        return map.size();
    }

    @Override
    public final Collection<V> values() {
        if (values == null) {
            // Built once over the backing references. Each element read is a checkOut of the
            // corresponding reference.
            values = MappedCollections.oneWayMappedCollection(map.values(), new Mapper<LazyReference<V>, V>() {
                @Override
                public V getMappingOf(LazyReference<V> source) {
                    return source.checkOut();
                }
            });
        }
        return values;
    }

    @Override
    public final boolean equals(Object o) {
        // Delegates to AbstractMap, which compares entries and therefore checks out values.
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final String toString() {
        // Shows only the size and keys, so printing never checks out a value.
        return "LazyReferenceMap[" + size() + ", " + map.keySet() + "]";
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // Cloning is not supported, as the clone would share all the lazy references
        throw new CloneNotSupportedException();
    }

    // LazyReferenceUser methods

    @Override
    public final List<LazyReference<?>> getLazyChildren() {
        // Returns a read-only copy, so later puts or removals are not reflected in it.
        return Collections.unmodifiableList(new ArrayList<LazyReference<?>>(map.values()));
    }

    @Override
    public final LazyReference<?> getLazyReferenceParent() {
        return lazyReferenceParent;
    }

    @Override
    public final void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
        this.lazyReferenceParent = lazyReferenceParent;
    }

    /**
     * The three arrays are parallel: index i holds one entry's key, unique id and numeric id. The
     * references are rebuilt from those ids alone, so each value is loaded only on first access.
     */
    protected final void restoreStateLazyReferenceMap(LazyReferenceMapValue value) {
        for (int i = 0; i < value.keys.length; i++) {
            // rebuild the mapping keys[i] -> LazyReference(uniqueIds[i], ids[i])
            LazyReference<V> lr = new MapLazyReference(value.uniqueIds[i], value.ids[i]);
            map.put((K) value.keys[i], lr);
        }
    }

    public void restoreState(Object o) throws ObjectStreamException {
        // Expects the LazyReferenceMapValue produced by writeReplace; any other type fails with a
        // ClassCastException.
        restoreStateLazyReferenceMap((LazyReferenceMapValue) o);
    }

    protected final void writeReplaceLazyReferenceMap(LazyReferenceMapValue value) {
        // The arrays are sized to the map and filled in its iteration order, so a restore rebuilds
        // the same key order.
        Object[] keys = new Object[map.size()];
        String[] uniqueIds = new String[map.size()];
        int[] ids = new int[map.size()];

        int i = 0;
        for (Map.Entry<K, LazyReference<V>> entry : map.entrySet()) {
            keys[i] = entry.getKey();

            LazyReference<V> lr = entry.getValue();

            uniqueIds[i] = lr.getUniqueId();
            // Only ids are written, never values. For example, key "k" whose reference has unique
            // id u and id 5 becomes keys[i]="k", uniqueIds[i]=u and ids[i]=5.
            ids[i] = lr.getId();
            i++;
        }

        value.keys = keys;
        value.uniqueIds = uniqueIds;
        value.ids = ids;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LazyReferenceMapValue value = new LazyReferenceMapValue();
        writeReplaceLazyReferenceMap(value);
        return value;
    }

    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> implements Set<Map.Entry<K, V>> {

        @Override
        public void clear() {
            LazyReferenceMap.this.clear(); // delegates to the map's clear, which discards the lazy references
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {
                private final Iterator<Map.Entry<K, LazyReference<V>>> iterator = LazyReferenceMap.this.map.entrySet().iterator();

                private Map.Entry<K, LazyReference<V>> toRemove;

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Map.Entry<K, V> next() {
                    Map.Entry<K, LazyReference<V>> entry = iterator.next();
                    // Remembered so that remove() can discard the reference of the entry returned
                    // last.
                    toRemove = entry;
                    return new LazyReferenceMap.Entry<>(entry);
                }

                @Override
                public void remove() {
                    // The backing iterator throws IllegalStateException if next has not been
                    // called or remove is repeated, and it does so before toRemove is used.
                    iterator.remove();
                    toRemove.getValue().discardWithChildren();
                    toRemove = null;
                }

            };
        }

        @Override
        public int size() {
            return LazyReferenceMap.this.map.size();
        }
    }

    private static final class Entry<K, V> implements Map.Entry<K, V> {

        private final Map.Entry<K, LazyReference<V>> entry;

        Entry(Map.Entry<K, LazyReference<V>> entry) {
            this.entry = entry;
        }

        @Override
        public K getKey() {
            return entry.getKey();
        }

        @Override
        public V getValue() {
            // Every call checks out through the reference; the entry itself holds no value.
            return entry.getValue().checkOut();
        }

        @Override
        public V setValue(V newValue) {
            // The old value is checked out first, then the new value is checked into the same
            // reference, which keeps its unique id.
            V oldValue = getValue();
            entry.getValue().checkIn(newValue);
            return oldValue;
        }

    }

    /**
     * Used for every map value. Its user is the enclosing map, through which the map's own lazy
     * parent and GC root are found.
     */
    private final class MapLazyReference extends LazyReference<V> {

        private static final long serialVersionUID = 9210693355213940638L;

        public MapLazyReference() {
            super(LazyReferenceMap.this, LazyReference.getNewUniqueId());
        }

        public MapLazyReference(String uniqueId, int id) {
            super(LazyReferenceMap.this, uniqueId);
            // A restored id other than NO_ID makes checkOut fetch from the cache instead of
            // calling createObject.
            this.id = id;
        }

        /**
         * Throws, so a value must be checked in before its reference is first checked out; put
         * does this right after constructing the reference.
         */
        @Override
        protected V createObject() {
            throw new AssertionError();
        }

    }

}
