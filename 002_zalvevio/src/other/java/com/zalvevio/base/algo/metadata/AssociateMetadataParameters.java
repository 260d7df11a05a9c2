/*
 * Extends the metadata row parameters with an optional choice of matching scheme, exact or
 * partial. It defaults to exact and can also be set through the option key "match-scheme".
 */
package com.zalvevio.base.algo.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public final class AssociateMetadataParameters extends AssociateMetadataRowParameters {

    private static final ParameterGroup METADATA_MATCHING_GROUP = ParameterGroup.topLevel("metadata-matching", "Association options");
    private static final ParameterGroup SCHEME_GROUP = ParameterGroup.childOf(METADATA_MATCHING_GROUP, "Matching scheme");
    /**
     * Stored under "matchScheme"; AssociateMetadataAlgo treats any value other than EXACT as
     * partial matching.
     */
    public final EnumKey<MatchingScheme> matchingScheme = Keys.newEnumKey(this, "matchScheme", MatchingScheme.class)
            .withOptionKey("match-scheme")
            .defaultsTo(MatchingScheme.EXACT)
            .labelled("Matching scheme")
            .describedAs("Choose whether exact or partial matching should be used when matching data elements " +
                    "to the entries in the key column of the metadata table.")
            .optional()
            .inGroup(SCHEME_GROUP)
            .done();

    public AssociateMetadataParameters(AlgoParameters parameters) {
        super(parameters);
        // Added here rather than in the parent's key array because this field is only initialized
        // after the parent constructor returns.
        keys.addKeys(new Key[]{matchingScheme});
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.metadata.AssociateMetadataParameters";
    }

    /**
     * Each value's description doubles as its toString; AssociateMetadataAlgo lowercases it for
     * its status message, giving "exact" or "partial".
     */
    public enum MatchingScheme {
        EXACT("Exact"), PARTIAL("Partial");
        public final String description;

        MatchingScheme(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

}
