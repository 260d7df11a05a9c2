package com.zalvevio.api.clc.base.taxonomy;

/**
 * Interface for a collection of taxonomies, with tax ids being keys.
 */
public interface Taxonomies {

    /**
     * Returns true if a taxonomy is defined for a tax id.
     */
    public boolean hasTaxonomy(int taxId);

    /**
     * Returns a taxonomy defined for a tax id.
     * If there is no such taxonomy, an exception is thrown.
     * Use {@link #hasTaxonomy(int)} to determine whether a taxonomy exists.
     */
    public Taxonomy getTaxonomy(int taxId) throws IllegalArgumentException;
}
