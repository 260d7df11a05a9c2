/*
 * Keeps an integer count per key and treats an absent key as zero. Every arithmetic method reads
 * through get and writes through put, and put deletes a key whose result is zero, so entries
 * written that way never hold zero. A map given to createWrapping, or edited through asMap, can
 * still hold zero or null values until normalize drops them.
 */
package com.zalvevio.api.base.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MapOfCounts<K> implements Iterable<Entry<K,Integer>> {

  public static <K> MapOfCounts<K> createEmpty() {
    return new MapOfCounts<K>(new LinkedHashMap<K, Integer>());
  }
  
  public static <K> MapOfCounts<K> createWrapping(final Map<K,Integer> map) {
    return new MapOfCounts<K>(map);
  }
  
  /**
   * Get an unmodifiable version of the given map of counts.
   */
  public static <K> MapOfCounts<K> createUnmodifiableWrapping(final MapOfCounts<K> counts) {
    // The result is a read-only view over counts' map: later changes to counts show through it,
    // and every mutator on it throws UnsupportedOperationException.
    return new MapOfCounts<K>(Collections.unmodifiableMap(counts.map));
  }
  
  private final Map<K,Integer> map;
  
  private MapOfCounts(final Map<K,Integer> map) {
    this.map = map;
  }
  
  public void normalize() {
    Iterator<Entry<K, Integer>> it = iterator();
    while (it.hasNext()) {
      final Entry<K,Integer> e = it.next();
      final Integer value = e.getValue();
      // The null test must come first, because comparing with 0 unboxes the Integer and would
      // throw NullPointerException on a null value.
      if (value == null || value == 0) {
        it.remove();
      }
    }
  }
  
  public void clear() {
    map.clear();
  }
  
  public int get(K key) {
    Integer value = map.get(key);
    return value != null ? value : 0;
  }
  
  public MapOfCounts<K> put(K key, int value) {
    // A stored zero would read the same as absence through get, so the key is removed instead, and
    // iteration sees only nonzero counts.
    if (value != 0) {
      map.put(key, value);
    } else {
      map.remove(key);
    }
    return this;
  }
  
  /**
   * A missing key counts as 0, so max(key, -3) on an absent key leaves it absent, while max(key,
   * 5) stores 5.
   */
  public MapOfCounts<K> max(K key, int other) {
    put(key, Math.max(get(key), other));
    return this;
  }
  
  public MapOfCounts<K> max(MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      max(it.getKey(), it.getValue());
    }
    return this;
  }
  
  public MapOfCounts<K> add(K key, int value) {
    // The sum is an int, so totals past Integer.MAX_VALUE wrap around.
    put(key, get(key) + value);
    return this;
  }
  
  public MapOfCounts<K> add(MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      add(it.getKey(), it.getValue());
    }
    return this;
  }
  
  /**
   * Scales each of other's counts first: factor 2 with other {a:3} raises a by 6, and a negative
   * factor subtracts.
   */
  public MapOfCounts<K> add(int factor, MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      add(it.getKey(), factor * it.getValue());
    }
    return this;
  }
  
  public MapOfCounts<K> sub(K key, int value) {
    return put(key, get(key) - value);
  }
  
  public MapOfCounts<K> sub(MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      sub(it.getKey(), it.getValue());
    }
    return this;
  }

  public MapOfCounts<K> sub(int factor, MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      sub(it.getKey(), factor * it.getValue());
    }
    return this;
  }
  
  public MapOfCounts<K> mult(K key, int value) {
    return put(key, get(key) * value);
  }
  
  /**
   * Only keys present in other are multiplied, so a key missing from other keeps its count instead
   * of becoming zero.
   */
  public MapOfCounts<K> mult(MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      mult(it.getKey(), it.getValue());
    }
    return this;
  }
  
  /**
   * The division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a value of 0 throws
   * ArithmeticException.
   */
  public MapOfCounts<K> div(K key, int value) {
    return put(key, get(key) / value);
  }
  
  public MapOfCounts<K> div(MapOfCounts<? extends K> other) {
    for (Entry<? extends K, Integer> it : other) {
      div(it.getKey(), it.getValue());
    }
    return this;
  }

  /** Returns the internal representation. */
  public Map<K, Integer> asMap() {
    return map;
  }
  
  @Override
  public Iterator<Entry<K, Integer>> iterator() {
    return map.entrySet().iterator();
  }
  
  /**
   * Divides each count by the total, keeping key order: {a:1, b:3} gives a 0.25 and b 0.75. The
   * total is a long to avoid int overflow, and the division is in double, so a total of zero gives
   * infinite values rather than an exception.
   */
  public Map<K,Double> asFrequencies() {
    Map<K,Double> fs = new LinkedHashMap<K,Double>(map.size());
    long sum = 0;
    for(K k : map.keySet()) {
      sum += get(k);
    }
    double sum2 = sum;
    for(K k : map.keySet()) {
      fs.put(k, get(k)/sum2);
    }
    return fs;
  }
  
  
  @Override
  public String toString() {
    StringBuffer out = new StringBuffer();
    out.append("");
    for(Entry<K, Integer> e : map.entrySet()) {
      // Writes one line per entry, with the key directly followed by its count.
      out.append(e.getKey() + "" + e.getValue()+"\n");
    }
    out.append("");
    return out.toString();
  }
}
