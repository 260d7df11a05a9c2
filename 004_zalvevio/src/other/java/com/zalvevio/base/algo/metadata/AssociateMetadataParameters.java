/*
 * Extends the row-association parameters with a matching scheme option that defaults to exact
 * matching and sits in a Matching scheme subgroup of the association options. The nested enum is
 * both the option's value set and the matching strategy. Each constant's findKey maps a data
 * element name to a key of the sorted key map, or to empty when none fits, and lookupValue turns
 * that key into its mapped value.
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.NavigableMap;
import java.util.Optional;

public final class AssociateMetadataParameters extends AssociateMetadataRowParameters {

    private static final ParameterGroup METADATA_MATCHING_GROUP = ParameterGroup.topLevel("metadata-matching", "Association options");

    /**
     * Nested under the top-level group, so the scheme appears within the association options.
     */
    private static final ParameterGroup SCHEME_GROUP = ParameterGroup.childOf(METADATA_MATCHING_GROUP, "Matching scheme");

    /**
     * Optional with EXACT as its default, so parameter sets that never set the scheme still match
     * exactly.
     */
    public final EnumKey<MatchingScheme> matchingScheme = Keys
            .newEnumKey(this, "matchScheme", MatchingScheme.class)
            .withOptionKey("match-scheme")
            .defaultsTo(MatchingScheme.EXACT)
            .labelled("Matching scheme")
            .describedAs("Choose whether exact or partial matching should be used when matching data elements to the entries in the key column of the metadata table.")
            .optional()
            .inGroup(SCHEME_GROUP)
            .done();

    public AssociateMetadataParameters(AlgoParameters parameters) {
        super(parameters);
        // Registers the scheme key in the inherited keys collection after the superclass
        // constructor has run.
        keys.addKeys(matchingScheme);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.metadata.AssociateMetadataParameters";
    }

    public enum MatchingScheme {

        EXACT("Exact",
                "data element names must match a key exactly to be associated",
                "E.g. elements with the name mtb-10-0-5 would be associated with a row with the key mtb-10-0-5."
        ) {
            @Override
            public Optional<String> findKey(String name, NavigableMap<String, ?> metadataMap) {
                // Only an identical key counts: for the name mtb-10-0-5 the result holds that name
                // if the map contains it and is empty otherwise.
                return Optional.ofNullable(
                        metadataMap.containsKey(name)
                                ? name
                                : null
                );
            }
        },
        PREFIX("Prefix",
                "data elements with names starting with a matching key will be associated",
                "Names are split into parts based on delimiters. "
                        + "The first whole part(s) of an element name must match the key entry. "
                        + "The full name may include non-matching parts. "
                        + "The longest matching key will be used. "
                        + "See the manual for details. "
                        + "E.g. an element with a name like mtb-10-0-5_S1_L001_R1_001 (paired) would be associated with a row with the key mtb-10-0-5."
        ) {
            @Override
            public Optional<String> findKey(String name, NavigableMap<String, ?> metadataMap) {
                // Delegates to PrefixKeyMatcher, passing the sorted map and the full name.
                return PrefixKeyMatcher.longestPrefixKey(metadataMap, name);
            }
        },
        SUFFIX("Suffix",
                "data elements with names ending with a matching key will be associated",
                "Names are split into parts based on delimiters. "
                        + "The last whole part(s) of an element name must match the key entry. "
                        + "The full name may include non-matching parts. "
                        + "The longest matching key will be used. "
                        + "See the manual for details. "
                        + "E.g. an element with a name like Trimmed-Reads-mtb-10-0-5 would be associated with a row with the key mtb-10-0-5."
        ) {
            @Override
            public Optional<String> findKey(String name, NavigableMap<String, ?> metadataMap) {
                // Same delegation as the prefix scheme, through the suffix lookup.
                return PrefixKeyMatcher.longestSuffixKey(metadataMap, name);
            }
        };
        /**
         * The description serves as toString, and the name-matching algorithm shows it lower-cased
         * in its status message.
         */
        public final String description;
        private final String summary;
        private final String example;

        private MatchingScheme(String description, String summary, String example) {
            this.description = description;
            this.summary = summary;
            this.example = example;
        }

        @Override
        public String toString() {
            return description;
        }

        public String getSummary() {
            return summary;
        }

        public String getExample() {
            return example;
        }

        /**
         * EXACT returns only keys that are present in the map; callers look the returned key up in
         * that same map.
         */
        public abstract Optional<String> findKey(String name, NavigableMap<String, ?> metadataMap);

        public Integer lookupValue(String name, NavigableMap<String, Integer> metadataMap) {
            // Returns null both when no key matches and when the matched key maps to null.
            return findKey(name, metadataMap).map(metadataMap::get).orElse(null);
        }
    }
}
