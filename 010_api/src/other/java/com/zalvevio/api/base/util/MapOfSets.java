/*
 * Holds a set of values per key in a wrapped map. get returns a read-only view, or an empty set
 * when the key is absent. add and addAll create a set on demand through getModifiable. Removals
 * leave empty sets in place until normalize drops them. The other per-key queries read the map
 * directly and return what an empty set would give when the key is absent.
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class MapOfSets<K,V> implements Iterable<Entry<K,Set<V>>> {

  public static <K,V> MapOfSets<K,V> createEmpty() {
    return new MapOfSets<K, V>(new LinkedHashMap<K, Set<V>>());
  }
  
  public static <K,V> MapOfSets<K,V> createWrapping(final Map<K,Set<V>> map) {
    return new MapOfSets<K, V>(map);
  }
  
  private final Map<K,Set<V>> map;
  
  private MapOfSets(Map<K, Set<V>> map) {
    super();
    this.map = map;
  }
  
  public void clear() {
    map.clear();
  }
	
  public void normalize() {
    Iterator<Entry<K, Set<V>>> it = map.entrySet().iterator();
    while (it.hasNext()) {
      Entry<K, Set<V>> e = it.next();
      Set<V> value = e.getValue();
      if (value == null  || value.isEmpty()) {
        it.remove();
      }
    }
  }
  
  public Set<V> get(K k) {
    Set<V> set2 = map.get(k);
    // The view follows later changes to the stored set, and an absent key reads as an empty set.
    return set2 != null ? Collections.unmodifiableSet(set2) : Collections.<V> emptySet();
  }
  
  public Set<V> remove(K k) {
    final Set<V> old = get(k);
    map.remove(k);
    return old;
  }
  
  /**
   * The caller's set is stored as is, and the returned old value is a read-only view of the
   * replaced set.
   */
  public Set<V> put(K k, Set<V> set) {
    final Set<V> old = get(k);
    map.put(k, set);
    return old;
  }

  public Map<K, Set<V>> asMap() {
    return map;
  }
  
  public Iterator<Entry<K, Set<V>>> iterator() {
    return map.entrySet().iterator();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MapOfSets<?, ?>)) {
      return false;
    }
    @SuppressWarnings("unchecked")
    MapOfSets<K, V> other = (MapOfSets<K, V>) obj;
    return map.equals(other.map);
  }
  
  @Override
  public int hashCode() {
    return map.hashCode();
  }
  
  @Override
  public String toString() {
    return map.toString();
  }
  
  public int size(K k) {
    final Set<V> set = map.get(k);
    return set != null ? set.size() : 0;
  }
  
  public boolean isEmpty(K k) {
    final Set<V> set = map.get(k);
    return set != null ? set.isEmpty() : true;
  }
  
  public boolean contains(K k, Object o) {
    final Set<V> set = map.get(k);
    return set != null ? set.contains(o) : false;
  }
  
  public Iterator<V> iterator(K k) {
    final Set<V> set = map.get(k);
    // The iterator comes from the stored set itself, so any removal through it acts on that set.
    return set != null ? set.iterator() : IteratorTools.<V> getEmptyIterator();
  }
  
  public Object[] toArray(K k) {
    final Set<V> set = map.get(k);
    return set != null ? set.toArray() : ArrayTools.NO_OBJECTS;
  }
  
  public <T> T[] toArray(K k, T[] a) {
    final Set<V> set = map.get(k);
    // For an absent key this follows the Collection.toArray(T[]) rule for an empty collection: a
    // is returned with a[0] set to null when it has room, marking the end of the data.
    return set != null ? set.toArray(a) : a.length > 0 ? nullAt(a, 0) : a;
  }
  
  public boolean add(K k, V v) {
    return getModifiable(k).add(v);
  }
  
  public boolean remove(K k, V o) {
    Set<V> set = map.get(k);
    return set != null ? set.remove(o) : false;
  }
  
  public boolean containsAll(K k, Collection<?> c) {
    Set<V> set = map.get(k);
    // An absent key acts as an empty set, which contains all of c only when c is empty.
    return set != null ? set.containsAll(c) : c.isEmpty() ? true : false;
  }
  
  public boolean addAll(K k, Collection<? extends V> c) {
    // An empty c returns false without creating an empty set for k.
    return c.isEmpty() ? false : getModifiable(k).addAll(c);
  }
  
  public boolean removeAll(K k, Collection<?> c) {
    Set<V> set = map.get(k);
    return set != null ? set.removeAll(c) : false;
  }
  
  public boolean retainAll(K k, Collection<?> c) {
    Set<V> set = map.get(k);
    return set != null ? set.retainAll(c) : false;
  }
  
  public void clear(K k) {
    Set<V> set = map.get(k);
    if (set != null) {
      set.clear();
    }
  }
  
  public String toString(K k) {
    return get(k).toString();
  }
  
  public boolean equals(K k, Object o) {
    return get(k).equals(o);
  }
  
  public int hashCode(K k) {
    return get(k).hashCode();
  }
  
  private Set<V> getModifiable(K k) {
    Set<V> set = map.get(k);
    if (set == null) {
      set = CreateSet.of();
      // The new set from CreateSet.of() is stored before it is returned, so the caller's add
      // reaches this map.
      map.put(k, set);
    }
    return set;
  }

  /**
   * Sets index i to null and returns the same array, so toArray can stay a single expression.
   */
  private static <T> T[] nullAt(final T[] a, final int i) {
    a[i] = null;
    return a;
  }
}
