/*
 * Enumerates three ways of linking a data element's name to a row key of a metadata table, each
 * with a caption and short and full explanations shown to users. Each constant supplies
 * findLongestMatchedKey, which picks a key from a sorted key set. The shared findMatchingRowNo
 * turns that key into a row number through a key-to-row map.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.Arrays;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Optional;

/**
 * The scheme used for matching table rows and elements.
 */
public enum MatchingScheme implements Named, Described {

    /**
     * Only a key equal to the whole name matches, so the result holds at most that one key.
     */
    EXACT("Exact",
            "data element names must match a key exactly to be associated",
            "E.g. elements with the name mtb-10-0-5 would be associated with a row with the key mtb-10-0-5."
    ) {
        @Override
        public Optional<String>
        findLongestMatchedKey(final String name, final NavigableSet<String> keySet) {
            return Optional.ofNullable(keySet.contains(name) ? name : null);
        }
    },
    /**
     * Prefix and suffix matching are delegated to AssociateMetadataTools with the key set and the
     * name; these explanation strings are the rules users are shown.
     */
    PREFIX("Prefix",
            "data elements with names starting with a matching key will be associated",
            "Names are split into parts based on delimiters. " +
                    "The first whole part(s) of an element name must match the key entry. The full name may include non-matching parts. " +
                    "The longest matching key will be used. See the manual for details. " +
                    "E.g. an element with a name like mtb-10-0-5_S1_L001_R1_001 (paired) would be associated with a row with the key mtb-10-0-5."
    ) {
        @Override
        public Optional<String>
        findLongestMatchedKey(final String name, final NavigableSet<String> keySet) {
            return AssociateMetadataTools.findLongestMatchingKeyPrefix(keySet, name);
        }
    },
    SUFFIX("Suffix",
            "data elements with names ending with a matching key will be associated",
            "Names are split into parts based on delimiters. " +
                    "The last whole part(s) of an element name must match the key entry. The full name may include non-matching parts. " +
                    "The longest matching key will be used. See the manual for details. " +
                    "E.g. an element with a name like Trimmed-Reads-mtb-10-0-5 would be associated with a row with the key mtb-10-0-5."
    ) {
        @Override
        public Optional<String>
        findLongestMatchedKey(final String name, final NavigableSet<String> keySet) {
            return AssociateMetadataTools.findLongestMatchingKeySuffix(keySet, name);
        }
    };

    private final String caption;
    private final String shortExplanation;
    private final String fullExplanation;

    MatchingScheme(final String caption, final String shortExplanation, final String fullExplanation) {
        this.caption = caption;
        this.shortExplanation = shortExplanation;
        this.fullExplanation = fullExplanation;
    }

    @Override
    public String getName() {
        // Joins the caption and the short explanation, for example "Exact - data element names
        // must match a key exactly to be associated".
        return caption + " - " + shortExplanation;
    }

    @Override
    public String getDescription() {
        return fullExplanation;
    }

    public String getShortExplanation() {
        return shortExplanation;
    }

    public String getFullExplanation() {
        return fullExplanation;
    }

    public static MatchingScheme getDefault() {
        return EXACT;
    }

    public static List<? extends MatchingScheme> getAll() {
        // Returns a fixed-size list over a fresh array of the constants, in declaration order:
        // EXACT, PREFIX, SUFFIX.
        return Arrays.asList(values());
    }

    /**
     * Returns an empty Optional when no key fits the name; the set passed in is the sorted key
     * view of the map given to findMatchingRowNo.
     */
    public abstract Optional<String> findLongestMatchedKey(final String name, final NavigableSet<String> keySet);

    /**
     * Returns null instead of an empty Optional when no key matches or the matched key maps to
     * null. For example, with the map {mtb-10-0-5 → 3}, EXACT gives 3 for "mtb-10-0-5" and null
     * for "mtb-10-0-5_S1".
     */
    public Integer findMatchingRowNo(final String name, final NavigableMap<String, Integer> keyIdMap) {
        NavigableSet<String> keySet = keyIdMap.navigableKeySet();
        Optional<String> longestMatchedKey = findLongestMatchedKey(name, keySet);
        return longestMatchedKey.map(keyIdMap::get).orElse(null);
    }
}
