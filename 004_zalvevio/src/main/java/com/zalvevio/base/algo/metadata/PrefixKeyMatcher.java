/*
 * Finds the longest key of a sorted map that a value starts or ends with, where a match may only
 * stop right before a non-alphanumeric character. longestPrefixKey grows a prefix one part at a
 * time and uses the map's ordering to stop once no key can still match. longestSuffixKey runs the
 * same search on reversed keys and a reversed value.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.util.StringTools;

import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

public final class PrefixKeyMatcher
{
    private PrefixKeyMatcher()
    {
    }

    public static Optional<String> longestPrefixKey(NavigableMap<String, ?> map, String value)
    {
        // The zero-width lookahead splits before each non-alphanumeric character and keeps it, so
        // "s_01.fq" gives "s", "_01", ".fq" and the prefixes "s", "s_01", "s_01.fq".
        final String[] parts = value.split("((?=[^a-zA-Z0-9]))");
        Optional<String> last = Optional.empty();
        // Accumulates the parts seen so far into ever longer prefixes
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            final String key = builder.append(parts[i]).toString();
            if (map.containsKey(key)) {
                last = Optional.of(key.toString());
            }
            if (!hasKeyWithPrefix(map, key)) {
                break;
            }
        }
        return last;
    }

    public static Optional<String> longestSuffixKey(NavigableMap<String, ?> map, String value)
    {
        final NavigableMap<String, Object> reversedMap = new TreeMap<>();
        for (String key : map.keySet()) {
            reversedMap.put(StringTools.reverse(key), 0L);
        }
        
        return longestPrefixKey(reversedMap, StringTools.reverse(value)).map(StringTools::reverse);
    }

    private static boolean hasKeyWithPrefix(NavigableMap<String, ?> map, String key)
    {
        // Keys starting with key sort directly after key itself, so checking the next key above it
        // is enough.
        String ceilingKey = map.ceilingKey(key);
        if (ceilingKey == null) {
            return false;
        }
        if (ceilingKey.equals(key)) {
            final NavigableMap<String, ?> tailMap = map.tailMap(ceilingKey, false);
            if (tailMap.isEmpty()) {
                return false;
            }
            ceilingKey = tailMap.firstKey();
        }
        return ceilingKey.startsWith(key);
    }
}
