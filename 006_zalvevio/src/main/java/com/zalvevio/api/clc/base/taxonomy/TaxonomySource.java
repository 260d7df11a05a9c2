package com.zalvevio.api.clc.base.taxonomy;

import com.zalvevio.api.base.process.Activity;

import java.util.Collection;

/**
 * Taxonomy source interface.
 * <p>
 * A taxonomy source provides taxonomy objects indexed by integers,
 * usually corresponding to tax ids.
 */
public interface TaxonomySource {

    /**
     * Returns a collection of taxonomies.
     *
     * @param taxIds tax ids
     * @param activity the activity
     * @return the taxonomies
     */
    public Taxonomies getTaxonomies(Collection<Integer> taxIds, Activity activity) throws TaxonomySourceException;
}
