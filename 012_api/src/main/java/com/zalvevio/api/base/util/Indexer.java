package com.zalvevio.api.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is similar to a {@link Map} from T -> int which returns the index of an element if it exists otherwise it
 * will return a unique (and the next in the sequence) index. Seen from a higher level view, it provides an easy way to
 * map object composed of a set of values to an index. In that regard, it acts as a canonical naming scheme.
 *
 * @param <T> The type of the Objects being indexed.
 */
public final class Indexer<T>
{

    private final Map<T, Integer> map = new HashMap<>();

    public int indexOf(T t)
    {
        Integer index = map.get(t);
        if (index == null)
        {
            index = map.size();
            map.put(t, index);
        }
        return index;
    }

    public boolean hasIndexOf(T t)
    {
        return map.containsKey(t);
    }
}
