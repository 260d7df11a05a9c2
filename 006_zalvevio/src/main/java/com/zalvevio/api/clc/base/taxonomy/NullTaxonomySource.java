/*
 * Null-object taxonomy source: whatever ids are requested, it returns one shared empty collection
 * that reports no taxonomy for any id.
 */
package com.zalvevio.api.clc.base.taxonomy;

import com.zalvevio.api.base.process.Activity;

import java.util.Collection;

/**
 * A useful null-object subclass implementing {@link TaxonomySource} with no taxonomies.
 */
public class NullTaxonomySource implements TaxonomySource {

    /**
     * Immutable singleton instance
     */
    public static final TaxonomySource NULL_TAXONOMY_SOURCE = new NullTaxonomySource();

    @Override
    public Taxonomies getTaxonomies(Collection<Integer> taxIds, Activity activity) throws
            TaxonomySourceException {
        // The requested ids and the activity are ignored, and no TaxonomySourceException is ever
        // thrown.
        return NullTaxonomies.NULL_TAXONOMIES;
    }

    private static class NullTaxonomies implements Taxonomies {

        /**
         * Immutable singleton instance
         */
        public static final Taxonomies NULL_TAXONOMIES = new NullTaxonomies();

        @Override
        public boolean hasTaxonomy(int taxId) {
            return false;
        }

        @Override
        public Taxonomy getTaxonomy(int taxId) throws IllegalArgumentException {
            // Callers are expected to check hasTaxonomy first; here every lookup fails with a
            // message naming the id.
            throw new IllegalArgumentException("No such taxonomy "+taxId);
        }
    }
}
