package com.zalvevio.api.clc.base.taxonomy;

/**
 * Taxonomy facade interface.
 * <p>
 * Convenience interface for accessing and operating on taxonomy data.
 */
public interface TaxonomyFacade {

    /**
     * Returns the default taxonomy source.
     *
     * @return the default taxonomy source
     */
    public TaxonomySource getTaxonomySource();

    /**
     * Returns the default taxonomy formatter.
     *
     * @return the default taxonomy formatter
     */
    public TaxonomyFormatter getTaxonomyFormatter();
}
