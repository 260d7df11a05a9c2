package com.zalvevio.api.base.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Create a new map between a key and a count.
 * The initial count is zero.
 *
 * @param <K> the type of the key
 */
public class MapOfCounts<K> implements Iterable<Entry<K,Integer>> {

  private final Map<K, Integer> map;

  public static <K> MapOfCounts<K> createEmpty() {
    return new MapOfCounts<K>(new LinkedHashMap<K, Integer>());
  }


  public static <K> MapOfCounts<K> createWrapping(Map<K, Integer> map) {
    return new MapOfCounts<K>(map);
  }


  public static <K> MapOfCounts<K> createUnmodifiableWrapping(MapOfCounts<K> inner) {
    return new MapOfCounts<K>(Collections.<K, Integer>unmodifiableMap(inner.map));
  }

  /**
   * put removes zero counts, so an absent key and a zero count read the same. A wrapped map may
   * still hold zeros or nulls until normalize.
   */
  private MapOfCounts(Map<K, Integer> map) {
    this.map = map;
  }

  public void normalize() {
    for(Iterator<Entry<K,Integer>> it = iterator(); it.hasNext(); ) {
      Entry<K, Integer> next = it.next();
      Integer i = next.getValue();
      // Removes through the entry iterator, which allows dropping entries while looping.
      if (i==null || i==0) {
        it.remove();
      }
    }
  }

  /**
   * True whenever any entry exists, so this relies on zeros having been removed, for example by
   * normalize.
   */
  public boolean hasNonZeroCount() {
    return !map.isEmpty();
  }

  public void clear() {
    map.clear();
  }

  public int get(K key) {
    Integer v = map.get( key );
    return v==null ? 0 : v.intValue();
  }


  public boolean contains(K key) {
    return map.containsKey( key );
  }

  public MapOfCounts<K> put(K key, int value) {
    if (value == 0) {
      map.remove( key );
    } else {
      map.put(key, value);
    }
    return this;
  }

  public MapOfCounts<K> max(K key, int value) {
    return put( key, Math.max( get(key), value ));
  }

  public MapOfCounts<K> max(MapOfCounts<? extends K> other) {
    for (Entry<? extends K,Integer> entry : other) {
      max( entry.getKey(), entry.getValue());
    }
    return this;
  }


  public MapOfCounts<K> add(K key, int value) {
    return put( key, get(key) + value );
  }


  public MapOfCounts<K> increment(K key) {
    return add(key, 1);
  }

  public MapOfCounts<K> add(MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      add( entry.getKey(), entry.getValue());
    }
    return this;
  }

  public MapOfCounts<K> add(int scalar, MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      // Each count of other is scaled first: scalar 3 and a count of 2 add 6.
      add( entry.getKey(), scalar*entry.getValue());
    }
    return this;
  }

  public MapOfCounts<K> sub(K key, int value) {
    return put( key, get(key) - value );
  }

  public MapOfCounts<K> sub(MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      sub( entry.getKey(), entry.getValue());
    }
    return this;
  }

  public MapOfCounts<K> sub(int scalar, MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      sub( entry.getKey(), scalar*entry.getValue());
    }
    return this;
  }


  public MapOfCounts<K> mult(K key, int value) {
    return put( key, get(key) * value );
  }

  public MapOfCounts<K> mult(MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      mult( entry.getKey(), entry.getValue());
    }
    return this;
  }

  public MapOfCounts<K> div(K key, int value) {
    // Integer division truncates toward zero (7 / 2 gives 3, -7 / 2 gives -3), and a value of 0
    // throws ArithmeticException.
    return put( key, get(key) / value );
  }

  public MapOfCounts<K> div(MapOfCounts<? extends K> other) {
    for ( Entry<? extends K,Integer> entry : other) {
      div( entry.getKey(), entry.getValue());
    }
    return this;
  }


  public Map<K, Integer> asMap() { return map; }

  @Override
  public Iterator<Entry<K,Integer>> iterator() {
    return map.entrySet().iterator();
  }


  public Map<K, Double> asFrequencies() {
    Map<K,Double> result = new LinkedHashMap<K,Double>( map.size());
    // Summed in a long so that many large counts do not overflow.
    long totalCount = 0;
    for (K k : map.keySet()) {
      totalCount += get( k );
    }
    double divisor = totalCount;
    for (K k : map.keySet()) {
      result.put(k, (double)(get(k)/divisor) );
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuffer buffer= new StringBuffer();
    buffer.append("MapOfCounts{\n");
    for (Entry<K,Integer> entry: map.entrySet()) {
      buffer.append(entry.getKey()+" -> "+entry.getValue()+"\n");
    }
    buffer.append("}\n");
    return buffer.toString();
  }

  public K findMax() {
    // Starts below any int so the first entry always wins. On ties the earlier key in iteration
    // order is kept, and an empty map gives null.
    long maxCount = Long.MIN_VALUE;
    K result = null;
    for (K k : map.keySet()) {
      int count = get( k );
      if (count>maxCount) {
        result = k;
        maxCount = count;
      }
    }
    return result;
  }

  public int getMaxCount() {
    if (map.isEmpty()) {
      return 0;
    }
    // Seeded from the first count rather than 0, so when all counts are negative the largest
    // negative is returned.
    int maxCount = map.entrySet().iterator().next().getValue();
    for (K k : map.keySet()) {
      int count = get( k );
      if (count>maxCount) {
        maxCount = count;
      }
    }
    return maxCount;
  }


  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MapOfCounts)) {
      return false;
    }
    return map.equals( ((MapOfCounts<?>)obj).map);
  }



  @Override
  public int hashCode() {
    return map.hashCode();
  }



}
