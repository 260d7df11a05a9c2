package com.zalvevio.api.clc.base.taxonomy;

/**
 * Taxonomy interface.
 * <p>
 * A taxonomy is a classification of organisms.
 * The classification is specified hierarchically;
 * at each level, either an explicit concept (like a higher level taxon) is given
 * or no concept is given.
 */
public interface Taxonomy {

    /**
     * The string representation for no concept of a taxonomy at a level.
     */
    public static final String NO_TAXONOMY_AT_LEVEL = "";

    /**
     * Returns true iff there is a taxonomy concept at a given taxonomy level.
     */
    public default boolean hasTaxonomyAtLevel(ZoologicalTaxonomyLevel level) {
        // Only a value equal to NO_TAXONOMY_AT_LEVEL counts as missing. A string of spaces, or
        // null, counts as present.
        return ! NO_TAXONOMY_AT_LEVEL.equals(getTaxonomyAtLevel(level));
    }

    /**
     * Returns the taxonomy concept for a specific zoological taxonomy level,
     * or {@link #NO_TAXONOMY_AT_LEVEL} if no concept is defined for that level.
     * Use {@link Taxonomy#hasTaxonomyAtLevel(ZoologicalTaxonomyLevel)} to determine
     * whether a level is defined.
     *
     * @param level the zoological taxonomy level
     * @return the taxonomy concept
     */
    public String getTaxonomyAtLevel(ZoologicalTaxonomyLevel level);
}
