/*
 * Two-way map between values and integer codes, used to turn enum constants into numbers and back.
 * put returns the map so calls chain. Both lookups throw IllegalArgumentException for input that
 * was never put.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

class IntegerMap<V>
{
    private final BidiMap<V, Integer> map = (BidiMap<V, Integer>) new DualHashBidiMap<V, Integer>();
    
    public int getInteger(final V v) {
        final Integer n = this.map.get(v);
        if (n == null) {
            throw new IllegalArgumentException("Unexpected value " + v);
        }
        return (int)n;
    }
    
    public V getValue(final int i) {
        // The containment check is needed because null can be a mapped key (the alignment table
        // maps null to 0), so a null result from getKey could not by itself signal a missing code.
        if (!this.map.containsValue(i)) {
            throw new IllegalArgumentException("Unexpected int " + i);
        }
        return this.map.getKey(i);
    }
    
    public IntegerMap<V> put(final V k, final int n) {
        this.map.put(k, n);
        return this;
    }
    
    public static <V> IntegerMap<V> create(final Class<V> clazz) {
        return new IntegerMap<V>();
    }
}
