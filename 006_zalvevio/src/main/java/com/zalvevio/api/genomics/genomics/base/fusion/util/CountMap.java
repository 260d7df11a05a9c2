/*
 * Counts how many times each key has been seen, using a HashMap from key to count.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CountMap<K> {

    final private Map<K, Integer> map = new HashMap();

    /**
     * A key's first increment stores 1 and later ones add 1, so every stored count is at least 1.
     */
    public void increment(K key){
        Integer countSoFar = map.get(key);
        int newCount;
        if(countSoFar == null){
            newCount = 1;
        }else{
            newCount = countSoFar + 1;
        }
        map.put(key, newCount);
    }

    /**
     * Keys that were never incremented report 0 rather than null.
     */
    public int getCount(K key){
        Integer count = map.get(key);
        if(count != null){
            return count;
        }
        return 0;
    }

    /**
     * Returns the map's live key view, so it reflects later increments and holds only keys that
     * were counted.
     */
    public Set<K> getKeys(){
        return map.keySet();
    }

    @Override
    public String toString(){
        return map.toString();
    }
}
