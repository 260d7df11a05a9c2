package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.DoubleInt;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This map maintains values that are associated with an interval.
 *
 * @param <V> The type of values.
 */
public class IntervalMap<V>
{
    private final Map<Integer, V> entries;

    /**
     * These are the "keys" (indexes) of the items sorted in ascending order. The array is used to perform searches to
     * locate the correct entry.
     */
    private final int[] sortedKeys;
    private final int size;

    public static <V> IntervalMap<V> createFromSizedValues(Collection<V> values, final Mapper<V, Integer> sizeMap)
    {
        final Map<Integer, V> minimumKeyMap = new HashMap<>(values.size());
        int sum = 0;
        for (V value : values)
        {
            minimumKeyMap.put(sum, value);
            sum += sizeMap.getMappingOf(value);
        }
        return new IntervalMap<>(minimumKeyMap, sum);
    }

    public static <V> IntervalMap<V> createFromMapOfCounts(MapOfCounts<V> mapOfCounts)
    {
        final Map<Integer, V> minimumKeyMap = new HashMap<>(mapOfCounts.asMap().size());
        int sum = 0;
        for (Map.Entry<V, Integer> entry : mapOfCounts)
        {
            minimumKeyMap.put(sum, entry.getKey());
            sum += entry.getValue();
        }
        return new IntervalMap<>(minimumKeyMap, sum);
    }

    /**
     * Creates a map in which the interval of each value starts at its minimum key and ends at the next minimum key (or
     * at the given size for the last one).
     */
    private IntervalMap(Map<Integer, V> minimumKeyMap, int size)
    {
        // Since ascending ints can be represented more compactly than
        // a map of indexes we use a sorted list here ...
        sortedKeys = new int[minimumKeyMap.size()];
        // We copy the map so later changes to the given map do not affect this one
        entries = new HashMap<>(minimumKeyMap);
        int i = 0;
        // Now we create an ascending index ...
        for (Integer key : entries.keySet())
        {
            sortedKeys[i++] = key;
        }
        Arrays.sort(sortedKeys);
        this.size = size;
    }

    public int size()
    {
        return size;
    }

    public Collection<V> values()
    {
        return entries.values();
    }

    public V get(int key)
    {
        if (0 <= key && size > key)
        {
            int index = Arrays.binarySearch(sortedKeys, key);
            if (index < 0)
            {
                // Intervals are [inclusive, exclusive[
                // Therefore, we look for the entry just before the insertionpoint...
                index = ~index - 1;
            }

            return entries.get(sortedKeys[index]);
        }
        throw new IndexOutOfBoundsException("key " + key + " is out of bounds [0.." + size + "[");
    }

    public DoubleInt rangeOf(V value)
    {
        int i = 0;
        while (i < sortedKeys.length)
        {
            if (Null.equals(entries.get(sortedKeys[i]), value))
            {
                return new DoubleInt(sortedKeys[i], i + 1 < sortedKeys.length ? sortedKeys[i + 1] : size);
            }
            i++;
        }

        return null;
    }
}
