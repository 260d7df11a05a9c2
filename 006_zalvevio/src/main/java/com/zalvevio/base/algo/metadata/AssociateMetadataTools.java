/*
 * Finds the longest key in a sorted set that matches a name only up to a boundary of the name, a
 * boundary being the spot before any character that is not an ASCII letter or digit. Suffix
 * matching reuses the prefix search on reversed keys and name, and a sorted-set lookup lets the
 * prefix search stop early.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.util.StringTools;

import java.util.NavigableSet;
import java.util.Optional;
import java.util.TreeSet;

public final class AssociateMetadataTools {
    
    /**
     * Zero-width lookahead, so each delimiter starts the next piece: "S1_a-2" splits into "S1",
     * "_a", "-2", giving prefixes "S1", "S1_a", "S1_a-2".
     */
    static final String NON_WORD_WITH_DELIMITER = "((?=[^a-zA-Z0-9]))";

    private AssociateMetadataTools() {
    }

    public static Optional<String> findLongestMatchingKeyPrefix(NavigableSet<String> keySet, String name) {
        String[] split = name.split(NON_WORD_WITH_DELIMITER);

        Optional<String> longestKeySoFar = Optional.empty();
        String namePrefix = null;
        StringBuilder namePrefixBuilder = new StringBuilder();

        for (int i = 0; i < split.length; i++) {
            namePrefix = namePrefixBuilder.append(split[i]).toString();
            if (keySet.contains(namePrefix)) {
                longestKeySoFar = Optional.of(namePrefix.toString());
            }

            // In natural string order, keys that extend a prefix sort directly after it, so once
            // the first one after it does not, no longer prefix can match.
            if (!isPrefixOfLongerKey(keySet, namePrefix)) {
                break;
            }
        }
        return longestKeySoFar;
    }
    
    public static Optional<String> findLongestMatchingKeySuffix(NavigableSet<String> keySet, String name) {
    	NavigableSet<String> reversedKeySet = new TreeSet<>();
    	for (String key : keySet) {
    		reversedKeySet.add(StringTools.reverse(key));
    	}
    	
    	Optional<String> longestKeyReversed = findLongestMatchingKeyPrefix(reversedKeySet, StringTools.reverse(name));
    	return longestKeyReversed.map(StringTools::reverse);
    }

    private static boolean isPrefixOfLongerKey(NavigableSet<String> keySet, String key) {
        // The ceiling is the prefix itself when it is a key, so the next higher key is checked
        // instead.
        String nextKey = keySet.ceiling(key);
        if (nextKey == null) {
            return false;
        }

        if (nextKey.equals(key)) {
            NavigableSet<String> tail = keySet.tailSet(nextKey, false);
            if (tail.isEmpty()) {
                return false;
            }
            nextKey = tail.first();
        }

        return nextKey.startsWith(key);
    }

}
