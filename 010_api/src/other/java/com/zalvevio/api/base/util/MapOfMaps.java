/*
 * Holds values under two keys, keeping one inner map per outer key in a wrapped outer map. Reads
 * through get(k1) return an unmodifiable view, or an empty map when k1 is absent, which lets the
 * per-key queries skip null checks. put(k1, key, value) and putAll create an inner map on demand
 * through getModifiable. Removing or clearing inner entries leaves empty inner maps in place until
 * normalize drops them.
 */
package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class MapOfMaps<K1,K2,V> {

  public static <K1,K2,V> MapOfMaps<K1,K2,V> createEmpty() {
    return new MapOfMaps<K1, K2, V>(new LinkedHashMap<K1, Map<K2, V>>());
  }
  
  public static <K1,K2,V> MapOfMaps<K1,K2,V> createWrapping(final Map<K1,Map<K2,V>> map) {
    return new MapOfMaps<K1, K2, V>(map);
  }
  
  private final Map<K1,Map<K2,V>> map;
  
  private MapOfMaps(Map<K1, Map<K2, V>> map) {
    super();
    this.map = map;
  }
  
  public void clear() {
    map.clear();
  }
  
  public void normalize() {
    Iterator<Entry<K1, Map<K2, V>>> it = map.entrySet().iterator();
    while (it.hasNext()) {
      Entry<K1, Map<K2, V>> e = it.next();
      Map<K2, V> value = e.getValue();
      if (value == null  || value.isEmpty()) {
        it.remove();
      }
    }
  }
  
  public Map<K2, V> get(K1 k1) {
    Map<K2, V> map2 = map.get(k1);
    // The view is read-only but still reflects later writes to the inner map.
    return map2 != null ? Collections.unmodifiableMap(map2) : Collections.<K2, V>emptyMap() ;
  }
  
  /**
   * The returned view wraps the removed inner map, so it still shows the old entries after
   * removal.
   */
  public Map<K2, V> remove(K1 k1) {
    final Map<K2, V> old = get(k1);
    map.remove(k1);
    return old;
  }
  
  /**
   * map2 itself is stored, not a copy, so the caller's later changes show up here, and put(k1,
   * key, value) writes into map2.
   */
  public Map<K2, V> put(K1 k1, Map<K2, V> map2) {
    final Map<K2, V> old = get(k1);
    map.put(k1, map2);
    return old;
  }
  
  public int size(K1 k1) {
    return get(k1).size();
  }
  
  public boolean isEmpty(K1 k1) {
    return get(k1).isEmpty();
  }
  
  public boolean containsKey(K1 k1, Object key) {
    return get(k1).containsKey(key);
  }
  
  public boolean containsValue(K1 k1, Object value) {
    return get(k1).containsValue(value);
  }
  
  public V get(K1 k1, Object key) {
    return get(k1).get(key);
  }
  
  public V put(K1 k1, K2 key, V value) {
    return getModifiable(k1).put(key, value);
  }
  
  public V remove(K1 k1, Object key) {
    final Map<K2, V> map2 = map.get(k1);
    return map2 != null ? map2.remove(key) : null;
  }
  
  public void putAll(K1 k1, Map<? extends K2,? extends V> map2) {
    // Skipping an empty argument avoids creating an empty inner map for k1.
    if (!map2.isEmpty()) {
      getModifiable(k1).putAll(map2);
    }
  }
  
  public void clear(K1 k1) {
    Map<K2, V> map2 = map.get(k1);
    if (map2 != null) {
      map2.clear();
    }
  }
  
  public Set<K2> keySet(K1 k1) {
    Map<K2, V> map2 = map.get(k1);
    // When present, this is the inner map's live key set, not a read-only view as get returns.
    return map2 != null ? map2.keySet() : Collections.<K2> emptySet();
  }
  
  public Collection<V> values(K1 k1) {
    Map<K2, V> map2 = map.get(k1);
    return map2 != null ? map2.values() : Collections.<V> emptySet();
  }
  
  public Set<Entry<K2, V>> entrySet(K1 k1) {
    Map<K2, V> map2 = map.get(k1);
    return map2 != null ? map2.entrySet() : Collections.<Entry<K2, V>> emptySet();
  }
  
  public String toString(K1 k1) {
    return get(k1).toString();
  }
  
  public boolean equals(K1 k1, Object o) {
    return get(k1).equals(o);
  }
  
  public int hashCode(K1 k1) {
    return get(k1).hashCode();
  }
  
  private Map<K2, V> getModifiable(K1 k1) {
    Map<K2, V> map2 = this.map.get(k1);
    if (map2 == null) {
      map2 = CreateMap.of();
      // The new inner map is stored before it is returned, so the caller's write lands in this
      // structure.
      this.map.put(k1, map2);
    }
    return map2;
  }
  
  public Map<K1, Map<K2, V>> asMap(){
    return map;
  }
  
  public Iterator<Entry<K1, Map<K2, V>>> iterator() {
    return map.entrySet().iterator();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MapOfMaps<?, ?, ?>)) {
      return false;
    }
    @SuppressWarnings("unchecked")
    MapOfMaps<K1, K2, V> other = (MapOfMaps<K1, K2, V>) obj;
    // Equality and hash code depend only on the outer maps, so instances over equal nested maps
    // are equal despite the unchecked cast.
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
}
