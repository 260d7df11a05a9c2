/*
 * Maps each key to a mutable list of values and offers per-key List operations that treat an
 * absent key as an empty list. Read methods look the key up in the backing map and fall back to
 * empty results without adding an entry. Writes go through getModifiable, which creates and stores
 * an ArrayList on first use. Emptied lists stay in the map until normalize drops them, so equality
 * and iteration see a key with an empty list as different from an absent key.
 */
package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Addressable collection of list of objects.  This is a convenience 
 * class similar to Multimap from the Google Guava library.
 * <p> Methods similar to List and Map are provided.  List 
 * methods automatically add a new list if necessary.  Methods 
 * manipulate the current list for a key.  All methods are equivalent 
 * to the corresponding method for asMap().get(key).
 */ 
public final class MapOfLists<K,V> implements Iterable<Map.Entry<K,List<V>>> {

    public static <K,V> MapOfLists<K,V> createEmpty() {
        // LinkedHashMap keeps keys in first-insertion order for iteration and toString.
        return new MapOfLists<K,V>(new LinkedHashMap<K,List<V>>());
    }
    public static <K,V> MapOfLists<K,V> createWrapping(Map<K,List<V>> map) {
        // The given map is kept as is, so later changes made through either the caller's reference
        // or this object are visible to both.
        return new MapOfLists<K,V>(map);
    }
    
    // Map
        
    public void clear() {
        this.map.clear();
    }
    
    public void normalize() {
        Iterator<Map.Entry<K,List<V>>> iter = this.map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<K,List<V>> e = iter.next();
            List<V> v = e.getValue();
            // Drops entries whose lists the emptiness check reports, such as those left after
            // remove(key, e) took the last element; the other list methods leave emptied lists in
            // place.
            if (IterableTools.isEmpty(v)) iter.remove(); 
        }
    }
    
    public List<V> get(K key) {
        List<V> r = this.map.get(key);
        // Returns a read-only view of the stored list, not a copy, so it reflects later adds for
        // the same key; an absent key gets an empty list and no entry is created.
        if (r != null) return Collections.unmodifiableList(r);
        return Collections.emptyList();
    }
    
    public List<V> remove(K key) {
        // The view is taken before removal and still wraps the removed list, so it keeps the old
        // elements.
        List<V> r = this.get(key);
        this.map.remove(key);
        return r;
    }
    
    public List<V> put(K key, List<V> value) {
        List<V> r = this.get(key);
        // Stores the caller's list itself, so later changes to that list show up here; the
        // returned view wraps the replaced list.
        this.map.put(key,value);
        return r;
    }
    
    public void putAll(Map<K,List<V>> map) {
        this.map.putAll(map);
    }
    
    public Map<K,List<V>> asMap() {
        return this.map;
    }
    
    public Iterator<Map.Entry<K,List<V>>> iterator() {
        return this.map.entrySet().iterator();
    }
    
    public boolean equals(Object obj) {  // MapOfLists must be equal to each other
        if (obj == this) return true;
        if (!(obj instanceof MapOfLists)) return false;
        final MapOfLists other = (MapOfLists) obj;
        // Compares backing maps, so a key holding an empty list makes two objects unequal to one
        // where the key is absent; call normalize first to compare contents only.
        return this.map.equals(other.map);
    }
    
    public int hashCode() {
        return this.map.hashCode();
    }
    
    public String toString() {
        return this.map.toString();
    }
    
    // List
        
    public int size(K key) {
        List<V> list = this.map.get(key);
        if (list == null) return 0;
        return list.size();
    }
    
    public boolean isEmpty(K key) {
        List<V> list = this.map.get(key);
        if (list == null) return true;
        return list.isEmpty();
    }
    
    public boolean contains(K key, Object o) {
        List<V> list = this.map.get(key);
        if (list == null) return false;
        return list.contains(o);
    }

    public Iterator<V> iterator(K key)  {
        List<V> list = this.map.get(key);
        if (list == null) return IteratorTools.getEmptyIterator();
        return list.iterator();
    }
    
    public Object[] toArray(K key) {
        List<V> list = this.map.get(key);
        if (list == null) return ArrayTools.NO_OBJECTS;
        return list.toArray();
    }
    
    public <T> T[] toArray(K key,T[] array) {
        List<V> list = this.map.get(key);
        if (list == null) {
            // Matches the List.toArray contract for an empty list: if the array has room, slot 0
            // is set to null, so a length-3 array comes back with array[0] null and the rest
            // untouched.
            if (EMPTY < array.length) array[EMPTY] = null;
            return array;
        }
        return list.toArray(array);
    }

    public boolean add(K key, V e)               { return this.getModifiable(key).add(e); }
    public boolean remove(K key, V e)            { 
    	List<V> l = this.map.get(key);
    	if ( l == null ) return false;
    	return l.remove(e);
    }
    public boolean containsAll(K key, Collection<?> c) {
    		List<V> l = this.map.get(key);
    		// An absent key behaves as an empty list, which contains all of c only when c is
    		// empty.
    		if ( l == null ) return c.isEmpty();
    		return l.containsAll(c);
    }
    public boolean addAll(K key, Collection<? extends V> c)     { 
    	// Returning early keeps an empty c from creating an empty list for the key.
    	if ( c.isEmpty() ) return false;
    	return this.getModifiable(key).addAll(c); 
    }
    public boolean removeAll(K key,Collection<?> c)  { 
    	List<V> l = this.map.get(key);
    	if ( l == null ) return false;
    	return l.removeAll(c);
    }
    public boolean retainAll(K key,Collection<?> c)  { 
    	List<V> l = this.map.get(key);
    	if ( l == null ) return false;
    	return l.retainAll(c);
    }
    public void clear(K key)                    { 
        List<V> l = this.map.get(key);
        if ( l == null ) return;
        l.clear();
    }
    public V get(K key, int index)                 {
        List<V> l = this.map.get(key);
        if ( l == null ) throw new IndexOutOfBoundsException();
        return l.get(index);
    }
    public V set(K key, int index, V element)        { 
        List<V> l = this.map.get(key);
        if ( l == null ) throw new IndexOutOfBoundsException();
        return l.set(index,element);
    }
    public void add(K key, int index, V element)            { 
        // Checked before getModifiable, so an index such as 2 on an absent key throws without
        // leaving an empty list behind; index 0 creates the list and inserts.
        if ( this.map.get(key) == null && EMPTY < index ) throw new IndexOutOfBoundsException();
        this.getModifiable(key).add(index,element);
    }
    public void addAll(K key, int index, Collection<? extends V> c)    { 
        if ( this.map.get(key) == null ) {
                // For an absent key, index 0 with an empty c returns before any list is created;
                // index 0 with elements creates it.
                if ( EMPTY < index ) throw new IndexOutOfBoundsException();
                else if ( c.isEmpty() ) return;
        }
        this.getModifiable(key).addAll(index,c);
    }
    public V remove(K key, int index)                { 
        List<V> l = this.map.get(key);
        if ( l == null ) throw new IndexOutOfBoundsException();
        return l.remove(index);
    }
    public int indexOf(K key, Object e)           { 
        List<V> l = this.map.get(key);
        if ( l == null ) return -1;
        return l.indexOf(e);
    }
    public int lastIndexOf(K key, Object e)       { 
        List<V> l = this.map.get(key);
        if ( l == null ) return -1;
        return l.lastIndexOf(e);
    }
    public ListIterator<V> listIterator(K key)        { 
        // Always creates the list for an absent key, so elements added through the returned
        // iterator land in the stored list; an empty entry remains if nothing is added.
        return this.getModifiable(key).listIterator();
    }
    public ListIterator<V> listIterator(K key,int index) {  
        List<V> l = this.map.get(key);
        if ( l == null && EMPTY < index ) throw new IndexOutOfBoundsException();
        return this.getModifiable(key).listIterator(index);
    }
    public List<V> subList(K key,int fromIndex, int toIndex){
        List<V> l = this.map.get(key);
        // On an absent key only the range 0 to 0 passes, and the list is then created, as with
        // listIterator.
        if ( l == null && ( EMPTY < fromIndex || EMPTY < toIndex ) ) throw new IndexOutOfBoundsException();
        return this.getModifiable(key).subList(fromIndex,toIndex);
    } 

    // Lists
      
    public String toString(K key) {
        // Goes through get, so an absent key prints, compares and hashes like an empty list, e.g.
        // equals(key, Collections.emptyList()) is true.
        return this.get(key).toString();
    }
    
    public boolean equals(K key, Object obj) {
        return this.get(key).equals(obj);
    }
    
    public int hashCode(K key) {
        return this.get(key).hashCode();
    } 
    
    /**************
     * Private methods
     **************/

    private MapOfLists(Map<K,List<V>> map) {
        this.map = map;
    }
    
    private List<V> getModifiable(K key) {
        List<V> r = this.map.get(key);
        if (r == null) {
            r = new ArrayList<V>(1);
            this.map.put(key,r); 
        }
        return r;
    }
    
    
    /**************
     * Fields
     **************/
    
 	private final Map<K,List<V>> map;
    
 	/**
 	 * Used both as the only index allowed on an absent key and as the slot toArray sets to null.
 	 */
 	private static final int EMPTY = 0;
 	
}
