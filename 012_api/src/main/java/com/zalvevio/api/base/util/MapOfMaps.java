/*
 * Builds a two-level map: each outer key maps to an inner map, and per-key Map operations treat an
 * absent outer key as an empty inner map. Reads go through get, which returns a read-only view or
 * an empty map without adding entries. Put and putAll go through getModifiable, which creates an
 * insertion-ordered inner map on first use. Inner maps emptied by removal stay until normalize
 * drops them.
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Addressable collection of collection of objects.  This is a convenience 
 * class similar to Table from the Google Guava library.
 * <p> Methods similar to Map are provided.  Map 
 * methods automatically add a new sub-map for a key if necessary.  
 * Methods manipulate the current sub-map for a key.  All methods are equivalent 
 * to the corresponding method for asMap().get(key).
 */ 
public final class MapOfMaps<K1,K2,V> implements Iterable<Map.Entry<K1,Map<K2,V>>> {

    public static <K1,K2,V> MapOfMaps<K1,K2,V> createEmpty() {
        return new MapOfMaps<K1,K2,V>(new LinkedHashMap<K1,Map<K2,V>>());
    }
    public static <K1,K2,V> MapOfMaps<K1,K2,V> createWrapping(Map<K1,Map<K2,V>> map) {
        return new MapOfMaps<K1,K2,V>(map);
    }
    
    /** Map 1 methods **/
    
    public void clear() {
        this.map.clear();
    }
    
    public void normalize() {
        Iterator<Map.Entry<K1,Map<K2,V>>> iter = this.map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<K1,Map<K2,V>> e = iter.next();
            Map<K2,V> v = e.getValue();
            if (Null.isEmpty(v)) iter.remove(); 
        }
    }
    
    public Map<K2,V> get(K1 key1) {
        Map<K2,V> r = this.map.get(key1);
        // Returns a view, not a copy, so it reflects later writes to the same inner map.
        if (r != null) return Collections.unmodifiableMap(r);
        return Collections.emptyMap();
    }
    
    public Map<K2,V> remove(K1 key1) {
        Map<K2,V> r = this.get(key1);
        this.map.remove(key1);
        return r;
    }
    
    public Map<K2,V> put(K1 key1, Map<K2,V> m) {
        Map<K2,V> r = this.get(key1);
        // Stores m itself, unlike MapOfSets.put, which copies; the returned view wraps the
        // replaced inner map.
        this.map.put(key1,m);
        return r;
    }
    
    
    /*** Map 2 methods ***/
    
    public int size(K1 key1) {
        return this.get(key1).size();
    }
    
    public boolean isEmpty(K1 key1) {
        return this.get(key1).isEmpty();
    }
    
    public boolean containsKey(K1 key1,Object key) {
        return this.get(key1).containsKey(key);
    }
    
    public boolean containsValue(K1 key1,Object value) {
        return this.get(key1).containsValue(value);
    }

    public V get(K1 key1,Object key2) {
        // Returns null both when either key is absent and when null is stored; use containsKey to
        // tell them apart.
        return this.get(key1).get(key2);
    }
    
    public V put(K1 key1, K2 key2, V value) {
        return this.getModifiable(key1).put(key2,value);
    }
    
    public V remove(K1 key1, Object key2) {
        Map<K2,V> m = this.map.get(key1);
        if (m == null) return null;
        // Removing the last entry leaves an empty inner map for key1 until normalize runs.
        return m.remove(key2);
    }
    
    public void putAll(K1 key1,Map<? extends K2,? extends V> m) {
        // Returning early keeps an empty m from creating an inner map.
        if (m.isEmpty()) return;
        getModifiable(key1).putAll(m);
    }
    
    public void clear(K1 key1) {
        Map<K2,V> m = this.map.get(key1);
        if (m == null) return;  
        m.clear();
    }
    
    public Set<K2> keySet(K1 key1) {
        Map<K2,V> m = this.map.get(key1);
        if (m == null) return Collections.emptySet();
        // Returns the stored map's own key set, so removals through it change the stored map; an
        // absent key gets an immutable empty set.
        return m.keySet();
    }
    
    public Collection<V> values(K1 key1) {
        Map<K2,V> m = this.map.get(key1);
        // An absent key yields an empty set, which also serves as the empty value collection.
        if (m == null) return Collections.<V>emptySet();
        return m.values();
    }
    
    public Set<Map.Entry<K2,V>> entrySet(K1 key1) {
        Map<K2,V> m = this.map.get(key1);
        if (m == null) return Collections.<Map.Entry<K2,V>>emptySet();
        return m.entrySet();
    }
    
    public String toString(K1 key1) {
        // Goes through get, so an absent key prints, compares and hashes as an empty map.
        return this.get(key1).toString();
    }
    
    public boolean equals(K1 key1,Object obj) {
        return this.get(key1).equals(obj);
    } 
    
    public int hashCode(K1 key1) {
        return this.get(key1).hashCode();
    } 
    
    
    /**************
     * Private methods
     **************/

    private MapOfMaps(Map<K1,Map<K2,V>> map) {
        this.map = map;
    }
    
    private Map<K2,V> getModifiable(K1 key1) {
        Map<K2,V> r = this.map.get(key1);
        if (r == null) {
            // LinkedHashMap keeps inner keys in insertion order.
            r = new LinkedHashMap<K2,V>(1);
            this.map.put(key1,r); 
        }
        return r;
    }
    
    
    /**************
     * Public methods
     **************/
    
    public Map<K1,Map<K2,V>> asMap() {
        return this.map;
    }
    
    public Iterator<Map.Entry<K1,Map<K2,V>>> iterator() {
        return this.map.entrySet().iterator();
    }
    
    public boolean equals(Object obj) {  // MapOfMaps must be equal to each other
        if (obj == this) return true;
        if (!(obj instanceof MapOfMaps)) return false;
        final MapOfMaps other = (MapOfMaps) obj;
        // An outer key holding an empty inner map makes this unequal to one without that key; call
        // normalize first to compare contents only.
        return this.map.equals(other.map);
    }
    
    public int hashCode() {
        return this.map.hashCode();
    }
    
    public String toString() {
        return this.map.toString();
    }
    
    
    /**************
     * Fields
     **************/
    
    private final Map<K1,Map<K2,V>> map;

}
