/*
 * Keeps a signed long count per key. Every write goes through put, which removes the key when the
 * result is zero, so absent keys and zero counts read the same through get. Arithmetic methods
 * read with get, combine, write with put and return this for chaining. The bulk forms visit only
 * the keys present in the other map.
 */
package com.zalvevio.api.base.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapping from keys to long counts.  A count of zero is not stored;
 * missing keys have count zero.
 */ 
public class MapOfLongCounts<K> implements Iterable<Map.Entry<K,Long>> {
	

	public static <K> MapOfLongCounts<K> createEmpty() {
		return new MapOfLongCounts<K>(new LinkedHashMap<K,Long>());
	}
	public static <K> MapOfLongCounts<K> createWrapping(Map<K,Long> map) {
		return new MapOfLongCounts<K>(map);
	}
	public static <K> MapOfLongCounts<K> createUnmodifiableWrapping(MapOfLongCounts<K> inner) {
		// Wraps a read-only view of inner's map, so it sees inner's later changes, and any write,
		// including put of zero, throws UnsupportedOperationException.
		return new MapOfLongCounts<K>(Collections.unmodifiableMap(inner.map));
	}
	
	// Map like functionality
	
	public void normalize() {
		Iterator<Map.Entry<K,Long>> iter = this.iterator();
		while (iter.hasNext()) {
			Long i = iter.next().getValue();
			// Needed for wrapped maps, which may hold zero or null values that put would never
			// store.
			if (i == null || i == 0) iter.remove();
		}
	}
	public void clear() {
		this.map.clear();
	}
	public long get(K key) {
		Long v = this.map.get(key);
		return v == null ? 0 : v;
	}
	public boolean contains(K key) {
		return this.map.containsKey(key);
	}
	
	public MapOfLongCounts<K> put(K key, long value) {
		if (value == 0) this.map.remove(key); else this.map.put(key, value);
		return this;
	}
	
	public MapOfLongCounts<K> max(K key, long value) {
		// Absent keys count as 0, so max(key, -2) on a missing key yields 0 and stores nothing; a
		// stored 3 with value 5 becomes 5.
		this.put(key, Math.max(this.get(key),value));
		return this;
	}
	public MapOfLongCounts<K> max(MapOfLongCounts<? extends K> other) {
		for (Map.Entry<? extends K,Long> e : other) this.max(e.getKey(), e.getValue());
		return this;
	}

	public MapOfLongCounts<K> add(K key, long value) {
		// Plain long addition, so overflow wraps; a stored 3 plus -3 gives 0 and removes the key.
		this.put(key, this.get(key)+value);
		return this;
	}
	public MapOfLongCounts<K> add(MapOfLongCounts<? extends K> other) {
		for (Map.Entry<? extends K,Long> e : other) this.add(e.getKey(), e.getValue());
		return this;
	}
	public MapOfLongCounts<K> add(long scalar, MapOfLongCounts<? extends K> other) {
		// Adds scalar times each count, e.g. scalar 2 with other holding a:3 adds 6 to a.
		for (Map.Entry<? extends K,Long> e : other) this.add(e.getKey(), scalar*e.getValue());
		return this;
	}
	
	public MapOfLongCounts<K> sub(K key, long value) {
		return this.put(key, this.get(key)-value);
	}	
	public MapOfLongCounts<K> sub(MapOfLongCounts<? extends K> other) {
		for (Map.Entry<? extends K,Long> e : other) this.sub(e.getKey(), e.getValue());
		return this;
	}
	public MapOfLongCounts<K> sub(long scalar, MapOfLongCounts<? extends K> other) {
		for (Map.Entry<? extends K,Long> e : other) this.sub(e.getKey(), scalar*e.getValue());
		return this;
	}
	
	public MapOfLongCounts<K> mult(K key, long value) {
		return this.put(key, this.get(key)*value);
	}	
	public MapOfLongCounts<K> mult(MapOfLongCounts<? extends K> other) {
		// Keys missing from other keep their counts rather than being multiplied by zero.
		for (Map.Entry<? extends K,Long> e : other) this.mult(e.getKey(), e.getValue());
		return this;
	}
	
	public MapOfLongCounts<K> div(K key, long value) {
		// Integer division truncates toward zero, e.g. 7/2 gives 3 and 1/2 gives 0, which removes
		// the key; a divisor of 0 throws ArithmeticException.
		return this.put(key, this.get(key)/value);
	}	
	public MapOfLongCounts<K> div(MapOfLongCounts<? extends K> other) {
		for (Map.Entry<? extends K,Long> e : other) this.div(e.getKey(), e.getValue());
		return this;
	}
	
	public Map<K,Long> asMap() {
		return this.map;
	}
	
	public Iterator<Map.Entry<K,Long>> iterator() {
		return this.map.entrySet().iterator();
	}
	
	public Map<K,Double> asFrequencies() {
		Map<K,Double> res = new LinkedHashMap<K,Double>(this.map.size());
		// get total
		long total = 0;
		for (K k : this.map.keySet()) total += this.get(k);
		// normalize
		double dtotal = total;  // to assure floating point computation
		// Each count is divided by the sum, e.g. a:1, b:3 gives 0.25 and 0.75; if the counts sum
		// to zero, such as 2 and -2, the results are infinite.
		for (K k : this.map.keySet()) res.put(k, this.get(k) / dtotal);
		return res;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MapOfLongCounts{\n");
		for (Map.Entry<K,Long> e : this.map.entrySet()) buffer.append(e.getKey()+" -> "+e.getValue()+"\n");
		buffer.append("}\n");
		return buffer.toString();
	}
	
    /**************
     * Private methods
     **************/

	private MapOfLongCounts(Map<K,Long> map) {
		this.map = map;
	}
	
    /**************
     * Fields
     **************/
	
	private final Map<K,Long> map;
	
}
