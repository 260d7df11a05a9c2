/*
 * Gives each value a distinct integer code, with lookup in both directions through a bidirectional
 * hash map, so values can be written as numbers and read back; an unknown value or code throws
 * IllegalArgumentException.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

class IntegerMap<V> {
    private final BidiMap<V, Integer> map = new DualHashBidiMap<>();
    
    
    public int getInteger(V value) {
        Integer integer = map.get(value);
        if (integer == null) {throw new IllegalArgumentException("Unexpected value " + value);}
        return integer;
    }
    
    public V getValue(int i) {
        // Membership is checked first because getKey also returns null for an absent code, and
        // that could not be told apart from a value registered as null.
        if (!map.containsValue(i)) {throw new IllegalArgumentException("Unexpected int " + i);}
        return map.getKey(i);
    }
    
    public IntegerMap<V> put(V value, int i) {
        map.put(value, i);
        return this;
    }
    
    
    public static <V> IntegerMap<V> create(Class<V> valueClass) {
        return new IntegerMap<V>();
    }
    
    
}
