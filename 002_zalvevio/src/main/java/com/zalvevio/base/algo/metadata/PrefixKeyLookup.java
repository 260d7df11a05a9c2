package com.zalvevio.base.algo.metadata;

import java.util.NavigableMap;
import java.util.Optional;

/**
 * Look up keys in a Navigable map by prefix match to a search word.
 * <p>
 * The search word is split before each non-alphanumerical character. Growing
 * prefixes made of whole tokens are checked against the keys, and the longest
 * prefix that is a key is returned. The search stops as soon as no key starts
 * with the current prefix.
 * </p>
 */
public final class PrefixKeyLookup {

    private PrefixKeyLookup() {
    }

    public static Optional<String> findLongestPrefixKey(
            NavigableMap<String, ?> tableRowKeys, String lookup) {
        // The zero-width lookahead keeps each separator at the start of the next token. For
        // example, "abc-def.1" gives "abc", "-def", ".1", so appending the tokens builds the
        // prefixes "abc", "abc-def", "abc-def.1".
        String[] keyTokens = lookup.split("((?=[^a-zA-Z0-9]))");
        StringBuilder currentLookup = new StringBuilder();
        Optional<String> bestLookup = Optional.empty();
        int length = keyTokens.length;
        for (int i = 0; i < length; ++i) {
            currentLookup.append(keyTokens[i]);
            String key = currentLookup.toString();
            if (tableRowKeys.containsKey(key)) {
                bestLookup = Optional.of(key.toString());
            }
            // Once no longer key starts with the prefix, no longer prefix can match either.
            if (!hasKeyWithPrefix(tableRowKeys, key)) {
                break;
            }
        }
        return bestLookup;
    }

    private static boolean hasKeyWithPrefix(NavigableMap<String, ?> tableRowKeys,
            String prefix) {
        // This relies on natural String order, where keys starting with prefix sort directly after
        // it. If the first key at or above prefix is prefix itself, the strictly next key decides
        // instead.
        String ceilingKey = tableRowKeys.ceilingKey(prefix);
        if (ceilingKey == null) {
            return false;
        }
        if (ceilingKey.equals(prefix)) {
            NavigableMap<String, ?> continuedMap = tableRowKeys.tailMap(ceilingKey,
                    false);
            if (continuedMap.isEmpty()) {
                return false;
            }
            ceilingKey = continuedMap.firstKey();
        }
        return ceilingKey.startsWith(prefix);
    }
}
