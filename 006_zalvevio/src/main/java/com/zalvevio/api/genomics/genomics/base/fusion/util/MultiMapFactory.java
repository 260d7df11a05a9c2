/*
 * Groups elements into lists keyed by a value derived from each element.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class MultiMapFactory {

    /**
     * Each key maps to an ArrayList holding its elements in input order, and a list is created on
     * a key's first occurrence. Empty input gives an empty map, and key order is unspecified.
     */
    public static <K,V> Map<K, Collection<V>> split(Iterable<V> elements, Function<V, K> keyFunction){
        Map<K, Collection<V>> result = new HashMap<>();
        for(V element : elements){
            K key = keyFunction.apply(element);
            Collection<V> soFar = result.get(key);
            if(soFar == null){
                soFar = new ArrayList<>();
                result.put(key, soFar);
            }
            soFar.add(element);
        }
        return result;
    }
}
