/*
 * Maps each key to an insertion-ordered set of values and offers per-key Set operations that treat
 * an absent key as an empty set. Reads look up the backing map and return empty results without
 * adding entries. Add and addAll go through getModifiable, which creates a LinkedHashSet on first
 * use. Sets emptied by remove, removeAll, retainAll or clear(key) stay in the map until normalize
 * drops them. Equality compares the backing maps, so an empty set and an absent key differ.
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Addressable collection of collection of objects.  This is a convenience 
 * class similar to SetMultimap from the Google Guava library.
 * <p> Methods similar to Set and Map are provided.  Set 
 * methods automatically add a new set if necessary.  Methods 
 * manipulate the current set for a key.  All methods are equivalent 
 * to the corresponding method for asMap().get(key).
 */ 
public final class MapOfSets<K,V> implements Iterable<Map.Entry<K,Set<V>>> {

    public static <K,V> MapOfSets<K,V> createEmpty() {
        // LinkedHashMap keeps keys in first-insertion order.
        return new MapOfSets<K,V>(new LinkedHashMap<K,Set<V>>());
    }
    public static <K,V> MapOfSets<K,V> createWrapping(Map<K,Set<V>> map) {
        // Keeps the given map as is; its set values are used directly and not copied.
        return new MapOfSets<K,V>(map);
    }
    
    // Map
        
    public void clear() {
        this.map.clear();
    }
    
    public void normalize() {
        Iterator<Map.Entry<K,Set<V>>> iter = this.map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<K,Set<V>> e = iter.next();
            Set<V> v = e.getValue();
            if (Null.isEmpty(v)) iter.remove(); 
        }
    }
    
    public Set<V> get(K key) {
        Set<V> r = this.map.get(key);
        // Returns a read-only view of the stored set, not a copy; an absent key gets an empty set
        // and no entry is created.
        if (r != null) return Collections.unmodifiableSet(r);
        return Collections.emptySet();
    }
    
    public Set<V> remove(K key) {
        // The view wraps the removed set, so it keeps the old elements.
        Set<V> r = this.get(key);
        this.map.remove(key);
        return r;
    }
    
    public Set<V> put(K key, Set<V> value) {
        Set<V> r = this.get(key);
        // Copies value into a new LinkedHashSet, so later changes to the caller's set do not reach
        // this map; a null value throws NullPointerException from that constructor.
        this.map.put(key,new LinkedHashSet<V>(value));
        return r;
    }
    
    public Map<K,Set<V>> asMap() {
        return this.map;
    }
    
    public Iterator<Map.Entry<K,Set<V>>> iterator() {
        return this.map.entrySet().iterator();
    }
    
    public boolean equals(Object obj) {  // MapOfSets must be equal to each other
        if (obj == this) return true;
        if (!(obj instanceof MapOfSets)) return false;
        final MapOfSets other = (MapOfSets) obj;
        return this.map.equals(other.map);
    }
    
    public int hashCode() {
        return this.map.hashCode();
    }
    
    public String toString() {
        return this.map.toString();
    }
    
    // Set
        
    public int size(K key) {
        Set<V> set = this.map.get(key);
        if (set == null) return 0;
        return set.size();
    }
    
    public boolean isEmpty(K key) {
        Set<V> set = this.map.get(key);
        if (set == null) return true;
        return set.isEmpty();
    }
    
    public boolean contains(K key, Object o) {
        Set<V> set = this.map.get(key);
        if (set == null) return false;
        return set.contains(o);
    }

    public Iterator<V> iterator(K key)  {
        Set<V> set = this.map.get(key);
        if (set == null) return IteratorTools.getEmptyIterator();
        return set.iterator();
    }
    
    public Object[] toArray(K key) {
        Set<V> set = this.map.get(key);
        if (set == null) return ArrayTools.NO_OBJECTS;
        return set.toArray();
    }
    
    public <T> T[] toArray(K key,T[] array) {
        Set<V> set = this.map.get(key);
        if (set == null) {
            // Follows the Set.toArray contract for an empty set: slot 0 is set to null if the
            // array has room, and a zero-length array comes back unchanged.
            if (EMPTY < array.length) array[EMPTY] = null;
            return array;
        }
        return set.toArray(array);
    }

    /**
     * Returns false when e is already in the set; the set is created for an absent key either way.
     */
    public boolean add(K key, V e)               { return this.getModifiable(key).add(e); }
    public boolean remove(K key, V e)            { 
        Set<V> s = this.map.get(key);
        if ( s == null ) return false;
        return s.remove(e);
    }
    public boolean containsAll(K key, Collection<?> c) {
            Set<V> s = this.map.get(key);
            // An empty set contains all of c only when c is empty.
            if ( s == null ) return c.isEmpty();
            return s.containsAll(c);
    }
    public boolean addAll(K key, Collection<? extends V> c)     { 
        // Returning early keeps an empty c from creating an empty set for the key.
        if ( c.isEmpty() ) return false;
        return this.getModifiable(key).addAll(c); 
    }
    public boolean removeAll(K key,Collection<?> c)  { 
        Set<V> l = this.map.get(key);
        if ( l == null ) return false;
        return l.removeAll(c);
    }
    public boolean retainAll(K key,Collection<?> c)  { 
        Set<V> s = this.map.get(key);
        if ( s == null ) return false;
        return s.retainAll(c);
    }
    public void clear(K key)                    { 
        Set<V> s = this.map.get(key);
        if ( s == null ) return;
        s.clear();
    } 

    // Sets
      
    public String toString(K key) {
        return this.get(key).toString();
    }
    
    public boolean equals(K key, Object obj) {
        // Goes through get, so an absent key compares equal to any empty set, and set equality
        // ignores order.
        return this.get(key).equals(obj);
    }
    
    public int hashCode(K key) {
        return this.get(key).hashCode();
    } 
    
    /**************
     * Private methods
     **************/

    private MapOfSets(Map<K,Set<V>> map) {
        this.map = map;
    }
    
    private Set<V> getModifiable(K key) {
        Set<V> r = this.map.get(key);
        if (r == null) {
            // Starts with capacity 1 and keeps values in insertion order.
            r = new LinkedHashSet<V>(1);
            this.map.put(key,r); 
        }
        return r;
    }
    
    
    /**************
     * Fields
     **************/
    
 	private final Map<K,Set<V>> map;
    
 	/**
 	 * Index of the first array slot, which toArray sets to null for an absent key.
 	 */
 	private static final int EMPTY = 0;
 	
}
