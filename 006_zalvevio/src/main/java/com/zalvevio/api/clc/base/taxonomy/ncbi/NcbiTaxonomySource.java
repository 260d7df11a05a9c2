/*
 * Provides taxonomies for NCBI taxonomy IDs in one batch. getTaxonomies asks the loaded
 * NcbiTaxonomyEfetchFactory for a database covering the requested IDs, then wraps it in a
 * Taxonomies view whose lookups go straight to that database. Nothing is kept between calls; each
 * call fetches a fresh database.
 */
package com.zalvevio.api.clc.base.taxonomy.ncbi;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.taxonomy.Taxonomies;
import com.zalvevio.api.clc.base.taxonomy.Taxonomy;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySource;
import com.zalvevio.api.clc.base.taxonomy.TaxonomySourceException;

import java.util.Collection;

/**
 * Application access into NCBI taxonomy.
 *
 */
public class NcbiTaxonomySource implements TaxonomySource {

    public static final NcbiTaxonomySource NCBI_INSTANCE = new NcbiTaxonomySource();

    public NcbiTaxonomySource() {}

    @Override
    public Taxonomies getTaxonomies(Collection<Integer> taxIds,
            Activity tracker) throws TaxonomySourceException {

        // Every exception is rethrown as TaxonomySourceException with its original message and
        // cause, including an interrupt and a failure to load the factory.
        try {
            NcbiTaxonomyDatabase database = NcbiTaxonomyEfetchFactory.getInstance().getTaxonomyFor(taxIds, tracker);
            return new NcbiTaxonomies(database);
        } catch (Exception e) {
            throw new TaxonomySourceException(e.getMessage(), e);
        }
    }

    /**
     * Read-only adapter over one fetched database: hasTaxonomy maps to has, and getTaxonomy maps
     * to getTaxonomyInfo.
     */
    private static class NcbiTaxonomies implements Taxonomies {

        private final NcbiTaxonomyDatabase database;

        public NcbiTaxonomies(NcbiTaxonomyDatabase database) {
            this.database = database;
        }

        @Override
        public boolean hasTaxonomy(int taxId) {
            return database.has(taxId);
        }

        @Override
        public Taxonomy getTaxonomy(int taxId) {
            return database.getTaxonomyInfo(taxId);
        }
    }
}
